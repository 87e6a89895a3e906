/*
 * Adds a FastScrollDelegate to a RecyclerView by passing drawing and touches to it. The delegate
 * sees each touch before the list does, and paints its thumb over the children.
 */
package com.alrera.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with a draggable fast scroll thumb (see FastScrollDelegate).
 */
public class FastScrollRecyclerView extends RecyclerView {

    /**
     * Built during construction, after the super constructor, so the delegate can already read
     * this view's context, theme and density.
     */
    private final FastScrollDelegate fastScrollDelegate = new FastScrollDelegate(this);

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FastScrollDelegate getFastScrollDelegate() {
        return fastScrollDelegate;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the thumb sits on top of them.
        fastScrollDelegate.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Once the delegate claims a touch, the RecyclerView's own interception is not asked.
        return fastScrollDelegate.onInterceptTouchEvent(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return fastScrollDelegate.onTouchEvent(e) || super.onTouchEvent(e);
    }
}
