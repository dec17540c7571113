/*
 * Forwards every click to the static FloatingVideo.onViewClicked with the clicked view, keeping no
 * state of its own.
 */
package com.cyrimex.senestro.core;

import android.view.View;

public final class FloatingVideoClickListener implements View.OnClickListener {
    public FloatingVideoClickListener(){}
    @Override
    public final void onClick(View view) {
        FloatingVideo.onViewClicked(view);
    }
}
