/*
 * Owns the WebRTC peer connection factory, the shared camera and microphone inputs, and a map of
 * peers keyed by connection id. The constructor publishes itself as the static instance and queues
 * native setup on a single static executor. Most public methods also queue their work there, so
 * each runs after setup and in the order it was called. Peers are registered by addPeer and looked
 * up by id for renderer, video and description calls. They are released one at a time or all
 * together by release. getAudioInput, getVideoInput, createVideoLocal and videoSenderReady run on
 * the caller's thread and read fields the executor writes.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import android.content.Context;

import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.VideoDisplay;
import io.torberen.torberen_android_framework.Utils.ClassLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class PeerFactory {
    /**
     * One thread shared by all instances runs queued tasks one at a time in submission order,
     * which is what lets later tasks assume initialize has finished.
     */
    private final static ExecutorService rtcExecutor = Executors.newSingleThreadExecutor();
    private final ClassLogger logger = new ClassLogger("PeerFactory");
    private static boolean tracingEnabled;
    /**
     * Both flags copy the static tracingEnabled at construction, so a later change to it affects
     * only factories built afterwards.
     */
    private final boolean loggingEnabled;
    private final boolean internalTracerEnabled;
    // Written on the RTC thread, read by videoSenderReady on the caller's thread.
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    /**
     * Null until initialize runs on the executor, and null again after release.
     */
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Created lazily by addLocalVideoRenderer or createVideoLocal; null after releaseLocalVideo or
     * release.
     */
    private VideoInput videoInput;
    private AudioInput audioInput;
    private VideoEncoderFactory encoderFactory;
    private VideoDecoderFactory decoderFactory;

    /**
     * Returns before the native factory exists because setup is only queued. instance now points
     * to this factory, which VideoInput's constructor relies on.
     */
    public PeerFactory(Context context) {
        loggingEnabled = tracingEnabled;
        internalTracerEnabled = tracingEnabled;
        instance = this;
        rtcExecutor.execute(() -> initialize(context));
    }

    static PeerFactory getInstance() {
        return instance;
    }

    private static PeerFactory instance;

    /**
     * Builds the process-wide initialization options: the internal tracer flag and a logger that
     * receives every native message from verbose severity up.
     */
    private PeerConnectionFactory.InitializationOptions createInitOptions(Context context) {
        logger.info("initializateOptions", internalTracerEnabled ? "true" : "false");
        PeerConnectionFactory.InitializationOptions.Builder options = PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext());
        options.setEnableInternalTracer(internalTracerEnabled);
        // Messages are dropped here when logging is off; otherwise each native severity maps to a
        // ClassLogger level, with warnings logged as info.
        options.setInjectableLogger((message, severity, tag) -> {
            if (!loggingEnabled)
                return;
            switch (severity) {
                case LS_NONE:
                    logger.debug(tag, message);
                    break;
                case LS_VERBOSE:
                    logger.verbose(message, tag);
                    break;
                case LS_INFO:
                case LS_WARNING:
                    logger.info(message, tag);
                    break;
                case LS_ERROR:
                    logger.error(tag, message);
                    break;
            }
        }, Logging.Severity.LS_VERBOSE);
        return options.createInitializationOptions();
    }

    /**
     * Runs once on the executor. The codec factories and static audio switches are set before the
     * factory is built, so the builder sees them. AudioInput needs the finished factory, so it is
     * created last.
     */
    private void initialize(Context context) {
        initCodecFactories();
        disableOpenSLES();
        enableAudioProcessing();
        PeerConnectionFactory.initialize(createInitOptions(context));

        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        builder.setVideoDecoderFactory(decoderFactory);
        builder.setVideoEncoderFactory(encoderFactory);

        peerConnectionFactory = builder.createPeerConnectionFactory();
        audioInput = new AudioInput(peerConnectionFactory);
    }

    private void initCodecFactories() {
        // Both codec factories share the EGL context from EGLContextHandler, the same context that
        // release frees last; the final encoder argument turns off H.264 high profile.
        EglBase base = EGLContextHandler.getEGLBase();
        encoderFactory = new DefaultVideoEncoderFactory(base.getEglBaseContext(), false /* enableIntelVp8Encoder */, false);
        decoderFactory = new DefaultVideoDecoderFactory(base.getEglBaseContext());
    }

    private void disableOpenSLES() {
        // Marks the device as unfit for OpenSL ES, so WebRTC's audio uses the Java audio path
        // instead.
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
    }

    private void enableAudioProcessing() {
        // Selects WebRTC's own software echo cancellation, gain control and noise suppression
        // rather than the platform's audio effects.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
    }

    /**
     * Lets code outside this class queue work on the same thread, so it stays ordered with factory
     * setup and teardown.
     */
    public static void runOnRTCThread(Runnable runnable) {
        rtcExecutor.execute(runnable);
    }

    /**
     * Runs on the caller's thread; a second peer with the same id replaces the first in the map.
     */
    void addPeer(String connectionId, Peer peer) {
        peers.put(connectionId, peer);
    }

    /**
     * Camera capture starts on first use: if no video input exists yet, it is created on the
     * executor and then the renderer is attached, replacing any earlier local display.
     */
    public void addLocalVideoRenderer(VideoDisplay renderer, Context context) {
        logger.info("addRemoteVideoRenderer");
        runOnRTCThread(() -> {
            if (videoInput != null) {
                videoInput.attachDisplay(peerConnectionFactory, renderer);
            } else {
                createVideoLocal(context);
                videoInput.attachDisplay(peerConnectionFactory, renderer);
            }
        });
    }

    /**
     * Does nothing if no peer is registered under the id when the task runs.
     */
    public void addRemoteVideoRenderer(String connectionId, VideoDisplay renderer) {
        logger.info("addRemoteVideoRenderer");
        runOnRTCThread(() -> {
            Peer peer = peers.get(connectionId);
            if (peer != null)
                peer.setRenderer(renderer);
        });
    }

    PeerConnectionFactory getFactory() {
        return peerConnectionFactory;
    }

    public PeerBuilder createPeerconnection() {
        return new PeerBuilder();
    }

    /**
     * Runs on the calling thread, and VideoInput reads getInstance().getFactory(), so this must
     * follow initialize; addLocalVideoRenderer calls it from the executor, where that holds.
     */
    public void createVideoLocal(Context context) {
        if (videoInput == null)
            videoInput = new VideoInput(VideoInput.CameraFacing.front, context);
    }

    /**
     * Reads the field on the caller's thread, so it returns null until initialize has created the
     * audio input, and again after release.
     */
    public Media getAudioInput(boolean recv) {
        return audioInput != null ? audioInput.createMedia(recv) : null;
    }

    /**
     * Each call makes a new track on the shared camera source, with a direction built from recv
     * and true; it returns null when no local video exists.
     */
    public Media getVideoInput(boolean recv) {
        if (videoInput != null) {
            VideoTrack videoTrack = videoInput.createVideoTrack(peerConnectionFactory);
            return new Media(Media.MediaType.VIDEO, new Direction(recv, true), videoTrack);
        }
        return null;
    }

    /**
     * Disables the peer's video tracks, which startRemoteVideo undoes; unknown ids are ignored.
     */
    public void pauseVideo(String connectionId) {
        runOnRTCThread(() -> {
            Peer peer = peers.get(connectionId);
            if (peer != null)
                peer.disableVideoTracks();
        });
    }

    /**
     * Teardown order: peers, then audio and video inputs, then the native factory, then the shared
     * EGL context they use.
     * instance is cleared last, unless a newer factory replaced it, so getInstance() returns null afterwards.
     */
    public void release() {
        runOnRTCThread(() -> {
            Iterator<Map.Entry<String, Peer>> peerIterator = peers.entrySet().iterator();
            while (peerIterator.hasNext()) {
                Map.Entry<String, Peer> peerEntry = peerIterator.next();
                // true is passed as the destroyed flag, the same flag that releasePeerconnection
                // takes from its caller.
                peerEntry.getValue().release(true);
                // Removing through the iterator empties the map during iteration.
                peerIterator.remove();
            }
            if (audioInput != null) {
                audioInput.release();
                audioInput = null;
            }
            if (videoInput != null) {
                videoInput.release();
                videoInput = null;
            }
            // peerConnectionFactory is set by now because initialize was queued first on this
            // single thread. The inputs built from it are released before it.
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
            EGLContextHandler.release();
            if (instance == this)
                instance = null;
        });
    }

    /**
     * Stops and drops the camera; the next addLocalVideoRenderer opens it again.
     */
    public void releaseLocalVideo() {
        runOnRTCThread(() -> {
            if (videoInput != null)
                videoInput.release();
            videoInput = null;
        });
    }

    /**
     * The id is removed even when no peer was found, and destroyed is passed to Peer.release
     * unchanged.
     */
    public void releasePeerconnection(String connectionId, boolean destroyed) {
        runOnRTCThread(() -> {
            Peer peer = peers.get(connectionId);
            if (peer != null) {
                peer.release(destroyed);
            }
            peers.remove(connectionId);
        });
    }

    /**
     * Clears and releases the local display while capture keeps running.
     */
    public void removeLocalRenderer() {
        runOnRTCThread(() -> {
            if (videoInput != null) {
                videoInput.clearDisplay();
            }
        });
    }

    public void removeVideoRenderer(String connectionId, SurfaceViewRenderer renderer) {
        runOnRTCThread(() -> {
            Peer remotePeerConnection = peers.get(connectionId);
            if (remotePeerConnection != null)
                remotePeerConnection.clearRenderer();
        });
    }

    /**
     * Applies the sdp as the remote answer for that connection; unknown ids are ignored.
     */
    public void setRemoteSessionDescription(String connectionId, String sdp) {
        runOnRTCThread(() -> {
            Peer remotePeerConnection = peers.get(connectionId);
            if (remotePeerConnection != null)
                remotePeerConnection.setAnswerRemoteDescription(sdp);
        });
    }

    /**
     * Re-enables the video tracks that pauseVideo disabled.
     */
    public void startRemoteVideo(String connectionId) {
        runOnRTCThread(() -> {
            Peer peer = peers.get(connectionId);
            if (peer != null)
                peer.enableVideoTracks();
        });
    }

    /**
     * Queued, so it runs after any pending creation of the video input.
     */
    public void switchCamera() {
        runOnRTCThread(() -> {
            if (videoInput != null)
                videoInput.switchCamera();
        });
    }

    /**
     * Runs on the caller's thread against the concurrent map, so it may still see a peer whose
     * queued releasePeerconnection has not run yet; it returns false for unknown ids.
     */
    public boolean videoSenderReady(String connectionId) {
        Peer peer = peers.get(connectionId);
        return peer != null ? peer.hasVideoTrack() : false;
    }
}
