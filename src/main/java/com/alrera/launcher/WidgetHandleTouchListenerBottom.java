/*
 * Lets the user drag the bottom handle of a widget's resize border to change its height. Each move
 * event recomputes the border's height from the finger. That height goes straight to the widget,
 * or, with grid snapping, the widget's bottom is moved to the bottom of a page rect. Lifting or
 * cancelling ends the resize, animates the border onto the widget when snapping, and saves size
 * and position to shared preferences. The border's layout params are shared with the
 * WidgetDragListener that built this listener; its resize flag and cancel timer keep the border up
 * during the resize.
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

public class WidgetHandleTouchListenerBottom implements View.OnTouchListener {

    WidgetDragListener dragListener;
    RelativeLayout.LayoutParams params;
    LinearLayout widgetHolder;
    FrameLayout widgetFrame;
    int dragH;
    /**
     * With the search bar shown, the action bar height is taken off the finger position; with it
     * hidden, nothing is taken off.
     */
    private int searchbarPadding;

    public WidgetHandleTouchListenerBottom(WidgetDragListener passedListener, FrameLayout frame, RelativeLayout.LayoutParams layoutParams, LinearLayout widget) {
        dragListener = passedListener;
        widgetFrame = frame;
        params = layoutParams;
        widgetHolder = widget;
        if (Properties.homePageProp.hideSearchbar) {
            searchbarPadding = 0;
        } else {
            searchbarPadding = Properties.ActionbarSize;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only the first move of a gesture starts the resize, because the drag listener's flag
            // stays set until endResize.
            if (!dragListener.isResizing()) {
                startResize();
            }
            // getRawY is in screen coordinates while getY is relative to the frame's parent. For
            // rawY 900, frame y 400, padding 150 and numtodp(10) at 30, the height becomes 380.
            dragH = (int) (event.getRawY() - widgetFrame.getY());
            dragH -= searchbarPadding;
            dragH += Properties.numtodp(10);
            // Heights below numtodp(70) are raised to that minimum.
            if (dragH < Properties.numtodp(70)) {
                dragH = Properties.numtodp(70);
            }
            params.height = dragH;

            widgetFrame.setLayoutParams(params);

            if (!Properties.homePageProp.WidgetGridSnap) {
                widgetHolder.getLayoutParams().height = dragH;
                widgetHolder.getChildAt(0).getLayoutParams().height = dragH;
            } else {
                MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).calcRects();
                // Looks up the page rect under the frame's horizontal center, numtodp(30) above
                // the new bottom edge; the widget then ends at that rect's bottom.
                Rect touchR = MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).touchingWhatRect(widgetFrame.getLeft() + params.width / 2, params.topMargin + params.height - Properties.numtodp(30));
                dragH = touchR.bottom - params.topMargin;
                // A snapped height of 0 or less is not applied, so the widget keeps its previous
                // height.
                if (dragH > 0) {
                    widgetHolder.getLayoutParams().height = dragH;
                    widgetHolder.getChildAt(0).getLayoutParams().height = dragH;
                }
            }
        }
        // Cancel is handled like a lift, so the flag and pagers are restored even if the gesture
        // is taken away.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            endResize();
            saveDimens();
        }
        return true;
    }

    @SuppressLint("NewApi")
    public void saveDimens() {
        AppWidgetHostView hv = (AppWidgetHostView) widgetHolder.getChildAt(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Tells the widget provider its new size in dp, with the same min and max, on API 16
            // and up.
            float density = hv.getResources().getDisplayMetrics().density;
            int widthDp = Math.round(hv.getLayoutParams().width / density);
            int heightDp = Math.round(hv.getLayoutParams().height / density);
            hv.updateAppWidgetSize(new Bundle(), widthDp, heightDp, widthDp, heightDp);
        }

        // Tags are the slot index plus 500, matching the keys used when a widget is dropped.
        int tagForDB = Integer.parseInt(widgetHolder.getTag().toString()) - 500;
        String homePageNumExtension;
        if (MainActivity.homePager.getCurrentItem() == 0) {
            homePageNumExtension = "";
        } else {
            homePageNumExtension = "page" + MainActivity.homePager.getCurrentItem();
        }

        SharedPreferences.Editor ed = MainActivity.mPrefs.edit();
        // Width and height come from the hosted view, and X and Y from the border's params, which
        // share the holder's margins.
        ed.putInt("homewidgetWidth" + MainActivity.orientationString + tagForDB + homePageNumExtension, hv.getLayoutParams().width);
        ed.putInt("homewidgetHeight" + MainActivity.orientationString + tagForDB + homePageNumExtension, hv.getLayoutParams().height);
        ed.putInt("homewidgetX" + MainActivity.orientationString + tagForDB + homePageNumExtension, params.leftMargin);
        ed.putInt("homewidgetY" + MainActivity.orientationString + tagForDB + homePageNumExtension, params.topMargin);

        ed.commit();
    }

    /**
     * Stops the pending border removal before setting the flag, so the timer cannot fire
     * mid-resize.
     */
    public void startResize() {
        dragListener.cancelCancelTimer();
        dragListener.setResizing(true);
        MainActivity.homePager.setPagingEnabled(false);
        MainActivity.Pager.setPagingEnabled(false);
    }

    public void endResize() {
        widgetHolder.requestLayout();
        if (Properties.homePageProp.WidgetGridSnap) {
            // When snapping, the border's height is animated over 100 ms from the finger height to
            // the holder's current height.
            ValueAnimator anim = ValueAnimator.ofInt(params.height, widgetHolder.getHeight());
            anim.setDuration(100);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {

                    params.height = (Integer) animation.getAnimatedValue();
                    widgetFrame.setLayoutParams(params);
                }
            });
            anim.start();
        }

        // Restarts the 3-second countdown; gestures stay off until it fires.
        dragListener.scheduleCancelTimer();
        dragListener.setResizing(false);
        MainActivity.homePager.setPagingEnabled(true);
        MainActivity.Pager.setPagingEnabled(true);
    }
}
