/*
 * Replaces Toast.makeText in every AppTestCase test. It keeps Robolectric's own toast handling and
 * then attaches the framework's text toast view, so code that looks up and colours that view finds
 * one.
 */
package com.norrilia.android;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast shadow gives text toasts no view; on the
 * app's targetSdk 23 they have their text view, which BaseActivity.showToast colours.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
