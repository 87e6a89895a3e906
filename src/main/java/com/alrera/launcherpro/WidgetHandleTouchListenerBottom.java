/*
 * Resizes a home-page widget by dragging its bottom handle. On each DOWN or MOVE, onTouch turns
 * the finger's raw Y into a frame height, keeps it between a numtodp(70) floor and the page's
 * bottom edge, and sizes widgetHolder either to that height or to the bottom of the grid rect
 * under the handle. On UP or CANCEL it calls endResize(false), then animate, then saveDimens, and
 * animate eases the frame toward the holder's height. A touch while another page or orientation is
 * showing cancels the resize instead.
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

public class WidgetHandleTouchListenerBottom extends WidgetHandleTouchListener implements View.OnTouchListener{

    WidgetHandleTouchListenerBottom(WidgetDragListener dragListener,FrameLayout widgetFrame, RelativeLayout.LayoutParams frameParams, LinearLayout widgetHolder, int homePageItem, String orientation) {
        super(homePageItem, orientation, widgetHolder, widgetFrame, dragListener);
        this.params = frameParams;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (onSamePageAndOrientation()) {

            // DOWN is handled like MOVE, so the first contact already starts the resize and
            // applies a height.
            if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)) {

                if (!dragListener.isResizing())
                    startResize();

                // Height is the finger's distance below the frame's top, minus searchbarPadding;
                // e.g. rawY 900, frame Y 300 and padding 50 give 550.
                int newHeight = (int) (event.getRawY() - widgetFrame.getY()) - searchbarPadding;
                if (newHeight < Properties.numtodp(70, v.getContext()))
                    newHeight = Properties.numtodp(70, v.getContext());

                // Keeps the frame inside the page: with frame Y 300 and page height 800, a height
                // of 550 becomes 500.
                if (widgetFrame.getY() + newHeight > context.getHomePageAt(homePageItem).getHeight()) {
                    newHeight = (int) (context.getHomePageAt(homePageItem).getHeight() - widgetFrame.getY());
                }

                params.height = newHeight;
                widgetFrame.setLayoutParams(params);

                if (!Properties.homePageProp.widgetGridSnap) {
                    widgetHolder.getLayoutParams().height = newHeight;
                    widgetHolder.getChildAt(0).getLayoutParams().height = newHeight;
                } else {
                    context.getHomePageAt(homePageItem).calcRects();
                    // Probes a point at the frame's horizontal middle, numtodp(30) above the new
                    // bottom edge, so the holder ends at the bottom of the grid rect the handle is
                    // over.
                    Rect newRect = context.getHomePageAt(homePageItem).touchingWhatRect(widgetFrame.getLeft() + params.width / 2, (params.topMargin + params.height) - Properties.numtodp(30, v.getContext()));
                    int holderHeight = newRect.bottom - params.topMargin;
                    // A non-positive result leaves the holder at its previous height.
                    if (holderHeight > 0) {
                        widgetHolder.getLayoutParams().height = holderHeight;
                        widgetHolder.getChildAt(0).getLayoutParams().height = holderHeight;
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

            // Consuming the event keeps the later MOVE and UP events of this gesture coming to
            // this listener.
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
        // Runs for 100 ms from the dragged frame height to the holder's current height, so in
        // grid-snap mode the frame settles on the snapped size.
        ValueAnimator va = ValueAnimator.ofInt(params.height, widgetHolder.getHeight());
        va.setDuration(100); //in millis
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                widgetFrame.setLayoutParams(params);
            }
        });
        va.start();
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        Log.d("LL", "WidgetHandleTouchListenerBottom disposed");
    }
}
