/*
 * Turns clicks into double-click callbacks: a second click less than 300 ms after the one before
 * calls onDoubleClick.
 */
package io.torberen.torberen_android_framework.CallUserInterface.Utils;

import android.view.View;

public abstract class DoubleTapListener implements View.OnClickListener
{

    private long lastClickTime = 0;
    static final long DOUBLE_TAP_DELAY = 300;

    public abstract void onDoubleClick(View v);

    @Override
    public void onClick(View v)
    {
        final long now = System.currentTimeMillis();
        if (now - lastClickTime < DOUBLE_TAP_DELAY)
        {
            onDoubleClick(v);
            // Resetting to zero makes a third quick click start a new pair instead of firing
            // again.
            lastClickTime = 0;
        }
        else
        {
            lastClickTime = now;
        }
    }

}
