/*
 * Circular icon button: a LinearLayout filled with a circle in the IconColor background colour,
 * holding a centred ImageView at half the button's width and height, tinted with the icon colour.
 * update swaps the icon and colours in place. setLayoutParams(int, int) resizes the circle and the
 * icon together, keeping the half-size ratio.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.torberen.torberen_android_framework.Utils.UserInterfaceUtils;

public class Button extends LinearLayout {
    Button(Context context, int width, int height, int drawableResource, IconColor iconColor) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // The background colour is passed as both circle arguments.
        setBackground(UserInterfaceUtils.drawCircle(iconColor.getColorBg(), iconColor.getColorBg()));
        setGravity(Gravity.CENTER);

        icon = new ImageView(context);
        icon.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height / 2));
        icon.setImageResource(drawableResource);
        icon.setColorFilter(iconColor.getColor());
        // The alpha byte of the ARGB icon colour becomes an opacity from 0 to 1. For example, 0x80
        // gives 128 × 100 / 255 / 100, about 0.50.
        icon.setAlpha(((iconColor.getColor() >> 24) & 0xFF) * 100.0F / 255.0F / 100.0F);
        addView(icon);
    }
    public void modifyIconFilter(int color){
        icon.setColorFilter(color);
    }

    /**
     * This overload resizes the icon first, then the button itself, using RelativeLayout params as
     * the constructor does.
     */
    public void setLayoutParams(int width, int height) {
        icon.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height / 2));

        super.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }

    public void update(int drawable, IconColor iconOptions) {
        setBackground(UserInterfaceUtils.drawCircle(iconOptions.getColorBg(), iconOptions.getColorBg()));
        icon.setImageResource(drawable);
        // The colour and alpha are both reapplied, which also clears any filter set by
        // modifyIconFilter.
        icon.setColorFilter(iconOptions.getColor());
        icon.setAlpha(((iconOptions.getColor() >> 24) & 0xFF) * 100.0F / 255.0F / 100.0F);
    }

    private ImageView icon;
}
