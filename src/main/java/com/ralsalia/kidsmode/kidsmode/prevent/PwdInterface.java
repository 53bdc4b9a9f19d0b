/*
 * This is a password-entry panel that inflates a fixed body (four entry dots, a delete icon,
 * forgot-password text, a number grid, and cancel and OK buttons) and resizes its children on
 * every measure pass. onMeasure compares the measured size with the base body dimensions to get
 * scale factors. The layout methods then write scaled sizes and margins into the children's
 * LayoutParams before super.onMeasure measures the children with them. Horizontal values use
 * scaleX and vertical values use scaleY, and square items use the smaller of the two so they stay
 * square. The number grid's cell size is passed to its NumberPadAdapter, and this class itself
 * handles no input.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tcl.kidsmode.R;

import me.grantland.widget.AutofitTextView;

public class PwdInterface extends FrameLayout {
    private FrameLayout bodyLayout;

    private LinearLayout editLayout;
    /**
     * Four slots filled in initViews from iv_pwd1 to iv_pwd4; layoutEditArea treats the last one
     * differently.
     */
    private ImageView[] pwdDots = new ImageView[4];
    private ImageView deleteButton;
    private AutofitTextView forgotPwdView;

    /**
     * Reference body size from dimension resources; every scale factor is measured size divided by
     * these.
     */
    private float baseBodyWidth;
    private float baseBodyHeight;

    private GridView numberGrid;

    private ImageView cancelButton;
    private ImageView okButton;

    private float scaleX;
    private float scaleY;
    /**
     * Starts at 1 and is replaced on the first measure.
     */
    private float scale = 1f;

    private Resources resources;

    public PwdInterface(Context context) {
        this(context, null);
    }

    public PwdInterface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PwdInterface(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PwdInterface(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        resources = context.getResources();
        // The base sizes are read once here and reused on every measure.
        baseBodyWidth = resources.getDimensionPixelSize(R.dimen.pwd_interface_body_width);
        baseBodyHeight = resources.getDimensionPixelSize(R.dimen.pwd_interface_body_height);
        initViews(context);
    }

    private void updateScale(int width, int height) {
        // Example: with a 600x800 base and a 300x600 measure, scaleX is 0.5, scaleY is 0.75 and
        // scale is 0.5.
        scaleX = width / baseBodyWidth;
        scaleY = height / baseBodyHeight;
        scale = Math.min(scaleX, scaleY);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout_* attributes are dropped, and addView
        // gives it FrameLayout's default match_parent params.
        bodyLayout = (FrameLayout) inflater.inflate(R.layout.layout_pwd_body, null);
        addView(bodyLayout);

        // The casts in the layout methods assume these children sit in the layout shapes they are
        // cast to: FrameLayout params for edit area, text, grid and buttons, and LinearLayout
        // params for dots and delete.
        editLayout = (LinearLayout) bodyLayout.findViewById(R.id.layout_pwd_edit);
        pwdDots[0] = (ImageView) bodyLayout.findViewById(R.id.iv_pwd1);
        pwdDots[1] = (ImageView) bodyLayout.findViewById(R.id.iv_pwd2);
        pwdDots[2] = (ImageView) bodyLayout.findViewById(R.id.iv_pwd3);
        pwdDots[3] = (ImageView) bodyLayout.findViewById(R.id.iv_pwd4);
        deleteButton = (ImageView) bodyLayout.findViewById(R.id.iv_delete);

        forgotPwdView = (AutofitTextView) bodyLayout.findViewById(R.id.forgot_pwd);

        numberGrid = (GridView) bodyLayout.findViewById(R.id.gv_number);

        cancelButton = (ImageView) bodyLayout.findViewById(R.id.bt_cancel);
        okButton = (ImageView) bodyLayout.findViewById(R.id.bt_ok);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        Log.d(TAG, "onMeasure: width:" + width + ", height:" + height);

        // The scale factors must be updated before the layout methods, which all read them.
        updateScale(width, height);

        Log.d(TAG, "onMeasure: mScaleXY:"+ scale);

        layoutEditArea();
        layoutForgotPwd();
        layoutNumberArea();
        layoutButtons();

        // Called last, so children are measured with the params written just above in the same
        // pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static final String TAG = "PwdInterface";
    private void layoutEditArea() {

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editLayout.getLayoutParams();
        int topMargin = (int) (scaleY * resources.getDimensionPixelSize(R.dimen.pwd_interface_edit_area_margin_top));
        int editWidth = (int) (scaleX * resources.getDimensionPixelSize(R.dimen.pwd_interface_edit_area_width));
        int editHeight = (int) (scaleY * resources.getDimensionPixelSize(R.dimen.pwd_interface_edit_area_height));
        params.topMargin = topMargin;
        params.width = editWidth;
        params.height = editHeight;

        // Dots and the delete icon use the smaller scale, so they stay square when the aspect
        // ratio differs from the base.
        int itemSize = (int) (scale * resources.getDimensionPixelSize(R.dimen.pwd_interface_edit_area_item_size));
        int itemMargin = (int) (scaleX * resources.getDimensionPixelSize(R.dimen.pwd_interface_edit_area_item_margin));
        int deleteSize = (int) (scale * resources.getDimensionPixelSize(R.dimen.pwd_interface_edit_area_delete_size));
        int deleteMargin = (int) (scaleX * resources.getDimensionPixelSize(R.dimen.pwd_interface_edit_area_item_margin_delete));
        for (int i = 0; i < pwdDots.length; i++) {
            LinearLayout.LayoutParams pwdItemLp = (LinearLayout.LayoutParams) pwdDots[i].getLayoutParams();
            pwdItemLp.width = itemSize;
            pwdItemLp.height = itemSize;
            // Each dot but the last gets the normal gap; the last gets the gap before the delete
            // icon.
            if (i < pwdDots.length - 1) {
                pwdItemLp.setMarginEnd(itemMargin);
            } else {
                pwdItemLp.setMarginEnd(deleteMargin);
            }
        }
        LinearLayout.LayoutParams pwdDeleteLp = (LinearLayout.LayoutParams) deleteButton.getLayoutParams();
        pwdDeleteLp.width = deleteSize;
        pwdDeleteLp.height = deleteSize;
    }

    private void layoutForgotPwd() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) forgotPwdView.getLayoutParams();
        int topMargin = (int) (scaleY * resources.getDimensionPixelSize(R.dimen.pwd_interface_forgot_pwd_margin_top));
        int width = (int) (scaleX * resources.getDimensionPixelSize(R.dimen.pwd_interface_forgot_pwd_width));
        int height = (int) (scaleY * resources.getDimensionPixelSize(R.dimen.pwd_interface_forgot_pwd_height));
        params.topMargin = topMargin;
        params.width = width;
        params.height = height;
    }

    private void layoutNumberArea() {
        int width = (int) (scaleX * resources.getDimensionPixelSize(R.dimen.pwd_interface_num_area_width));
        int height =  (int) (scaleY * resources.getDimensionPixelSize(R.dimen.pwd_interface_num_area_height));
        int bottomMargin = (int) (scaleY * resources.getDimensionPixelSize(R.dimen.pwd_interface_num_area_margin_bottom));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) numberGrid.getLayoutParams();
        params.width = width;
        params.height = height;
        params.bottomMargin = bottomMargin;

        int itemWidth = (int) (scaleX * resources.getDimensionPixelSize(R.dimen.pwd_interface_number_item_width));
        int itemHeight = (int) (scaleY * resources.getDimensionPixelSize(R.dimen.pwd_interface_number_item_height));

        // The grid's adapter must already be a NumberPadAdapter by the first measure, or this cast
        // or call fails.
        NumberPadAdapter adapter = (NumberPadAdapter) numberGrid.getAdapter();
        adapter.setItemSize(itemWidth, itemHeight);
    }

    private void layoutButtons() {
        // Both buttons share one square size and bottom margin.
        int size = (int) (scale * resources.getDimensionPixelSize(R.dimen.pwd_interface_btn_size));
        int bottomMargin = (int) (scaleY * resources.getDimensionPixelSize(R.dimen.pwd_interface_btn_margin_bottom));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cancelButton.getLayoutParams();
        params.width = size;
        params.height = size;
        params.bottomMargin = bottomMargin;
        params = (FrameLayout.LayoutParams) okButton.getLayoutParams();
        params.width = size;
        params.height = size;
        params.bottomMargin = bottomMargin;
    }
}
