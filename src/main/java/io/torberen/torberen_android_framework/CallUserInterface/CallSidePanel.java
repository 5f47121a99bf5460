/*
 * Base command panel of the call screen: it docks along the bottom edge in portrait and the right
 * edge in landscape, and can slide out of view and back. The constructor runs applyOptions once to
 * set panelSize, panelWidth, buttonSize and padding. Subclasses such as the ringing panel read
 * these fields to place their buttons, so the fields are ready before any subclass lays out. An
 * inner background view is offset by half a button, leaving a transparent strip beside the
 * coloured area. hide keeps the hidden flag that callers check before asking for another slide.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.torberen.torberen_android_framework.View.Utils;

// panel on the bottom or right in the call view, responsible for command for a call
class CallSidePanel extends RelativeLayout {

    protected ClickInterface clickListener;

    /**
     * Panel height is a quarter of the longer screen side in portrait and the whole screen height
     * in landscape. panelWidth is the matching horizontal size.
     */
    protected int panelSize;
    protected int panelWidth;
    protected int buttonSize;
    protected CallViewOptions options;
    int padding;
    /**
     * Cap on buttonSize and padding: 90 sp converted to pixels for the device density.
     */
    final int maxSize;

    protected boolean hidden = false;

    protected final View backgroundView;

    CallSidePanel(Context context, CallViewOptions options, ClickInterface clickListener){
        super(context);
        this.options = options;

        maxSize = Utils.spToPx(context, 90);
        this.clickListener = clickListener;

        backgroundView = new View(context);


        applyOptions(options, false);

        addView(backgroundView);
    }

    private void applyOptions(CallViewOptions options, Boolean pip) {
        hidden = false;
        this.options = options;
        if (options.isPortrait().booleanValue() == true) {
            // Example for a 1080x1920 portrait screen: panelSize is 480, panelWidth is 1080, and
            // buttonSize and padding are both 192. If 90 sp in pixels is smaller than 192, both
            // take that cap instead.
            panelSize = (int)(Math.max(options.getWidth(), options.getHeight()) * 0.25);
            panelWidth = options.getWidth();
            buttonSize = (int) (Math.min(panelSize, panelWidth) * 0.4);
            padding = (int) (Math.min(panelSize, panelWidth) * 0.4);
            if (buttonSize > maxSize) {
                buttonSize = maxSize;
                padding = maxSize;
            }


            setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelSize + padding/2));
            backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelSize));
            setX(0);
            setY(options.getHeight() - panelSize);
            backgroundView.setX(0);
            // The coloured area starts half a button below the panel top, leaving a transparent
            // strip that height above it.
            backgroundView.setY(buttonSize / 2);

        }
        else {
            panelWidth = (int) (Math.max(options.getWidth(), options.getHeight()) * 0.25);
            panelSize = options.getHeight();
            buttonSize = (int) (Math.min(panelSize, panelWidth) * 0.4);
            padding = (int) (Math.min(panelSize, panelWidth) * 0.4);
            if (buttonSize > maxSize) {
                padding = maxSize;
                buttonSize = maxSize;
            }
            backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(panelWidth + padding/2, ViewGroup.LayoutParams.MATCH_PARENT));
            this.setLayoutParams(new RelativeLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            // The landscape counterpart: the coloured area begins half a button to the right of
            // the panel's left edge.
            backgroundView.setX(buttonSize / 2);
            backgroundView.setY(0);
            setY(0);
            setX(options.getWidth() - panelWidth);
        }
        backgroundView.setBackgroundColor(options.getActionBarColor());
    }

    /**
     * After this, subclass button handlers find a null listener and ignore clicks.
     */
    void clearClickListener(){
        this.clickListener = null;
    }

    void updateOptions(CallViewOptions options, Boolean pip){

    }

    /**
     * Slides the panel for 500 ms, by its current measured size, off screen (down in portrait,
     * right in landscape) or back, and returns the signed offset. The translation is relative, so
     * two calls with the same argument move the panel twice; callers check isHide first.
     */
    public int hide(boolean hide) {
        hidden = hide;
        if (options.isPortrait().booleanValue() == true) {
            if (hide == false) {
                animate().setDuration(500).translationYBy(-getHeight());
                return -getHeight();
            }
            else {
                animate().setDuration(500).translationYBy(getHeight());
                return getHeight();
            }
        }
        else {
            if (hide == false) {
                animate().setDuration(500).translationXBy(-getWidth());
                return -getWidth();
            }
            else {
                animate().setDuration(500).translationXBy(getWidth());
                return getWidth();
            }
        }
    }

    public boolean isHide() {
        return hidden;
    }
}
