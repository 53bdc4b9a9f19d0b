/*
 * Content provider that maps any Uri it is given to photo.jpg in the app's cache directory,
 * supporting only file open, delete and type lookup.
 */
package com.ralsalia.kidsmode.kidsmode.photo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the one photo file that PhotoPicker fills: the camera writes it through the Uri, the
 * account screen reads it and then deletes it.
 */
public class PhotoProvider extends ContentProvider {

    static final Uri PHOTO_URI = Uri.parse("content://com.ralsalia.kidsmode.photo/photo.jpg");

    static File getPhotoFile(Context context) {
        return new File(context.getCacheDir(), "photo.jpg");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The Uri is ignored; the mode string, such as "w" from the camera or "r" from a reader,
        // is parsed into open flags.
        return ParcelFileDescriptor.open(getPhotoFile(getContext()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports one row deleted when the file was removed and zero otherwise, including when it
        // did not exist.
        return getPhotoFile(getContext()).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries, inserts and updates are not supported and return null or zero.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
