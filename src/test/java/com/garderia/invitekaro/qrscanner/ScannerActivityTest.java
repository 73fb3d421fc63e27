/*
 * A Robolectric test of ScannerActivity's path from photo to result, with NATIVE graphics so
 * Bitmap pixels and PNG encoding are real. scan() grants storage write permission and mounts
 * external storage, then builds the activity and takes the capture intent it started for a result.
 * It writes the given bitmap as a PNG to that intent's EXTRA_OUTPUT uri, returns RESULT_OK, and
 * packs the activity's result code and result intent into one Intent. The test feeds a ZXing-made
 * QR code and a blank image.
 */
package com.garderia.invitekaro.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** A COD card's QR code, photographed through the camera app, comes back as its text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerActivityTest {

    private static Intent scan(Bitmap photo) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // Setup must already have started the image capture for a result; otherwise there is no
        // intent here.
        Intent capture = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = scanner.getContentResolver().openOutputStream(output)) {
            // PNG is lossless, so the QR modules reach the decoder exactly; the quality of 100
            // does not matter for PNG.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data intent, so the activity has to read the photo from the uri it
        // gave.
        shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK, null);
        // The activity finishes after one photo, whether or not it found a code.
        assertTrue(scanner.isFinishing());
        return new Intent().putExtra("code", shadowOf(scanner).getResultCode())
                .putExtra("data", shadowOf(scanner).getResultIntent());
    }

    @Test
    public void theQrCodesTextIsReturnedAndAPhotoWithoutOneCancels() throws Exception {
        String text = "{\"mintIid\":\"inv-1\",\"code\":\"4821\"}";
        // 240 by 240 modules-to-pixels matrix; each true cell is drawn black and the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap qr = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++) qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        Intent result = scan(qr);
        assertEquals(Activity.RESULT_OK, result.getIntExtra("code", 0));
        // The decoded text comes back unchanged under "bci".
        assertEquals(text, ((Intent) result.getParcelableExtra("data")).getStringExtra("bci"));

        Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // The -1 default tells a missing code apart from RESULT_CANCELED, which is 0.
        assertEquals(Activity.RESULT_CANCELED, scan(blank).getIntExtra("code", -1));
    }
}
