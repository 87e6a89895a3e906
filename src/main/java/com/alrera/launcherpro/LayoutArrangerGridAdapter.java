/*
 * Builds the grid cells for the screen arranger: each cell shows a scaled snapshot of the matching
 * live launcher screen, its type icon and a primary marker. Snapshots come from the drawing cache
 * of the main activity's drawer holder, web layout or home pager. They are kept per type in three
 * bitmaps, so each type is captured once and later cells reuse the stored bitmap. The marker's tag
 * is set to the page type, which LayoutArrangerActivity.setPrimaryPageIconClicked reads.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alrera.launcher.R;
import com.alrera.launcher.arrangeablegrid.BaseDynamicGridAdapter;
import com.alrera.launcherpro.LayoutArrangerActivity.Page;

import java.util.List;

import tools.Tools;

public class LayoutArrangerGridAdapter extends BaseDynamicGridAdapter {

    /**
     * Cached snapshots, one per screen type; each is null until that type's cell is first built.
     */
    private Bitmap homePreview, DrawerPreview, BrowserPreview;

    LayoutArrangerActivity activity;
    MainActivity mainActivity;


    public LayoutArrangerGridAdapter(LayoutArrangerActivity activity, MainActivity mainActivity, List<?> items,
                                     int columnCount, PopupWindow popup) {
        // The main activity is the context given to the base adapter, together with the items, the
        // column count and the popup.
        super(mainActivity, items, columnCount, popup);
        this.activity = activity;
        this.mainActivity = mainActivity;
        homePreview = null;
        DrawerPreview = null;
        BrowserPreview = null;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A missing snapshot forces a fresh cell even when a recycled view is offered, so that the
        // capture code below runs.
        boolean rebuildPreview = false;

        if (((Page) getItem(position)).type == Page.TYPE_DRAWER && DrawerPreview == null) {
            rebuildPreview = true;
        }
        if (((Page) getItem(position)).type == Page.TYPE_BROWSER && BrowserPreview == null) {
            rebuildPreview = true;
        }
        if (((Page) getItem(position)).type == Page.TYPE_HOME && homePreview == null) {
            rebuildPreview = true;
        }

        ViewHolder viewHolder;

        if (convertView == null || rebuildPreview) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.layout_arranger_page_preview, null);

            // Each cell is a third of the pager minus a 25dp margin; e.g. with a 900-wide pager
            // and numtodp(25) at 60, w = 300 - 60 = 240.
            int w = mainActivity.pager.getWidth() / 3 - Properties.numtodp(25, mainActivity);
            int h = mainActivity.pager.getHeight() / 3 - Properties.numtodp(25, mainActivity);

            AbsListView.LayoutParams layout = new AbsListView.LayoutParams(w, h);
            convertView.setLayoutParams(layout);

            viewHolder.preview = convertView.findViewById(R.id.layout_arranger_preview_image);
            viewHolder.icon = convertView.findViewById(R.id.layout_arranger_preview_icon);
            viewHolder.primaryIcon = (ImageView) convertView.findViewById(R.id.layout_arranger_primary_icon);

            viewHolder.preview.setAlpha(0.7f);

            if (((Page) getItem(position)).type == Page.TYPE_DRAWER) {
                View view = mainActivity.findViewById(R.id.app_drawer_holder);
                if (view != null) {
                    // The drawing cache is enabled only for the capture and disabled afterwards;
                    // if it is null or cannot be resized, a blank ALPHA_8 bitmap of the cell size
                    // is used instead.
                    view.setDrawingCacheEnabled(true);
                    view.requestLayout();
                    view.buildDrawingCache();
                    if (view.getDrawingCache() != null) {
                        DrawerPreview = Tools.getResizedBitmap(view.getDrawingCache(), h, w);
                    }
                    if (DrawerPreview == null) { //if couldnt be resized or cache null
                        DrawerPreview = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
                    }
                    viewHolder.preview.setImageBitmap(DrawerPreview);
                    view.setDrawingCacheEnabled(false);
                }
            }
            if (((Page) getItem(position)).type == Page.TYPE_BROWSER && mainActivity.webLayout != null) {
                mainActivity.webLayout.setDrawingCacheEnabled(true);
                mainActivity.webLayout.requestLayout();
                mainActivity.webLayout.buildDrawingCache();
                Bitmap cache = mainActivity.webLayout.getDrawingCache();
                if (cache != null) {
                    // Cuts the action bar height off the top so only the page shows; e.g. a cache
                    // 1920 high with a 168 action bar yields a bitmap 1752 high starting at y 168.
                    cache = Bitmap.createBitmap(cache, 0, ActionBarControls.getActionBarHeight(mainActivity), cache.getWidth(), cache.getHeight() - ActionBarControls.getActionBarHeight(mainActivity));
                }
                if (cache != null) {
                    BrowserPreview = Tools.getResizedBitmap(cache, h, w);
                }
                if (BrowserPreview == null) { //if couldnt be resized or cache null
                    BrowserPreview = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
                }
                viewHolder.preview.setImageBitmap(BrowserPreview);
                mainActivity.webLayout.setDrawingCacheEnabled(false);
            }
            if (((Page) getItem(position)).type == Page.TYPE_HOME && mainActivity.homePager != null) {
                mainActivity.homePager.setDrawingCacheEnabled(true);
                mainActivity.homePager.requestLayout();
                mainActivity.homePager.buildDrawingCache();

                if (mainActivity.homePager.getDrawingCache() != null) {
                    homePreview = Tools.getResizedBitmap(mainActivity.homePager.getDrawingCache(), h, w);
                }
                if (homePreview == null) { //if couldnt be resized or cache null
                    homePreview = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
                }
                viewHolder.preview.setImageBitmap(homePreview);
                mainActivity.homePager.setDrawingCacheEnabled(false);
            }
            ((View) viewHolder.preview.getParent()).setLayoutParams(new AbsListView.LayoutParams(w, h));
            convertView.setTag(viewHolder);

        } else {
            // A recycled cell already holds its views in the tag, so no lookup is repeated.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A filled marker flags the primary page and an outline marks the others.
        if (((Page) getItem(position)).primaryPage) {
            viewHolder.primaryIcon.setImageResource(R.drawable.btn_omnibox_bookmark_selected_normal);
        } else {
            viewHolder.primaryIcon.setImageResource(R.drawable.btn_omnibox_bookmark_normal);
        }

        // Image, icon and tag are rebound on every call because a recycled cell may have shown
        // another screen type.
        if (((Page) getItem(position)).type == Page.TYPE_HOME) {
            viewHolder.preview.setImageBitmap(homePreview);
            viewHolder.icon.setImageResource(R.drawable.ic_home);//icon
            viewHolder.primaryIcon.setTag(Page.TYPE_HOME);
        }
        if (((Page) getItem(position)).type == Page.TYPE_DRAWER) {
            viewHolder.preview.setImageBitmap(DrawerPreview);
            viewHolder.icon.setImageResource(R.drawable.ic_apps);//icon
            viewHolder.primaryIcon.setTag(Page.TYPE_DRAWER);
        }
        if (((Page) getItem(position)).type == Page.TYPE_BROWSER) {
            viewHolder.preview.setImageBitmap(BrowserPreview);
            viewHolder.icon.setImageResource(R.drawable.ic_web);//icon
            viewHolder.primaryIcon.setTag(Page.TYPE_BROWSER);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        ImageView primaryIcon;
        ImageView preview;
    }

    /**
     * One column per item keeps the pages on a single row, matching the activity's setColumnCount.
     */
    @Override
    public int getColumnCount() {
        return getItems().size();
    }
}
