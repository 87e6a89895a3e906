/*
 * Resizes a widget by dragging its left handle while its right edge stays at origRight. Each DOWN
 * or MOVE turns the finger's raw X into a width with a numtodp(70) floor, shifts leftMargin so the
 * right edge holds, and clips at the page's left edge. widgetHolder then gets that width, or a
 * width snapped to the left edge of the grid rect under the handle. UP or CANCEL finishes with
 * endResize(false), animate and saveDimens, and a touch on another page or orientation cancels the
 * resize.
 */
package com.alrera.launcherpro;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WidgetHandleTouchListenerLeft extends WidgetHandleTouchListener implements View.OnTouchListener{

    WidgetHandleTouchListenerLeft(WidgetDragListener dragListener, FrameLayout widgetFrame, RelativeLayout.LayoutParams frameParams, LinearLayout widgetHolder, int homePageItem, String orientation) {
        super(homePageItem, orientation, widgetHolder, widgetFrame, dragListener);
        this.params = frameParams;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (onSamePageAndOrientation()) {
            if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)) {

                if (!dragListener.isResizing())
                    startResize();

                // Width runs from the finger to origRight plus numtodp(20); e.g. origRight 600,
                // rawX 200 and an offset of 40 give 440, so leftMargin becomes 160.
                int newWidth = (int) (origRight - event.getRawX()) + Properties.numtodp(20, v.getContext());
                if (newWidth < Properties.numtodp(70, v.getContext()))
                    newWidth = Properties.numtodp(70, v.getContext());
                params.width = newWidth;
                params.leftMargin = origRight - newWidth;
                // Past the left edge the negative margin is taken off the width: a width of 700 at
                // origRight 600 gives margin -100, so the width becomes 600 and the margin 0.
                if (params.leftMargin <= 0) {
                    params.width += params.leftMargin;
                    newWidth = params.width;
                    params.leftMargin = 0;
                }
                widgetFrame.setLayoutParams(params);

                if (!Properties.homePageProp.widgetGridSnap) {
                    widgetHolder.setLayoutParams(params);
                    widgetHolder.getChildAt(0).getLayoutParams().width = newWidth;
                    // holderParams also keeps the holder's right edge at origRight.
                    holderParams.width = newWidth;
                    holderParams.leftMargin = origRight - newWidth;
                    widgetHolder.setLayoutParams(holderParams);
                } else {
                    context.getHomePageAt(homePageItem).calcRects();
                    // Probes numtodp(30) inside the new left edge at the frame's vertical middle;
                    // the holder then spans from that rect's left edge to origRight.
                    Rect newRect = context.getHomePageAt(homePageItem).touchingWhatRect(params.leftMargin + Properties.numtodp(30, v.getContext()), widgetFrame.getTop() + params.height / 2);
                    int holderWidth = origRight - newRect.left;
                    holderParams.width = holderWidth;
                    holderParams.leftMargin = origRight - holderWidth;
                    // A non-positive width leaves the holder unchanged.
                    if (holderWidth > 0) {
                        widgetHolder.setLayoutParams(holderParams);
                        widgetHolder.getChildAt(0).getLayoutParams().width = holderWidth;
                    }
                }

            }

            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                if(onSamePageAndOrientation()) {
                    endResize(false);
                    animate();
                    saveDimens();
                }else{
                    cancelResize();
                }
            }

            // Consuming the event keeps the rest of the gesture coming to this listener.
            return true;
        } else {
            cancelResize();
            return false;
        }
    }

    @Override
    void cancelResize(){
        endResize(true);
    }

    @Override
    void animate(){
        // Each update recomputes leftMargin from the animated width, so the right edge stays at
        // origRight while the frame eases to the holder's width; the margin is floored at 0.
        ValueAnimator va = ValueAnimator.ofInt(params.width, widgetHolder.getWidth());
        va.setDuration(100); //in millis
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                params.width = (Integer) animation.getAnimatedValue();
                params.leftMargin = origRight - (Integer) animation.getAnimatedValue();
                if (params.leftMargin <= 0) {
                    params.leftMargin = 0;
                }
                widgetFrame.setLayoutParams(params);
            }
        });
        va.start();
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        Log.d("LL", "WidgetHandleTouchListenerLeft disposed");
    }
}
