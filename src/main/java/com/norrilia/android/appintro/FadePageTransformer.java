package com.norrilia.android.appintro;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Cancels the pager's slide so pages stay stacked in place and cross-fade as the user swipes.
 */
class FadePageTransformer implements ViewPager.PageTransformer {

    public void transformPage( View view, float position ) {

        // Translate the next fragment in from the right so swiping feels like
        // it's overtop
        // the previous fragment.
        view.setTranslationX( view.getWidth() * -position );
        // A position of -1 or below, or 1 or above, is fully off screen. Between those, alpha is 1
        // - |position|, so 0.25 gives 0.75. Mid-swipe pages keep their earlier clickable state.
        if( position <= -1.0F || position >= 1.0F )
        {
            // Hide the fragment if it's off screen. This releases touches which
            // the parent
            // RelativeLayout would otherwise receive.
            view.setAlpha( 0.0f );
            view.setClickable( false );
        }
        else if( position == 0.0F )
        {
            view.setAlpha( 1.0f );
            view.setClickable( true );
        }
        else
            view.setAlpha( 1.0f - Math.abs( position ) );
    }
}
