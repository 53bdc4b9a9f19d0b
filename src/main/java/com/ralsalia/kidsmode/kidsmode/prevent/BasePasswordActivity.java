/*
 * Shared base for the full-screen password screens. onCreate inflates the password layout, binds
 * its views and feeds digitDrawables to a NumberPadAdapter that reports taps back through
 * onNumberClick. The class is abstract and does not implement onClick or onNumberClick, so
 * subclasses supply them. Typed digits accumulate in inputBuilder while inputCount and the four
 * pwdDots track progress. clearInput resets all three and disables the OK and eye controls.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public abstract class BasePasswordActivity extends Activity implements View.OnClickListener, NumberPadAdapter.OnNumberClickListener {
    /**
     * Lines up position by position with digitDrawables, so a grid index from onNumberClick maps
     * to its digit here. Index 0 is "1" and index 10 is "0", and the empty strings at 9 and 11 are
     * the blank cells.
     */
    public static final String[] digitLabels = {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", ""};
    /**
     * A keypad of three columns in grid order, where -1 marks the two blank cells that
     * NumberPadAdapter leaves without icon, background or click handling.
     */
    public static final int[] digitDrawables = {
            R.drawable.ic_number_1, R.drawable.ic_number_2, R.drawable.ic_number_3,
            R.drawable.ic_number_4, R.drawable.ic_number_5, R.drawable.ic_number_6,
            R.drawable.ic_number_7, R.drawable.ic_number_8, R.drawable.ic_number_9,
            -1, R.drawable.ic_number_0, -1};
    TextView titleView;
    ImageView deleteIcon;
    ImageView eyesIcon;
    GridView numberGrid;
    ImageButton cancelButton;
    ImageButton okButton;
    ImageButton editButton;
    TextView emergencyCallView;
    AutofitTextView forgotPwdView;
    String password;

    StringBuilder inputBuilder;
    /**
     * One dot per digit of input, and clearInput deselects all of them.
     */
    ImageView[] pwdDots = new ImageView[4];
    public int inputCount = 0;

    boolean isConfirming = false;
    boolean isLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The navigation bar color can only be set from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.pwd_bg));
        }

        setContentView(R.layout.activity_pwd);
        KidsModeUtils.setupActivity(this);

        bindViews();
        // The int array is boxed into a List because the adapter takes a List of items.
        List<Integer> list = new ArrayList<>();
        for (int item : digitDrawables) {
            list.add(item);
        }
        NumberPadAdapter adapter = new NumberPadAdapter(this, list);
        adapter.setOnNumberClickListener(this);
        numberGrid.setAdapter(adapter);

        // Created last in onCreate, and clearInput and getInput rely on it being non-null, so they
        // must not run before onCreate.
        inputBuilder = new StringBuilder();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tv_pwd_title);
        eyesIcon = (ImageView) findViewById(R.id.iv_eyes);
        pwdDots[0] = (ImageView) findViewById(R.id.iv_pwd1);
        pwdDots[1] = (ImageView) findViewById(R.id.iv_pwd2);
        pwdDots[2] = (ImageView) findViewById(R.id.iv_pwd3);
        pwdDots[3] = (ImageView) findViewById(R.id.iv_pwd4);
        forgotPwdView = (AutofitTextView) findViewById(R.id.forgot_pwd);
        numberGrid = (GridView) findViewById(R.id.gv_number);
        cancelButton = (ImageButton) findViewById(R.id.bt_cancel);
        okButton = (ImageButton) findViewById(R.id.bt_ok);
        deleteIcon = (ImageView) findViewById(R.id.iv_delete);
        editButton = (ImageButton) findViewById(R.id.edit_pwd);
        emergencyCallView = (TextView) findViewById(R.id.emergency_call);

        // In right-to-left layouts the delete icon is turned half a turn so it points the other
        // way.
        if (KidsModeUtils.isRtl(getResources())) {
            deleteIcon.setRotation(180.f);
        }

        // Both controls start disabled, and clearInput returns them to this state.
        eyesIcon.setEnabled(false);
        okButton.setEnabled(false);

        forgotPwdView.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
        editButton.setOnClickListener(this);
        emergencyCallView.setOnClickListener(this);
    }

    protected void clearInput() {
        // Empties the builder in place so the same instance keeps collecting digits.
        inputBuilder.delete(0, inputBuilder.length());
        for (ImageView dot : pwdDots) {
            dot.setSelected(false);
        }
        inputCount = 0;

        okButton.setEnabled(false);
        eyesIcon.setEnabled(false);
    }

    protected String getInput() {
        return inputBuilder.toString();
    }
}
