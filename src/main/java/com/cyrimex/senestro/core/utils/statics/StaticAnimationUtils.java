/*
 * Builds an alpha fade for a view and, if asked, starts it at once.
 */
package com.cyrimex.senestro.core.utils.statics;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class StaticAnimationUtils {

    /**
     * Fades the view from one alpha to another over durationMs; fillAfter keeps the end alpha.
     * The animation starts at once only when start is true. The listener may be null.
     */
    public static AlphaAnimation alphaAnimation(View view, float from, float to, boolean fillAfter, boolean start, long durationMs, Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setFillAfter(fillAfter);
        animation.setDuration(durationMs);
        animation.setAnimationListener(listener);
        if (start) {
            view.startAnimation(animation);
        }
        // The animation is returned so a caller that passed start false can start it later or
        // apply it elsewhere.
        return animation;
    }
}
