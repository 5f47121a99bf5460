/*
 * Base view that hosts a WebRTC surface renderer. It is both the sink that receives decoded frames
 * and the listener for the renderer's resolution events. It stores the latest frame size and its
 * own view size, and calls resize after either changes. Subclasses override resize to lay out the
 * renderer; here it does nothing.
 */
package io.torberen.torberen_android_framework.PeerConnection.VideoDisplay;

import android.content.Context;
import android.widget.RelativeLayout;

import io.torberen.torberen_android_framework.PeerConnection.EGLContextHandler;
import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.VideoView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class VideoDisplay extends RelativeLayout implements VideoSink, RendererCommon.RendererEvents
{
	protected ClassLogger logger = new ClassLogger("VideoDisplay");
	protected SurfaceViewRenderer videoRenderer;
	protected int frameWidth = 0;
	protected int frameHeight = 0;
	protected int viewWidth = 0;
	protected int viewHeight = 0;


	public VideoDisplay(Context context)
	{
		super(context);

		this.videoRenderer = new VideoView(context);

		EglBase rootEglBase = EGLContextHandler.getEGLBase();
		// Passing this view as the events listener is what routes the renderer's resolution
		// changes back into onFrameResolutionChanged.
		this.videoRenderer.init(rootEglBase.getEglBaseContext(), this);

		this.addView(this.videoRenderer);
	}

	public void release()
	{
		if (this.videoRenderer != null)
		{
			this.videoRenderer.release();
		}
	}

	public void clearImage()
	{
		if (this.videoRenderer != null)
		{
			this.videoRenderer.clearImage();
		}
	}

	@Override public void onFirstFrameRendered()
	{

	}
	/**
	 * Frames delivered to this sink are forwarded to the renderer, which draws them and reports
	 * size changes back to this view.
	 */
	@Override public void onFrame(VideoFrame videoFrame)
	{
		if (this.videoRenderer != null)
		{
			this.videoRenderer.onFrame(videoFrame);
		}
	}
	@Override public void onFrameResolutionChanged(int videoFrameWidth, int videoFrameHeight, int rotation)
	{
		this.frameWidth = videoFrameWidth;
		this.frameHeight = videoFrameHeight;

		this.resize();
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		this.viewWidth = w;
		this.viewHeight = h;

		this.resize();
	}

	protected void resize()
	{
	}
}
