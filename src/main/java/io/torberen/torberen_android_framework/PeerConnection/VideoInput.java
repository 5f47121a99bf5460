/*
 * Opens one camera at construction and feeds its frames into a WebRTC video source. A local track
 * from that source is shown on at most one display at a time. PeerFactory creates and drives this
 * class on its RTC thread. The constructor reads the factory through PeerFactory.getInstance, so
 * that factory must already be initialized. Peer tracks come from createVideoTrack on the same
 * source, and release tears capture down.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import android.content.Context;

import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.VideoDisplay;
import io.torberen.torberen_android_framework.Utils.ClassLogger;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class VideoInput implements VideoSink {

    private final VideoCapturer capturer;
    private final VideoSource videoSource;
    private final SurfaceTextureHelper surfaceTextureHelper;
    private final boolean camera2Supported;
    private final ClassLogger logger = new ClassLogger("VideoInput");
    /**
     * Written on the RTC thread and read in onFrame on the thread that delivers frames.
     */
    private volatile VideoDisplay display;
    private VideoTrack videoTrack;
    private CameraFacing facing;
    private CameraEnumerator enumerator;
    /**
     * Requested capture size and rate, passed once to startCapture in the constructor.
     */
    private int captureWidth = 720;
    private int captureHeight = 360;
    private int captureFps = 30;

    VideoInput(CameraFacing facing, Context context) {
        this.facing = facing;
        EglBase rootEglBase = EGLContextHandler.getEGLBase();
        // Camera2 is used when the device supports it; the Camera1 fallback is built with
        // captureToTexture set to false.
        camera2Supported = Camera2Enumerator.isSupported(context);
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        enumerator = camera2Supported ? new Camera2Enumerator(context) : new Camera1Enumerator(false);
        capturer = createCapturer();
        // The source's screencast flag follows the capturer, and capture starts right after the
        // capturer is initialized.
        videoSource = PeerFactory.getInstance().getFactory().createVideoSource(capturer.isScreencast());
        capturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        capturer.startCapture(captureWidth, captureHeight, captureFps);
    }

    /**
     * Takes the first device whose facing matches, else the first device listed. For names back0
     * then front1 with facing front, front1 is picked; with no front camera, back0 is picked; with
     * no devices the name stays null.
     */
    private VideoCapturer createCapturer() {
        String cameraName = null;
        String[] names = enumerator.getDeviceNames();
        for (String camName : names)
        {
            if (cameraName == null)
                cameraName = camName;
            if (enumerator.isFrontFacing(camName) && facing == CameraFacing.front
             || !enumerator.isFrontFacing(camName) && facing == CameraFacing.back) {
                cameraName = camName;
                break;
            }
        }
        return enumerator.createCapturer(cameraName, null);
    }

    /**
     * Each call returns a separate track with the same id on the shared source.
     */
    VideoTrack createVideoTrack(PeerConnectionFactory peerConnectionFactory) {
        return peerConnectionFactory.createVideoTrack("local_camera", videoSource);
    }

    /**
     * Any previous display is cleared and released first. The local track is created once, with
     * this object added as its sink; later calls only re-enable it.
     */
    void attachDisplay(PeerConnectionFactory peerConnectionFactory, VideoDisplay display) {
        clearDisplay();
        this.display = display;
        if (videoTrack != null){
            videoTrack.setEnabled(true);
        } else {
            videoTrack = createVideoTrack(peerConnectionFactory);
            videoTrack.setEnabled(true);
            videoTrack.addSink(this);
        }
    }

    /**
     * The sink is removed before the track is disposed, and the capturer is disposed before the
     * texture helper and the source it feeds.
     */
    void release() {
        if (videoTrack != null) {
            videoTrack.removeSink(this);
            videoTrack.dispose();
        }
        if (display != null)
        {
            display.release();
            display = null;
        }
        capturer.dispose();
        surfaceTextureHelper.stopListening();
        surfaceTextureHelper.dispose();
        enumerator = null;
        videoSource.dispose();
    }

    /**
     * Unlike release, this leaves capture and the track running; frames are dropped until a new
     * display is attached.
     */
    void clearDisplay() {
        if (display != null)
        {
            display.clearImage();
            display.release();
            display = null;
        }
    }

    /**
     * Passes no handler, so the result of the switch is not reported; capturers that are not
     * cameras only log an error.
     */
    void switchCamera() {
        if (capturer instanceof CameraVideoCapturer) {
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) capturer;
            cameraVideoCapturer.switchCamera(null);
        }
        else {
            logger.error("switchCamera", "Will not switch camera, video capturer is not a camera");
        }
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        // Read once: another thread may clear the display between a check and its use.
        final VideoDisplay display = this.display;
        if (display != null)
            display.onFrame(videoFrame);
    }

    enum CameraFacing {
        front,
        back
    }
}
