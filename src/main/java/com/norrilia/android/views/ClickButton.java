/*
 * A Button with a checked flag that is reflected only in its content description. Each constructor
 * and each setChecked call runs update, which rewrites the description suffix.
 */
package com.norrilia.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * This class defines button with <i>checked</i> and <i>unchecked</i> state.
 * 
 *
 */
public class ClickButton extends Button {

	private boolean checked = false;
	
	public ClickButton(Context context) {
		super(context);
		update();
	}
	
	public ClickButton(Context context, AttributeSet attrs) { 
		super(context, attrs); 
		update();
	} 

	public ClickButton(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle); 
		update();
	} 
	
	public boolean isChecked() 	{
		return checked;
	} 
	
	public void setChecked(boolean ch){
		checked = ch;
		
		update();
		
        invalidate();
        requestLayout();
	} 
	
	
	/**
	 * Keeps the text before the first '-' and appends "-checked" or "-unchecked": "save" becomes
	 * "save-checked", and "save-unchecked" becomes "save-checked" once checked. Null or empty
	 * descriptions are left as they are.
	 */
	protected void update(){
		
		String sChecked = "";
		if (checked) {
			sChecked = "checked";
		} else {
			sChecked = "unchecked";
		}
		
		CharSequence description = getContentDescription();
		String cd = description == null ? null : description.toString();
		if (cd!=null && !"".equals(cd)) {
			int pos = cd.indexOf('-');
			if (pos>=0) {
				cd = cd.substring(0, pos) + "-" + sChecked;
			} else {
				cd = cd + "-" + sChecked;
			}
			setContentDescription(cd);
		}
	}
}
