/*
 * Stand-in for the outside number-picker library the app used: a small picker built on
 * android.widget.NumberPicker, with only the members the app calls.
 */
package com.app.hubert.library;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * A wheel of displayed values over the range min..max. setValue never notifies. The
 * OnValueChangeListenerInScrolling hears every step while the wheel moves; the OnValueChangeListener
 * hears once the wheel has settled, with the value it started from.
 */
public class CustomNumberPickerView extends NumberPicker {

    /** The value has settled on a new one. */
    public interface OnValueChangeListener {
        void onValueChange(CustomNumberPickerView picker, int oldVal, int newVal);
    }

    /** The value changes while the wheel is still moving. */
    public interface OnValueChangeListenerInScrolling {
        void onValueChangeInScrolling(CustomNumberPickerView picker, int oldVal, int newVal);
    }

    private OnValueChangeListener settledListener;
    private OnValueChangeListenerInScrolling scrollingListener;
    private boolean canScroll = true;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private int valueBeforeScroll;

    public CustomNumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (scrollingListener != null) {
                    scrollingListener.onValueChangeInScrolling(CustomNumberPickerView.this, oldVal, newVal);
                }
                // A step taken without a scroll (a tap on the wheel's edge, a key) settles at once.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && settledListener != null) {
                    settledListener.onValueChange(CustomNumberPickerView.this, oldVal, newVal);
                }
            }
        });
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker picker, int state) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    valueBeforeScroll = getValue();
                }
                scrollState = state;
                if (state == SCROLL_STATE_IDLE && valueBeforeScroll != getValue() && settledListener != null) {
                    settledListener.onValueChange(CustomNumberPickerView.this, valueBeforeScroll, getValue());
                }
            }
        });
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        settledListener = listener;
    }

    public void setOnValueChangeListenerInScrolling(OnValueChangeListenerInScrolling listener) {
        scrollingListener = listener;
    }

    /** Picks the entry at this index of the displayed values. */
    public void setPickedIndexRelativeToRaw(int index) {
        setValue(getMinValue() + index);
    }

    /** The displayed value of the current one. */
    public String getContentByCurrValue() {
        return getDisplayedValues()[getValue() - getMinValue()];
    }

    /** While false the wheel ignores touch, so its value stays as it is. */
    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return canScroll && super.dispatchTouchEvent(event);
    }

    /** Colours the value in the middle of the wheel, the one that is picked. */
    public void setSelectedTextColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                ((EditText) getChildAt(i)).setTextColor(color);
            }
        }
        invalidate();
    }

    /** NumberPicker offers no setter for the lines around the picked value, so its field is set. */
    public void setDividerColor(int color) {
        try {
            Field divider = NumberPicker.class.getDeclaredField("mSelectionDivider");
            divider.setAccessible(true);
            divider.set(this, new ColorDrawable(color));
            invalidate();
        } catch (ReflectiveOperationException e) {
            // A platform without that field keeps its own divider.
        }
    }
}
