/*
 * Shows a video track covering its whole area, cropping any part of the frame that does not match
 * the view's aspect ratio, and lets the caller layer its surface over another video surface.
 */
package io.torberen.torberen_android_framework.PeerConnection.VideoDisplay;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.webrtc.RendererCommon;

public class FillVideoDisplay extends VideoDisplay
{
	public FillVideoDisplay(Context context)
	{
		super(context);

		if (this.videoRenderer != null)
		{
			this.videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

			// Reset position and fill the parent
			this.videoRenderer.setX(0);
			this.videoRenderer.setY(0);

			this.videoRenderer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}


	/**
	 * Lets a small surface, such as a preview, draw above another video surface.
	 */
	public void setZOrderMediaOverlay(boolean isOverlay)
	{
		if (this.videoRenderer != null)
		{
			this.videoRenderer.setZOrderMediaOverlay(isOverlay);
		}
	}
}
