package com.norrilia.android.appintro;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Contract for a slide indicator. newInstance builds the view, initialize receives the slide
 * count, and selectPosition is then called on every slide change.
 */
public interface IndicatorController {

    /**
     * Called when your indicator view needs to be created.
     *
     * @param context The current context
     * @return The view that will be added to your layout.
     */
    @NonNull
    View newInstance( @NonNull Context context );

    /**
     * Called right after your view is made.
     *
     * @param count The number of slides in your adapter.
     */
    void initialize( int count );

    /**
     * Called when the user scrolls to a new slide.
     *
     * @param selectedPosition The current slide that was selected.
     */
    void selectPosition( int selectedPosition );
    
}
