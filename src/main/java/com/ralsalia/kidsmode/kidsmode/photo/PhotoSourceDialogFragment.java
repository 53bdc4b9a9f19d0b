package com.ralsalia.kidsmode.kidsmode.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tcl.kidsmode.R;

import java.util.Arrays;

/**
 * Lets the user take a photo, pick one from the gallery or remove the current one. The answer
 * goes to the host activity, which implements PhotoSourceListener.
 */
public class PhotoSourceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public interface PhotoSourceListener {
        void onTakePhoto();

        void onPickPhoto();

        void onRemovePhoto();
    }

    private static final String ARG_NO_PHOTO = "no_photo";

    /**
     * With noPhoto true there is nothing to remove, so only take and pick are offered.
     */
    public static void show(Activity activity, boolean noPhoto) {
        PhotoSourceDialogFragment fragment = new PhotoSourceDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NO_PHOTO, noPhoto);
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "photo_source");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The items are take, pick, remove, in the order onClick reads them.
        String[] items = getResources().getStringArray(R.array.photo_sources);
        if (getArguments().getBoolean(ARG_NO_PHOTO)) {
            items = Arrays.copyOf(items, 2);
        }
        return new AlertDialog.Builder(getActivity()).setItems(items, this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PhotoSourceListener listener = (PhotoSourceListener) getActivity();
        switch (which) {
            case 0:
                listener.onTakePhoto();
                break;
            case 1:
                listener.onPickPhoto();
                break;
            default:
                listener.onRemovePhoto();
        }
    }
}
