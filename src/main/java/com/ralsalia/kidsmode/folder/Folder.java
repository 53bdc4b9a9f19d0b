package com.ralsalia.kidsmode.folder;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * An open folder over the workspace, with the field that edits its name above its content.
 */
public class Folder extends LinearLayout {
    private final EditText nameField;

    public Folder(Context context) {
        super(context);
        setOrientation(VERTICAL);
        nameField = new EditText(context);
        addView(nameField);
    }

    public boolean isEditingText() {
        return nameField.hasFocus();
    }

    public void clearEditTextFocus() {
        nameField.clearFocus();
    }

    public EditText getEditTextRegion() {
        return nameField;
    }
}
