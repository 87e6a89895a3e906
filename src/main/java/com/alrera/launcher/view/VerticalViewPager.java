package com.alrera.launcher.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import tools.Tools;

/**
 * ViewPager of the home pages that pages vertically: touches reach the pager with x and y
 * swapped, and every page is moved from its horizontal slot to its vertical one. It also runs the
 * home gestures: a double tap on the page, a fling up past the last page and a fling down past
 * the first.
 */
public class VerticalViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    private int scrollState = SCROLL_STATE_IDLE;
    private PageTransformer transformer;
    private final GestureDetector doubleTap;

    float startX;
    float startY;
    long startTime;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Installs the wrapping transformer even with none given, so pages are always moved to
        // their vertical slots.
        setPageTransformer(false, null);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
        doubleTap = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Tools.runGesture("gesturedoubletap", (MainActivity) getContext());
                return true;
            }
        });
    }

    /**
     * The given transformer works on a page already moved to its vertical slot, so the vertical
     * placement stays with any transformer or none.
     */
    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer pageTransformer) {
        transformer = pageTransformer;
        super.setPageTransformer(reverseDrawingOrder, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Resets the translation each frame so the given transformer starts from zero, not
                // from the last placement.
                page.setTranslationX(0);
                page.setTranslationY(0);
                if (transformer != null) {
                    transformer.transformPage(page, position);
                }
                // ViewPager lays pages side by side. These two lines cancel the horizontal offset
                // and stack the pages instead. Example: position 1, width 1080, height 1920 gives
                // x -1080 and y +1920.
                page.setTranslationX(page.getTranslationX() - position * page.getWidth());
                page.setTranslationY(page.getTranslationY() + position * page.getHeight());
            }
        });
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * True when paging is on and the pager rests on a page, so items may be picked up.
     */
    public boolean isUsable() {
        return pagingEnabled && scrollState == SCROLL_STATE_IDLE;
    }

    /**
     * The width pages get: the laid out width, or the width of the window before layout.
     */
    public int getWidthAccurate() {
        if (getWidth() > 0) {
            return getWidth();
        }
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The height pages get: the laid out height, or before layout that of the window's content
     * area.
     */
    public int getHeightAccurate() {
        if (getHeight() > 0) {
            return getHeight();
        }
        View content = getRootView().findViewById(android.R.id.content);
        if (content != null && content.getHeight() > 0) {
            return content.getHeight();
        }
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The pages scroll vertically only, so a sideways swipe is left to the main pager.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Vertical scrolling is reported as what the underlying horizontal pager could do.
        return super.canScrollHorizontally(direction);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        // Works on a copy, so the caller's event keeps its coordinates; the copy is recycled in
        // finally.
        MotionEvent swapped = MotionEvent.obtain(ev);
        float w = getWidth();
        float h = getHeight();
        // Before layout the size is zero, and the event is passed on unswapped rather than divided
        // by zero.
        if (w > 0 && h > 0) {
            Matrix m = new Matrix();
            // x' = y·w/h and y' = x·h/w swap the axes, scaled so the full height spans the full
            // width. Example: with 1080×1920, the touch (0, 1920) becomes (1080, 0).
            m.setValues(new float[]{0, w / h, 0, h / w, 0, 0, 0, 0, 1});
            swapped.transform(m);
        }
        return swapped;
    }

    private void trackGesture(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                startTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                gestureUp(ev);
                break;
        }
    }

    /**
     * A quick vertical fling that cannot page (up on the last page, down on the first) runs the
     * gesture set for it: over 30dp within 500 ms, with under 100dp of sideways drift.
     */
    public void gestureUp(MotionEvent ev) {
        // A fling counts only within 500 ms and with under 100dp of sideways drift.
        if (getAdapter() == null || System.currentTimeMillis() - startTime >= 500
                || Math.abs(ev.getX() - startX) >= Properties.numtodp(100, getContext())) {
            return;
        }
        float dy = ev.getY() - startY;
        // dy is negative for an upward fling, which runs only on the last page; a downward one
        // runs only on the first.
        if (dy < -Properties.numtodp(30, getContext()) && getCurrentItem() == getAdapter().getCount() - 1) {
            Tools.runGesture("gestureup", (MainActivity) getContext());
        } else if (dy > Properties.numtodp(30, getContext()) && getCurrentItem() == 0) {
            Tools.runGesture("gesturedown", (MainActivity) getContext());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Tracked before the paging check, so the home gestures still work while paging is off.
        trackGesture(ev);
        if (!pagingEnabled) {
            return false;
        }
        MotionEvent swapped = swapXY(ev);
        try {
            return super.onInterceptTouchEvent(swapped);
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            swapped.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches on the empty page come here from the start; those a child took come only once
        // the pager intercepts, so the start point is taken in both places.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            trackGesture(ev);
        }
        // The double tap detector gets the unswapped event.
        doubleTap.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            trackGesture(ev);
        }
        if (!pagingEnabled) {
            return false;
        }
        MotionEvent swapped = swapXY(ev);
        try {
            return super.onTouchEvent(swapped);
        } finally {
            swapped.recycle();
        }
    }
}
