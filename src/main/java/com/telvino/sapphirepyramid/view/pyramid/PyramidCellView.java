/*
 * Draws one cell of a pyramid-style grid as a raised block: a RelativeLayout that paints a rounded
 * front face, a gradient-shaded top face and optional side faces, some of which reach above and
 * beside its own bounds, with a single-line auto-resizing text view inside a margin container.
 * Flags for editing, wrong, correct and suggested choose the text colour and the text view's
 * rounded background, with nullable colour overrides falling back to defaults resolved from
 * Android colour resources. The flag setters refresh the background and, except for setSuggested,
 * the text colour. A suggested, non-editing cell keeps crossfading its text background through a
 * Handler chain that detach cancels and attach restarts. onMeasure derives the top-face depth that
 * onDraw uses, so drawing relies on a prior measure.
 */
package com.telvino.sapphirepyramid.view.pyramid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.lb.auto_fit_textview.AutoResizeTextView;

/**
 * Its own onDraw paints the block faces behind its child views; the text view carries its own
 * rounded background on top of the front face.
 */
public class PyramidCellView extends RelativeLayout {

    private static final int STROKE_WIDTH_DP = 1;
    private static final int SUGGESTION_CHANGE_COLOR_DURATION = 1000;

    private boolean drawViewSides = true;

    private static final int DEFAULT_STROKE_COLOR_RESOURCE = android.R.color.black;

    private static final int DEFAULT_NOT_EDITING_TEXT_COLOR_RESOURCE = android.R.color.darker_gray;

    private static final int DEFAULT_WRONG_NOT_EDITING_TEXT_COLOR_RESOURCE = android.R.color.white;

    private static final int DEFAULT_CORRECT_NOT_EDITING_TEXT_COLOR_RESOURCE = android.R.color.white;

    private static final int DEFAULT_EDITING_TEXT_COLOR_RESOURCE = android.R.color.white;

    private static final int DEFAULT_EDITING_BACKGROUND_COLOR_RESOURCE = android.R.color.darker_gray;

    private static final int DEFAULT_SUGGESTED_CELL_COLOR_RESOURCE = android.R.color.darker_gray;

    private static final int DEFAULT_CELL_COLOR_RESOURCE = android.R.color.white;

    /**
     * Corner radius in dp for the rounded rectangle behind the text, used by createShapeWithColor;
     * it is separate from the corner rounding of the drawn faces.
     */
    private static final int VIEW_RADIUS = 6;

    private static final int DEFAULT_CONTENT_MARGIN = 1;

    /**
     * CornerPathEffect radius in dp for every face paint; drawBackground also uses half of it to
     * start the top face below the front face's top edge.
     */
    private static final int CORNER_PATH_EFFECT_RADIUS_DP = 8;

    private static final int DEFAULT_TEXT_SIZE_DP = 18;

    private static final int DEFAULT_MIN_TEXT_SIZE_DP = 16;

    private Paint bgPaint;

    private Paint bgStroke;

    private Paint depthPaint;

    private Paint depthStrokePaint;

    private Paint leftSidePaint;

    private Paint leftSideStroke;

    private Paint rightSidePaint;

    private Paint rightSideStroke;

    private AutoResizeTextView tvCellContent;

    private Rect mCanvasRect;

    private int defaultNotEditingTextColor = Color.WHITE;

    private int defaultWrongNotEditingTextColor = Color.WHITE;

    private int defaultCorrectNotEditingTextColor = Color.WHITE;

    private int defaultEditingTextColor = Color.WHITE;

    private int defaultEditingBackgroundColor = Color.WHITE;

    private int defaultSuggestedCellColor = Color.WHITE;

    private int defaultCellColor = Color.WHITE;

    private int defaultStrokeColor = Color.WHITE;

    private boolean isEditing = false;

    private boolean suggested = false;

    private boolean isShowingAsWrong = false;

    private boolean isShowingAsCorrect = false;

    /**
     * The nullable Integer colour fields below are optional overrides: null means the matching
     * default* colour resolved in initializeViews is used.
     */
    private Integer notEditingTextColor = null;

    private Integer wrongNotEditingTextColor = null;

    private Integer correctNotEditingTextColor = null;

    private Integer editingTextColor = null;

    private String defaultValue;

    private Integer editingColor = null;

    private Integer suggestedCellColor = null;

    private Integer cellColor = null;

    private Integer strokeColor;

    private Integer textBackgroundColor = null;

    /**
     * Created on the constructing thread, so it posts to that thread's looper; it drives only the
     * suggestion blink chain.
     */
    private Handler suggestionColorHandler = new Handler();

    private LinearLayout mContentContainer;

    /**
     * Text size in pixels, applied with COMPLEX_UNIT_PX; it acts as the starting size that the
     * auto-resize text view shrinks from.
     */
    private int mTextSize = DisplayUtils.dpToPx(DEFAULT_TEXT_SIZE_DP);

    /**
     * Height of the top face in pixels, set by onMeasure; it stays 0 until the first measure,
     * which leaves the top face flat.
     */
    private int viewDepth = 0;

    /**
     * Where a top corner of the top face sits relative to the matching front-face corner: outside
     * the edge, on it, or pulled inward (see drawBackground).
     */
    public enum BorderOrientation {
        LEFT(0),
        CENTER(1),
        RIGHT(2);

        public int id;

        BorderOrientation(int id) {
            this.id = id;
        }

        /**
         * Linear search over the three constants; an id that matches none returns null.
         */
        public static BorderOrientation fromId(int id) {
            for (BorderOrientation type : BorderOrientation.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * With these defaults both top corners move inward, so the top face narrows upward like a
     * trapezoid and neither side face is drawn.
     */
    private BorderOrientation leftBorderOrientation = BorderOrientation.RIGHT;
    private BorderOrientation rightBorderOrientation = BorderOrientation.LEFT;

    /**
     * Code-only construction: defaultValue and the cell and stroke colour overrides stay null, so
     * the text starts empty and the defaults apply.
     */
    public PyramidCellView(Context context) {
        super(context);

        initializeViews();
    }

    /**
     * The styled attributes must be read before initializeViews, because initializeContentTextView
     * shows defaultValue as the initial text.
     */
    public PyramidCellView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PyramidCellView);

        // Reads styleable indices by position: 2 gives the fallback text, 1 the cell colour, 0 the
        // stroke colour; the colour overrides are set only when the attribute is present, so an
        // absent one keeps null rather than the inline fallback.
        defaultValue = attributes.getString(2);
        if (attributes.hasValue(1)) {
            cellColor = attributes.getColor(1, ContextCompat.getColor(getContext(), android.R.color.white));
        }
        if (attributes.hasValue(0)) {
            strokeColor = attributes.getColor(0, ContextCompat.getColor(getContext(), android.R.color.black));
        }
        // Indices 3 and 4 are read as orientation ids, defaulting to RIGHT for the left corner and
        // LEFT for the right corner.
        leftBorderOrientation = BorderOrientation.fromId(attributes.getInt(3, BorderOrientation.RIGHT.id));
        rightBorderOrientation = BorderOrientation.fromId(attributes.getInt(4, BorderOrientation.LEFT.id));


        attributes.recycle();

        initializeViews();
    }

    /**
     * Resolves all default colours first, since later refreshes and drawBackground read them; then
     * builds the paints and the text view, and only after that adds the container as the sole
     * child.
     */
    private void initializeViews() {
        defaultNotEditingTextColor = ContextCompat.getColor(getContext(), DEFAULT_NOT_EDITING_TEXT_COLOR_RESOURCE);
        defaultWrongNotEditingTextColor = ContextCompat.getColor(getContext(), DEFAULT_WRONG_NOT_EDITING_TEXT_COLOR_RESOURCE);
        defaultCorrectNotEditingTextColor = ContextCompat.getColor(getContext(), DEFAULT_CORRECT_NOT_EDITING_TEXT_COLOR_RESOURCE);
        defaultEditingTextColor = ContextCompat.getColor(getContext(), DEFAULT_EDITING_TEXT_COLOR_RESOURCE);
        defaultEditingBackgroundColor = ContextCompat.getColor(getContext(), DEFAULT_EDITING_BACKGROUND_COLOR_RESOURCE);
        defaultSuggestedCellColor = ContextCompat.getColor(getContext(), DEFAULT_SUGGESTED_CELL_COLOR_RESOURCE);
        defaultCellColor = ContextCompat.getColor(getContext(), DEFAULT_CELL_COLOR_RESOURCE);
        defaultStrokeColor = ContextCompat.getColor(getContext(), DEFAULT_STROKE_COLOR_RESOURCE);

        // init must run before the first draw, because drawBackground uses the paints it creates
        // without checking them.
        init();
        initializeContentTextView();

        setClickable(true);
        // Children are not clipped to this view, and padding does not clip them either.
        setClipChildren(false);
        setClipToPadding(false);
        // A ViewGroup skips onDraw unless this is cleared, and drawBackground runs from onDraw.
        setWillNotDraw(false);

        addView(mContentContainer);


        setDrawingCacheEnabled(true);
    }

    /**
     * Builds the child hierarchy: a LinearLayout filling this view minus a 1 dp margin on each
     * side, holding one text view that fills it.
     */
    private void initializeContentTextView() {
        mContentContainer = new LinearLayout(getContext());

        int margin = DisplayUtils.dpToPx(DEFAULT_CONTENT_MARGIN);
        LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayoutParams.setMargins(margin, margin, margin, margin);

        mContentContainer.setLayoutParams(contentLayoutParams);
        mContentContainer.setClipChildren(true);
        mContentContainer.setClipToPadding(true);
        mContentContainer.setWillNotDraw(false);

        tvCellContent = new AutoResizeTextView(getContext());
        tvCellContent.setGravity(Gravity.CENTER);
        tvCellContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        // Text starts at mTextSize and can shrink down to 16 dp to fit on one line; setSingleLine
        // and setMaxLines keep it to one line.
        tvCellContent.setMinTextSize(DisplayUtils.dpToPx(DEFAULT_MIN_TEXT_SIZE_DP));
        tvCellContent.setSingleLine(true);
        tvCellContent.setMaxLines(1);
        tvCellContent.setTypeface(Typeface.DEFAULT_BOLD);

        tvCellContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The FontsManager font replaces the bold typeface set just above, since it is applied
        // later.
        FontsManager.setFontToTextView(FontsManager.FontName.UPC_BOLD, tvCellContent);

        if (null != defaultValue) {
            tvCellContent.setText(defaultValue);
        }

        mContentContainer.addView(tvCellContent);
    }

    /**
     * A null value restores defaultValue, which is itself null for a cell built in code.
     */
    public void setValue(String value) {
        if (null != value) {
            tvCellContent.setText(value);
        } else {
            tvCellContent.setText(defaultValue);
        }
    }

    /**
     * Editing both switches the background to the editing colour and stops any suggestion blink,
     * since refreshBackground only animates when not editing.
     */
    public void setEditing(boolean editing) {
        isEditing = editing;
        refreshBackground();
        refreshTextColor();
        invalidate();
    }

    /**
     * textSize is in pixels and replaces the auto-resize starting size.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
        refreshTextSize();
    }

    public int getTextSize() {
        return mTextSize;
    }

    /**
     * Converted on each call rather than cached, and independent of any size set through
     * setTextSize.
     */
    public int getDefaultTextSize() {
        return DisplayUtils.dpToPx(DEFAULT_TEXT_SIZE_DP);
    }

    public void setShowingAsWrong(boolean showingAsWrong) {
        isShowingAsWrong = showingAsWrong;
        refreshBackground();
        refreshTextColor();
        invalidate();
    }

    public void setShowingAsCorrect(boolean showingAsCorrect) {
        isShowingAsCorrect = showingAsCorrect;
        refreshBackground();
        refreshTextColor();
        invalidate();
    }

    /**
     * Priority runs editing, then wrong, then correct, then plain; for example a cell flagged both
     * wrong and correct while not editing takes the wrong colour, and any null override uses its
     * default.
     */
    private void refreshTextColor() {
        if (isEditing) {
            if (null == editingTextColor) {
                tvCellContent.setTextColor(defaultEditingTextColor);
            } else {
                tvCellContent.setTextColor(editingTextColor);
            }
        } else {
            if (isShowingAsWrong) {
                if (null == wrongNotEditingTextColor) {
                    tvCellContent.setTextColor(defaultWrongNotEditingTextColor);
                } else {
                    tvCellContent.setTextColor(wrongNotEditingTextColor);
                }
            } else if (isShowingAsCorrect) {
                if (null == correctNotEditingTextColor) {
                    tvCellContent.setTextColor(defaultCorrectNotEditingTextColor);
                } else {
                    tvCellContent.setTextColor(correctNotEditingTextColor);
                }
            } else {
                if (null == notEditingTextColor) {
                    tvCellContent.setTextColor(defaultNotEditingTextColor);
                } else {
                    tvCellContent.setTextColor(notEditingTextColor);
                }
            }
        }
    }

    private void refreshTextSize() {
        tvCellContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    }

    /**
     * Colours come from the fields at call time: the rest colour from getTextBackground and the
     * blink colour from suggestedCellColor or its default.
     */
    private void refreshBackground() {
        int suggestedColor = suggestedCellColor != null ? suggestedCellColor : defaultSuggestedCellColor;
        int defaultColor = getTextBackground();

        // A suggested, non-editing cell starts the crossfade chain from the rest colour; otherwise
        // any running transition drawable is replaced with a plain rounded shape of the rest
        // colour.
        if (suggested && !isEditing) {
            animateSuggestion(defaultColor, suggestedColor);
        } else {
            ViewCompat.setBackground(tvCellContent, createShapeWithColor(defaultColor));
        }
    }

    /**
     * The guard is checked again on each delayed run, not just on the first call from
     * refreshBackground.
     */
    private void animateSuggestion(final int defaultColor, final int suggestedColor) {
        if (suggested && !isEditing) {
            animateBetweenColors(defaultColor, suggestedColor, SUGGESTION_CHANGE_COLOR_DURATION);
            // remove callbacks for the case of refreshing before the callback has run.
            suggestionColorHandler.removeCallbacksAndMessages(null);
            // Each run swaps the two colours, so the text background crossfades back and forth
            // every SUGGESTION_CHANGE_COLOR_DURATION ms. The chain stops on the first run after
            // suggested turns false or editing starts, because the check above fails, and when the
            // view is detached. The colours
            // are fixed when posted; new colour settings take effect only on the next
            // refreshBackground.
            suggestionColorHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateSuggestion(suggestedColor, defaultColor);
                }
            }, SUGGESTION_CHANGE_COLOR_DURATION);
        }
    }

    /**
     * A new two-layer TransitionDrawable is built each time and fades from firstColor to
     * secondColor over duration ms; because each run swaps the arguments, the background moves
     * rest to suggested, back, and so on.
     */
    private void animateBetweenColors(int firstColor, int secondColor, int duration) {
        Drawable[] shapeDrawable = new Drawable[]{createShapeWithColor(firstColor), createShapeWithColor(secondColor)};
        TransitionDrawable transitionDrawable = new TransitionDrawable(shapeDrawable);

        ViewCompat.setBackground(tvCellContent, transitionDrawable);
        transitionDrawable.startTransition(duration);
    }

    /**
     * Fresh rounded rectangle on each call, so no drawable is shared between backgrounds or
     * transition layers.
     */
    private GradientDrawable createShapeWithColor(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(DisplayUtils.dpToPx(VIEW_RADIUS));
        gradientDrawable.setColor(color);

        return gradientDrawable;
    }

    public Integer getNotEditingTextColor() {
        return notEditingTextColor;
    }

    public void setNotEditingTextColor(Integer notEditingTextColor) {
        this.notEditingTextColor = notEditingTextColor;
        refreshTextColor();
        invalidate();
    }

    public Integer getWrongNotEditingTextColor() {
        return wrongNotEditingTextColor;
    }

    public void setWrongNotEditingTextColor(Integer wrongNotEditingTextColor) {
        this.wrongNotEditingTextColor = wrongNotEditingTextColor;
        refreshTextColor();
        invalidate();
    }

    public Integer getCorrectNotEditingTextColor() {
        return correctNotEditingTextColor;
    }

    public void setCorrectNotEditingTextColor(Integer correctNotEditingTextColor) {
        this.correctNotEditingTextColor = correctNotEditingTextColor;
        refreshTextColor();
        invalidate();
    }

    public Integer getEditingTextColor() {
        return editingTextColor;
    }

    public void setEditingTextColor(Integer editingTextColor) {
        this.editingTextColor = editingTextColor;
        refreshTextColor();
    }

    public Integer getEditingColor() {
        return editingColor;
    }

    /**
     * Only repaints; the text background picks up the new editing colour on the next
     * refreshBackground, for example the next setEditing call.
     */
    public void setEditingColor(Integer editingColor) {
        this.editingColor = editingColor;
        invalidate();
    }

    public boolean isSuggested() {
        return suggested;
    }

    /**
     * Calling this with true while a blink is running restarts it from the rest colour, because
     * animateSuggestion removes the pending callback first.
     */
    public void setSuggested(boolean suggested) {
        this.suggested = suggested;
        refreshBackground();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // viewDepth must be computed after super.onMeasure so the measured height is valid; for
        // example a measured height of 70 px gives (int)(70 / 3.5) = 20 px of top face.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewDepth = (int) (getMeasuredHeight() / 3.5);
    }

    private void calculateTextSize() {
        getMeasuredHeight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A suggestion stopped at detach blinks again.
        if (suggested) refreshBackground();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The blinking chain stops with the view, so it does not keep a detached view alive.
        suggestionColorHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
    }

    /**
     * Every face gets a CornerPathEffect with the same radius so joints on the shared edges round
     * alike; the stroke paints add a stroke width of STROKE_WIDTH_DP.
     */
    private void init() {
        int radius = DisplayUtils.dpToPx(CORNER_PATH_EFFECT_RADIUS_DP);
        int strokeWidth = DisplayUtils.dpToPx(STROKE_WIDTH_DP);

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setStrokeJoin(Paint.Join.ROUND);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setPathEffect(new CornerPathEffect(radius));
        bgPaint.setAntiAlias(true);

        bgStroke = new Paint();
        bgStroke.setStyle(Paint.Style.STROKE);
        bgStroke.setStrokeWidth(strokeWidth);
        bgStroke.setStrokeJoin(Paint.Join.ROUND);
        bgStroke.setStrokeCap(Paint.Cap.ROUND);
        bgStroke.setPathEffect(new CornerPathEffect(radius));
        bgStroke.setAntiAlias(true);

        leftSidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftSidePaint.setStyle(Paint.Style.FILL);
        leftSidePaint.setStrokeJoin(Paint.Join.ROUND);
        leftSidePaint.setStrokeCap(Paint.Cap.ROUND);
        leftSidePaint.setPathEffect(new CornerPathEffect(radius));
        leftSidePaint.setAntiAlias(true);

        leftSideStroke = new Paint();
        leftSideStroke.setStyle(Paint.Style.STROKE);
        leftSideStroke.setStrokeWidth(strokeWidth);
        leftSideStroke.setStrokeJoin(Paint.Join.ROUND);
        leftSideStroke.setStrokeCap(Paint.Cap.ROUND);
        leftSideStroke.setPathEffect(new CornerPathEffect(radius));
        leftSideStroke.setAntiAlias(true);

        rightSidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightSidePaint.setStyle(Paint.Style.FILL);
        rightSidePaint.setStrokeJoin(Paint.Join.ROUND);
        rightSidePaint.setStrokeCap(Paint.Cap.ROUND);
        rightSidePaint.setPathEffect(new CornerPathEffect(radius));
        rightSidePaint.setAntiAlias(true);

        rightSideStroke = new Paint();
        rightSideStroke.setStyle(Paint.Style.STROKE);
        rightSideStroke.setStrokeWidth(strokeWidth);
        rightSideStroke.setStrokeJoin(Paint.Join.ROUND);
        rightSideStroke.setStrokeCap(Paint.Cap.ROUND);
        rightSideStroke.setPathEffect(new CornerPathEffect(radius));
        rightSideStroke.setAntiAlias(true);

        depthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        depthPaint.setStyle(Paint.Style.FILL);
        depthPaint.setPathEffect(new CornerPathEffect(radius));

        depthStrokePaint = new Paint();
        depthStrokePaint.setStyle(Paint.Style.STROKE);
        depthStrokePaint.setStrokeWidth(strokeWidth);
        depthStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        depthStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        depthStrokePaint.setPathEffect(new CornerPathEffect(radius));
        depthStrokePaint.setAntiAlias(true);
    }

    /**
     * Paints in a fixed order: top-face fill, side faces (fill then stroke), top-face stroke, then
     * the front face fill and stroke last, so the front face covers the lower strip of the top
     * face that starts inside it.
     */
    private void drawBackground(Canvas canvas) {
        final Integer cellColor = null != this.cellColor ? this.cellColor : defaultCellColor;
        final Integer strokeColor = null != this.strokeColor ? this.strokeColor : defaultStrokeColor;

        depthPaint.setColor(cellColor);
        bgPaint.setColor(cellColor);
        bgStroke.setColor(strokeColor);
        depthStrokePaint.setColor(strokeColor);

        // The top face sits between y = -viewDepth and just below y = 0, outside this view's
        // bounds, so it shows only where the enclosing layout does not clip it.
        int canvasWidth = getWidth(), canvasHeight = getHeight();
        // x coordinates of the top-left and top-right corners of the depth face
        int leftX = 0, rightX = 0, depth = viewDepth / 2;

        boolean drawingLeftSide = false, drawingRightSide = false;
        // With viewDepth 20 the depth is 10: LEFT puts the top-left corner at x = -10 and enables
        // the left side, RIGHT at x = 10, and CENTER matches no case and leaves x = 0.
        switch (leftBorderOrientation) {
            case LEFT:
                leftX = -depth;
                drawingLeftSide = true;
                break;
            case RIGHT:
                leftX = depth;
                break;
        }

        // For a 200 px wide view with depth 10: LEFT gives 190, CENTER 200, and RIGHT gives 210
        // and enables the right side face.
        switch (rightBorderOrientation) {
            case LEFT:
                rightX = canvasWidth - depth;
                break;
            case CENTER:
                rightX = canvasWidth;
                break;
            case RIGHT:
                rightX = canvasWidth + depth;
                drawingRightSide = true;
                break;
        }

        Point p0 = new Point(0, canvasHeight);
        Point p1 = new Point(0, 0);
        Point p2 = new Point(canvasWidth, 0);
        Point p3 = new Point(canvasWidth, canvasHeight);

        int radius = DisplayUtils.dpToPx(CORNER_PATH_EFFECT_RADIUS_DP);
        // With a radius of 16 px, radiusPos is 8, so the top face's lower corners start 8 px below
        // the front face's top edge and are hidden behind it once the front face is drawn.
        int radiusPos = radius / 2;

        // p2b and p5b are the lower corners on the front face's top edge, and p3b and p4b the
        // raised corners computed above, all at y = -viewDepth.
        Point p2b = new Point(p1.x, p1.y + radiusPos);
        Point p3b = new Point(leftX, -viewDepth);
        Point p4b = new Point(rightX, -viewDepth);
        Point p5b = new Point(p2.x, p2.y + radiusPos);

        int delta = DisplayUtils.dpToPx(1);

        // The whole outline is shifted down by delta; the last segment adds a short vertical stub
        // at the right edge from radiusPos + delta to radiusPos + 4 * delta, which lies inside the
        // front face.
        Path depthDrawPath = new Path();
        depthDrawPath.moveTo(p2b.x, p2b.y + delta);
        depthDrawPath.lineTo(p3b.x, p3b.y + delta);
        depthDrawPath.lineTo(p4b.x, p4b.y + delta);
        depthDrawPath.lineTo(p5b.x, p5b.y + delta);
        depthDrawPath.lineTo(p5b.x, p5b.y + (4 * delta));

        int lineWidth = DisplayUtils.dpToPx(10);

        // The open path starts 10 dp along the top edge and, after going round, runs past its
        // start to 2 * lineWidth, so the top-left corner is an inner joint that CornerPathEffect
        // can round rather than a path endpoint.
        Path mainPath = new Path();
        mainPath.moveTo(p1.x + lineWidth, p1.y);
        mainPath.lineTo(p2.x, p2.y);
        mainPath.lineTo(p3.x, p3.y);
        mainPath.lineTo(p0.x, p0.y);
        mainPath.lineTo(p1.x, p1.y);
        mainPath.lineTo(p1.x + (2 * lineWidth), p1.y);

        // Vertical gradient from black at y = -3 * viewDepth to the cell colour at y = 0; with
        // viewDepth 20 the top edge at y = -20 is about two thirds cell colour and one third
        // black, so the face darkens upward.
        Shader sideShader = new LinearGradient(0, -3 * viewDepth, 0, 0, Color.BLACK, cellColor, Shader.TileMode.MIRROR);
        depthPaint.setShader(sideShader);
        depthStrokePaint.setShader(new LinearGradient(0, -3 * viewDepth, 0, 0, Color.BLACK, strokeColor, Shader.TileMode.MIRROR));

        canvas.drawPath(depthDrawPath, depthPaint);

        // A side face is drawn only when its corner was pushed outward (a LEFT left corner or a
        // RIGHT right corner) and drawViewSides is set.
        if (drawViewSides) {
            if (drawingLeftSide) {
                leftSidePaint.setColor(cellColor);
                leftSideStroke.setColor(strokeColor);

                // Parallelogram from the front face's left edge to the same edge shifted by leftX
                // and raised by viewDepth, so the side meets the top face's corner at (leftX,
                // -viewDepth).
                Path leftSide = new Path();
                leftSide.moveTo(0, 0);
                leftSide.lineTo(leftX, -viewDepth);
                leftSide.lineTo(leftX, canvasHeight - viewDepth);
                leftSide.lineTo(0, canvasHeight);

                // With leftX = -10 the gradient is black at x = -30 and the cell colour at x = 0,
                // so the outer edge of the side is darker.
                Shader leftSideShader = new LinearGradient(3 * leftX, 0, 0, 0, Color.BLACK, cellColor, Shader.TileMode.MIRROR);
                leftSidePaint.setShader(leftSideShader);
                leftSideStroke.setShader(new LinearGradient(3 * leftX, 0, 0, 0, Color.BLACK, strokeColor, Shader.TileMode.MIRROR));

                canvas.drawPath(leftSide, leftSidePaint);
                canvas.drawPath(leftSide, leftSideStroke);
            }
            if (drawingRightSide) {
                rightSidePaint.setColor(cellColor);
                rightSideStroke.setColor(strokeColor);

                // Equals depth, since this branch runs only for RIGHT, where rightX = canvasWidth
                // + depth.
                int rightDepth = rightX - canvasWidth;

                Path rightSide = new Path();
                rightSide.moveTo(canvasWidth, 0);
                rightSide.lineTo(canvasWidth + rightDepth, -viewDepth);
                rightSide.lineTo(canvasWidth + rightDepth, canvasHeight - viewDepth);
                rightSide.lineTo(canvasWidth, canvasHeight);

                // As on the left side, mirrored: black 3 * rightDepth right of canvasWidth, cellColor
                // at canvasWidth.
                Shader rightSideShader = new LinearGradient(canvasWidth + 3 * rightDepth, 0, canvasWidth, 0, Color.BLACK, cellColor, Shader.TileMode.MIRROR);
                rightSidePaint.setShader(rightSideShader);
                rightSideStroke.setShader(new LinearGradient(canvasWidth + 3 * rightDepth, 0, canvasWidth, 0, Color.BLACK, strokeColor, Shader.TileMode.MIRROR));

                canvas.drawPath(rightSide, rightSidePaint);
                canvas.drawPath(rightSide, rightSideStroke);
            }
        }

        // The top-face stroke comes after the sides so its outline is painted over their top
        // edges.
        canvas.drawPath(depthDrawPath, depthStrokePaint);
        canvas.drawPath(mainPath, bgPaint);
        canvas.drawPath(mainPath, bgStroke);
    }

    public BorderOrientation getLeftBorderOrientation() {
        return leftBorderOrientation;
    }

    /**
     * Takes effect on the next draw; null here fails in drawBackground's switch.
     */
    public void setLeftBorderOrientation(BorderOrientation leftBorderOrientation) {
        this.leftBorderOrientation = leftBorderOrientation;
    }

    public BorderOrientation getRightBorderOrientation() {
        return rightBorderOrientation;
    }

    public void setRightBorderOrientation(BorderOrientation rightBorderOrientation) {
        this.rightBorderOrientation = rightBorderOrientation;
    }

    /**
     * The faces use the new colour on the next draw; the text background, which falls back to it,
     * changes only on the next refreshBackground.
     */
    public void setCellColor(Integer cellColor) {
        this.cellColor = cellColor;
        invalidate();
    }

    /**
     * This override beats the cell colour for the non-editing text background, and is applied on
     * the next refreshBackground.
     */
    public void setTextBackgroundColor(Integer textBackgroundColor) {
        this.textBackgroundColor = textBackgroundColor;
        invalidate();
    }

    private Integer getCellColor() {
        return cellColor;
    }

    public Integer getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public Integer getSuggestedCellColor() {
        return suggestedCellColor;
    }

    /**
     * Read only by refreshBackground, so the blink colour changes on the next refresh, not on this
     * repaint.
     */
    public void setSuggestedCellColor(Integer suggestedCellColor) {
        this.suggestedCellColor = suggestedCellColor;
        invalidate();
    }

    /**
     * Rest colour for the text background: the editing colour while editing, otherwise
     * textBackgroundColor, then cellColor, then the default cell colour.
     */
    private int getTextBackground() {
        if (isEditing) {
            return editingColor == null ? defaultEditingBackgroundColor : editingColor;
        } else {
            if (textBackgroundColor != null) {
                return textBackgroundColor;
            } else {
                return cellColor == null ? defaultCellColor : cellColor;
            }
        }
    }

    public boolean isDrawViewSides() {
        return drawViewSides;
    }

    /**
     * Read only inside drawBackground, so it affects side faces from the next draw on.
     */
    public void setDrawViewSides(boolean drawViewSides) {
        this.drawViewSides = drawViewSides;
    }

    /**
     * Returns the margin container that holds the text view, not the text view itself.
     */
    public View getContentView() {
        return mContentContainer;
    }

}
