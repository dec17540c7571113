/*
 * Runs one view's touch events through a GestureDetector and passes confirmed single taps and
 * double taps to a replaceable callback object.
 */
package com.cyrimex.senestro.core.utils;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells single taps from double taps on one view. TouchGestures sets the callback, and
 * commitGestures attaches it to the view.
 */
public class GestureUtils {

    private final View m_view;
    private SimpleOnTouchGestures m_callback;

    public GestureUtils(View view) {
        m_view = view;
    }

    public void TouchGestures(SimpleOnTouchGestures callback) {
        // The callback is read at tap time, so it may be set or changed before or after
        // commitGestures.
        m_callback = callback;
    }

    /**
     * A single tap is reported only once it can no longer become a double tap.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void commitGestures() {
        GestureDetector gestureDetector = new GestureDetector(m_view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the first touch keeps the detector receiving the rest of the
                // gesture; with false, no tap would be reported.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (m_callback != null) m_callback.singleTouch(GestureUtils.this, m_view);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (m_callback != null) m_callback.doubleTouch(GestureUtils.this, m_view);
                return true;
            }
        });
        // Replaces any earlier touch listener on the view, and events the detector consumes no
        // longer reach the view's own click handling.
        m_view.setOnTouchListener((view, event) -> gestureDetector.onTouchEvent(event));
    }

    /**
     * Empty defaults let callers override only the gesture they need.
     */
    public static class SimpleOnTouchGestures {

        public void doubleTouch(GestureUtils object, View view) {
        }

        public void singleTouch(GestureUtils object, View view) {
        }
    }
}
