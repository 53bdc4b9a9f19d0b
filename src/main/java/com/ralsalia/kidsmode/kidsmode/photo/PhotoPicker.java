package com.ralsalia.kidsmode.kidsmode.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a photo from the camera or the gallery into PhotoProvider's file and hands its Uri to the
 * activity, which implements PhotoPickerCallback and passes its results on to
 * handleActivityResult.
 */
public class PhotoPicker {

    public interface PhotoPickerCallback {
        void setPhoto(Uri result);
    }

    private static final String TAG = "PhotoPicker";
    private static final int REQUEST_TAKE_PHOTO = 10;
    private static final int REQUEST_PICK_PHOTO = 11;

    private final Activity activity;
    private final PhotoPickerCallback callback;

    public PhotoPicker(Activity activity) {
        this.activity = activity;
        this.callback = (PhotoPickerCallback) activity;
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoProvider.PHOTO_URI);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * Returns false for a request that is not the picker's own. A picked image is copied into the
     * photo file first, as the callback deletes the Uri it gets.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TAKE_PHOTO && requestCode != REQUEST_PICK_PHOTO) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_PHOTO) {
                copyToPhotoFile(data.getData());
            }
            callback.setPhoto(PhotoProvider.PHOTO_URI);
        }
        return true;
    }

    private void copyToPhotoFile(Uri source) {
        try (InputStream in = activity.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(PhotoProvider.getPhotoFile(activity))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(TAG, "copy picked photo failed", e);
        }
    }
}
