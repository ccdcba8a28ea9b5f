/*
 * An ImageView that shows a task's important flag as a background color taken from two color
 * resources, with "checked" or "unchecked" as its content description. Each constructor applies
 * the initial unchecked state.
 */
package com.norrilia.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norrilia.android.base.R;

public class ImportantImageView extends ImageView {

    private boolean checked = false;

    public ImportantImageView(Context context) {
        super(context);
        updateBackgroundImage();
    }

    public ImportantImageView(Context context, AttributeSet attrs) { 
            super(context, attrs); 
            updateBackgroundImage();
    } 

    public ImportantImageView(Context context, AttributeSet attrs, int defStyle) { 
            super(context, attrs, defStyle); 
            updateBackgroundImage();
    } 

    public boolean isChecked() 	{
            return checked;
    } 

    /**
     * Stores the flag, recolors the view, then asks for a redraw and a new layout pass.
     */
    public void setChecked(boolean ch){
        checked = ch;

        updateBackgroundImage();

        invalidate();
        requestLayout();
    } 

    protected void updateBackgroundImage() {
            if (checked) {
                    setBackgroundColor(getResources().getColor(R.color.important));
                    setContentDescription("checked");
            } else {
                setBackgroundColor(getResources().getColor(R.color.unimportant));
                setContentDescription("unchecked");
            }
    } 
}
