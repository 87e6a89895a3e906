/*
 * Lets the user drag grid cells to new places. startEditMode draws the touched cell into a bitmap,
 * and dispatchDraw paints that bitmap over the grid. Each move shifts the image by the finger's
 * offset from the down point. When the finger is over another cell, the view asks the
 * BaseDynamicGridAdapter to reorder and records the item's new position. After every layout,
 * updateCells hides the dragged item's cell and starts or stops the rocking. On up or cancel the
 * image is dropped and the drop listener runs, but edit mode stays on until stopEditMode is
 * called.
 */
package com.alrera.launcher.arrangeablegrid;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView whose items the user can drag to a new place. In edit mode the item being dragged
 * follows the finger as an image while its cell stays empty; passing over another cell moves the
 * item there in the adapter (a BaseDynamicGridAdapter). Lifting the finger calls the drop
 * listener.
 */
public class DynamicGridView extends GridView {

    public interface OnDropListener {
        void onActionDrop();
    }

    private OnDropListener onDropListener;
    private boolean editMode;
    private boolean wobbleInEditMode = true;
    /**
     * Adapter position of the held item, or INVALID_POSITION when nothing is held. It is updated
     * after each reorder so it follows the item.
     */
    private int mobilePosition = INVALID_POSITION;
    private BitmapDrawable hover;
    /**
     * The cell's bounds at pick-up. Each move adds its offset to these bounds rather than to the
     * last position, so rounding errors do not build up.
     */
    private Rect hoverStart;
    /**
     * Finger position at the last ACTION_DOWN, used as the origin for drag offsets.
     */
    private float downX;
    private float downY;
    private final List<ObjectAnimator> wobbles = new ArrayList<>();

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A BaseDynamicGridAdapter also sets the number of columns.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseDynamicGridAdapter) {
            setNumColumns(((BaseDynamicGridAdapter) adapter).getColumnCount());
        }
    }

    public void setOnDropListener(OnDropListener listener) {
        onDropListener = listener;
    }

    /**
     * Whether the cells rock while edit mode is on.
     */
    public void setWobbleInEditMode(boolean wobble) {
        wobbleInEditMode = wobble;
    }

    /**
     * Starts edit mode and picks up the item at position, under the finger that holds it.
     */
    public void startEditMode(int position) {
        editMode = true;
        // getChildAt takes an index among the visible children, so the adapter position is reduced
        // by the first visible one. An off-screen position gives null, and then nothing is picked
        // up, though edit mode still starts.
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell != null) {
            mobilePosition = position;
            // Math.max(1, …) keeps createBitmap from throwing on a cell whose measured size is
            // still 0.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, cell.getWidth()), Math.max(1, cell.getHeight()), Bitmap.Config.ARGB_8888);
            cell.draw(new Canvas(bitmap));
            hoverStart = new Rect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
            hover = new BitmapDrawable(getResources(), bitmap);
            hover.setBounds(hoverStart);
        }
        // Stops parent views from taking over the drag gesture.
        requestDisallowInterceptTouchEvent(true);
        updateCells();
    }

    public void stopEditMode() {
        editMode = false;
        mobilePosition = INVALID_POSITION;
        hover = null;
        requestDisallowInterceptTouchEvent(false);
        updateCells();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (hover != null) {
                    // Example: down at (100, 200) and a move to (130, 180) give dx 30 and dy -20,
                    // so the image sits 30 right of and 20 above where it was picked up.
                    int dx = Math.round(ev.getX() - downX);
                    int dy = Math.round(ev.getY() - downY);
                    hover.setBounds(hoverStart.left + dx, hoverStart.top + dy, hoverStart.right + dx, hoverStart.bottom + dy);
                    // Over a gap between cells pointToPosition returns INVALID_POSITION, which
                    // moveItemTo ignores.
                    moveItemTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (editMode) {
                    hover = null;
                    mobilePosition = INVALID_POSITION;
                    updateCells();
                    invalidate();
                    if (onDropListener != null) {
                        onDropListener.onActionDrop();
                    }
                }
                break;
        }
        // Returning true while an item is held keeps the rest of the gesture coming to this view.
        return super.onTouchEvent(ev) || hover != null;
    }

    private void moveItemTo(int position) {
        // Skips gaps, the cell that already holds the item, and adapters that cannot reorder. A
        // held image implies that mobilePosition was set with it.
        if (position != INVALID_POSITION && position != mobilePosition
                && getAdapter() instanceof BaseDynamicGridAdapter) {
            ((BaseDynamicGridAdapter) getAdapter()).reorder(mobilePosition, position);
            mobilePosition = position;
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Children may be new or rebound after a layout, so their visibility and animations are
        // set again.
        updateCells();
    }

    /**
     * Hides the cell of the dragged item and sets the cells rocking, or still.
     */
    private void updateCells() {
        // Each old animator is cancelled and its cell set upright, or a cell could stay tilted
        // once the rocking stops.
        for (ObjectAnimator rock : wobbles) {
            rock.cancel();
            ((View) rock.getTarget()).setRotation(0);
        }
        wobbles.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            // Child index plus the first visible position gives the adapter position that is
            // compared with the held one.
            cell.setVisibility(getFirstVisiblePosition() + i == mobilePosition ? INVISIBLE : VISIBLE);
            if (editMode && wobbleInEditMode) {
                // Rocks between -2 and 2 degrees, 180 ms each way, and keeps reversing until the
                // next updateCells cancels it.
                ObjectAnimator rock = ObjectAnimator.ofFloat(cell, View.ROTATION, -2f, 2f);
                rock.setDuration(180);
                rock.setRepeatMode(ValueAnimator.REVERSE);
                rock.setRepeatCount(ValueAnimator.INFINITE);
                rock.start();
                wobbles.add(rock);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the dragged image stays on top of them.
        if (hover != null) {
            hover.draw(canvas);
        }
    }
}
