/*
 * Resizes a home-screen widget by dragging its right handle while its left margin stays fixed. The
 * first move of a gesture calls startResize to pause paging and the drag listener's cancel timer.
 * Each move sets the frame width, and the holder and widget widths either directly or snapped to
 * the grid cell under the handle. Release or cancel runs endResize, which settles the frame and
 * restores paging, then saveDimens, which reports the size to the widget and stores width and
 * height.
 */
package com.alrera.launcher;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHostView;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WidgetHandleTouchListenerRight implements View.OnTouchListener {
	public WidgetHandleTouchListenerRight(WidgetDragListener passedListener,
			FrameLayout frame, RelativeLayout.LayoutParams layoutParams, LinearLayout widget) {
		dragListener = passedListener;
		widgetFrame = frame;
		params = layoutParams;
		widgetHolder = widget;
	}

	WidgetDragListener dragListener;

	int dragW;

	FrameLayout widgetFrame;
	RelativeLayout.LayoutParams params;
	LinearLayout widgetHolder;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// No edge position has to be captured here, so resizing starts on the first move rather
		// than on touch down.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (!dragListener.isResizing())
				startResize();

			// Width runs from the frame's left edge to the finger plus numtodp(30) for the handle.
			// For example, frame x 100 and raw x 400 give 300 plus that margin, never below
			// numtodp(70).
			dragW = (int) (event.getRawX() - widgetFrame.getX());
			dragW += Properties.numtodp(30); // add in margins for the handle
			if (dragW < Properties.numtodp(70)) {
				dragW = Properties.numtodp(70);
			}
			params.width = dragW;
			widgetFrame.setLayoutParams(params);
			if (!Properties.homePageProp.WidgetGridSnap) {
				// The holder's own params are edited in place here, not shared with the frame.
				widgetHolder.getLayoutParams().width = dragW;
				widgetHolder.getChildAt(0).getLayoutParams().width = dragW;
			} else {
				// WIDGET HOLDER CHECK
				MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).calcRects();
				// Snap mode probes the cell numtodp(30) inside the new right edge, at the vertical
				// centre, and stretches the holder from leftMargin to that cell's right edge; a
				// non-positive result is ignored.
				Rect touchR = MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).touchingWhatRect(params.leftMargin
						+ params.width - Properties.numtodp(30),
						widgetFrame.getTop()+params.height/2);// touching what rect
				dragW = touchR.right - params.leftMargin;
				if (dragW > 0) {
					widgetHolder.getLayoutParams().width = dragW;
					widgetHolder.getChildAt(0).getLayoutParams().width = dragW;
				}
			}
		}

		// endResize runs before saveDimens, and the saved width comes from the host view, which
		// the animation does not touch.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			endResize();

			saveDimens();
		}

		return true;
	}

	@SuppressLint("NewApi")
	public void saveDimens() {
		AppWidgetHostView hv = (AppWidgetHostView) widgetHolder.getChildAt(0);
		// The provider takes the size in dp, while the layout params hold pixels.
		float density = hv.getResources().getDisplayMetrics().density;
		// Pixels become dp for updateAppWidgetSize, with min and max both set to the current size;
		// for example, 300 px at density 2 is 150 dp.
		int widthDp = Math.round(hv.getLayoutParams().width / density);
		int heightDp = Math.round(hv.getLayoutParams().height / density);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			hv.updateAppWidgetSize(new Bundle(), widthDp, heightDp, widthDp, heightDp);

		int tagForDB = Integer.parseInt(widgetHolder.getTag().toString()) - 500;// convert view tag to stored id
		String homePageNumExtension;
		if(MainActivity.homePager.getCurrentItem()==0){
			homePageNumExtension="";
		}
		else{
			homePageNumExtension="page"+MainActivity.homePager.getCurrentItem();
		}	
		// Only width and height are written; keys join the name, orientation, widget id and a page
		// suffix that is empty on page 0.
		SharedPreferences.Editor ed = MainActivity.mPrefs.edit();
		ed.putInt("homewidgetWidth" + MainActivity.orientationString + tagForDB+homePageNumExtension,
				hv.getLayoutParams().width);
		ed.putInt("homewidgetHeight" + MainActivity.orientationString + tagForDB+homePageNumExtension,
				hv.getLayoutParams().height);
		ed.commit();
	}

	public void startResize() {
		dragListener.cancelCancelTimer();
		dragListener.setResizing(true);

		// Disable scrolling while in drag mode
		MainActivity.homePager.setPagingEnabled(false);
		MainActivity.Pager.setPagingEnabled(false);
	}

	public void endResize() {
		widgetHolder.requestLayout();

		// Animates the frame's width to the holder's current width over 100 ms; the left margin is
		// left unchanged.
		if (Properties.homePageProp.WidgetGridSnap) {
			// Animations
			ValueAnimator anim = ValueAnimator.ofInt(params.width,
					widgetHolder.getWidth());
			anim.setDuration(100);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					params.width = (Integer) animation.getAnimatedValue();
					widgetFrame.setLayoutParams(params);
				}
			});
			anim.start();
		}

		// Returns control to the drag listener and turns both pagers back on.
		dragListener.scheduleCancelTimer();
		dragListener.setResizing(false);

		MainActivity.homePager.setPagingEnabled(true);
		MainActivity.Pager.setPagingEnabled(true);
	}
}
