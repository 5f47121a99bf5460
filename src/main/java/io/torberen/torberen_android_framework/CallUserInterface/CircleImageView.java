/*
 * Clips every draw of the image to the circle that fits inside the view.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * ImageView whose image is clipped to the largest centred circle. The background is not clipped.
 */
class CircleImageView extends ImageView {
    private final Path circle = new Path();

    CircleImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // The radius is half the shorter side: a 200 by 120 view gets a circle of radius 60
        // centred at (100, 60).
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        super.onDraw(canvas);
    }
}
