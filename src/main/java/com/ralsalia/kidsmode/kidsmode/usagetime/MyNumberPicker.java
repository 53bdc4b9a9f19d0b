/*
 * Extends the platform NumberPicker to set the text size of its EditText children from a dimension
 * resource, and to recolour its selection divider through reflection.
 */
package com.ralsalia.kidsmode.kidsmode.usagetime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.tcl.kidsmode.R;

import java.lang.reflect.Field;

public class MyNumberPicker extends NumberPicker{

	public MyNumberPicker(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public MyNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyNumberPicker(Context context) {
		super(context);
	}
	/**
	 * Each addView overload calls applyTextSize after the normal add, so the size applies
	 * whichever overload adds the input field.
	 */
	@Override
	public void addView(View child){
		super.addView(child);
		applyTextSize(child);
	}
	
	@Override
	public void addView(View child,int index){
		super.addView(child,index);
		applyTextSize(child);
	}
	@Override
	public void addView(View child,int width,int height){
		super.addView(child,width,height);
		applyTextSize(child);
	}
	@Override
	public void addView(View child,ViewGroup.LayoutParams params){
		super.addView(child,params);
		applyTextSize(child);
	}
	
	@Override
	public void addView(View child,int index,ViewGroup.LayoutParams params){
		super.addView(child,index,params);
		applyTextSize(child);
	}
	private void applyTextSize(View child){
		if(child instanceof EditText){
			EditText editText = (EditText)child;
			// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
			// scaling it twice.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getContext().getResources().getDimension(R.dimen.create_usage_time_number_picker_text_size) );
		}
	}
	
	 /**
	  * Finds the NumberPicker field named mSelectionDivider by reflection and replaces it with a
	  * ColorDrawable of the given colour. If no field has that name nothing changes; a failed set
	  * only prints the stack trace.
	  */
	 public void setNumberPickerDividerColor(int color){
        Field pickerFields[] = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(this, new ColorDrawable(color));
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (Resources.NotFoundException e2) {
                    e2.printStackTrace();
                } catch (IllegalAccessException e3) {
                    e3.printStackTrace();
                }
                break;
            }
        }
    }

}
