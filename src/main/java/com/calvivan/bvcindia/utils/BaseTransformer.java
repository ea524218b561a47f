package com.calvivan.bvcindia.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Base of the pager transformers: each page's transform runs as onPreTransform, onTransform, onPostTransform.
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

    /**
     * Moves the page (or its children) for its position: 0 centred, -1 one page left, 1 one page right.
     */
    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View view, float position) {
        // The order is fixed, so an overridden onPreTransform always runs before onTransform.
        onPreTransform(view, position);
        onTransform(view, position);
        onPostTransform(view, position);
    }

    /**
     * Runs before onTransform; the page stays where the pager scrolls it, fully shown.
     */
    protected void onPreTransform(View view, float position) {
        // Alpha is reset on every call, so a page faded by an earlier transform is fully shown
        // again.
        view.setAlpha(1f);
    }

    /**
     * Runs after onTransform; nothing by default.
     */
    protected void onPostTransform(View view, float position) {
    }
}
