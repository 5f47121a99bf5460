/*
 * Builds the call header: a vertical layout holding a column with the name and app label, above a
 * row with a state label and a call timer. The constructor only creates and nests the views with
 * base text sizes. layoutViews then sizes, colours and fills them from the view properties and the
 * space given. updateCallState later sets the state text and starts the timer from an event's
 * call. The text sizes are fields, and any shrinking done by layoutViews carries over to later
 * calls.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.torberen.torberen_android_framework.DEFINE;
import io.torberen.torberen_android_framework.R;
import io.torberen.torberen_android_framework.SCCall;
import io.torberen.torberen_android_framework.SCClientEvent;
import io.torberen.torberen_android_framework.View.Utils;

public class CallState extends LinearLayout {

    int layoutWidth;
    int layoutHeight;
    String defaultUserName;
    int nameTextSize;
    int appTextSize;
    int stateTextSize;
    LinearLayout textColumn; // all elements in column except time
    TextView nameView;
    Chronometer timer;
    LinearLayout timeRow; // state and timer
    TextView appLabelView; // app label
    TextView stateView;

    CallState(Context ctx, CallViewOptions options) {
        super(ctx);

        this.defaultUserName = ctx.getString(R.string.default_user_name);

        Utils.getdensity(ctx);

        // Base sizes in sp, the unit setTextSize uses for a plain number. A tablet doubles each
        // one, giving 68, 42 and 32.
        this.nameTextSize = 34;
        this.appTextSize = 21;
        this.stateTextSize = 16;

        if (options.isTablet()) {
            this.nameTextSize *= 2;
            this.appTextSize *= 2;
            this.stateTextSize *= 2;
        }

        this.textColumn = new LinearLayout(ctx);
        this.textColumn.setOrientation(VERTICAL);
        this.nameView = new TextView(ctx);
        this.timer = new Chronometer(ctx);
        this.timeRow = new LinearLayout(ctx);
        this.appLabelView = new TextView(ctx);
        this.stateView = new TextView(ctx);

        // organization
        this.setOrientation(VERTICAL);
        this.textColumn.addView(this.nameView);
        this.textColumn.addView(this.appLabelView);
        this.addView(this.textColumn);
        this.timeRow.addView(this.stateView);
        this.timeRow.addView(this.timer);
        this.addView(this.timeRow);
    }

    /**
     * Does nothing when there is no event or no call. Three state strings map to fixed texts; any
     * other state leaves the label as it was.
     */
    void updateCallState(final CallViewOptions options) {
        final SCClientEvent event = options.getEvent();
        if (event == null) {
            return;
        }
        final SCCall call = event.getCall();
        if (call == null) {
            return;
        }
        String state = call.getCurrentCallState();
        // switch on state
        switch (state) {
            case "STATE_CONNECTED":
                this.stateView.setText(DEFINE.Appel);
                break;
            case "STATE_CREATED":
                this.stateView.setText(DEFINE.connectStateText);
                break;
            case "STATE_RECONNECT":
                this.stateView.setText(DEFINE.Reconnexion);
                break;
            default:
                break;
        }

        // start timer once the call has a start time

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 a countdown chronometer is also skipped. A start time of -1 leaves the
            // timer stopped; otherwise the call's start time becomes the base.
            if (call.getStartedTime() != -1 && !this.timer.isCountDown()) {
                this.timer.setBase(call.getStartedTime());
                this.timer.start();
            }
        } else {
            if (call.getStartedTime() != -1) {
                this.timer.setBase(call.getStartedTime());
                this.timer.start();
            }
        }
    }

    /**
     * Shrinks the text sizes one step at a time and calls itself again until both checks pass.
     * Example: height 600, buttons 200 and sizes 34/21/16 give a time space of 400/2 - 34 - 21 =
     * 145 and a content height of 600 - 71 - 200 = 329, so nothing shrinks.
     */
    void layoutViews(CallViewProperties properties, int height, int width, int buttons_height) {
        int real_content_height = height - this.nameTextSize - this.appTextSize - this.stateTextSize - buttons_height;
        int time_layout_height = (height - buttons_height) / 2 - this.nameTextSize - this.appTextSize;
        int doubled_content_height = real_content_height * 2;

        // If half the height left over by the buttons, minus the name and app text, is under 4,
        // only those two sizes shrink; the state size stays.
        if (time_layout_height < 4) {
            this.nameTextSize--;
            this.appTextSize--;
            layoutViews(properties, height, width, buttons_height);
            return;
        }
        // A doubled content height under 4 means the real content height is below 2, so all three
        // sizes shrink.
        if (doubled_content_height < 4) {
            this.nameTextSize--;
            this.appTextSize--;
            this.stateTextSize--;
            layoutViews(properties, height, width, buttons_height);
            return;
        }

        this.setGravity(Gravity.CENTER);

        // text column
        LinearLayout.LayoutParams textColumnLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textColumnLayoutParams.bottomMargin = 10;
        this.textColumn.setLayoutParams(textColumnLayoutParams);
        this.textColumn.setGravity(Gravity.CENTER);

        // name
        this.nameView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.nameView.setTextSize(this.nameTextSize);
        String name = this.defaultUserName;
        if (properties.getNameLabelText() != null && !properties.getNameLabelText().equals("")) {
            name = properties.getNameLabelText();
        }
        this.nameView.setText(name);
        this.nameView.setGravity(Gravity.CENTER);
        this.nameView.setTextColor(properties.getBoldTextColor());

        // app name
        this.appLabelView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.appLabelView.setTextSize(this.appTextSize);
        this.appLabelView.setText(properties.getAppLabelText());
        this.appLabelView.setGravity(Gravity.CENTER);
        this.appLabelView.setTextColor(properties.getSmallTextColor());

        // time
        LinearLayout.LayoutParams timeLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        timeLayoutParams.topMargin = 10;
        this.timeRow.setLayoutParams(timeLayoutParams);
        this.timeRow.setGravity(Gravity.CENTER);

        // create borders
        GradientDrawable border = new GradientDrawable();
        // Both labels get a 1-pixel stroke in the state colour. Negative insets push three edges
        // outside the bounds so only one side shows: the right edge for the state label and the
        // left edge for the timer.
        border.setStroke(1, properties.getColorTextState());
        Drawable[] layers = {border};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, -2, -2, 1, -2);
        GradientDrawable timerBorder = new GradientDrawable();
        timerBorder.setStroke(1, properties.getColorTextState());
        Drawable[] timerLayers = {timerBorder};
        LayerDrawable timerLayerDrawable = new LayerDrawable(timerLayers);
        timerLayerDrawable.setLayerInset(0, 1, -2, -2, -2);


        // state
        this.stateView.setLayoutParams(new LayoutParams(width / 2, LayoutParams.WRAP_CONTENT));
        this.stateView.setTextSize(this.stateTextSize);
        this.stateView.setTextColor(properties.getColorTextState());
        this.stateView.setGravity(Gravity.CENTER);
        // Reset to DEFINE.connectStateText on every layout, the same text STATE_CREATED maps to;
        // updateCallState sets the real state afterwards.
        this.stateView.setText(DEFINE.connectStateText);
        this.stateView.setBackground(layerDrawable);

        // timer
        this.timer.setLayoutParams(new LayoutParams(width / 2, LayoutParams.WRAP_CONTENT));
        this.timer.setGravity(Gravity.CENTER);
        this.timer.setTextColor(properties.getColorTextState());
        this.timer.setTextSize(this.stateTextSize);
        // Placeholder text until updateCallState sets a base and starts the timer.
        this.timer.setText("00:00");
        this.timer.setBackground(timerLayerDrawable);
    }
}
