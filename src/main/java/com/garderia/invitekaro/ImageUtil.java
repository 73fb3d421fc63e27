package com.garderia.invitekaro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class ImageUtil {
    private static final String TAG = "ImageUtil TAG";

    /**
     * Calculates a power-of-two sample size for decoding an image close to the requested size.
     */

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        Log.e(TAG, "Actual Width : " + width + " Actual Height : " + height);
        // 1 means no downsampling. It is kept when the image already fits in both dimensions.
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Example: with a 4000x3000 image and a 500x500 request, the loop stops at 4
                // because 1500/4 = 375 is no longer above 500. The result is 1000x750.
                inSampleSize *= 2;
            }
        }
        Log.e(TAG, "calculated inSampleSize : " + inSampleSize);
        return inSampleSize;
    }

    /**
     * The height comes before the width here, which is the reverse of the order
     * calculateInSampleSize takes.
     */
    public static Bitmap decodeSampledFile(String pathname, int reqHeight, int reqWidth) {
        if (pathname == null)
            return null;

        Log.e(TAG, "reqHeight : " + reqHeight + " reqWidth : " +  reqWidth);
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Without a usable target size, the bounds pass is skipped and a fixed sample size of 2
        // halves each dimension.
        if (reqHeight <= 0 || reqWidth <= 0) {
            Log.e("IMULog","WARNING decodeFile!! reqWidth and reqHeight are 0");
            options.inSampleSize = 2;
        }
        else {
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            BitmapFactory.decodeFile(pathname, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }
        Log.e(TAG, "inSampleSize : " + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathname, options);
    }

    /**
     * Works the same way as decodeSampledFile, but decodes from an in-memory byte array.
     */
    public static Bitmap decodeSampledBytes(byte[] bytes, int reqHeight, int reqWidth) {
        if (bytes == null)
            return null;

        Log.e(TAG, "reqHeight : " + reqHeight + " reqWidth : " +  reqWidth);
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        if (reqWidth <= 0 || reqHeight <= 0) {
            Log.e("IMULog","WARNING decodeByteArray!! reqWidth and reqHeight are 0");
            options.inSampleSize = 2;
        }
        else {
            // This bounds-only pass reads the header so the sample size can be computed before the
            // full decode.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }
        Log.e(TAG, "inSampleSize : " + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Converts a vector drawable resource to a Bitmap.
     * Non-positive sizes fall back to the drawable's intrinsic size.
     */
    public static Bitmap drawableToBitmap(int drawableId, Resources resources, int reqWidth, int reqHeight, Resources.Theme theme) {
        int intrinsicWidth, intrinsicHeight;

        VectorDrawableCompat drawable;
        drawable = VectorDrawableCompat.create(resources, drawableId, theme);

        // A positive requested size overrides the drawable's intrinsic size, and the vector is
        // drawn at that size.
        intrinsicWidth = reqWidth > 0 ? reqWidth : drawable.getIntrinsicWidth();
        intrinsicHeight = reqHeight > 0 ? reqHeight : drawable.getIntrinsicHeight();

        Bitmap bitmapImg = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapImg);
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        drawable.draw(canvas);

        // The bitmap is scaled to the size it already has.
        return Bitmap.createScaledBitmap(bitmapImg, intrinsicWidth, intrinsicHeight, false);
    }

    /**
     * Square crop, doesn't support offset or non square crops
     */
    public static Bitmap getCircularBitmap(Bitmap sourceBitmap, int diameter) {
        if (sourceBitmap == null)
            return null;

        // With a positive diameter the source is stretched to a square, so aspect ratio is lost
        // for non-square input.
        if (diameter > 0) {
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, diameter, diameter, true);
        }
        else {
            // Without a diameter, the width is used for both sides, so a taller image keeps only
            // its top square.
            diameter = sourceBitmap.getWidth();
        }

        Log.e("ImgLog", "getCircularBitmap diameter : " + diameter + "width : " + sourceBitmap.getWidth());
        // CLAMP repeats the edge pixels if the shader is sampled outside the source bounds.
        BitmapShader shader = new BitmapShader(sourceBitmap,  BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        RectF rect = new RectF(0.0f, 0.0f, diameter, diameter);

        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter,  Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw a circle filled with the source bitmap
        canvas.drawOval(rect, paint);

        return bitmap;
    }
}
