/*
 * Two small helpers for the V2 call screen: a tablet check based on the device configuration, and
 * a factory for oval drawables with a fill color and a border color.
 */
package io.torberen.torberen_android_framework.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Helpers of the call screen (V2).
 */
public class UserInterfaceUtils {
    /**
     * A device counts as a tablet when its smallest screen side is at least 600dp.
     */
    public static boolean isTablet(Context context) {
        // The smallest width does not change with rotation, so a phone held in landscape still
        // counts as a phone.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * A filled circle (oval, the shape of the view it backs) with a 1 px border.
     */
    public static Drawable drawCircle(int fillColor, int strokeColor) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(fillColor);
        // The stroke width is given in pixels, not dp, so the border looks thinner on denser
        // screens.
        circle.setStroke(1, strokeColor);
        return circle;
    }
}
