package com.calvivan.bvcindia.utils;

import android.view.View;

/**
 * Moves one child view against the page's movement during a swipe, giving a parallax effect.
 */
public class ParallaxPageTransformer extends BaseTransformer {
    private final int viewToParallax;

    public ParallaxPageTransformer(int viewToParallax) {
        this.viewToParallax = viewToParallax;
    }

    @Override
    protected void onTransform(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1f) { // [-Infinity,-1) This page is way off-screen to the left.
            view.setAlpha(1f);
        } else if (position <= 1f) { // Shift the parallax child against the page movement
            // Every page must contain a view with this id, or findViewById returns null and this
            // line throws. Width 1080 at position 0.5 shifts the child by -270; the halving is
            // integer division, so 1081 gives 540.
            view.findViewById(viewToParallax).setTranslationX(
                    -position * (pageWidth / 2));
        } else { // (1,+Infinity] This page is way off-screen to the right.
            view.setAlpha(1f);
        }
    }
}
