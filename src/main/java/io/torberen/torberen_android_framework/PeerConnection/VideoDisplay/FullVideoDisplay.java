/*
 * Letterboxes a video track: whenever the frame resolution or the view size changes, the renderer
 * is resized to the largest box that has the frame's aspect ratio and fits the view, and it is
 * centred. resize posts resizeHeight to the main thread. resizeHeight first tries the full view
 * width and falls back to resizeWidth, which uses the full view height, when the video would be
 * too tall.
 */
package io.torberen.torberen_android_framework.PeerConnection.VideoDisplay;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import org.webrtc.RendererCommon;

public class FullVideoDisplay extends VideoDisplay
{
	private final Handler handler;

	public FullVideoDisplay(Context context)
	{
		super(context);

		// Layout work is posted through this handler because resolution callbacks may arrive off
		// the UI thread.
		this.handler = new Handler(context.getMainLooper());

		this.videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
	}

	@Override public void resize()
	{
		this.runOnHandler(this::resizeHeight);
	}

	private void runOnHandler(Runnable runnable)
	{
		this.handler.post(runnable);
	}


	private void resizeHeight()
	{
		this.logger.debug("resizeHeight", "pass");

		if(this.frameWidth == 0)
			return;

		// Example: a 1080x1920 view and a 640x480 frame give 480*1080/640 = 810, so the delta is
		// 1110 and the renderer is placed 555 px down.
		int scaledVideoHeight = (this.frameHeight * this.viewWidth) / this.frameWidth;
		int deltaHeight = this.viewHeight - scaledVideoHeight;

		// Video too tall for the view: fit on width instead
		if (deltaHeight < 0)
		{
			this.resizeWidth();
			return;
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.viewWidth, scaledVideoHeight);

		if (this.videoRenderer != null)
		{
			this.videoRenderer.setLayoutParams(layoutParams);

			this.videoRenderer.setX(0);
			this.videoRenderer.setY(deltaHeight / 2);
		}
	}

	private void resizeWidth()
	{
		this.logger.debug("resizeWidth", "pass");

		int videoFrameWidth = this.frameWidth;
		int videoFrameHeight = this.frameHeight;

		if(videoFrameHeight == 0)
			return;

		int scaledVideoHeight = this.viewHeight;
		int newVideoWidth = (videoFrameWidth * scaledVideoHeight) / videoFrameHeight;
		int deltaWidth = this.viewWidth - newVideoWidth;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newVideoWidth, scaledVideoHeight);

		if (this.videoRenderer != null)
		{
			this.videoRenderer.setLayoutParams(layoutParams);
			this.videoRenderer.setX(deltaWidth / 2);
			this.videoRenderer.setY(0);
		}
	}
}
