package com.norrilia.android.views;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.norrilia.android.base.R;

/**
 * This class is responsible to switch on and off check image.
 *  The main role of this class is to update the color filter of the image.
 * 
 *
 */
public class CheckedImageView extends ImageView {

    private boolean checked = false;

    /**
     * Each constructor applies the unchecked tint at once, so a new view never shows untinted.
     */
    public CheckedImageView(Context context) {
        super(context);
        updateBackgroundImage();
    }

    public CheckedImageView(Context context, AttributeSet attrs) { 
            super(context, attrs); 
            updateBackgroundImage();
    } 

    public CheckedImageView(Context context, AttributeSet attrs, int defStyle) { 
            super(context, attrs, defStyle); 
            updateBackgroundImage();
    } 

    public boolean isChecked() 	{
            return checked;
    } 

    /**
     * The tint change needs a redraw, so invalidate follows updateBackgroundImage.
     */
    public void setChecked(boolean ch){
        checked = ch;

        updateBackgroundImage();

        invalidate();
        requestLayout();
    } 

    /**
     * Checked tints with the theme's colorAccent and unchecked with colorDivider. The content
     * description follows the state for accessibility.
     */
    protected void updateBackgroundImage() {
            if (checked) {
                    setColorFilter(getColorFilter(R.attr.colorAccent));
                    setContentDescription("checked");
            } else {
                setColorFilter(getColorFilter(R.attr.colorDivider));
                setContentDescription("unchecked");
            }
    } 

    /**
     * Resolves a color attribute of the current theme.
     *
     * @param attrColor theme attribute to resolve
     * @return resolved color
     */
    public int getColorFilter(int attrColor) {
        TypedValue typedValue = new TypedValue();								
        Theme theme = this.getContext().getTheme();				
        // Passing true follows attribute references, so data holds the final color value rather
        // than a reference.
        theme.resolveAttribute(attrColor, typedValue, true);
        return typedValue.data;
    }
	
}
