/*
 * Builds and updates an on-screen number pyramid for a PyramidGame, with one horizontal
 * LinearLayout per row stacked by RelativeLayout BELOW rules, row i holding i+1 PyramidCellView
 * children. All cells share one LayoutParams object and one text-size proportion, both rescaled by
 * zoom and pushed to every view by refreshCellsViewsSize. Display state (selected, suggested,
 * shown-wrong and shown-correct cells) lives in lists and a map here and is copied into each view
 * by refreshCell. setGame must come before prepare, and prepare must run before the per-cell
 * refresh and lookup methods, which index pyramidCellsViews.
 */
package com.telvino.sapphirepyramid.view.pyramid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.model.PyramidCell;
import com.telvino.sapphirepyramid.model.PyramidGame;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.telvino.sapphirepyramid.util.Pyramid;
import com.telvino.sapphirepyramid.util.SPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PyramidView extends RelativeLayout {

    /**
     * Zoom bounds; zoom() ignores requests outside them rather than clamping.
     */
    private static final float MAX_ZOOM = 2.0f;
    private static final float MIN_ZOOM = 0.75f;

    private static final int CELL_SUGGESTED_COLOR_RESOURCE = R.color.blue_sapphire_light;
    private static final int STATIC_CELL_TEXT_COLOR_RESOURCE = android.R.color.black;
    private static final int NOT_STATIC_CELL_TEXT_COLOR_RESOURCE = R.color.blue_sapphire_light;
    private static final int NOT_STATIC_WRONG_CELL_TEXT_COLOR_RESOURCE = R.color.red;
    private static final int NOT_STATIC_CORRECT_CELL_TEXT_COLOR_RESOURCE = R.color.green;
    private static final int NOT_STATIC_CELL_TEXT_BACKGROUND_COLOR_RESOURCE = R.color.transparent_white;
    private static final int PYRAMID_COLOR_RESOURCE = R.color.colorPyramid;
    private static final int PYRAMID_DIVIDER_COLOR_RESOURCE = R.color.brown;

    /**
     * Screen width divided by this gives the preferred cell width, so the widest visible stretch
     * fits six cells unless that is below the 50dp floor.
     */
    private static final int MIN_NUMBER_OF_VISIBLE_CELLS_IN_LARGEST_ROW = 6;
    private static final int MIN_PYRAMID_CELL_WIDTH = 50;
    /**
     * Reference height in dp: a cell this tall gets a text proportion of exactly 1.0.
     */
    private static final int MIN_PYRAMID_CELL_HEIGHT = 40;

    private PyramidGame game;

    private OnPyramidCellViewClickListener listener;

    /**
     * A single params instance shared by every cell view, so zoom() resizes all cells by mutating
     * it in place.
     */
    private LinearLayout.LayoutParams cellParams;
    /**
     * Current cell height divided by 40dp in pixels; each cell's default text size is multiplied
     * by it.
     */
    private float cellsTextSizeProportion;

    /**
     * Views indexed by (row, column) to mirror the game's cell pyramid; null until prepare() runs
     * with at least one row.
     */
    private Pyramid<PyramidCellView> pyramidCellsViews;

    private List<PyramidCell> suggestedCells;
    private List<PyramidCell> selectedCells;
    /**
     * Maps each cell marked wrong to the value it held when marked, so refreshCell can drop the
     * mark once the value changes.
     */
    private Map<PyramidCell, Integer> wrongShowingCells;
    private List<PyramidCell> correctShowingCells;
    private int staticCellTextColor;
    private int notStaticCellTextColor;
    private int notStaticWrongCellTextColor;
    private int notStaticCorrectCellTextColor;
    private int pyramidSuggestedCellColor;
    private int pyramidColor;
    /**
     * Boxed so null can mean no text background; createPyramidCellView skips the setter in that
     * case.
     */
    private Integer notStaticCellTextBackgroundColor;
    private int pyramidBorderColor;

    /**
     * 1.0 means cellParams hold the base size computed in initializeCellParams.
     */
    private float currentZoom = 1.0f;

    /**
     * When false, cell clicks are swallowed before reaching the listener.
     */
    private boolean cellSelectionEnabled = true;

    public interface OnPyramidCellViewClickListener {
        void onPyramidCellViewClicked(PyramidCell pyramidCell, PyramidCellView clickedView);
    }

    /**
     * Resolved from the same resource as the border colour.
     */
    private int pyramidEditingCellColor;

    public PyramidView(final Context context) {
        super(context);

        initializeViews();
    }

    public PyramidView(final Context context, final AttributeSet attributes) {
        super(context, attributes);

        initializeViews();
    }

    /**
     * Both constructors funnel here; the state collections must exist before prepare() or
     * refreshCell read them.
     */
    private void initializeViews() {
        this.notStaticCellTextBackgroundColor = null;
        this.suggestedCells = new ArrayList<>();
        this.selectedCells = new ArrayList<>();
        this.wrongShowingCells = new HashMap<>();
        this.correctShowingCells = new ArrayList<>();

        initializeCellParams();
        initializeColors();

        // Turning off clipping lets cell drawing extend past the bounds of this view and its rows.
        setClipChildren(false);
        setClipToPadding(false);
    }

    private void initializeColors() {
        this.pyramidColor = ContextCompat.getColor(getContext(), PYRAMID_COLOR_RESOURCE);
        this.pyramidBorderColor = ContextCompat.getColor(getContext(), PYRAMID_DIVIDER_COLOR_RESOURCE);
        this.pyramidEditingCellColor = ContextCompat.getColor(getContext(), PYRAMID_DIVIDER_COLOR_RESOURCE);
        this.pyramidSuggestedCellColor = ContextCompat.getColor(getContext(), CELL_SUGGESTED_COLOR_RESOURCE);
        this.staticCellTextColor = ContextCompat.getColor(getContext(), STATIC_CELL_TEXT_COLOR_RESOURCE);
        this.notStaticCellTextColor = ContextCompat.getColor(getContext(), NOT_STATIC_CELL_TEXT_COLOR_RESOURCE);
        this.notStaticWrongCellTextColor = ContextCompat.getColor(getContext(), NOT_STATIC_WRONG_CELL_TEXT_COLOR_RESOURCE);
        this.notStaticCorrectCellTextColor = ContextCompat.getColor(getContext(), NOT_STATIC_CORRECT_CELL_TEXT_COLOR_RESOURCE);
        this.notStaticCellTextBackgroundColor = ContextCompat.getColor(getContext(), NOT_STATIC_CELL_TEXT_BACKGROUND_COLOR_RESOURCE);
    }

    private void initializeCellParams() {
        // Example: a 1080 px wide screen gives 180 px; at density 3, 50dp is 150 px, so width is
        // 180, height 144 and text proportion 144 / 120 = 1.2.
        int maximumLengthOfCellToGetFullWidth = DisplayUtils.getScreenSizeW(getContext()) / MIN_NUMBER_OF_VISIBLE_CELLS_IN_LARGEST_ROW;
        int minimumLengthOfCellToGetFullWidth = DisplayUtils.dpToPx(MIN_PYRAMID_CELL_WIDTH);

        int cellWidth = Math.max(maximumLengthOfCellToGetFullWidth, minimumLengthOfCellToGetFullWidth);
        // cells are 1.25 times wider than high
        int cellHeight = (int) (cellWidth / 1.25f);

        SPLog.d("Aspect ratio : " + 1.25f + " - cellwidth:" + cellWidth + " - cellheight: " + cellHeight);

        this.cellParams = new LinearLayout.LayoutParams(cellWidth, cellHeight);

        this.cellsTextSizeProportion = cellHeight / (float) DisplayUtils.dpToPx(MIN_PYRAMID_CELL_HEIGHT);

        SPLog.d("TextSize proportion : " + this.cellsTextSizeProportion);
    }

    /**
     * The argument is an absolute factor against the base size: dividing by currentZoom recovers
     * the base, then it is rescaled. Example: width 180 at 1.0, zoom(1.5) gives 270, then
     * zoom(2.0) gives 270 / 1.5 * 2 = 360. Each step truncates to int, so repeated zooms can lose
     * a pixel.
     */
    public void zoom(final float zoom) {
        if (zoom < MIN_ZOOM || zoom > MAX_ZOOM) {
            return;
        } else if (Math.abs(zoom - this.currentZoom) < 0.1) {
            return;
        }

        this.cellParams.width = (int) (this.cellParams.width / this.currentZoom * zoom);
        this.cellParams.height = (int) (this.cellParams.height / this.currentZoom * zoom);

        SPLog.d("Zoom done proportion currentZoom: " + this.currentZoom + " zoom: " + zoom);
        SPLog.d("Zoom done proportion width: " + this.cellParams.width + " height: " + this.cellParams.height);

        // Text follows the new height, keeping text size proportional to cell size.
        this.cellsTextSizeProportion = this.cellParams.height / (float) DisplayUtils.dpToPx(MIN_PYRAMID_CELL_HEIGHT);

        SPLog.d("TextSize proportion : " + this.cellsTextSizeProportion);

        this.currentZoom = zoom;

        // The shared params already changed, but text size must be set per view and
        // setLayoutParams makes each view lay out again.
        refreshCellsViewsSize();
    }

    public float getZoom() {
        return currentZoom;
    }

    /**
     * Rebuilds everything from this.game: all marks and selections are cleared and existing rows
     * removed before new views are created.
     */
    public void prepare() {
        this.suggestedCells.clear();
        this.selectedCells.clear();
        this.wrongShowingCells.clear();
        this.correctShowingCells.clear();
        removeAllViews();

        int rows = this.game.getRowsCount();
        if (rows > 0) {
            this.pyramidCellsViews = new Pyramid<>(rows);

            LinearLayout layout;
            int layoutId;
            RelativeLayout.LayoutParams layoutParams;

            int paddingTop = DisplayUtils.dpToPx(5);

            Pyramid<PyramidCell> cellsPyramid = game.getCellsPyramid();
            // Rows are created bottom-up, but RelativeLayout places them by rule, not by add
            // order. Example with 3 rows: ids 102, 101, 100; row 0 (id 100) sits at the top, 101
            // below it, 102 below 101.
            for (int i = rows - 1; i >= 0; i--) {

                // row layouts get ids starting at 100 so each row can be placed below the previous one
                layoutId = 100 + i;
                layout = new LinearLayout(getContext());
                layout.setId(layoutId);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER);
                layout.setClipToPadding(false);
                layout.setClipChildren(false);
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i > 0) {
                    layoutParams.addRule(RelativeLayout.BELOW, layoutId - 1);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                layout.setLayoutParams(layoutParams);
                // 5dp top padding separates each row from the one above.
                layout.setPadding(0, paddingTop, 0, 0);
                PyramidCell cell;
                PyramidCellView cellView;
                for (int j = 0; j < i + 1; j++) {
                    cell = cellsPyramid.item(i, j);
                    // The row's cell count, i + 1, drives the border orientation chosen for each
                    // cell.
                    cellView = createPyramidCellView(cell, i + 1);

                    // Stored first, so refreshCell finds the view.
                    this.pyramidCellsViews.set(i, j, cellView);
                    // suggestedCells was cleared above, so this refresh never propagates to other
                    // cells.
                    refreshCell(cell);
                    refreshCellViewSize(cellView);

                    layout.addView(cellView);
                }
                addView(layout);
                layout.bringToFront();
            }
        }
    }

    /**
     * Refreshes every game cell without propagation, avoiding each suggested cell re-refreshing
     * all suggested cells again. Does nothing before prepare() or without a game.
     */
    public void refreshCells() {
        if (this.game != null &&
                this.game.getCellsPyramid() != null &&
                this.pyramidCellsViews != null) {
            for (PyramidCell cell : this.game.getCellsPyramid().items()) {
                if (cell != null) {
                    refreshCell(cell, false);
                }
            }
        }
    }

    public void refreshCellsViewsSize() {
        if (this.pyramidCellsViews != null) {
            for (PyramidCellView cellView : this.pyramidCellsViews.items()) {
                refreshCellViewSize(cellView);
            }
        }
    }

    /**
     * Example: default text size 14 with proportion 1.2 gives ceil(16.8) = 17.
     */
    private void refreshCellViewSize(final PyramidCellView pyramidCellView) {
        if (pyramidCellView != null) {
            pyramidCellView.setTextSize((int) Math.ceil(
                    pyramidCellView.getDefaultTextSize() * this.cellsTextSizeProportion)
            );
            pyramidCellView.setLayoutParams(this.cellParams);
        }
    }

    public void refreshCell(final PyramidCell pyramidCell) {
        this.refreshCell(pyramidCell, true);
    }

    /**
     * A static cell with a correction shows the correction; otherwise the value, or an empty
     * string when the value is null. Selected cells are drawn in editing state.
     */
    private void refreshCell(final PyramidCell pyramidCell, final boolean propagateSuggestedNewState) {
        PyramidCellView pyramidCellView = this.pyramidCellsViews.item(pyramidCell.getRow(),
                pyramidCell.getColumn());
        if (pyramidCellView != null) {
            Integer value = pyramidCell.getValue();
            String valueString;
            if (pyramidCell.isStatic() && pyramidCell.getCorrection() != null) {
                valueString = pyramidCell.getCorrection().toString();
            } else if (value != null) {
                valueString = value.toString();
            } else {
                valueString = "";
            }
            pyramidCellView.setValue(valueString);
            if (this.selectedCells != null) {
                pyramidCellView.setEditing(this.selectedCells.contains(pyramidCell));
            } else {
                pyramidCellView.setEditing(false);
            }

            // A wrong mark lasts only while the cell keeps the value recorded by showWrongCells; a
            // changed or cleared value removes the entry for good. An entry recorded with a null
            // value is kept.
            boolean showWrong = this.wrongShowingCells.keySet().contains(pyramidCell);
            boolean showCorrect = this.correctShowingCells.contains(pyramidCell);
            if (showWrong) {
                Integer markedValue = this.wrongShowingCells.get(pyramidCell);
                if (markedValue != null) {
                    if (value == null || !markedValue.equals(value)) {
                        this.wrongShowingCells.remove(pyramidCell);
                        showWrong = false;
                    }
                }
            }
            // A correct mark is dropped for good once the cell stops being correct.
            if (showCorrect) {
                if (!pyramidCell.isCorrect()) {
                    this.correctShowingCells.remove(pyramidCell);
                    showCorrect = false;
                }
            }
            pyramidCellView.setShowingAsWrong(showWrong);
            pyramidCellView.setShowingAsCorrect(showCorrect);

            pyramidCellView.setSuggested(suggestedCells.contains(pyramidCell));
            // Refreshing a suggested cell re-refreshes every suggested cell with propagation off,
            // so recursion stops after one level.
            if (propagateSuggestedNewState && pyramidCellView.isSuggested()) {
                for (PyramidCell cell : this.suggestedCells) {
                    refreshCell(cell, false);
                }
            }
        }
    }

    /**
     * Only the child views go; pyramidCellsViews and the marking state remain until the next
     * prepare().
     */
    public void clear() {
        removeAllViews();
    }

    /**
     * rowSize is the row's cell count. Cells left of centre get both borders RIGHT, cells right of
     * centre both LEFT. Example rowSize 4: column 0 RIGHT/RIGHT, 1 RIGHT/CENTER, 2 CENTER/LEFT, 3
     * LEFT/LEFT. Example rowSize 3: column 1 is the middle and gets RIGHT/LEFT.
     */
    private PyramidCellView createPyramidCellView(final PyramidCell pyramidCell, final int rowSize) {
        final int columnPosition = pyramidCell.getColumn();
        PyramidCellView pyramidCellView = new PyramidCellView(getContext());
        pyramidCellView.setLayoutParams(this.cellParams);
        pyramidCellView.setGravity(Gravity.CENTER);

        pyramidCellView.setCellColor(this.pyramidColor);
        pyramidCellView.setStrokeColor(this.pyramidBorderColor);
        pyramidCellView.setEditingColor(this.pyramidEditingCellColor);
        pyramidCellView.setSuggestedCellColor(this.pyramidSuggestedCellColor);
        pyramidCellView.setDrawViewSides(false);

        // The flag and listener are read at click time, so setting them after prepare() still
        // takes effect.
        pyramidCellView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cellSelectionEnabled && PyramidView.this.listener != null) {
                    PyramidView.this.listener.onPyramidCellViewClicked(pyramidCell, (PyramidCellView) v);
                }
            }
        });

        // Only editable cells get the text background and wrong/correct colours; static cells get
        // just a fixed text colour.
        if (!pyramidCell.isStatic()) {
            if (notStaticCellTextBackgroundColor != null) {
                pyramidCellView.setTextBackgroundColor(notStaticCellTextBackgroundColor);
            }
            pyramidCellView.setNotEditingTextColor(notStaticCellTextColor);
            pyramidCellView.setWrongNotEditingTextColor(notStaticWrongCellTextColor);
            pyramidCellView.setCorrectNotEditingTextColor(notStaticCorrectCellTextColor);
        } else {
            pyramidCellView.setNotEditingTextColor(staticCellTextColor);
        }

        if (rowSize % 2 == 0) {
            if (columnPosition == rowSize / 2) {
                pyramidCellView.setLeftBorderOrientation(PyramidCellView.BorderOrientation.CENTER);
                pyramidCellView.setRightBorderOrientation(PyramidCellView.BorderOrientation.LEFT);
            } else if (columnPosition == rowSize / 2 - 1) {
                pyramidCellView.setLeftBorderOrientation(PyramidCellView.BorderOrientation.RIGHT);
                pyramidCellView.setRightBorderOrientation(PyramidCellView.BorderOrientation.CENTER);
            } else {
                if (columnPosition < rowSize / 2) {
                    pyramidCellView.setLeftBorderOrientation(PyramidCellView.BorderOrientation.RIGHT);
                    pyramidCellView.setRightBorderOrientation(PyramidCellView.BorderOrientation.RIGHT);
                } else {
                    pyramidCellView.setLeftBorderOrientation(PyramidCellView.BorderOrientation.LEFT);
                    pyramidCellView.setRightBorderOrientation(PyramidCellView.BorderOrientation.LEFT);
                }
            }
        } else {
            if (columnPosition == rowSize / 2) {
                pyramidCellView.setLeftBorderOrientation(PyramidCellView.BorderOrientation.RIGHT);
                pyramidCellView.setRightBorderOrientation(PyramidCellView.BorderOrientation.LEFT);
            } else {
                if (columnPosition < rowSize / 2) {
                    pyramidCellView.setLeftBorderOrientation(PyramidCellView.BorderOrientation.RIGHT);
                    pyramidCellView.setRightBorderOrientation(PyramidCellView.BorderOrientation.RIGHT);
                } else {
                    pyramidCellView.setLeftBorderOrientation(PyramidCellView.BorderOrientation.LEFT);
                    pyramidCellView.setRightBorderOrientation(PyramidCellView.BorderOrientation.LEFT);
                }
            }
        }
        return pyramidCellView;
    }

    public OnPyramidCellViewClickListener getOnPyramidCellViewClickListener() {
        return listener;
    }

    public void setOnPyramidCellViewClickListener(OnPyramidCellViewClickListener listener) {
        this.listener = listener;
    }

    public List<PyramidCell> getSelectedCells() {
        return selectedCells;
    }

    /**
     * The list is kept by reference, so later addSelectedCell or clearSelectedCells calls change
     * the caller's list too.
     */
    public void setSelectedCells(List<PyramidCell> selectedCells) {
        this.selectedCells = selectedCells;
        refreshCells();
    }

    /**
     * Wraps the cell in a fresh list, replacing any previous selection.
     */
    public void setSelectedCell(PyramidCell selectedCell) {
        List<PyramidCell> selectedCellsList = new ArrayList<>();
        selectedCellsList.add(selectedCell);
        setSelectedCells(selectedCellsList);
    }

    /**
     * Only the added cell is refreshed, unlike removal, which refreshes every cell.
     */
    public void addSelectedCell(PyramidCell aSelectedCell) {
        this.selectedCells.add(aSelectedCell);
        refreshCell(aSelectedCell);
    }

    public void clearSelectedCells() {
        this.selectedCells.clear();
        refreshCells();
    }

    public void removeSelectedCell(PyramidCell aSelectedCell) {
        this.selectedCells.remove(aSelectedCell);
        refreshCells();
    }

    public PyramidGame getGame() {
        return game;
    }

    /**
     * Does not rebuild views; call prepare() afterwards. A null game only removes the views.
     */
    public void setGame(PyramidGame game) {
        this.game = game;
        if (game == null) {
            clear();
        }
    }

    public List<PyramidCell> getSuggestedCells() {
        return suggestedCells;
    }

    /**
     * Kept by reference; clearSuggestedCells empties the caller's list as well.
     */
    public void setSuggestedCells(List<PyramidCell> pyramidCells) {
        this.suggestedCells = pyramidCells;
        refreshCells();
    }

    public void clearSuggestedCells() {
        this.suggestedCells.clear();
        refreshCells();
    }

    /**
     * Requires prepare() to have built pyramidCellsViews.
     */
    public PyramidCellView getCellView(final PyramidCell pyramidCell) {
        return this.pyramidCellsViews.item(pyramidCell.getRow(), pyramidCell.getColumn());
    }

    /**
     * Records each wrong cell's current value, so the mark disappears as soon as the player edits
     * it. Static cells are left out of the correct list, so given numbers are never highlighted.
     */
    public void showWrongCells() {
        this.wrongShowingCells.clear();
        this.correctShowingCells.clear();
        for (PyramidCell wrongFilledCell : this.game.getWrongFilledCells()) {
            this.wrongShowingCells.put(wrongFilledCell, wrongFilledCell.getValue());
        }
        for (PyramidCell correctFilledCell : this.game.getCorrectFilledCells()) {
            if (!correctFilledCell.isStatic()) {
                this.correctShowingCells.add(correctFilledCell);
            }
        }
        refreshCells();
    }

    /**
     * Drops one wrong mark and refreshes all cells so the view reflects it.
     */
    public void removeCellAsShowingAsWrong(PyramidCell removeFromWrongShowingCell) {
        this.wrongShowingCells.remove(removeFromWrongShowingCell);
        refreshCells();
    }

    public boolean isCellSelectionEnabled() {
        return cellSelectionEnabled;
    }

    /**
     * Affects only user clicks; selection methods still work while disabled.
     */
    public void setCellSelectionEnabled(boolean cellSelectionEnabled) {
        this.cellSelectionEnabled = cellSelectionEnabled;
    }
}
