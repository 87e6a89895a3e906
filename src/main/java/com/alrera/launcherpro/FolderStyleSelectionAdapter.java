/*
 * Pager adapter that shows one preview page per folder style, each made of a background shape and
 * a foreground preview of items. Positions 0 to 4 each set their own pair of images; any further
 * position below numFolderStyles keeps the layout's images. A starting alpha is applied once, to
 * the page of the initially selected style, and every page carries its position as its view tag.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.viewpager.widget.PagerAdapter;

import com.alrera.launcher.R;

public class FolderStyleSelectionAdapter extends PagerAdapter {
    /**
     * Background alpha for the initial style's page; -1 means none, and it is set to -1 after
     * first use, so that page keeps the layout's alpha when it is built again.
     */
    private float initTrans;
    private int initialStyle;
    Activity activity;

    public FolderStyleSelectionAdapter(float trans, int style, Activity ctx) {
        initTrans = trans;
        initialStyle = style;
        activity = ctx;
    }


    @Override
    public int getCount() {
        return Properties.homePageProp.numFolderStyles;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater li = activity.getLayoutInflater();
        FrameLayout layout = (FrameLayout) li.inflate(R.layout.folder_style_item, null);
        // Circle backgrounds are used by positions 0, 3 and 4, square by 1 and triangle by 2; 0
        // and 1 preview four items, the others three in different arrangements.
        if (position == 0) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_circle);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_4);
        }
        if (position == 1) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_square);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_4);
        }
        if (position == 2) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_triangle);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_3);
        }
        if (position == 3) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_circle);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_3_stacked);
        }
        if (position == 4) {
            ((ImageButton) layout.findViewById(R.id.folder_style_back)).setImageResource(R.drawable.folder_circle);
            ((ImageButton) layout.findViewById(R.id.folder_style_front)).setImageResource(R.drawable.portal_preview_items_3_film);
        }
        // With initialStyle 2 and initTrans 0.5, the first time page 2 is built its background is
        // set to half alpha, and later builds of page 2 are left alone.
        if (position == initialStyle) {
            if (initTrans != -1)
                layout.findViewById(R.id.folder_style_back).setAlpha(initTrans);
            initTrans = -1;
        }
        // The position tag maps a page view back to its style index.
        layout.setTag(position);
        // The pager's container is given a fixed id each time a page is added.
        container.setId(R.id.pager_container);
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * A null observer is ignored rather than passed to the base class.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the layout view itself, so identity comparison matches a view to its
        // page.
        return view == object;
    }


}
