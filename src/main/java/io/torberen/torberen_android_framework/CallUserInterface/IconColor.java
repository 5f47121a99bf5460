/*
 * Immutable pair of ARGB colour ints for one button; to change a button's look, build a new
 * instance and pass it to a CallViewProperties setter.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

/**
 * Colours of one round call button: the icon tint (its alpha byte also sets the icon's alpha) and
 * the fill of the circle behind it.
 */
public class IconColor {
    private final int color;
    private final int colorBg;

    public IconColor(int color, int colorBg) {
        this.color = color;
        this.colorBg = colorBg;
    }

    public int getColor() {
        return color;
    }

    public int getColorBg() {
        return colorBg;
    }
}
