/*
 * Builds the in-call screen on the shared base layout. It adds microphone, speaker and camera
 * buttons beside the hang-up button, a call timer above the connection-state line, and up to two
 * video views that take the logo's place. Each button tap reaches the base dispatchClick with one
 * of this class's event names. Videos are placed from the title's position, so they expect load()
 * to have laid out the base children, and onDestroy drops both video slots.
 */
package io.torberen.torberen_android_framework.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.RelativeLayout;

import io.torberen.torberen_android_framework.R;
import io.torberen.torberen_android_framework.Torberen_External_Parameter;

public class CallView extends SCView {

    public static final String MICROPHONE = "microphone";
    public static final String SPEAKER = "speaker";
    /**
     * Inside this class an unqualified VIDEO resolves to this constant and hides the base class's
     * lowercase "video", so video taps are dispatched as "VIDEO".
     */
    public static final String VIDEO = "VIDEO";
    public static final String CAMERA = "camera";

    private Button micButton = null;
    private Button speakerButton = null;
    private Button cameraButton = null;
    private Chronometer timer = null;

    private View majorVideo;
    private View minorVideo;

    /**
     * Counter for ids given to attached videos, starting at 0 per instance: a major, then a minor,
     * then a replacement major get ids 0, 1 and 2, which is how a replacement is told apart from a
     * repeat.
     */
    private int nextViewId;

    public CallView(Context context, int viewWidth, int viewHeight) {
        super(context, viewWidth, viewHeight);

        micButton = new Button(context);
        speakerButton = new Button(context);
        timer = new Chronometer(context);
        cameraButton = new Button(context);

    }

    private void initTimer() {
        timer.setGravity(Gravity.CENTER);
        timer.setTextColor(Color.WHITE);
        timer.setTextSize(15);
    }

    private void initMicButton() {
        micButton.setBackgroundResource(R.drawable.ic_mic_white_24dp);
        micButton.setOnClickListener(v -> dispatchClick(CallView.MICROPHONE));
    }

    private void initSpeakerButton() {
        speakerButton.setBackgroundResource(R.drawable.ic_volume_down_white_24dp);
        speakerButton.setOnClickListener(v -> dispatchClick(CallView.SPEAKER));
    }

    private void initCameraButton() {
        cameraButton.setBackgroundResource(R.drawable.ic_baseline_videocam_off_24);
        cameraButton.setOnClickListener(v -> dispatchClick(CallView.CAMERA));
    }

    /**
     * Places the large video under the title at full view width and removes the logo it replaces.
     * A different video, told apart by id, removes the old one and recurses once with the slot
     * empty; the same view again, or null, changes nothing.
     */
    public void addMajorVideo(View majorVideo) {
        if (this.majorVideo == null && majorVideo != null) {
            majorVideo.setId(nextViewId++);
            this.majorVideo = majorVideo;
            majorVideo.setLayoutParams(new LayoutParams(viewWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
            majorVideo.setX(0);
            majorVideo.setY(titleText.getY() + titleText.getHeight());
            // A view can have only one parent, so it is detached from any other container first;
            // otherwise addView throws IllegalStateException.
            ViewParent parent = majorVideo.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(majorVideo);
                removeView(majorVideo);
            }
            removeView(logoView);
            majorVideo.setOnClickListener(view -> dispatchClick(VIDEO));
            if (majorVideo.getParent() == null) {
                addView(majorVideo);
            }
            // Re-adding the minor video puts it after the major one in child order, so the small
            // picture is drawn over the large one.
            if (minorVideo != null) {
                removeView(minorVideo);
                addView(minorVideo);
                minorVideo.bringToFront();
            }
        } else if (majorVideo != null && this.majorVideo.getId() != majorVideo.getId()) {
            removeView(this.majorVideo);
            this.majorVideo = null;
            addMajorVideo(majorVideo);
        }
    }

    /**
     * Places the small square video at the top right under the title. Its side is 30% of the view
     * width but never below iconSize: with viewWidth 1080 and iconSize 225 the side is max(225,
     * 324) = 324 and x is 756. A different existing minor video is replaced as in addMajorVideo.
     */
    public void addMinorVideo(View minorVideo) {
        if (this.minorVideo == null && minorVideo != null) {
            minorVideo.setId(nextViewId++);
            this.minorVideo = minorVideo;
            int size = (int) (0.3f * viewWidth);
            minorVideo.setLayoutParams(new LayoutParams(Math.max(iconSize, size), Math.max(iconSize, size)));
            // The right edge sits on the right edge of this view.
            minorVideo.setX(viewWidth - Math.max(iconSize, size));
            minorVideo.setY(titleText.getY() + titleText.getHeight());
            minorVideo.setOnClickListener(view -> dispatchClick(VIDEO));
            if (minorVideo.getParent() != null) {
                ((ViewGroup) minorVideo.getParent()).removeView(minorVideo);
            }
            removeView(logoView);
            addView(minorVideo);
            this.minorVideo.bringToFront();
        } else if (minorVideo != null && this.minorVideo.getId() != minorVideo.getId()){
            removeView(this.minorVideo);
            this.minorVideo = null;
            addMinorVideo(minorVideo);
        }
    }


    /**
     * Runs the base setup first so the base children exist, then sets each control's icon and
     * click handler before adding it.
     */
    @Override
    void addChildViews() {
        super.addChildViews();
        initMicButton();
        addView(micButton);
        initSpeakerButton();
        addView(speakerButton);
        initTimer();
        addView(timer);
        initCameraButton();
        addView(cameraButton);
    }

    /**
     * Every position here is read from the hang-up button and connection-state line that
     * super.layoutChildren has just placed.
     */
    @Override
    void layoutChildren() {
        super.layoutChildren();

        // Microphone sits one icon plus mediumPadding left of the hang-up button, speaker the same
        // distance right; the camera button is pinned to the right edge.
        layoutView(micButton, iconSize, iconSize, hangupButton.getX() - iconSize - mediumPadding, hangupButton.getY());
        layoutView(speakerButton, iconSize, iconSize, hangupButton.getX() + iconSize + mediumPadding, hangupButton.getY());
        layoutView(cameraButton, iconSize, iconSize, viewWidth - iconSize, hangupButton.getY());
        // The timer fills a mediumPadding-high strip just above the connection-state text, so the
        // display name is laid out again to end at the timer rather than at that line.
        layoutView(timer, viewWidth, mediumPadding, 0, connectStateView.getY() - mediumPadding);
        layoutView(displayNameView, viewWidth - smallPadding*2, (int) (timer.getY() - ((logoView.getY() + (int) (viewHeight / 2.6F)) + smallPadding*2)), smallPadding, logoView.getY() + (int) (viewHeight / 2.6F) + smallPadding*2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (majorVideo != null) {
            removeView(majorVideo);
            majorVideo = null;
        }
        if (minorVideo != null) {
            removeView(minorVideo);
            minorVideo = null;
        }
    }

    public void removeCameraControl() {
        removeView(cameraButton);
    }

    public void removeVideo() {
        removeView(majorVideo);
        removeView(minorVideo);
        majorVideo = null;
        minorVideo = null;
    }

    /**
     * -1 means no start time and leaves the timer stopped; otherwise the base is read on the
     * SystemClock.elapsedRealtime clock that Chronometer counts from.
     */
    public void setChronometer(long chronometerStartTime) {
        if (chronometerStartTime != -1) {
            timer.setBase(chronometerStartTime);
            timer.start();
        }
    }

    @Override
    public void setFont(Typeface typeface) {
        super.setFont(typeface);
    }

    /**
     * Tints the speaker and microphone with the same default icons the init methods set.
     */
    public void setIconColor(Context context, int iconColor) {
        speakerButton.setBackground(Utils.iconColor(context, R.drawable.ic_volume_down_white_24dp, iconColor));
        micButton.setBackground(Utils.iconColor(context, R.drawable.ic_mic_white_24dp, iconColor));
    }

    /**
     * True shows the microphone-off icon and false the microphone-on icon; with no parameters, or
     * an iconColor of 0, the drawable is used untinted.
     */
    public void setMicrophoneStatus(boolean microphoneStatus, Torberen_External_Parameter external_parameter, Context context) {
        if (microphoneStatus) {
            if (external_parameter != null && external_parameter.iconColor != 0) {
                micButton.setBackground(Utils.iconColor(context , R.drawable.ic_mic_off_white_24dp, external_parameter.iconColor));
            } else {
                micButton.setBackgroundResource(R.drawable.ic_mic_off_white_24dp);
            }
        }
        else {
            if (external_parameter != null && external_parameter.iconColor != 0) {
                micButton.setBackground(Utils.iconColor(context, R.drawable.ic_mic_white_24dp, external_parameter.iconColor));
            } else {
                micButton.setBackgroundResource(R.drawable.ic_mic_white_24dp);
            }
        }
    }

    /**
     * True shows volume-up and false volume-down, with the same tint rule as setMicrophoneStatus.
     */
    public void setSpeakerStatus(boolean speakerStatus, Torberen_External_Parameter external_parameter, Context context) {
        if (speakerStatus) {
            if (external_parameter != null && external_parameter.iconColor != 0) {
                speakerButton.setBackground(Utils.iconColor(context, R.drawable.ic_volume_up_white_24dp, external_parameter.iconColor));
            } else {
                speakerButton.setBackgroundResource(R.drawable.ic_volume_up_white_24dp);
            }
        }
        else {
            if (external_parameter != null && external_parameter.iconColor != 0) {
                speakerButton.setBackground(Utils.iconColor(context, R.drawable.ic_volume_down_white_24dp, external_parameter.iconColor));
            } else {
                speakerButton.setBackgroundResource(R.drawable.ic_volume_down_white_24dp);
            }
        }
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
    }

    /**
     * True shows camera-on; false shows camera-off, the initial icon. No tint is applied.
     */
    public void setcameraStatus(boolean cameraStatus) {
        if (cameraStatus) {
            cameraButton.setBackgroundResource(R.drawable.ic_baseline_videocam_24);
        }
        else {
            cameraButton.setBackgroundResource(R.drawable.ic_baseline_videocam_off_24);
        }
    }
}
