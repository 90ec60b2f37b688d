/*
 * Sets one font, loaded from the app's assets, on every TextView in an activity's content tree by
 * walking it depth first. Buttons and other TextView subclasses are caught by the instanceof
 * check.
 */
package com.bellarex.thermometer;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Puts the app's font (assets/fonts/app_font.ttf) on every TextView, buttons included.
 */
public class Tool {
    /**
     * Starts from the activity's content view, so only the views set with setContentView are
     * walked, not the window decor around them.
     */
    public static void changeFonts(Activity act) {
        changeFonts(act.getWindow().getDecorView().findViewById(android.R.id.content), act);
    }

    public static void changeFonts(View root, Activity act) {
        // A Typeface is created from the asset for each TextView reached. The children of a
        // TextView are not visited, and views that are neither kind are left as they are.
        if (root instanceof TextView) {
            ((TextView) root).setTypeface(Typeface.createFromAsset(act.getAssets(), "fonts/app_font.ttf"));
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recurses into each child, so nested layouts of any depth are reached.
                changeFonts(group.getChildAt(i), act);
            }
        }
    }
}
