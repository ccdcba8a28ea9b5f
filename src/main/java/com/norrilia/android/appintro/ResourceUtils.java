/*
 * Picks the drawable loader by platform level: Context.getDrawable from Lollipop on, otherwise the
 * deprecated Resources.getDrawable, whose warning the annotation silences; only the newer call
 * applies the context's theme.
 */
package com.norrilia.android.appintro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ResourceUtils {

    @SuppressWarnings( "deprecation" )
    @Nullable
    static Drawable getDrawable( @NonNull Context context, @DrawableRes int drawableId ) {

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            return context.getDrawable( drawableId );
        return context.getResources().getDrawable( drawableId );
    }

}
