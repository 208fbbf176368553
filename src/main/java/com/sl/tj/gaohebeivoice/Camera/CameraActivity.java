/*
 * Has no layout of its own: onCreate starts the system camera at once, and onActivityResult passes
 * on the outcome and closes the screen. photoFile links the two calls, because the camera writes
 * to that file rather than returning the image.
 */
package com.sl.tj.gaohebeivoice.Camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes a photo with the system camera into a file, and returns RESULT_OK with the file's path as
 * "imageLocalUri".
 */
public class CameraActivity extends Activity {
    public File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name uses the current time in milliseconds, so each launch writes a new file in the
        // app's external Pictures directory.
        photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus ".fileprovider"; it must match the provider
        // declared for this app, or getUriForFile throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With no camera app, the screen closes at once with the default RESULT_CANCELED.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks are needed: a cancelled capture returns no image, and the file must really
        // exist. In either failing case the result stays RESULT_CANCELED.
        if (resultCode == RESULT_OK && photoFile.exists()) {
            setResult(RESULT_OK, new Intent().putExtra("imageLocalUri", photoFile.getPath()));
        }
        finish();
    }
}
