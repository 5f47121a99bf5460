/*
 * Builds the in-call control panel: a hangup button plus camera, camera-switch, microphone and
 * speaker buttons. Each click reports a fixed string key to the ClickInterface. layoutButtons
 * shrinks the inherited buttonSize until the four control buttons fit the panel. It lines them up
 * in a row under the hangup button in portrait, or in a column beside it otherwise. updateOptions
 * redraws icons and colours from the current call event. The constructor creates every button
 * before layoutButtons and setClickListeners, which dereference them.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;

import androidx.core.graphics.ColorUtils;

import io.torberen.torberen_android_framework.R;
import io.torberen.torberen_android_framework.SCCall;
import io.torberen.torberen_android_framework.SCClientEvent;
import io.torberen.torberen_android_framework.VideoInfo;

public class ActionBarViewCalling extends CallSidePanel {

    ActionBarViewCalling(Context context, CallViewOptions options, ClickInterface clickListener) {
        super(context, options, clickListener);
        SCClientEvent event = options.getEvent();
        // With no event, or fewer than two outputs, the speaker button is drawn in the inactive
        // colour.
        speakerButton = (event != null && event.getAudioOutputCount() > 1) ? new Button(context, buttonSize, buttonSize, R.drawable.ic_volumedownv2, options.getIconColor()) : new Button(context, buttonSize, buttonSize, R.drawable.ic_volumedownv2, options.getIconInactive());
        hangupButton = new Button(context, buttonSize, buttonSize, R.drawable.ic_end_call, options.getHangup());
        cameraButton = new Button(context,buttonSize, buttonSize, R.drawable.ic_camera_off, options.getIconColor());
        cameraSwitchButton = new Button(context,buttonSize, buttonSize, R.drawable.ic_autorenew_black_24dp, options.getIconColor());
        microphoneButton = new Button(context,buttonSize, buttonSize, R.drawable.ic_micro_on, options.getIconColor());
        // The buttons were built at the original buttonSize and are resized here if it shrinks.
        layoutButtons(context,options);
        setClickListeners();
        addView(hangupButton);
        addView(cameraButton);
        addView(cameraSwitchButton);
        addView(microphoneButton);
        addView(speakerButton);
    }

    private void setClickListeners() {
        // Clicks do nothing while clickListener is null. Otherwise each button sends its own
        // constant key.
        hangupButton.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onClick(hangupClicked);

        });
        cameraButton.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onClick(cameraClicked);

        });
        cameraSwitchButton.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onClick(cameraSwitchClicked);

        });
        microphoneButton.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onClick(microphoneClicked);

        });
        speakerButton.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onClick(speakerClicked);

        });
    }

    void layoutButtons(Context context, CallViewOptions options) {
        // The gap between buttons is always half the button size.
        int buttonSpace = (buttonSize/2);
        int y;
        int x;
        if (options.isPortrait()==true){
            y = ((panelSize + padding / 2) / 2) - (buttonSize / 2);
            x = (panelWidth / 2);
            // Buttons shrink one pixel at a time until four buttons and three gaps fit within
            // panelWidth - 20. For example, panelWidth 300 and size 80 need 440. At size 52 they
            // need 286, still too wide, and at size 51 with gap 25 they need 279, which fits.
            while ((buttonSize * 4 + buttonSpace * 3) > (panelWidth - 20)) {
                buttonSize -= 1;
                buttonSpace = (buttonSize / 2);
                y = ((panelSize + padding / 2) / 2) - (buttonSpace);
            }

            hangupButton.setLayoutParams(buttonSize, buttonSize);
            cameraSwitchButton.setLayoutParams(buttonSize, buttonSize);
            cameraButton.setLayoutParams(buttonSize, buttonSize);
            microphoneButton.setLayoutParams(buttonSize, buttonSize);
            speakerButton.setLayoutParams(buttonSize, buttonSize);

            // The hangup button is centred horizontally on the panel, with its centre on the line
            // padding/2.
            hangupButton.setX(((panelWidth / 2) - buttonSize / 2));
            hangupButton.setY((padding / 2) - buttonSize / 2);

            // The buttons sit around centre x, left to right: camera, switch, microphone, speaker.
            // With x 150, size 51 and gap 25, they land at 11, 87, 162 and 238, ending at 289.
            cameraSwitchButton.setX(x - (buttonSpace / 2) * 1 - buttonSize);
            cameraButton.setX(x - (buttonSpace / 2) - buttonSpace - buttonSize * 2);
            microphoneButton.setX(x + (buttonSpace / 2));
            speakerButton.setX(x + (buttonSpace / 2) + buttonSpace + buttonSize);

            cameraButton.setY(y);
            cameraSwitchButton.setY(y);
            microphoneButton.setY(y);
            speakerButton.setY(y);
        }else{
            // Landscape mirrors portrait. The buttons form a column at x and must fit panelSize -
            // 20, and hangup sits at the horizontal position padding/2.
            x = (panelWidth + padding / 2) / 2 - (buttonSize / 2);
            y = panelSize / 2;
            while ((buttonSize * 4 + buttonSpace * 3) > (panelSize - 20)) {
                buttonSize -= 1;
                buttonSpace = (buttonSize / 2);
                x = (panelWidth + padding / 2) / 2 - (buttonSpace);
            }
            hangupButton.setLayoutParams(buttonSize, buttonSize);
            cameraSwitchButton.setLayoutParams(buttonSize, buttonSize);
            cameraButton.setLayoutParams(buttonSize, buttonSize);
            microphoneButton.setLayoutParams(buttonSize, buttonSize);
            speakerButton.setLayoutParams(buttonSize, buttonSize);

            hangupButton.setX((padding / 2) - buttonSize / 2);
            hangupButton.setY(((panelSize / 2) - buttonSize / 2));

            // Top to bottom the order is camera, switch, microphone, speaker, spaced the same way
            // as the portrait row.
            cameraSwitchButton.setY(y - (buttonSpace / 2) * 1 - buttonSize);
            cameraButton.setY(y - (buttonSpace / 2) - buttonSpace - buttonSize * 2);
            microphoneButton.setY(y + (buttonSpace / 2));
            speakerButton.setY(y + (buttonSpace / 2) + buttonSpace + buttonSize);

            cameraButton.setX(x);
            cameraSwitchButton.setX(x);
            microphoneButton.setX(x);
            speakerButton.setX(x);
        }
    }

    @Override
    void updateOptions(CallViewOptions options, Boolean pip) {
        super.updateOptions(options,pip);
        SCClientEvent event = options.getEvent();
        IconColor iconColor = options.getIconColor();
        IconColor hangUpColor = options.getHangup();
        // Without an event, no button changes.
        if (event != null) {
            SCCall call = event.getCall();

            // update resets the colour filter each time, so the dimming below never stacks across
            // calls.
            cameraSwitchButton.update(R.drawable.ic_autorenew_black_24dp, iconColor);
            // Without local video info, the camera button keeps whatever icon it had before.
            if (call != null && call.getLocalVideoInfo() != null) {
                VideoInfo local = call.getLocalVideoInfo();

                cameraButton.update( local.isActive() ? R.drawable.ic_camera_on : R.drawable.ic_camera_off, iconColor);
                // The icon colour with alpha 50 out of 255 greys out switching until local video
                // is set up.
                if (!local.isSetup()) cameraSwitchButton.modifyIconFilter(ColorUtils.setAlphaComponent(options.getIconColor().getColor(),50));

            }
            hangupButton.update(R.drawable.ic_end_call, hangUpColor);

            microphoneButton.update(event.isMute() ? R.drawable.ic_micro_off : R.drawable.ic_micro_on, iconColor);
            System.out.println("count speaker");
			System.out.println(event.getAudioOutputCount());
            // One output or fewer leaves nothing to switch to, so the button is greyed out. From
            // two outputs up, the icon follows isSpeaker.
            if (event.getAudioOutputCount() <= 1) {
                speakerButton.update( R.drawable.ic_volumeupv2, options.getIconInactive());
            } else {
                speakerButton.update(event.isSpeaker() ? R.drawable.ic_volumeupv2 : R.drawable.ic_volumedownv2, iconColor);
            }
        }
    }
    /**
     * These strings are the values passed to ClickInterface.onClick to identify the clicked
     * button.
     */
    public static final String hangupClicked="hangupClicked";
    public static final String cameraSwitchClicked="cameraSwitchClicked";
    public static final String cameraClicked="cameraClicked";
    public static final String microphoneClicked="microphoneClicked";
    public static final String speakerClicked="speakerClicked";

    private final Button hangupButton;
    private final Button cameraSwitchButton;
    private final Button cameraButton;
    private final Button microphoneButton;
    private final Button speakerButton;

}
