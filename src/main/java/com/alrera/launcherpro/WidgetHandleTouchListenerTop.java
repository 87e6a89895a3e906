/*
 * Resizes a widget by dragging its top handle while its bottom edge stays at origBottom. Each DOWN
 * or MOVE turns the finger's raw Y into a height with a numtodp(70) floor and moves topMargin to
 * hold the bottom, clipping at the page top. widgetHolder then gets that height, or one snapped to
 * the grid rect above the handle, never shorter than that rect. UP or CANCEL calls
 * endResize(false), animate and saveDimens in that order. The page check is overridden here, and a
 * failed check cancels the resize.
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

public class WidgetHandleTouchListenerTop extends WidgetHandleTouchListener implements View.OnTouchListener{


    WidgetHandleTouchListenerTop(WidgetDragListener dragListener, FrameLayout widgetFrame, RelativeLayout.LayoutParams frameParams, LinearLayout widgetHolder, int homePageItem, String orientation) {
        super(homePageItem, orientation, widgetHolder, widgetFrame, dragListener);
        this.params = frameParams;
    }

    /**
     * True only when the pager shows homePageItem and the current orientation string equals the
     * one this listener was built with; onTouch checks it before any resize.
     */
    @Override
    public boolean onSamePageAndOrientation(){

        return homePageItem == context.homePager.getCurrentItem() && orientation.equals(context.orientationString);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (onSamePageAndOrientation()) {



            if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)) {

                if (!dragListener.isResizing())
                    startResize();

                // Height runs from the finger to origBottom plus searchbarPadding and numtodp(40);
                // e.g. origBottom 800, rawY 400, padding 50 and an offset of 100 give 550, so
                // topMargin becomes 250.
                int newHeight = (int) (origBottom - event.getRawY()) + searchbarPadding + Properties.numtodp(40, context);
                if (newHeight < Properties.numtodp(70, context))
                    newHeight = Properties.numtodp(70, context);
                params.height = newHeight;
                params.topMargin = origBottom - newHeight;
                // Above the page top the negative margin comes off the height: a height of 900 at
                // origBottom 800 gives margin -100, so the height becomes 800 and the margin 0.
                if (params.topMargin <= 0) {
                    params.height += params.topMargin;
                    newHeight = params.height;
                    params.topMargin = 0;
                }
                widgetFrame.setLayoutParams(params);

                if (!Properties.homePageProp.widgetGridSnap) {
                    widgetHolder.setLayoutParams(params);
                    widgetHolder.getChildAt(0).getLayoutParams().height = newHeight;
                    holderParams.height = newHeight;
                    // holderParams also keeps the holder's bottom at origBottom.
                    holderParams.topMargin = origBottom - newHeight;
                    widgetHolder.setLayoutParams(holderParams);
                } else {
                    context.getHomePageAt(homePageItem).calcRects();
                    // Probes numtodp(30) above the new top edge at the frame's horizontal middle;
                    // the holder runs from that rect's bottom to origBottom.
                    Rect newRect = context.getHomePageAt(homePageItem).touchingWhatRect(widgetFrame.getLeft() + params.width / 2, params.topMargin - Properties.numtodp(30, context));

                    int holderHeight = origBottom - newRect.bottom;
                    // Keeps the holder at least one rect tall: if the rect's bottom lies 20 above
                    // origBottom and the rect is 120 tall, the height is 120.
                    if (holderHeight < newRect.height())
                        holderHeight = newRect.height();
                    holderParams.height = holderHeight;
                    holderParams.topMargin = origBottom - holderHeight;
                    // The holder's margin is floored at 0, like the frame's.
                    if (holderParams.topMargin <= 0)
                        holderParams.topMargin = 0;
                    if (holderHeight > 0) {
                        widgetHolder.setLayoutParams(holderParams);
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
        ValueAnimator va = ValueAnimator.ofInt(params.height, widgetHolder.getHeight());
        va.setDuration(100); //in millis
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                // Each update recomputes topMargin from the animated height, so the bottom stays
                // at origBottom while the frame eases to the holder's height; the margin is
                // floored at 0.
                params.topMargin = origBottom - (Integer) animation.getAnimatedValue();
                if (params.topMargin <= 0) {
                    params.topMargin = 0;
                }
                widgetFrame.setLayoutParams(params);
            }
        });
        va.start();
    }



    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        Log.d("LL", "WidgetHandleTouchListenerTop disposed");
    }
}
