/*
 * Draws a draggable scroll thumb over its RecyclerView and turns drags on it into scrolling. The
 * owning view calls draw after its children and forwards touches to onInterceptTouchEvent and
 * onTouchEvent. The thumb rectangle is rebuilt from the view's scroll range, extent and offset on
 * each draw and on each down. A down that lands on the thumb sets dragging and grabOffset, which
 * steer every later move until up or cancel ends the drag. Listener callbacks mark the start, each
 * move and the end, and the bubble is drawn only while dragging and holding text.
 */
package com.alrera.launcher.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draggable scroll thumb on the right edge of a RecyclerView, with an indicator bubble beside it
 * while dragging. Dragging the thumb scrolls the list to the same fraction of its items.
 */
public class FastScrollDelegate {

    /**
     * Extra room in px kept free below the thumb's track.
     */
    public static int extraYpadding;

    /**
     * onFastScrollStart comes once per drag, onFastScrolled after each move with the new offset,
     * the range and the fraction 0 to 1, and onFastScrollEnd on up or cancel.
     */
    public interface OnFastScrollListener {
        void onFastScrollStart(View view, FastScrollDelegate delegate);

        void onFastScrolled(View view, FastScrollDelegate delegate, int offset, int range, float percent);

        void onFastScrollEnd(View view, FastScrollDelegate delegate);
    }

    private final RecyclerView view;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumb = new RectF();
    private final int thumbWidth;
    /**
     * Band measured in from the right edge where a down may grab the thumb; it is wider than the
     * 6dp thumb so it is easy to hit.
     */
    private final int touchWidth;
    private final int minThumbHeight;
    private final int accentColor;
    private IndicatorPopup indicator;
    private OnFastScrollListener listener;
    private boolean dragging;
    /**
     * Distance from the thumb's top to the finger at the down, kept so the thumb does not jump its
     * top under the finger on the first move.
     */
    private float grabOffset;

    FastScrollDelegate(RecyclerView view) {
        this.view = view;
        thumbWidth = dp(6);
        touchWidth = dp(28);
        minThumbHeight = dp(48);
        TypedValue value = new TypedValue();
        // The theme's colorAccent is used only when it resolves to a colour int; any other value
        // falls back to dark grey.
        accentColor = view.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : Color.DKGRAY;
    }

    /**
     * Rounds dp times density, so at density 2.75, dp(6) is round(16.5) = 17 px.
     */
    private int dp(int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    public void initIndicatorPopup(IndicatorPopup indicatorPopup) {
        indicator = indicatorPopup;
    }

    public void setOnFastScrollListener(OnFastScrollListener onFastScrollListener) {
        listener = onFastScrollListener;
    }

    /**
     * Text of the bubble; null shows no bubble.
     */
    public void setIndicatorText(String text) {
        // Without an indicator set, the text is dropped.
        if (indicator != null) {
            indicator.text = text;
            view.invalidate();
        }
    }

    /**
     * draw and touch handling both stop when this is false, which also keeps range above zero for
     * the division in updateThumb.
     */
    private boolean isScrollable() {
        return view.computeVerticalScrollRange() > view.computeVerticalScrollExtent();
    }

    private float trackTop() {
        return view.getPaddingTop();
    }

    private float trackBottom() {
        return view.getHeight() - view.getPaddingBottom() - extraYpadding;
    }

    private void updateThumb() {
        int range = view.computeVerticalScrollRange();
        int extent = view.computeVerticalScrollExtent();
        float track = trackBottom() - trackTop();
        // Height follows extent/range, kept at least minThumbHeight and at most the track: track
        // 1000, extent 500 and range 5000 give 100 px, raised to 144 when minThumbHeight is 144.
        float height = Math.min(track, Math.max(minThumbHeight, track * extent / range));
        // Scroll offset over the scrollable distance, mapped onto the free track; offset 2250 of
        // 4500 with 856 px free gives top 428. Math.max(1, …) keeps the divisor positive.
        float top = trackTop() + (track - height) * view.computeVerticalScrollOffset() / Math.max(1, range - extent);
        thumb.set(view.getWidth() - thumbWidth, top, view.getWidth(), top + height);
    }

    void draw(Canvas canvas) {
        if (!isScrollable()) {
            return;
        }
        updateThumb();
        // Half-transparent grey at rest, accent colour while dragging.
        thumbPaint.setColor(dragging ? accentColor : 0x80808080);
        canvas.drawRoundRect(thumb, thumbWidth / 2f, thumbWidth / 2f, thumbPaint);
        if (dragging && indicator != null && indicator.text != null) {
            indicator.draw(canvas, thumb);
        }
    }

    /**
     * Takes the touch when it goes down on the thumb.
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down can start a drag; for any other event the current dragging flag is returned,
        // so a running drag stays intercepted.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isScrollable()) {
            updateThumb();
            if (ev.getX() >= view.getWidth() - touchWidth && ev.getY() >= thumb.top && ev.getY() <= thumb.bottom) {
                dragging = true;
                grabOffset = ev.getY() - thumb.top;
                // Stops a running fling so it does not fight the drag.
                view.stopScroll();
                if (listener != null) {
                    listener.onFastScrollStart(view, this);
                }
                view.invalidate();
            }
        }
        return dragging;
    }

    boolean onTouchEvent(MotionEvent ev) {
        // A down that reaches onTouchEvent without going through interception can still start a
        // drag here.
        if (!dragging) {
            return onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float free = trackBottom() - trackTop() - thumb.height();
                // Fraction of the free track above the thumb's would-be top, clamped to 0 to 1: y
                // 600, grabOffset 50, track top 0 and 856 px free give 550/856 ≈ 0.64.
                float percent = free <= 0 ? 0 : Math.max(0, Math.min(1, (ev.getY() - grabOffset - trackTop()) / free));
                scrollTo(percent);
                if (listener != null) {
                    listener.onFastScrolled(view, this, view.computeVerticalScrollOffset(),
                            view.computeVerticalScrollRange(), percent);
                }
                view.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (listener != null) {
                    listener.onFastScrollEnd(view, this);
                }
                view.invalidate();
                break;
        }
        // Every event of a drag is consumed, whatever its action.
        return true;
    }

    private void scrollTo(float percent) {
        RecyclerView.Adapter<?> adapter = view.getAdapter();
        if (view.getLayoutManager() instanceof LinearLayoutManager && adapter != null && adapter.getItemCount() > 0) {
            // Fraction over item positions: 0.64 with 101 items is round(64.0) = item 64, put at
            // the top of the list.
            int position = Math.round(percent * (adapter.getItemCount() - 1));
            ((LinearLayoutManager) view.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            // Other layout managers scroll by pixels: 0.5 of 4500 is 2250, and scrollBy moves by
            // the difference from the current offset.
            int target = Math.round(percent * (view.computeVerticalScrollRange() - view.computeVerticalScrollExtent()));
            view.scrollBy(0, target - view.computeVerticalScrollOffset());
        }
    }

    /**
     * Round bubble drawn left of the thumb, centred on it, holding the indicator text.
     */
    public static class IndicatorPopup {
        private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;
        private final float margin;
        /**
         * Set by setIndicatorText and read by the delegate's draw.
         */
        String text;

        /**
         * Only Builder creates it; sizes come from the delegate's density and the fill from its
         * accent colour.
         */
        private IndicatorPopup(FastScrollDelegate delegate) {
            radius = delegate.dp(36);
            margin = delegate.dp(16);
            bubblePaint.setColor(delegate.accentColor);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(delegate.dp(32));
        }

        void draw(Canvas canvas, RectF thumb) {
            float cx = thumb.left - margin - radius;
            // Kept at least radius from the top and bottom so the whole circle stays on the
            // canvas.
            float cy = Math.max(radius, Math.min(canvas.getHeight() - radius, thumb.centerY()));
            canvas.drawCircle(cx, cy, radius, bubblePaint);
            // ascent is negative, so shifting the baseline by half of descent plus ascent centres
            // the text on cy.
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }

        /**
         * A built popup shows only once passed to initIndicatorPopup.
         */
        public static class Builder {
            private final FastScrollDelegate delegate;

            public Builder(FastScrollDelegate delegate) {
                this.delegate = delegate;
            }

            public IndicatorPopup build() {
                return new IndicatorPopup(delegate);
            }
        }
    }
}
