/*
 * Exposes WebRTC's SurfaceViewRenderer as a public view class, with constructors for code and for
 * layout inflation and no added behaviour.
 */
package io.torberen.torberen_android_framework;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class VideoView extends SurfaceViewRenderer
{
    public VideoView(Context context)
    {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }



}
