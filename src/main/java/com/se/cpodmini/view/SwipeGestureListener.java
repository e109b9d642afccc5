package com.se.cpodmini.view;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns flings into one of four swipe callbacks, which subclasses implement.
 */
public abstract class SwipeGestureListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeGestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result tells the view whether the event is consumed.
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onSwipeTop();
    public abstract void onSwipeBottom();
    public abstract void onSwipeRight();
    public abstract void onSwipeLeft();

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * SWIPE_THRESHOLD is a distance in pixels and SWIPE_VELOCITY_THRESHOLD is in pixels per
         * second. Both must be exceeded.
         */
        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 200;

        /**
         * Single and double taps are consumed without calling any callback.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("TAG", "onSingleTapConfirmed:");

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("TAG", "onLongPress:");
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        /**
         * Returning true here keeps the rest of the gesture coming. Returning false would mean
         * onFling is never reached.
         */
        @Override
        public boolean onDown(MotionEvent e) {

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            try {
                // Screen y grows downward, so a positive diffYMove means a move toward the bottom.
                // When the x and y distances are equal, the vertical branch decides.
                float diffYMove = e2.getY() - e1.getY();
                float diffXMove = e2.getX() - e1.getX();

                //first up, check if the x movement is greater than y because that determines direction
                if (Math.abs(diffXMove) > Math.abs(diffYMove)) {

                    //then check the threshold to be sure that it was an intended gesture and not an unsure move
                    //max error allowed is determined with SWIPE_THRESHOLD
                    if (Math.abs(diffXMove) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffXMove > 0) {
                            //positive value means e2-e1 meaning we moved right
                            onSwipeRight();
                            result = true;
                        } else {
                            //negative value means we moved left
                            onSwipeLeft();
                            result = true;
                        }
                    }


                } else {
                    //now do the same thing as above but for vertical
                    if (Math.abs(diffYMove) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffYMove > 0) {
                            onSwipeBottom();
                            result = true;
                        } else {
                            onSwipeTop();
                            result = true;
                        }
                    }
                }


            } catch (Exception exception) {
                // Any exception, such as one from a null e1, leaves result false, so the fling
                // counts as unhandled.
                exception.printStackTrace();
            }

            return result;
        }
    }
}
