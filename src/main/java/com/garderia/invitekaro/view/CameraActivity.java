/*
 * Runs one capture round trip: onCreate makes an empty temp file, hands the camera app a
 * FileProvider URI for it and waits, then onActivityResult either crops the written photo and
 * returns its path or answers RESULT_CANCELED, finishing in both cases. photoFile is the only
 * state, and it survives recreation through the saved bundle so that the pending result still
 * finds its file. The crop rewrites that same file in place.
 */
package com.garderia.invitekaro.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.garderia.invitekaro.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo for a card's media slot through the system's image-capture intent (the device's
 * camera app writes it into FileStorage's temp dir), crops its centre to the slot's "w":"h" shape
 * and returns its path as "result" with "img" true, as FormFragment reads it. Subclasses use the
 * photo otherwise through {@link #onPhotoTaken}.
 */
public class CameraActivity extends AppCompatActivity {

    private static final int CAPTURE_REQUEST = 1;

    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved path means the activity was recreated while the camera app was open; starting a
        // second capture here would open the camera again, so the result of the first one is
        // awaited instead.
        if (savedInstanceState != null && savedInstanceState.getString("photo") != null) {
            // the camera app is already open for this file
            photoFile = new File(savedInstanceState.getString("photo"));
            return;
        }
        // The millisecond stamp gives each capture its own file name, so an earlier photo is not
        // overwritten.
        photoFile = new FileStorage(this).getTempFile("camera_" + System.currentTimeMillis() + ".jpg");
        if (photoFile == null) {
            // no storage to write the photo to
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The authority must match the FileProvider declared for the package, and the file must
        // lie under one of its paths, or getUriForFile throws.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The camera app gets write access to this URI only through these grant flags.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(capture, CAPTURE_REQUEST);
        } catch (ActivityNotFoundException e) {
            Log.e("CamLog", "no camera app : " + e.getMessage());
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) outState.putString("photo", photoFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST) return;
        // A camera app can answer RESULT_OK without writing anything, so an empty file counts as a
        // cancel too.
        if (resultCode == RESULT_OK && photoFile != null && photoFile.length() > 0) {
            onPhotoTaken(photoFile);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Sets this screen's result from the photo the camera app took. */
    protected void onPhotoTaken(File photo) {
        cropToSlot(photo);
        Intent result = new Intent();
        result.putExtra("result", photo.getAbsolutePath());
        result.putExtra("img", true);
        setResult(RESULT_OK, result);
    }

    /** Cuts the widest centred part of the photo that has the slot's width:height ratio. */
    private void cropToSlot(File photo) {
        double slotWidth = getIntent().getDoubleExtra("w", 0);
        double slotHeight = getIntent().getDoubleExtra("h", 0);
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        // Without a slot size from the caller, or when the file cannot be decoded, the photo is
        // left as the camera wrote it.
        if (bitmap == null || slotWidth <= 0 || slotHeight <= 0) return;
        // The pixels are turned upright first so that width, height and so the crop match the
        // picture as it is seen.
        bitmap = applyOrientation(photo, bitmap);
        double ratio = slotWidth / slotHeight;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int cropWidth = width, cropHeight = height;
        // Example: a 4000x3000 photo for a 1:1 slot has ratio 1; 4000/3000 is above it, so
        // cropWidth becomes 3000 and the crop starts 500 px in from the left.
        if ((double) width / height > ratio) cropWidth = (int) Math.round(height * ratio);
        else cropHeight = (int) Math.round(width / ratio);
        // Nothing to cut: the file is kept as it is, rotation tag included.
        if (cropWidth == width && cropHeight == height) return;
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                Math.max(1, cropWidth), Math.max(1, cropHeight));
        // The crop is written back over the photo's own file, so the path returned later points at
        // the cut picture.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("CamLog", "IOException caught : " + e.getMessage());
        }
    }

    /** Turns the decoded pixels upright as the photo's orientation tag says. */
    private static Bitmap applyOrientation(File photo, Bitmap bitmap) {
        int orientation;
        try {
            orientation = new ExifInterface(photo.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.postScale(1, -1); break;
            // Transpose and transverse are a quarter turn combined with a mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.postRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.postRotate(270); matrix.postScale(-1, 1); break;
            default: return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
