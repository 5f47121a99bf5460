/*
 * Runs the call screen. The client reports call events through listener callbacks, and the
 * activity turns each event into a layout built from a phase (loading, ringing or calling), the
 * usable screen size and the shared view properties. Most callbacks post their work to the UI
 * thread. dispatchEvent rebuilds the layout when the phase changes and then refreshes it with the
 * event, while the video callbacks attach or remove the local preview and the remote renderer.
 * Taps arrive as string tags in onClick, which act on the client and then re-dispatch its current
 * state.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import io.torberen.torberen_android_framework.CallError;
import io.torberen.torberen_android_framework.CallUserInterface.Utils.DoubleTapListener;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.VideoDisplay;
import io.torberen.torberen_android_framework.SCCall;
import io.torberen.torberen_android_framework.SCClient;
import io.torberen.torberen_android_framework.SCClientEvent;
import io.torberen.torberen_android_framework.SCClientException;
import io.torberen.torberen_android_framework.Torberen;
import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.VideoInfo;
import io.torberen.torberen_android_framework.View.Utils;

public class CallActivity extends CallActivitySCClientListener implements ClickInterface, OnSwipeTouchListener.SwipeListener {

    private final ClassLogger logger = new ClassLogger("CallActivity");
    /**
     * Stays true until callActivityOnCreate succeeds, so onConnectionReady makes that call only
     * once; if the call throws, the flag stays true and the next ready event tries again.
     */
    private boolean createPending = true;
    /**
     * The phase the next layout is built for. It starts at loading and is moved to ringing or
     * calling by dispatchEvent and onAnswer.
     */
    private CallPhase state = CallPhase.loading;
    /**
     * One client serves the activity's whole lifetime: connect is called in onCreate, and
     * disconnect and release are called in onDestroy.
     */
    private final SCClient client = new SCClient(this, this);
    private CallViewOptions viewOptions;
    /**
     * Usable size in pixels, set by updateScreenSize before the first layout. The height leaves
     * out the status bar except in picture-in-picture.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Copied from the local video's active flag each time an event is dispatched; it decides
     * whether the camera button starts or pauses video.
     */
    private boolean localVideoActive = false;
    /**
     * Holds -1 until showRemoteVideo first runs, then the last type it was asked for; the double
     * tap toggles this value between FILL and FULL.
     */
    private int remoteVideoType = -1;

    /**
     * Starts video when the local flag is off and pauses it otherwise. A start is skipped while a
     * call exists whose local video is missing or not set up. The flag is not changed here;
     * onClick re-dispatches the client state afterwards, and that dispatch reads the flag back.
     */
    private void toggleVideo() throws SCClientException {
        if (!localVideoActive) {
            // We retrieve the current video setting state
            SCClientEvent event = this.client.getCurrentState();
            // If it exists, we only start the video if the video is setup
            if (event != null) {
                SCCall call = event.getCall();
                if (call != null && (call.getLocalVideoInfo() == null || !call.getLocalVideoInfo().isSetup())) {
                    return;
                }
            }
            // We check if we got permission to use the camera
            if (!Torberen.getInstance().videoPermissionStatus(this)) {
                // Returns without starting video; when the user grants the permission,
                // onRequestPermissionsResult starts it.
                Torberen.getInstance().askForCameraPermissions(this);
            } else {
                this.client.startVideo();
                CallViewOptions options = new CallViewOptions(this, this.state, Torberen.getInstance().getCallViewProperties(), this.screenWidth, this.screenHeight);
                VideoDisplay video = this.client.getLocalVideoRenderer(this);
                if (video != null) {
                    // A null renderer leaves the layout as it is.
                    this.callLayout.setPipView(video, options);
                }
            }
        } else {
            this.client.pauseVideo();
            this.callLayout.removePipView();
        }
    }

    /**
     * Created in onCreate. Touches on the activity and on the remote renderer are both fed to it,
     * and it reports swipes back through onSwipe.
     */
    private OnSwipeTouchListener swipeListener;

    /**
     * Example: a 1080x2160 display with a 63-pixel status bar gives 1080x2097 outside
     * picture-in-picture and 1080x2160 inside it. The mode can only be queried from API 24 (N).
     */
    private void updateScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int statusBarHeight = Utils.getStatusBarHeight(this);
        int height = size.y;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (isInPictureInPictureMode()) {
                // we are in pic & pic mode, there is no status so keep size of screen
                statusBarHeight = 0;
            }
        }

        this.screenWidth = size.x;
        this.screenHeight = height - statusBarHeight;
    }

    /**
     * Replaces the whole content view with a new layout built from the current phase and size,
     * after releasing the old one. The new layout starts without video renderers, so onAnswer and
     * onUpdateUI run the video handlers after a rebuild.
     */
    private void rebuildView() {
        // update options (like state) because it has changed
        this.viewOptions = new CallViewOptions(this, this.state, Torberen.getInstance().getCallViewProperties(), this.screenWidth, this.screenHeight);
        if (this.callLayout != null) {
            this.callLayout.release();
        }
        this.callLayout = new CallView2(this, this.viewOptions, this);
        setContentView(this.callLayout);

        // publish pic pic mode change
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // The new layout is told the current picture-in-picture mode, because it is built
            // without knowing it.
            this.callLayout.onPicPicChange(isInPictureInPictureMode());
        }
    }

    private CallView2 callLayout;

    /**
     * remoteVideoType is updated even when the client returns no renderer. In that case the view
     * is left as it is.
     */
    void showRemoteVideo(int videoType) {
        this.remoteVideoType = videoType;
        final View renderer = this.client.getRemoteVideoRenderer(this, videoType);
        if (renderer != null) {
            CallViewOptions options = new CallViewOptions(this, this.state, Torberen.getInstance().getCallViewProperties(), this.screenWidth, this.screenHeight);
            boolean isInPIP = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isInPIP = this.isInPictureInPictureMode();
            }

            // background shown until the video is rendered
            renderer.setBackgroundColor(options.getVideoBackground());


            // The swipe detector gets every touch, and the listener returns false so the click
            // listener below still receives the event. A button release also fires the click
            // directly.
            renderer.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                    v.callOnClick();
                }
                this.swipeListener.onTouch(v, event);
                return false;
            });

            // manage double click
            renderer.setOnClickListener(new DoubleTapListener() {
                @Override
                public void onDoubleClick(View v) {
                    if (remoteVideoType == SCClient.VideoType.FILL) {
                        showRemoteVideo(SCClient.VideoType.FULL);
                    } else {
                        showRemoteVideo(SCClient.VideoType.FILL);
                    }
                }
            });
            // isInPIP stays false below API 24, where the mode cannot be queried.
            this.callLayout.setRemoteView(renderer, options, isInPIP);
        }
    }

    /**
     * Client callbacks can arrive on any thread, so all UI work is posted. The layout is rebuilt
     * only when its phase differs from the call's phase, not on every event. A null event, or one
     * without a call, is ignored.
     */
    @Override
    protected void dispatchEvent(final SCClientEvent event) {
        this.runOnUiThread(() -> {
            final SCCall call = event != null ? event.getCall() : null;
            if (call == null) {
                return;
            }
            // This compares against the layout's own phase, not this.state, so a layout already
            // built for the call's phase is kept and only refreshed.
            if (call.isRinging() && this.callLayout.getState() != CallPhase.ringing) {
                this.state = CallActivity.CallPhase.ringing;
                this.rebuildView();
            } else if (!call.isRinging() && this.callLayout.getState() != CallPhase.calling) {
                this.state = CallActivity.CallPhase.calling;
                this.rebuildView();
            }
            // These new options carry the event for the layout, and their state is the phase
            // settled just above.
            CallViewOptions options = new CallViewOptions(this, this.state, Torberen.getInstance().getCallViewProperties(), this.screenWidth, this.screenHeight);
            options.setEvent(event);
            VideoInfo localVideo = call.getLocalVideoInfo();
            if (localVideo != null) {
                // If the call has no local video info, the previous flag is kept.
                this.localVideoActive = localVideo.isActive();
            }
            this.callLayout.refresh(options);
        });

    }

    @Override
    public void onAnswer(final SCClientEvent event) {
        // Answering moves to the calling phase without waiting for the call's ringing flag to
        // change, then puts the local preview back on the rebuilt layout.
        this.runOnUiThread(() -> {
            this.state = CallActivity.CallPhase.calling;
            this.rebuildView();
            this.onLocalVideoInfo(event);
        });

    }

    @Override
    public void onAudioOutputChange(SCClientEvent event) {
        super.onAudioOutputChange(event);
    }

    @Override
    public void onBackPressed() {
        this.logger.info("onBackPressed");
        // Back acts like leaving the app: picture-in-picture when remote video is active,
        // otherwise finish. The default back handling is never called.
        this.onUserLeaveHint();
    }


    @Override
    public void onCallActivityCreate() {
    }

    @Override
    public void onCallActivityDestroy() {

    }

    @Override
    public void onClick(String tag) {
        // Each known tag acts on the client, then the client's current state is re-dispatched so
        // the layout shows the result. Unknown tags are only logged and return before that
        // dispatch. Any client exception closes the activity.
        try {
            switch (tag) {
                case "answerClicked":
                    this.client.answer();
                    break;
                case "hangupClicked":
                case "refuseClicked":
                    this.client.hangup();
                    break;
                case "backClicked":
                    onUserLeaveHint();
                    break;
                case "cameraClicked":
                    // toggle camera
                    if (this.state == CallPhase.calling) {
                        toggleVideo();
                    }
                    break;
                case "cameraSwitchClicked":
                    if (this.state == CallPhase.calling) {
                        this.client.switchCamera();
                    }
                    break;
                case "microphoneClicked":
                    this.client.mute();
                    break;
                case "speakerClicked":
                    this.client.setSpeaker();
                    break;
                default:
                    logger.info("onClick", tag);
                    return;
            }
            dispatchEvent(this.client.getCurrentState());
        } catch (SCClientException e) {
            finish();
        }
    }


    @Override
    public void onConnectionReady(final SCClientEvent event) {
        // The client's create hook runs here, once the connection is ready. Afterwards the event
        // is dispatched and both remote and local video info are applied.
        if (createPending) {
            try {
                this.client.callActivityOnCreate();
                createPending = false;
            } catch (Exception err) {
                // The failure is only logged; createPending stays true, so the next ready event
                // tries again.
                this.logger.debug("onConnectionReady", "err", err);
            }
        }
        super.onConnectionReady(event);
        this.onRemoteVideoInfo(event);
        this.onLocalVideoInfo(event);
    }

    @Override
    public void onConnectionShutDown() {
        this.logger.info("onConnectionShutDown");
        // The base method is not called, so only this log line and finish run.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.logger.info("onCreate");
        super.onCreate(savedInstanceState);

        this.swipeListener = new OnSwipeTouchListener(this, this);

        this.client.connect();
        updateScreenSize();
        rebuildView();
    }

    @Override
    protected void onDestroy() {
        this.logger.info("stopEvent", "onDestroy");
        try {
            if (this.client.isClientConnected()) {
                this.client.callActivityOnDestroy();
            }
        } catch (Exception err) {
            this.logger.debug("onDestroy", "err", err);
        }

        super.onDestroy();
        this.callLayout.removePipView();
        this.callLayout.removeRemoteView();
        this.client.disconnect();
        this.client.release();
    }

    @Override
    public void onError(CallError error) {
    }

    @Override
    public void onHangup(SCClientEvent event) {
        // The base dispatches the event, which queues a refresh on the UI thread, and then the
        // activity finishes.
        super.onHangup(event);
        finish();
    }

    @Override
    public void onLocalVideoInfo(final SCClientEvent event) {
        this.runOnUiThread(() -> {
            final SCCall call = event.getCall();
            if (call == null) {
                return;
            }
            VideoInfo videoInfo = call.getLocalVideoInfo();
            if (videoInfo != null && videoInfo.isActive()) {
                this.logger.debug("onLocalVideoInfo", String.valueOf(event.getCall().getLocalVideoInfo().isActive()));
                CallViewOptions options = new CallViewOptions(this, this.state, Torberen.getInstance().getCallViewProperties(), this.screenWidth, this.screenHeight);
                // the local preview is not shown in pic & pic mode
                boolean show = true;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    if (isInPictureInPictureMode()) {
                        show = false;
                    }
                }
                if (show) {
                    this.callLayout.setPipView(this.client.getLocalVideoRenderer(this), options);
                }
            } else {
                this.logger.debug("onLocalVideoInfo", "false");
                this.callLayout.removePipView();
            }
            // super refers to the base listener even though this call runs inside the posted
            // lambda.
            super.onLocalVideoInfo(event);
        });
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        this.logger.info( "onPictureInPictureModeChanged", "mod changed to" + (isInPictureInPictureMode ? "true" : "false"));
        this.runOnUiThread(() -> {
            try {
                if (this.client.isClientConnected()) {
                    SCClientEvent currentState = this.client.getCurrentState();
                    if (currentState != null) {
                        SCCall call = currentState.getCall();
                        if (call != null && call.getRemoteVideoInfo().isActive()) {
                            // I can display video so stay up
                            this.callLayout.onPicPicChange(isInPictureInPictureMode);
                            return;
                        }
                    }
                    if (isInPictureInPictureMode) {
                        finish();
                    } else {
                        this.callLayout.onPicPicChange(isInPictureInPictureMode);
                    }
                }
            } catch (Exception err){
                finish();
                this.logger.error("onPictureInPictureModeChanged", "err", err);
            }
        });
    }

    @Override
    public void onRemoteVideoInfo(final SCClientEvent event) {
        // super dispatches the event right away. When video is set up, the posted block below
        // dispatches it a second time after changing the renderer.
        super.onRemoteVideoInfo(event);

        // Screen sharing is shown FULL and other video types FILL. If remote video stops while in
        // picture-in-picture, the activity finishes because the small window would have nothing to
        // show. When video is not set up, nothing changes and the event is not dispatched again.
        this.runOnUiThread(() -> {
            final SCCall call = event.getCall();
            if (call == null) {
                return;
            }
            VideoInfo videoInfo = call.getRemoteVideoInfo();
            this.logger.info("onRemoteVideoInfo", videoInfo.isActive() ? "true" : "false");
            if (videoInfo.isSetup()) {
                if (videoInfo.isActive()) {
                    // A video type of "screen" gives FULL. Any other type, null included, gives
                    // FILL.
                    this.showRemoteVideo("screen".equals(videoInfo.getVideoType()) ? SCClient.VideoType.FULL : SCClient.VideoType.FILL);
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        if (isInPictureInPictureMode()) {
                            // leave pip mode
                            finish();
                        } else {
                            this.callLayout.removeRemoteView();
                        }
                    } else {
                        this.callLayout.removeRemoteView();
                    }
                }
                dispatchEvent(event);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            if (permission.equals(Manifest.permission.CAMERA) && result == PackageManager.PERMISSION_GRANTED) {
                try {
                    this.client.startVideo();
                    CallViewOptions options = new CallViewOptions(this, this.state, Torberen.getInstance().getCallViewProperties(), this.screenWidth, this.screenHeight);
                    this.callLayout.setPipView(client.getLocalVideoRenderer(this), options);
                } catch (Exception err) {
                    this.logger.info("onRequestPermissionsResult", "failure", err);
                }
            }
        }
    }

    @Override
    public void onSwipe(OnSwipeTouchListener.Direction direction, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        this.callLayout.onSwipe(direction, this.viewOptions);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.swipeListener.onTouch(this.callLayout, event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onUpdateUI(SCClientEvent event) {
        // The rebuild is posted first, and the two video handlers post their own work after it.
        // The UI thread runs posted work in order, so the renderers are attached to the new
        // layout.
        this.runOnUiThread(this::rebuildView);
        this.onRemoteVideoInfo(event);
        this.onLocalVideoInfo(event);
    }

    @Override
    public void onUserLeaveHint() {
        // this method is called when use clicks home button
        // if the remote video is active, enter picture in picture mode
        // else finish the activity
        Boolean isVideoSubscribed = Boolean.FALSE;
        try {
            // A null anywhere in this chain lands in the catch and leaves the flag false, so the
            // activity finishes.
            isVideoSubscribed = this.client.getCurrentState().getCall().getRemoteVideoInfo().isActive();
        } catch (Exception err) {
            this.logger.debug("onUserleaveHint", "can't get video info");
        }
        // Below API 26 (O) the activity finishes even when remote video is active.
        if (isVideoSubscribed && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.logger.info("onUserLeaveHint", "start pic pic");
            PictureInPictureParams pipParams = new PictureInPictureParams.Builder().build();
            this.enterPictureInPictureMode(pipParams);
        } else {
            finish();
        }
    }

    /**
     * dispatchEvent only moves between ringing and calling; loading is the phase before the first
     * event.
     */
    enum CallPhase {loading, ringing, calling}
}
