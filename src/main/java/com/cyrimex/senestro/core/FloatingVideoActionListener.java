/*
 * Routes a click to one of two static FloatingVideo handlers, passing the FloatingVideo it was
 * built with and the clicked view, with actionId choosing which.
 */
package com.cyrimex.senestro.core;

import android.view.View;

public final class FloatingVideoActionListener implements View.OnClickListener {
    /**
     * Compared only against 0 in onClick, so every nonzero id behaves the same.
     */
    public final int actionId;
    public final FloatingVideo floatingVideo;
    public FloatingVideoActionListener(FloatingVideo video, int actionId){this.actionId = actionId;floatingVideo = video;
    }
    @Override
    public final void onClick(View view) {
        // Action 0 runs the primary handler, any other value the secondary one
        switch (actionId){
            case 0:
                FloatingVideo.onPrimaryActionClicked(floatingVideo, view);
                return;
            default:
                FloatingVideo.onSecondaryActionClicked(floatingVideo, view);
                return;
        }
    }
}
