package com.calvivan.bvcindia.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Turns pages like faces of a cube and shrinks their height during a swipe.
 */
public class CubeInScalingTransformation implements ViewPager.PageTransformer {

    @Override
    public void transformPage(@NonNull View view, float position) {
        // A large camera distance keeps the 90-degree rotation from looking stretched up close.
        view.setCameraDistance(20000);

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 0) { // [-1,0]
            // Rotate around the right edge
            view.setAlpha(1);
            view.setPivotX(view.getWidth());
            view.setRotationY(90 * Math.abs(position));

        } else if (position <= 1) { // (0,1]
            // Rotate around the left edge
            view.setAlpha(1);
            view.setPivotX(0);
            view.setRotationY(-90 * Math.abs(position));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }

        // Height dips mid-swipe and recovers: position 0.3 gives 0.7, 0.5 gives 0.5, 0.8 gives
        // 0.8. Pages beyond ±1 keep their last scale.
        if (Math.abs(position) <= 0.5) {
            view.setScaleY(Math.max(0.4f, 1 - Math.abs(position)));
        } else if (Math.abs(position) <= 1) {
            view.setScaleY(Math.max(0.4f, Math.abs(position)));
        }
    }
}
