/*
 * Hides the on-screen keyboard for a given view, using the input method service of the context it
 * was built with.
 */
package com.cyrimex.senestro.core.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    private final Context m_context;

    public KeyboardUtils(Context context) {
        m_context = context;
    }

    /**
     * Hides the soft keyboard that the view's window shows.
     */
    public void hideViewKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Flags 0 hides the keyboard however it was shown. A view that is not attached to a
            // window has no token, so nothing is hidden for it.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
