/*
 * A SlidingDrawer that reacts only to touches inside the area of a separately set track handle.
 * Touches outside lock the drawer on release and unlock it otherwise, and are not intercepted.
 * Touches inside send an analytics click event, unlock the drawer and go on to normal drawer
 * handling.
 */
package com.dorvinor.gui.fullscreen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Map;

public class MySlidingDrawer extends SlidingDrawer {
    
    private View mTrackHandle;
    
    public MySlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be set before any touch arrives, since onInterceptTouchEvent reads the handle
     * unconditionally.
     */
    public void setTrackHandle(View trackHandle) {
        mTrackHandle = trackHandle;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
                // Uses the handle's horizontal bounds with its parent's vertical bounds.
                Rect rect = new Rect(mTrackHandle.getLeft(),  ((View) mTrackHandle.getParent()).getTop(), mTrackHandle.getRight(),  ((View) mTrackHandle.getParent()).getBottom());
  
                if (!rect.contains((int) event.getX(), (int) event.getY())) {
                	if (event.getAction() == MotionEvent.ACTION_UP) {
                        lock();
                    } else {
                    	unlock();
                    }
                    return false;
                }
                // Sent for every intercepted event inside the area, so one gesture can send
                // several events.
                Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Fullscreen clicks", "FS: Comment handle click", null/* value */).build();
                EasyTracker.getInstance(this.getContext()).send(hitParameters);
                unlock();
                return super.onInterceptTouchEvent(event);
    }
}
