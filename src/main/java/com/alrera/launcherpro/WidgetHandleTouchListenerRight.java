/*
 * Resizes a widget by dragging its right handle while its left edge stays put. Each DOWN or MOVE
 * turns the finger's raw X into a width with a numtodp(70) floor, clamped so the frame ends at the
 * page's right edge at most. widgetHolder then takes that width or one snapped to the right edge
 * of the grid rect under the handle. UP or CANCEL calls endResize(false), animate and saveDimens
 * in that order, and a touch on another page or orientation cancels the resize.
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

public class WidgetHandleTouchListenerRight extends WidgetHandleTouchListener implements View.OnTouchListener{

    WidgetHandleTouchListenerRight(WidgetDragListener dragListener, FrameLayout widgetFrame, RelativeLayout.LayoutParams frameParams, LinearLayout widgetHolder, int homePageItem, String orientation) {
        super(homePageItem, orientation, widgetHolder, widgetFrame, dragListener);
        this.params = frameParams;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (onSamePageAndOrientation()) {


            // DOWN counts as a move, so the first contact already resizes.
            if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)) {

                if (!dragListener.isResizing())
                    startResize();

                // Width is the finger's distance from the frame's left edge plus numtodp(20); e.g.
                // rawX 500, frame X 100 and an offset of 40 give 440.
                int newWidth = (int) (event.getRawX() - widgetFrame.getX()) + Properties.numtodp(20, v.getContext());
                if (newWidth < Properties.numtodp(70, v.getContext()))
                    newWidth = Properties.numtodp(70, v.getContext());
                // With frame X 100 on a page 480 wide, a width of 440 is cut to 380 so the frame
                // stays on the page.
                if (widgetFrame.getX() + newWidth > context.getHomePageAt(homePageItem).getWidth()) {
                    newWidth = (int) (context.getHomePageAt(homePageItem).getWidth() - widgetFrame.getX());
                }
                params.width = newWidth;
                widgetFrame.setLayoutParams(params);
                if (!Properties.homePageProp.widgetGridSnap) {
                    widgetHolder.getLayoutParams().width = newWidth;
                    widgetHolder.getChildAt(0).getLayoutParams().width = newWidth;
                } else {
                    context.getHomePageAt(homePageItem).calcRects();
                    // Probes numtodp(30) inside the new right edge at the frame's vertical middle;
                    // the holder width reaches from leftMargin to that rect's right edge.
                    Rect newRect = context.getHomePageAt(homePageItem).touchingWhatRect((params.leftMargin + params.width) - Properties.numtodp(30, v.getContext()), widgetFrame.getTop() + params.height / 2);
                    int holderWidth = newRect.right - params.leftMargin;
                    // A non-positive width leaves the holder unchanged.
                    if (holderWidth > 0) {
                        widgetHolder.getLayoutParams().width = holderWidth;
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

            // Consuming the event keeps the later MOVE and UP events of this gesture coming here.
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
        // Eases the frame from its dragged width to the holder's current width over 100 ms;
        // leftMargin is untouched, so only the right edge moves.
        ValueAnimator va = ValueAnimator.ofInt(params.width, widgetHolder.getWidth());
        va.setDuration(100); //in millis
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                params.width = (Integer) animation.getAnimatedValue();

                widgetFrame.setLayoutParams(params);
            }
        });
        va.start();
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        Log.d("LL", "WidgetHandleTouchListenerRight disposed");
    }
}
