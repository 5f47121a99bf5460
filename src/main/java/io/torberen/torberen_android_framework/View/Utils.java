/*
 * Converts dp and sp sizes to pixels, reads the status bar height from the system's resources, and
 * tints drawable resources for the call screens. dpToPx takes a density that callers get from
 * getdensity, so one lookup can serve many conversions.
 */
package io.torberen.torberen_android_framework.View;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * Screen measures and drawables shared by the call screens.
 */
public class Utils {
    public static float getdensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp, float density) {
        // Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26.25, which
        // becomes 26.
        return Math.round(dp * density);
    }

    public static int spToPx(Context context, int sp) {
        // The cast truncates toward zero, unlike dpToPx, which rounds. The result follows the
        // user's font scale as well as the density.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * 0 when the system does not define the status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        // The lookup is made by name in the android package, so it works without a compile-time
        // resource id.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Returns a copy of the drawable with its opaque pixels painted in color; the resource itself
     * is not changed.
     */
    public static Drawable iconColor(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        // SRC_IN keeps each pixel's alpha and replaces its color, so transparent areas stay
        // transparent.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }
}
