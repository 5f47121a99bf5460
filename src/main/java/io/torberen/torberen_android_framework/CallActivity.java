package io.torberen.torberen_android_framework;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.View.CallView;
import io.torberen.torberen_android_framework.View.LoadView;
import io.torberen.torberen_android_framework.View.RingView;
import io.torberen.torberen_android_framework.View.SCView;
import io.torberen.torberen_android_framework.View.Utils;

import org.json.JSONObject;

/**
 * Hosts the call UI and swaps between LoadView, RingView and CallView as SCClient events arrive.
 * Events can come from any thread, so view work is posted with runOnUiThread.
 */
public class CallActivity extends Activity implements SCClientListener, SCView.OnClick {

    private SCClient client = null;

    // we want to log the incoming events received in this Activity too
    private final ClassLogger logger = new ClassLogger("CallActivity");

    private SCView currentView = null;

    private int screenWidth = 0;

    private int screenHeight = 0;

    /**
     * Reset by replaceView, so each new view gets the display parameters from the first event that
     * follows it.
     */
    private boolean parametersApplied = false;
    /**
     * Mirrors the local video state of the last handled event. The "camera" click uses it to
     * choose between starting and pausing video.
     */
    private boolean cameraOn = false;

    /**
     * Video renderers are created once and kept across view swaps and picture-in-picture. They are
     * cleared only on hangup.
     */
    private View remoteVideoView;
    private View localVideoView;

    // BEGIN OF FLOW

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Log a debug
        this.logger.debug("oncreate", "view oncreate");

        // Instantiate the SCClient
        this.client = new SCClient(this, this);
        // The client connects before any view exists. Its first events are handled once the
        // LoadView below is in place.
        this.client.connect();

        // Compute screen size
        this.computeScreenSize();

        // initial view
        LoadView loadView = new LoadView(this, this.screenWidth, this.screenHeight);
        // currentView is still null here, so replaceView has no old view to destroy.
        this.currentView = this.replaceView(this.currentView, loadView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen lock and ring are released before the client is disconnected and released.
        this.client.releaseScreenLock(this);
        SCClient.stopRing();
        // disconnect the client
        this.client.disconnect();
        this.client.release();
    }

    // END OF FLOW

    // FLOW METHODS

    /**
     * Destroy oldView and show newView in its place
     * @param oldView previousView to destroy
     * @param newView view to use
     * @return new View instantiated
     */
    private SCView replaceView(SCView oldView, SCView newView) {
        // everytime we change view, we wait until an event is provided to apply views parameters
        this.parametersApplied = false;
        // The old view loses its listener before it is destroyed, so a late click on it cannot
        // reach this activity.
        if (oldView != null) {
            oldView.setClickListener(null);
            oldView.onDestroy();
        }
        newView.load();
        newView.setClickListener(this);
        this.setContentView(newView);
        return newView;
    }


    /**
     * Parse an incoming SCClientEvent and change view accordingly
     * @param event event carrying the call and its display parameters
     */
    private void handleEvent(final SCClientEvent event) {
        // The parameter object is built on the caller's thread. Only the view updates run on the
        // UI thread.
        final SCCall call = event.call;

        // Create parameters with parameters provided
        final Torberen_External_Parameter scParameter = new Torberen_External_Parameter(event.intent);

        runOnUiThread(() -> {
            // apply parameters only once per view
            if (!CallActivity.this.parametersApplied) {
                // Runs once per view, on the first event after a view swap.
                applyParameters(scParameter);
            }

            // At this moment, we have the guarantee that we have a view to use
            if (call == null) {
                // Probably a LoadView display at this moment, not much we can do
                return;
            }

            // Check if we have to switch Ring/Call view
            if (switchCallView(call.ringing, event)) {
                // True means either picture-in-picture, where nothing is updated, or a view swap
                // that already re-ran this method with the same event on the new view.
                return;
            }

            // Update view according to SCClientEvent
            CallActivity.this.currentView.setCallState(call.currentCallState);

            // Update call Names
            String displayName = call.displayName;
            if (displayName != null) {
                // A missing brand gives a trailing space: name "Jo" with no brand displays "Jo ".
                String displayBrand = ( call.displayBrand != null) ? call.displayBrand : "";
                CallActivity.this.currentView.setDisplayNameText(String.format("%s %s", displayName, displayBrand));
            }

            if (CallActivity.this.currentView.getClass() == RingView.class) {
                // no components to update on RingView
            }
            else if (CallActivity.this.currentView.getClass() == CallView.class) {
                CallView callView = ((CallView) CallActivity.this.currentView);
                // Update Chronometer with startTime given in SCCall
                callView.setChronometer(call.startedTime);
                // Update mute
                callView.setMicrophoneStatus(event.isMute(), scParameter, CallActivity.this);
                // Update speaker
                callView.setSpeakerStatus(event.isSpeaker(), scParameter, CallActivity.this);
                // Update Camera image
                boolean isCurrentVideoActive = call.localVideoInfo.isActive();
                // Must be set before the next click so "camera" toggles the right way.
                CallActivity.this.cameraOn = isCurrentVideoActive;
                callView.setcameraStatus(isCurrentVideoActive);
                // Update video informations
                this.onRemoteVideoInfo(event);
            }
        });
    }

    /**
     * Apply Parameters elements to CallActivity views
     * @param scParameter display parameters to apply
     */
    private void applyParameters(Torberen_External_Parameter scParameter) {
        // Store that we applied the parameters for this view
        this.parametersApplied = true;
        // Update backgroundColor with events parameters
        this.currentView.setBackgroundColor(scParameter.backgroundColor);
        // Update textColor
        this.currentView.setTextColor(scParameter.textColor);

        // Update AssetPathImage
        this.logger.debug("setLogo", scParameter.AssetPathImage);

        // Logged as "NULL" when there is no image resource, so the call does not dereference a
        // null.
        this.logger.debug("setLogo", scParameter.resImage != null ? scParameter.resImage.name : "NULL");

        // Update urlImage
        this.logger.debug("setLogo", scParameter.urlImage);

        // Update title
        if (scParameter.callTitle != null) {
            this.currentView.setTitle(scParameter.callTitle);
        }

        // Logo source priority: image resource, then asset path, then URL
        if (scParameter.resImage != null && scParameter.resImage.name != null) {
            // Only the first available logo source is used: resource, then asset path, then URL.
            this.currentView.setLogoRessource(this, scParameter.resImage.name, scParameter.resImage.packageName);
        }
        else if (scParameter.AssetPathImage != null){
            this.currentView.setLogo(this, scParameter.AssetPathImage);
        }

        else if (scParameter.urlImage != null) {
            this.currentView.setLogoUrl(this, scParameter.urlImage);
        }

        // Handle the back button
        if (!scParameter.showBackButton) {
            // The button is only ever hidden here. It comes back only with a new view.
            this.currentView.hideBackButton();
        }

        // Update color return
        if (scParameter.iconColor != 0) {
            // A color of 0 means "not set", so a fully transparent black icon color cannot be
            // applied.
            this.currentView.setColorReturn(this, scParameter.iconColor);
        }

        // Update AssetPathFont
        if (scParameter.AssetPathFont != null) {
            try {
                // A missing or unreadable font file is only printed. The view keeps its current
                // font.
                Typeface mytypeface = Typeface.createFromAsset(this.getAssets(), scParameter.AssetPathFont);
                if (mytypeface != null) {
                    this.currentView.setFont(mytypeface);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // RingView
        if (this.currentView.getClass() == RingView.class) {
            // no components to update
        }
        // CallView
        else if (this.currentView.getClass() == CallView.class) {
            CallView callView = ((CallView) this.currentView);
            if (scParameter.iconColor != 0) {
                // Icon tint applies only to CallView. RingView has no icons to recolor.
                callView.setIconColor(this, scParameter.iconColor);
            }
        }
    }

    /**
     * Verify if the current View correctly display the incoming call
     * @param ringing true if we are ringing
     */
    private boolean switchCallView(boolean ringing, SCClientEvent event) {
        // Ignore view update / switch when in Picture in Picture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            // True stops handleEvent, so events received in picture-in-picture leave the views
            // untouched.
            return true;
        }
        // switch some views
        if (this.currentView == null) {
            return false;
        }

        // from load / ring -> call view
        if (!ringing && this.currentView.getClass() != CallView.class) {

            // A call that is no longer ringing moves from a load or ring view to the call view.
            CallView callView = new CallView(this, this.screenWidth, this.screenHeight);
            this.currentView = this.replaceView(this.currentView, callView);
            this.setContentView(this.currentView);
        }
        // from anything -> ring Views
        else if (ringing && this.currentView.getClass() != RingView.class) {

            // A ringing call always shows the ring view, whichever view was current.
            RingView ringView = new RingView(this, this.screenWidth, this.screenHeight);
            this.currentView = this.replaceView(this.currentView, ringView);
            this.setContentView(this.currentView);

            // Launch ring and lock screen if needed
            if (!this.client.isScreenUnlocked()) {
                // Unlocking the screen and starting the ring are skipped when already done, so
                // repeated ringing events do not restart them.
                this.client.unlockScreen(this);
            }
            // StartRing sound
            if (!this.client.isRingSoundActive()) {
                SCClient.startRing(this, true, null);
            }
        }
        else {
            return false;
        }
        // A null event comes from onConnectionReady, which calls handleEvent itself right after.
        if (event != null) {
            this.handleEvent(event);
        }
        return true;
    }

    private void computeScreenSize() {
        // Obtain screen size
        Display display = this.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        this.screenWidth = screenSize.x;
        // The height excludes the status bar: a 2280 px display with an 80 px bar gives 2200.
        this.screenHeight = screenSize.y - Utils.getStatusBarHeight(this);
    }

    @Override
    public void onAgentConnected(String mail) {
        this.logger.info("onagentConnected", mail);
    }

    @Override
    public void onAnswer(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onAudioOutputChange(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onBackPressed() {
        this.logger.info("onBackPressed");
        // Back enters picture-in-picture instead of closing. Below Android O it does nothing and
        // the activity stays.
        this.onUserLeaveHint();
    }

    @Override
    public void onCallActivityCreate() {
        this.logger.info("onCallActivityCreate");
    }

    @Override
    public void onCallActivityDestroy() {
        this.logger.info("onCallActivityDestroy");
    }

    @Override
    public void onClick(String idView) {
        this.logger.debug("onClick", idView, null);
        // We react to any click to handle Exceptions
        try {
            // Hangup, answer, VIDEO and back return without a refresh. The other handled ids fall
            // through to read the client state again.
            switch (idView) {
                case "hangup":
                    this.client.hangup();
                    return;
                case "speaker":
                    this.client.setSpeaker();
                    break;
                case "microphone":
                    this.client.mute();
                    break;
                case "answer":
                    this.client.answer();
                    return;
                case "VIDEO":
                    this.client.switchCamera();
                    return;
                case "camera":
                    // Without camera permission, the request is made and nothing else happens.
                    // Video starts in onRequestPermissionsResult once the permission is granted.
                    if (!this.cameraOn) {
                        if (!Torberen.getInstance().videoPermissionStatus(this)) {
                            Torberen.getInstance().askForCameraPermissions(this);
                            return;
                        }

                        this.client.startVideo();
                    } else {
                        this.client.pauseVideo();
                    }
                    break;
                case "back":
                    this.onUserLeaveHint();
                    this.finish();
                    return;
                // Unknown ids are ignored.
                default:
                    return;
            }
            // refresh view on click
            this.handleEvent(this.client.getCurrentState());
        } catch (Exception e) {
            // we probably lost connection, we can't do anything except finish activity
            this.finish();
        }
    }

    @Override
    public void onConnectionReady(SCClientEvent event) {
        // Call info updates arrive on the service's thread too: the views change on the UI thread.
        runOnUiThread(() -> connectionReady(event));
    }

    private void connectionReady(SCClientEvent event) {
        // The loading view is destroyed even when no call is provided, and in that case no other
        // view replaces it.
        final SCCall call = event.call;

        // replace loading view with callView. Call info updates arrive here too (SCClient), so only
        // the loading view is let go, never the view on screen.
        if (this.currentView instanceof LoadView) {
            this.currentView.onDestroy();
        }

        if (call != null) {

            this.switchCallView(call.isRinging(), null);
            this.handleEvent(event);
        }
        this.logger.debug("onConnectionReady", event.call != null ? "callIsReadyToUse" : "noCallProvided" , null);
    }

    @Override
    public void onConnectionShutDown() {
    }

    @Override
    public void onCreated(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onError(CallError error) {
    }

    @Override
    public void onHangup(SCClientEvent event) {
        this.logger.info("onHangup", "hangup received, finishing activity");
        // When receiving hangup event, we close activity
        runOnUiThread(() -> {
            // Clean remote and local additional view references
            this.remoteVideoView = null;
            this.localVideoView = null;
            if (this.currentView instanceof CallView) {
                ((CallView) this.currentView).removeVideo();
            }
        });
        this.finish();
    }

    @Override
    public void onHeld(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onInternetDown(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onInternetUP(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onLocalVideoInfo(SCClientEvent event) {
        this.logger.debug("onLocalVideoInfo", "onLocalVideoInfo");
    }

    @Override
    public void onMessage(String callID, String message) {
    }

    @Override
    public void onMessage(String callID, Integer message) {
    }

    @Override
    public void onMessage(String callID, JSONObject message) {
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration newConfig) {
        runOnUiThread(() -> {
            // Entering picture-in-picture moves the remote video out of CallView and makes it the
            // whole content, full size at the origin. Leaving puts CallView back and re-attaches
            // both renderers.
            if (inPictureInPicture) {
                // When switching to pictureInPictureMode, we need to remove the remoteView from the CallView
                // so it can be displayed on top of application
                if (this.currentView instanceof CallView) {
                    ((CallView) this.currentView).removeVideo();
                }
                // Assigning the remoteView on the layout display
                if (this.remoteVideoView != null) {
                    this.remoteVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    this.remoteVideoView.setX(0.F);
                    this.remoteVideoView.setY(0.F);
                    this.setContentView(this.remoteVideoView);
                }
            } else {
                // We reassign the callView to the main display as we return to app
                this.setContentView(this.currentView);
                // And add the video views
                if (this.currentView instanceof CallView) {
                    ((CallView) this.currentView).addMajorVideo(this.remoteVideoView);
                    ((CallView) this.currentView).addMinorVideo(this.localVideoView);
                }
            }
        });
    }

    @Override
    public void onRemoteVideoInfo(SCClientEvent event) {
        // in PIP mode return as we do nothing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            return;
        }
        final SCCall call = event.call;
        // Requires a call with both remote and local video info in the event.
        VideoInfo remoteVideoInfo = call.remoteVideoInfo;
        VideoInfo localVideoInfo = call.localVideoInfo;
        this.logger.info("onRemoteVideoInfo", remoteVideoInfo.getVideoType());
        this.logger.info("onRemoteVideoInfo", localVideoInfo.getVideoType());

        runOnUiThread(() -> {
            // Without a local video setup, only the camera control is removed. The remote video is
            // not touched either.
            if (!localVideoInfo.isSetup()) {
                // Camera was pause -> clean up camera control view
                if (this.currentView instanceof CallView) {
                    ((CallView) this.currentView).removeCameraControl();
                }
                return;
            }
            // Setting up remote video (and local preview)
            if (remoteVideoInfo.isSetup() && remoteVideoInfo.isActive()) {
                if (this.remoteVideoView == null) {
                    // Renderers are requested from the client only once and then reused.
                    this.remoteVideoView = this.client.getRemoteVideoRenderer(this, SCClient.VideoType.FILL);
                }
            }
            if (localVideoInfo.isActive()) {
                if (this.localVideoView == null) {
                    this.localVideoView = this.client.getLocalVideoRenderer(this);
                }
            }
            // Add the new views when in normal mode
            if (this.currentView instanceof CallView) {
                ((CallView) this.currentView).addMajorVideo(this.remoteVideoView);
                // The remote view is added even while still null. The local view is added only
                // once it exists.
                if (this.localVideoView != null) {
                    ((CallView) this.currentView).addMinorVideo(this.localVideoView);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,  @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On request permission result -> only for camera permission
        for (int i = 0 ; i < permissions.length ; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (permission.equals(Manifest.permission.CAMERA) && grantResult == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Starting video and loading views
                    this.client.startVideo();
                    this.handleEvent(this.client.getCurrentState());
                } catch (Exception e) {
                    this.logger.info("onRequestPermissionsResult", "failure", e);
                }
            }
        }
    }

    @Override
    public void onRinging(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onTime(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onUnheld(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onUnhook(SCClientEvent event) {
        this.handleEvent(event);
    }

    @Override
    public void onUpdateUI(SCClientEvent event) {
    }

    @Override
    public void onUserLeaveHint() {
        // Check the current version of android to see if the device can launch picture in picture mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            logger.info("onUserLeaveHint", "start pic pic");
            // Uses default picture-in-picture parameters; requires Android O or later.
            this.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }
}
