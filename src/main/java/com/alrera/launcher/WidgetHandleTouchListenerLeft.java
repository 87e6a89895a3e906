/*
 * Resizes a home-screen widget by dragging its left handle while its right edge stays fixed. Touch
 * down or the first move calls startResize, which records the right edge, copies the frame's
 * params for the holder and pauses paging and the drag listener's cancel timer. Each move then
 * resizes the frame, and the holder either directly or snapped to the grid cell under the handle.
 * Release or cancel runs endResize, which settles the frame and restores paging, then saveDimens,
 * which reports the size to the widget and stores it.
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

public class WidgetHandleTouchListenerLeft implements View.OnTouchListener {
	public WidgetHandleTouchListenerLeft(WidgetDragListener passedListener,
			FrameLayout frame, RelativeLayout.LayoutParams layoutParams, LinearLayout widget) {
		dragListener = passedListener;
		widgetFrame = frame;
		params = layoutParams;
		widgetHolder = widget;
	}

	WidgetDragListener dragListener;

	int dragW;

	FrameLayout widgetFrame;
	/**
	 * params is the frame's own LayoutParams object, so editing it moves the frame; holderParams
	 * is a separate copy made in startResize for the snapped holder.
	 */
	RelativeLayout.LayoutParams params, holderParams;
	LinearLayout widgetHolder;

	/**
	 * Right edge of the frame in parent coordinates, captured at resize start; every width
	 * computed while dragging is measured back from it.
	 */
	int origRight;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Started on touch down too, so a tap without a move still has origRight set.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			startResize();
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (!dragListener.isResizing())
				startResize();

			System.out.println("ORIG" + origRight);
			// Width runs from the fixed right edge to the finger, plus the handle margin. For
			// example, origRight 800 and a touch at raw x 500 give 300 plus numtodp(20), and
			// leftMargin = 800 minus that width keeps the right edge at 800.
			dragW = (int) (origRight - event.getRawX());
			dragW += Properties.numtodp(20); // add in margins for the handle
			// Clamped so the widget never gets narrower than numtodp(70), however far right the
			// finger goes.
			if (dragW < Properties.numtodp(70)) {
				dragW = Properties.numtodp(70);
			}
			params.width = dragW;
			params.leftMargin = origRight - dragW;
			widgetFrame.setLayoutParams(params);
			if (!Properties.homePageProp.WidgetGridSnap) {
				// Without grid snap the holder takes the very same params object as the frame, so
				// both move together.
				widgetHolder.setLayoutParams(params);
				widgetHolder.getChildAt(0).getLayoutParams().width = dragW;
			} else {
				// WIDGET HOLDER CHECK
				MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).calcRects();
				// In snap mode the page's cell rects are refreshed first, then the cell under a
				// point numtodp(30) inside the new left edge, at the frame's vertical centre, is
				// found; the holder spans from that cell's left edge to origRight.
				Rect touchR = MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).touchingWhatRect(params.leftMargin+Properties.numtodp(30),
						widgetFrame.getTop()+params.height/2);// touching what rect
				dragW = origRight - touchR.left;
				holderParams.width = dragW;
				holderParams.leftMargin = origRight - dragW;
				// A non-positive width, as when the probed cell starts right of origRight, leaves
				// the holder as it was.
				if (dragW > 0) {
					widgetHolder.setLayoutParams(holderParams);
					widgetHolder.getChildAt(0).getLayoutParams().width = dragW;
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// endResize runs first; saveDimens then reads the holder's params, which the end
			// animation does not touch.
			endResize();

			saveDimens();
		}

		// Returning true consumes every event, so the handle keeps receiving the rest of the
		// gesture.
		return true;
	}

	@SuppressLint("NewApi")
	public void saveDimens() {
		AppWidgetHostView hv = (AppWidgetHostView) widgetHolder.getChildAt(0);
		// The provider takes the size in dp, while the layout params hold pixels.
		float density = hv.getResources().getDisplayMetrics().density;
		// Pixels are turned into dp, with min and max both set to the current size; for example,
		// 300 px at density 2 gives 150 dp.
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
		// Keys join the field name, orientation, widget id and a page suffix that is empty on page
		// 0, so sizes are kept per orientation and page; values are stored in pixels.
		SharedPreferences.Editor ed = MainActivity.mPrefs.edit();
		ed.putInt("homewidgetWidth" + MainActivity.orientationString + tagForDB+homePageNumExtension,
				hv.getLayoutParams().width);
		ed.putInt("homewidgetHeight" + MainActivity.orientationString + tagForDB+homePageNumExtension,
				hv.getLayoutParams().height);
		ed.putInt("homewidgetX" + MainActivity.orientationString + tagForDB+homePageNumExtension,
				((RelativeLayout.LayoutParams) widgetHolder.getLayoutParams()).leftMargin);
		ed.putInt("homewidgetY" + MainActivity.orientationString + tagForDB+homePageNumExtension,
				params.topMargin);
		ed.commit();
	}

	public void startResize() {
		holderParams = new RelativeLayout.LayoutParams(params.width,
				params.height);
		holderParams.leftMargin = params.leftMargin;
		holderParams.topMargin = params.topMargin;
		
		// getX includes any translation, so this is the frame's drawn right edge.
		origRight = (int) (widgetFrame.getX() + widgetFrame.getWidth());
		
		
		dragListener.cancelCancelTimer();
		dragListener.setResizing(true);

		// Disable scrolling while in drag mode
		MainActivity.homePager.setPagingEnabled(false);
		MainActivity.Pager.setPagingEnabled(false);
	}

	public void endResize() {
		
		widgetHolder.requestLayout();

		// Animates the frame from its dragged width to the holder's current width over 100 ms,
		// shifting leftMargin with it so the right edge stays at origRight.
		if (Properties.homePageProp.WidgetGridSnap) {
			// Animations
			ValueAnimator anim = ValueAnimator.ofInt(params.width,
					widgetHolder.getWidth());
			anim.setDuration(100);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					params.width = (Integer) animation.getAnimatedValue();
					params.leftMargin = origRight
							- (Integer) animation
									.getAnimatedValue();
					widgetFrame.setLayoutParams(params);
				}
			});
			anim.start();
		}

		// Hands control back to the drag listener and re-enables both pagers that startResize
		// disabled.
		dragListener.scheduleCancelTimer();
		dragListener.setResizing(false);

		MainActivity.homePager.setPagingEnabled(true);
		MainActivity.Pager.setPagingEnabled(true);
	}
}
