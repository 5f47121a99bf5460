/*
 * Turns touch streams into swipe directions. onTouch feeds every event to a GestureDetector that
 * calls back into this listener, and onFling classifies each fling and forwards it to the
 * SwipeListener.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    public enum Direction  {
        up,
        down,
        right,
        left,
        unknow;
    }

    private final SwipeListener swipeListener;

    public interface SwipeListener {
        public void onSwipe(Direction direction, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context, SwipeListener swipeListener) {
        super();
        this.swipeListener = swipeListener;
        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event makes onTouch report it as consumed, so the view keeps sending
        // the move and up events the detector needs to recognise a fling.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        if (e1 == null || e2 == null){
            return result;
        }
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();
        Direction direction = Direction.unknow;
        // The longer axis wins, and its movement must exceed both 60 px and 60 px/s; for example
        // dx -120, dy 30 and vx -500 give left. Otherwise the direction stays unknow and false is
        // returned, but the listener is still called.
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > 60 && Math.abs(velocityX) > 60) {
                direction = diffX > 0 ? Direction.right : Direction.left;
                result =  true;
            }
        }
        else if (Math.abs(diffY) > 60 && Math.abs(velocityY) > 60) {
            direction = diffY > 0 ? Direction.down : Direction.up;
            result =  true;
        }

        if (this.swipeListener != null){
            swipeListener.onSwipe(direction, e1, e2, velocityX, velocityY);
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

}
