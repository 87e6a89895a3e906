/*
 * Turns a quick vertical flick on the favorites list into a named launcher gesture, while every
 * touch still goes to the drag-sort list. onTouchEvent records where, when and at what scroll
 * offset a touch begins. On release, gestureUD compares these with the end point and calls gDown
 * or gUp. Those run the gesture through Tools.runGesture, so the context must be a MainActivity or
 * the cast fails.
 */
package com.alrera.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import com.mobeta.android.dslv.DragSortListView;

import tools.Tools;

public class FavoritesDragSortListView extends DragSortListView {

	public FavoritesDragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	float startY;
	float startX;
	long startTime;
	int scrollY;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			startY=ev.getY();
			startX=ev.getX();
			scrollY=getScrollPos();
			startTime=System.currentTimeMillis();
		}
		
		if(ev.getAction()==MotionEvent.ACTION_UP){
			gestureUD(ev);
		}
		return super.onTouchEvent(ev);
	}
	
	public void gestureUD(MotionEvent ev){
		// A flick counts only if it moves more than the numtodp value for 30 vertically within 300
		// ms, drifts under the value for 100 sideways, and leaves the scroll offset within the
		// value for 40, so a list scroll is not taken as a gesture.
		if((ev.getY()-startY)>Properties.numtodp(30, getContext()) && System.currentTimeMillis()-startTime<300 && Math.abs(ev.getX()-startX)<Properties.numtodp(100, getContext())){ //down
			if(Math.abs(scrollY-getScrollPos())<Properties.numtodp(40, getContext()))
				gDown();
		}else if((ev.getY()-startY)<-Properties.numtodp(30, getContext()) && System.currentTimeMillis()-startTime<300 && Math.abs(ev.getX()-startX)<Properties.numtodp(100, getContext()) && Math.abs(scrollY-getScrollPos())<Properties.numtodp(40, getContext())){ //up
			gUp();
		}
	}
	
	public void gDown(){
		Tools.runGesture("favgesturedown", (MainActivity) getContext());
	}
	
	public void gUp(){
		Tools.runGesture("favgestureup", (MainActivity) getContext());
	}
	/**
	 * Estimates the scroll offset from the first visible row, assuming every row is as tall as
	 * that one: with first visible position 3, row height 100 and top -20, it gives 20 + 300 =
	 * 320.
	 */
	public int getScrollPos(){
		int position = 0;
		int count = getCount();
		if(count > 0){
			View child = getChildAt(0);
			position = -child.getTop() + getFirstVisiblePosition() * child.getHeight();
		}
		return position;
	}
}
