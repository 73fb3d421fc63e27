package com.garderia.invitekaro.qrscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garderia.invitekaro.view.CameraActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

/**
 * Scans a QR code: takes a photo as {@link CameraActivity} does, decodes the QR code in it and
 * returns its text as "bci", as PurchaseFragment reads it (request 73). A photo without a readable
 * code cancels.
 */
public class ScannerActivity extends CameraActivity {

    @Override
    protected void onPhotoTaken(File photo) {
        // An unreadable file makes decodeFile return null, which leads to a cancel.
        String text = decode(BitmapFactory.decodeFile(photo.getPath()));
        // The photo is deleted whatever the outcome, and the delete result is ignored.
        photo.delete();
        if (text != null) {
            Intent result = new Intent();
            result.putExtra("bci", text);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    /** The text of the QR code in the picture, or null when there is none. */
    static String decode(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // A 4000×3000 photo needs 12 million ints here, about 48 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // QRCodeReader reads QR codes only, not other barcode formats.
            Result result = new QRCodeReader().decode(binary);
            return result.getText();
        } catch (NotFoundException | com.google.zxing.ChecksumException | com.google.zxing.FormatException e) {
            Log.e("QRLog", "no QR code : " + e);
            return null;
        }
    }
}
