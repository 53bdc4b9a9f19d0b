package com.ralsalia.kidsmode.common;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.ralsalia.kidsmode.kidsmode.contact.ContactItem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads contact photos from the contacts provider, and tells which accounts' contacts the picker
 * leaves out.
 */
public class ContactPhotoUtils {

    /** The app names no account type to leave out, so every account's contacts are listed. */
    public static boolean isSkippedAccountType(String accountType) {
        return false;
    }

    /**
     * The contact's largest photo, or null when it has none. photoId is the contact's PHOTO_ID as
     * text; the photo is read through the contact itself.
     */
    public static Bitmap getPhotoBitmap(Context context, String photoId, long contactId) {
        return readPhoto(context, contactId, true);
    }

    /** Puts the contact's thumbnail, or null when it has none, into its photo. */
    public static void loadPhoto(Context context, ContactItem contact) {
        contact.setPhoto(readPhoto(context, contact.getId(), false));
    }

    private static Bitmap readPhoto(Context context, long contactId, boolean highRes) {
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), highRes)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
