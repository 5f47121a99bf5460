/*
 * Shows a loading screen: the base layout with a white-tinted indeterminate spinner placed where
 * the logo would be, and the logo removed.
 */
package io.torberen.torberen_android_framework.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

public class LoadView extends SCView {
    private ProgressBar spinner;

    public LoadView(Context context, int viewWidth, int viewHeight) {
        super(context, viewWidth, viewHeight);

        spinner = new ProgressBar(context);
    }

    private void initSpinner() {
        spinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    void addChildViews() {
        super.addChildViews();
        initSpinner();
        addView(spinner);
        removeView(logoView);
    }

    @Override
    void layoutChildren() {
        super.layoutChildren();
        // Same rectangle as the base logo: logoMargin in from each side, viewHeight/2.6 high,
        // starting 10 dp plus bigSize from the top.
        layoutView(spinner, viewWidth - logoMargin * 2,  (int)(viewHeight / 2.6F), logoMargin, Utils.dpToPx(10, density) + bigSize);
    }
}
