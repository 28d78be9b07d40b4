/*
 * Static helpers that load resource images at a reduced size, tint drawables, crop, rotate and
 * render bitmaps, and write a bitmap to the app cache for sharing. Decoding takes two passes:
 * decodeSampledBitmapFromResource first reads only the image bounds, calculateInSampleSize picks a
 * power-of-two shrink factor from them, and the second pass decodes at that factor. loadDrawable
 * and resizeDrawable then scale the result to the exact pixel size. No state is kept between
 * calls.
 */
package com.telvino.sapphirepyramid.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Returns the power-of-two factor for BitmapFactory, doubling it while both halves of the
     * image still exceed the request when divided by it. Example: a 4000x3000 image requested at
     * 500x500 gives halves 2000 and 1500. At factor 2 they are 1000 and 750, both larger, so the
     * factor becomes 4. At 4 they are 500 and 500, not larger, so 4 is returned. An image within
     * the request in both directions returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // An oversized image is always sampled down at least by 2
            inSampleSize = 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources resourcesRef, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight in options and allocates no pixels, and
        // calculateInSampleSize needs those two values.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resourcesRef, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resourcesRef, resId, options);
    }

    /**
     * A non-positive width or height skips resizing and returns the resource as it is. Otherwise
     * the sampled bitmap is scaled to exactly the given size, so the aspect ratio follows the
     * arguments, not the image.
     */
    public static Drawable loadDrawable(Context context, int resId, int widthInPixels, int heightInPixels) {
        if (widthInPixels > 0 && heightInPixels > 0) {
            Bitmap bitmap = ImageUtils.decodeSampledBitmapFromResource(context.getResources(), resId, widthInPixels, heightInPixels);

            return new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(bitmap, widthInPixels, heightInPixels, true));
        } else
            return ContextCompat.getDrawable(context, resId);
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int tintColor) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        tintDrawable(drawable, tintColor);
        return drawable;
    }

    /**
     * mutate gives this drawable its own state, so the filter does not spread to other drawables
     * loaded from the same resource. SRC_IN keeps the image's alpha and replaces its colors with
     * tintColor.
     */
    public static void tintDrawable(Drawable drawable, int tintColor) {
        drawable.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Crops the centered square and draws it as a circle with transparent corners. Example: a
     * 300x200 bitmap gives a 200 square taken from x 50, y 0, and a circle of radius 100. The
     * input bitmap is recycled on either path, directly or as squaredBitmap, so the caller must
     * not use it afterwards.
     */
    public static Bitmap roundCorners(Bitmap bitmap) {
        int squareSize = Math.min(bitmap.getWidth(), bitmap.getHeight());

        Bitmap squaredBitmap = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - squareSize) / 2, (bitmap.getHeight() - squareSize) / 2,
                squareSize, squareSize);

        if (squaredBitmap != bitmap)
            bitmap.recycle();

        Bitmap output = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        // The shader maps the square pixel for pixel onto the circle, because both share the same
        // size and origin.
        paint.setShader(new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        float r = squareSize / 2f;
        canvas.drawCircle(r, r, r, paint);

        squaredBitmap.recycle();

        return output;
    }

    /**
     * Takes the same steps as loadDrawable: exact scaling for positive sizes, and the plain
     * resource otherwise.
     */
    public static Drawable resizeDrawable(Context context, int iconRes, int widthInPixels, int heightInPixels) {
        if (widthInPixels > 0 && heightInPixels > 0) {
            Bitmap bitmap = ImageUtils.decodeSampledBitmapFromResource(context.getResources(), iconRes, widthInPixels, heightInPixels);

            return new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(bitmap, widthInPixels, heightInPixels, true));
        } else
            return ContextCompat.getDrawable(context, iconRes);
    }

    /**
     * The result is sized to the rotated image's bounding box, so angles other than multiples of
     * 90 give a larger bitmap. The final true turns on filtering.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns the view's drawing cache bitmap; the cache stays enabled on the view after this
     * call.
     */
    public static Bitmap convertToBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * With both sizes positive, the view is measured to exactly that many pixels. Otherwise its
     * earlier measurement is used, and if it was never measured, the zero size makes createBitmap
     * throw.
     */
    public static Bitmap createBitmapFromView(View view, int widthInDp, int heightInDp) {
        if (widthInDp > 0 && heightInDp > 0) {
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(DisplayUtils.dpToPx(widthInDp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(DisplayUtils.dpToPx(heightInDp), View.MeasureSpec.EXACTLY)
            );
        }

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Drawable background = view.getBackground();

        if (background != null)
            background.draw(canvas);

        view.draw(canvas);

        return bitmap;
    }

    /**
     * Always writes to the same file name, so each call overwrites the previous image. Returns a
     * content Uri from the provider under this authority, or null if writing fails.
     */
    public static Uri saveImage(Context context, Bitmap bitmapToShare) {
        File imageDirectory = new File(context.getCacheDir(), "images");
        Uri imageUri;

        try {
            imageDirectory.mkdirs();
            File file = new File(imageDirectory, "shared_image.png");

            // The stream is closed even when writing fails.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 90 has no effect.
                bitmapToShare.compress(Bitmap.CompressFormat.PNG, 90, stream);
                stream.flush();
            }

            imageUri = FileProvider.getUriForFile(context, "com.telvino.sapphirepyramid.fileprovider", file);
        } catch (IOException ex) {
            SPLog.d("IOException while trying to write file for sharing: " + ex.getMessage());

            imageUri = null;
        }

        return imageUri;
    }
}
