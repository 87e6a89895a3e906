/*
 * Resizes a home-screen widget by dragging its top handle while its bottom edge stays fixed. Touch
 * down or the first move calls startResize, which records the bottom edge, copies the frame's
 * params for the holder and pauses paging and the drag listener's cancel timer. Each move sets the
 * frame's height and top margin, and the holder and widget heights either directly or snapped to a
 * grid cell above the handle. Release or cancel runs endResize, which settles the frame, then
 * saveDimens, which reports and stores width and height.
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

public class WidgetHandleTouchListenerTop implements View.OnTouchListener {
	public WidgetHandleTouchListenerTop(WidgetDragListener passedListener,
			FrameLayout frame, RelativeLayout.LayoutParams layoutParams, LinearLayout widget) {
		dragListener = passedListener;
		widgetFrame = frame;
		params = layoutParams;
		widgetHolder = widget;
		// Extra height added to every drag: zero when the search bar is hidden, otherwise the
		// action bar size.
		if (Properties.homePageProp.hideSearchbar)
			searchbarPadding = 0;
		else
			searchbarPadding = Properties.ActionbarSize;
	}

	WidgetDragListener dragListener;

	int dragH;

	FrameLayout widgetFrame;
	RelativeLayout.LayoutParams params, holderParams;
	LinearLayout widgetHolder;

	private int searchbarPadding;

	/**
	 * Bottom edge of the frame in parent coordinates, captured at resize start; every height is
	 * measured back from it.
	 */
	int origBottom;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Started on touch down too, so a tap without a move still has origBottom set.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			startResize();
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (!dragListener.isResizing())
				startResize();

			// Height runs from the fixed bottom up to the finger, plus the search bar padding and
			// a numtodp(40) handle margin. For example, origBottom 900 and raw y 600 give 300 plus
			// those, and topMargin = 900 minus that height keeps the bottom at 900.
			dragH = (int) (origBottom - event.getRawY());

			dragH += searchbarPadding;// add in the action bar height
			dragH += Properties.numtodp(40);// add in margin for the handle
			// Clamped to at least numtodp(70), whatever the finger does.
			if (dragH < Properties.numtodp(70)) {
				dragH = Properties.numtodp(70);
			}
			params.height = dragH;
			params.topMargin = origBottom - dragH;
			widgetFrame.setLayoutParams(params);
			if (!Properties.homePageProp.WidgetGridSnap) {
				// Without snap the holder shares the frame's params object.
				widgetHolder.setLayoutParams(params);
				widgetHolder.getChildAt(0).getLayoutParams().height = dragH;
			} else {
				// WIDGET HOLDER CHECK
				MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).calcRects();
				// Snap mode probes at the frame's horizontal centre, numtodp(30) above the new
				// top. The holder then runs from that cell's bottom edge to origBottom, and only a
				// positive height is applied.
				Rect touchR = MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).touchingWhatRect(widgetFrame.getLeft()+
						params.width/2,
						params.topMargin-Properties.numtodp(30));// touching what rect
				dragH = origBottom - touchR.bottom;
				holderParams.height = dragH;
				holderParams.topMargin = origBottom - dragH;
				if (dragH > 0) {
					widgetHolder.setLayoutParams(holderParams);
					widgetHolder.getChildAt(0).getLayoutParams().height = dragH;
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// endResize runs before saveDimens, which reads the host view's size.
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
		// Only width and height are stored; keys join the name, orientation, widget id and a page
		// suffix that is empty on page 0.
		SharedPreferences.Editor ed = MainActivity.mPrefs.edit();
		ed.putInt("homewidgetWidth" + MainActivity.orientationString + tagForDB+homePageNumExtension,
				hv.getLayoutParams().width);
		ed.putInt("homewidgetHeight" + MainActivity.orientationString + tagForDB + homePageNumExtension,
				hv.getLayoutParams().height);
		ed.commit();
	}

	public void startResize() {
		holderParams = new RelativeLayout.LayoutParams(params.width,
				params.height);
		holderParams.leftMargin = params.leftMargin;
		holderParams.topMargin = params.topMargin;
		
		// getY includes translation, so this is the frame's drawn bottom edge.
		origBottom = (int) (widgetFrame.getY() + widgetFrame.getHeight());
		dragListener.cancelCancelTimer();
		dragListener.setResizing(true);

		// Disable scrolling while in drag mode
		MainActivity.homePager.setPagingEnabled(false);
		MainActivity.Pager.setPagingEnabled(false);
	}

	public void endResize() {
		widgetHolder.requestLayout();

		// Animates the frame's height to the holder's current height over 100 ms, moving topMargin
		// so the bottom stays at origBottom.
		if (Properties.homePageProp.WidgetGridSnap) {
			// Animations
			ValueAnimator anim = ValueAnimator.ofInt(params.height,
					widgetHolder.getHeight());
			anim.setDuration(100);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					params.height = (Integer) animation.getAnimatedValue();
					params.topMargin = origBottom
							- (Integer) animation.getAnimatedValue();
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
