/*
 * RecyclerView decoration that adds vertical space between grid rows, working only from an item's
 * adapter position and the span count; it sets top and bottom offsets and never sets left or right
 * ones for positioned items.
 */
package com.alrera.launcherpro;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;

    private int spacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        // A view with no adapter position (-1, as while it is being removed) gets all offsets
        // zeroed.
        if (position >= 0) {
            // With edges, the first row (positions below spanCount) gets top space and every item
            // gets bottom space; with spanCount 4, items 0 to 3 get both and item 4 only bottom.
            // Without edges only rows after the first get top space.
            if (includeEdge) {
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        } else {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
    }
}
