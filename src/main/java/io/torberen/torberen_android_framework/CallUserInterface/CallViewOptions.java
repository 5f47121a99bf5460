/*
 * Extends the shared view properties with values for one layout: the tablet flag, the screen size
 * and orientation, the call phase and an optional event. A new instance is made each time a layout
 * is built, refreshed or given a renderer.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;

import io.torberen.torberen_android_framework.SCClientEvent;
import io.torberen.torberen_android_framework.Utils.UserInterfaceUtils;

public class CallViewOptions extends CallViewProperties {
    private Boolean tablet = false;
    private Boolean portrait = true;
    private int width = -1;
    private int height = -1;
    private CallActivity.CallPhase state;
    /**
     * Stays null until setEvent is called; without it, CallState.updateCallState does nothing.
     */
    private SCClientEvent event;

    CallViewOptions(Context context, CallActivity.CallPhase state, CallViewProperties properties, int width, int height) {
        super(properties);
        this.state = state;
        // set is tablet
        this.tablet = UserInterfaceUtils.isTablet(context);
        // set width height
        this.setSize(width, height);
    }

    /**
     * portrait turns false only when the width exceeds the height, so a square size such as
     * 1080x1080 stays portrait.
     */
    CallViewProperties setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (width > height) {
            this.portrait = false;
        }
        return this;
    }


    Boolean isTablet() {
        return this.tablet;
    }

    public SCClientEvent getEvent() {
        return this.event;
    }

    public int getHeight() {
        return height;
    }

    public CallActivity.CallPhase getState() {
        return state;
    }

    public int getWidth() {
        return width;
    }

    public Boolean isPortrait() {
        return portrait;
    }

    public void setEvent(SCClientEvent event) {
        this.event = event;
    }
}
