/*
 * A ViewPager that records where and when each touch goes down and, on lift, checks for a quick
 * horizontal fling on the home page to run an edge gesture. Paging can be switched off so swipes
 * no longer turn pages. Down and up are tracked in both the touch and intercept handlers, so a
 * gesture is seen whether or not a child consumes it.
 */
package com.alrera.launcher.view;

import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import tools.Tools;

public class CustomViewPager extends ViewPager {

	private boolean isPagingEnabled = true;
	
	float startY;
	float startX;
	long startTime;

	public CustomViewPager(MainActivity context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
			// Start points are recorded even with paging off, so edge gestures still work then.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = event.getY();
				startX = event.getX();
				startTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				gestureUp(event);
				break;
			}
		if (this.isPagingEnabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = event.getY();
				startX = event.getX();
				startTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				gestureUp(event);
				break;
			}

		// With paging off the pager never intercepts, leaving touches to its children.
		if (!this.isPagingEnabled || event==null) {
			return false;
		}
		try{
			return super.onInterceptTouchEvent(event);
		}catch(IllegalArgumentException e){
			return false;
		}
	}

	// A quick horizontal fling past the first or last page runs the configured edge gesture
	public void gestureUp(MotionEvent event) {
		// Acts only when gestures are allowed and the pager is showing the home page.
		if (allowGestures
				&& ((MainActivity) getContext()).pager.getCurrentItem() == Properties.homeLocation) {

			if (Properties.homeLocation == ((MainActivity) getContext()).pageAdapter
					.getCount() - 1) {
				// On a home page that is also the last page, a leftward move over 30dp within 500
				// ms, staying within 100dp vertically, runs the left gesture.
				if (event.getX() - startX < -(Properties.numtodp(30, getContext()))
						&& System.currentTimeMillis() - startTime < 500
						&& Math.abs(event.getY() - startY) < Properties.numtodp(100, getContext())) {
					gLeft();
				}
			}
			// A single-page pager passes both position checks, so either direction can fire there.
			if (Properties.homeLocation == 0) {
				if (event.getX() - startX > (Properties.numtodp(30, getContext()))
						&& System.currentTimeMillis() - startTime < 500
						&& Math.abs(event.getY() - startY) < Properties.numtodp(100, getContext())) {
					gRight();
				}
			}
		}
	}
	
	public void gLeft() {
		// Rechecks the position so direct calls also act only when home is the last page.
		if(Properties.homeLocation == ((MainActivity) getContext()).pageAdapter.getCount() - 1) {
			Tools.runGesture("gestureleft", (MainActivity) getContext());
		}
	}
	
	public void gRight() {
		if(Properties.homeLocation == 0) {
			Tools.runGesture("gestureright", (MainActivity) getContext());
		}
	}

	boolean allowGestures = true;

	public void setGesturesEnabled(boolean allow) {
		allowGestures = allow;
	}

	public boolean isGesturesEnabled() {
		return allowGestures;
	}

	public void setPagingEnabled(boolean enabled) {
		isPagingEnabled = enabled;
	}

	public boolean isPagingEnabled() {
		return isPagingEnabled;
	}
}
