/*
 * Center-crops a bitmap to the aspect ratio width/height and returns a blurred copy of the crop,
 * made with the RenderScript intrinsic blur at a fixed radius. If the ratio already matches and
 * forceBlur is false, the input bitmap itself is returned untouched; otherwise the result is
 * always a new blurred bitmap.
 */
package com.garderia.invitekaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurredCropper
{
    public static Bitmap cropAndBlur(Context context, Bitmap bitmap, double width, double height, boolean forceBlur)
    {
        Bitmap cropped = bitmap;

        int w = cropped.getWidth();

        int h = cropped.getHeight();

        double scale = w / (double) h;

        double expectedScale = width / height;

        // Example: a 1000x500 source with a 1:1 target gives scale 2 > 1, so the width is cut to
        // 500 and the x offset is 0.5*(1000-500) = 250.
        if (scale > expectedScale)
        {
            double scaledWidth = expectedScale * h;

            double xPos = 0.5 * (w - scaledWidth);

            cropped = Bitmap.createBitmap(cropped, (int)xPos, 0, (int)(scaledWidth+0.5), h);
        }
        else if(scale < expectedScale)
        {
            double scaledHeight = w / expectedScale;

            double yPos = 0.5 * (h - scaledHeight);

            cropped = Bitmap.createBitmap(cropped, 0, (int)yPos, w, (int)(scaledHeight+0.5));
        }
        else if (!forceBlur)
        {
            return bitmap;
        }

        // The blur writes into a mutable copy of the crop, so the crop stays the unchanged input
        // allocation.
        Bitmap blurred = cropped.copy(cropped.getConfig(), true);

        RenderScript rs = RenderScript.create(context);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        Allocation input = Allocation.createFromBitmap(rs, cropped);

        Allocation output = Allocation.createFromBitmap(rs, blurred);

        blur.setRadius(15f);

        blur.setInput(input);

        blur.forEach(output);

        output.copyTo(blurred);

        return blurred;
    }
}
