/*
 * Draws the slide indicator as a horizontal row of dot images. newInstance creates the row and
 * keeps the context, initialize fills the row with count dots, and selectPosition sets each dot's
 * alpha. newInstance must come first, because the other two use the row and context it stores.
 */
package com.norrilia.android.appintro;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norrilia.android.base.R;

/**
 * One dot per slide; the selected slide's dot is opaque, the others are faded.
 */
class DotIndicatorController implements IndicatorController {

    private static final float SELECTED_ALPHA = 1.0f;
    private static final float UNSELECTED_ALPHA = 0.4f;

    private Context context;
    private LinearLayout dots;

    @NonNull
    @Override
    public View newInstance( @NonNull Context context ) {
        this.context = context;
        dots = new LinearLayout( context );
        dots.setOrientation( LinearLayout.HORIZONTAL );
        return dots;
    }

    @Override
    public void initialize( int count ) {
        // Clearing first means that calling initialize again after a slide is added leaves exactly
        // count dots.
        dots.removeAllViews();
        // 4dp on each side of a dot
        int margin = (int) ( 4 * context.getResources().getDisplayMetrics().density );
        for( int i = 0; i < count; i++ )
        {
            ImageView dot = new ImageView( context );
            dot.setImageDrawable( ResourceUtils.getDrawable( context, R.drawable.tour_indicator_dot ) );
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            params.setMargins( margin, 0, margin, 0 );
            dots.addView( dot, params );
        }
        selectPosition( 0 );
    }

    @Override
    public void selectPosition( int selectedPosition ) {
        // A position outside 0 to count - 1 leaves every dot faded.
        for( int i = 0; i < dots.getChildCount(); i++ )
        {
            dots.getChildAt( i ).setAlpha( i == selectedPosition ? SELECTED_ALPHA : UNSELECTED_ALPHA );
        }
    }
}
