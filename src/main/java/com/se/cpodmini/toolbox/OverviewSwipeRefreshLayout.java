/*
 * Swipe-to-refresh layout that never takes touch events away from its children, yet still feeds
 * down and cancel events to the base refresh gesture so its state starts and resets with each
 * touch. Events that reach it directly go to the base handling and are always consumed.
 */
package com.se.cpodmini.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class OverviewSwipeRefreshLayout extends SwipeRefreshLayout {
    public OverviewSwipeRefreshLayout(Context context) {
        super(context);
    }

    public OverviewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Forwards down/cancel events to the refresh handling without intercepting children.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                break;
        }

        // Returning false in every case leaves all moves to the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returning true keeps the rest of a gesture coming to this view once it reaches it.
        return true;
    }
}
