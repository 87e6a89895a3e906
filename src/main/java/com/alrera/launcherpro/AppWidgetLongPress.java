/*
 * Starts a drag of a home page widget on long press, but only when the desktop is unlocked, the
 * horizontal pager is idle, the favorites drawer is closed and not visible, and the home pager is
 * usable. It lays a full-size holding layout over the current page as the drop surface and adds a
 * trash target and a column of page indicators, each with its own WidgetDragListener. It then
 * starts the drag from that layout, using the pressed view's parent as both shadow and local
 * state.
 */
package com.alrera.launcherpro;

import android.content.ClipData;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import tools.Tools;

public class AppWidgetLongPress implements View.OnLongClickListener{

    /**
     * Created on the first successful long press, with that press's page and orientation, and
     * reused for the holding layout on later presses.
     */
    private WidgetDragListener dragListener;
    private MainActivity activity;
    public AppWidgetLongPress(MainActivity act){
        activity = act;
    }

    @Override
    public boolean onLongClick(View v) {

        String os = activity.orientationString;
        int page = activity.homePager.getCurrentItem();
        CustomHomeView VG = activity.getHomePageAt(activity.homePager.getCurrentItem());

        // If any condition fails, false is returned so the long press is not consumed.
        if (!Properties.controls.lockDesktop && MainActivity.horizontalPagerIdle && !activity.drawerLayout.isDrawerOpen(activity.favoritesListView) && activity.homePager.isUsable() && VG != null && !activity.drawerLayout.isDrawerVisible(activity.favoritesListView)){

            //if an old one exists, remove it
            if (VG.findViewById(R.id.float_hold_bg) != null) {
                // Listeners are detached from the old trash target and holding layout before it is
                // removed.
                if (VG.findViewById(R.id.trash_icon) != null) VG.findViewById(R.id.trash_icon).setOnDragListener(null);
                VG.findViewById(R.id.float_hold_bg).setOnDragListener(null);
                VG.removeView(VG.findViewById(R.id.float_hold_bg));
            }
            //setup rect for drop and listener
            final RelativeLayout holdingLayout = new RelativeLayout(activity);
            // Sized to the page's current width and height so the whole page is the drop area.
            holdingLayout.setLayoutParams(new LinearLayout.LayoutParams(VG.getWidth(), VG.getHeight()));
            holdingLayout.setId(R.id.float_hold_bg);
            holdingLayout.setFocusable(true);
            holdingLayout.setFocusableInTouchMode(true);
            VG.addView(holdingLayout);

            //disable all resize edit handles
            WidgetDragListener.disableResizeLayouts(activity,null);

            if(Properties.appProp.shouldHideOnHome(activity)) {
                //if moving to trash, setup it to be shown
                ImageView trashCan = Tools.makeNiceDragTarget(androidx.appcompat.R.drawable.abc_ic_clear_material, R.id.trash_icon, activity);
                trashCan.setOnDragListener(new WidgetDragListener(page, os, activity));
                ViewGroup.LayoutParams lp = Tools.makeDragTargetParams(RelativeLayout.ALIGN_PARENT_TOP, activity);
                holdingLayout.addView(trashCan, lp);
            }

            //setup indicator view
            LinearLayout sideLayout = new LinearLayout(activity);
            sideLayout.setId(R.id.move_down_icon);
            // The indicator column gets children only when there is more than one page, though it
            // is still added, empty, with one page. weightSum equals the page count and each
            // indicator has weight 1, so with 3 pages each takes a third of the height.
            if (Properties.homePageProp.numHomePages>1) {
                sideLayout.setOrientation(LinearLayout.VERTICAL);
                sideLayout.setGravity(Gravity.CENTER_VERTICAL);
                sideLayout.setWeightSum(Properties.homePageProp.numHomePages);
                sideLayout.setBackgroundResource(R.drawable.rightsidebartarget);
                sideLayout.setOnDragListener(new WidgetDragListener(page, os, activity));
                sideLayout.setAlpha(0f);
                sideLayout.setVisibility(View.INVISIBLE);
                for (int x = 0; x < Properties.homePageProp.numHomePages ; x++){
                    ImageView current = new ImageView(activity);
                    current.setImageResource(R.drawable.ic_pageindicator_default);
                    // The tag "i" plus the index lets drag listeners tell indicator targets apart
                    // and read the page number back.
                    current.setTag("i" + x);
                    current.setOnDragListener(new WidgetDragListener(page, os, activity));
                    current.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    indicatorParams.weight = 1;
                    sideLayout.addView(current, indicatorParams);
                }
            }
            ViewGroup.LayoutParams sideParams = Tools.makeDragTargetParams(RelativeLayout.ALIGN_PARENT_RIGHT, activity);
            holdingLayout.addView(sideLayout, sideParams);

            // The drawing cache is built explicitly with caching disabled, used as the drag
            // preview when it exists, and destroyed after startDrag.
            v.setDrawingCacheEnabled(false);
            v.buildDrawingCache(false);
            // The pressed view's parent is what gets dragged: it is the shadow and the local state
            // that listeners read back.
            View vp = (View)v.getParent();
            // The clip data is empty; listeners get what they need from the local state.
            ClipData data = ClipData.newPlainText("", "");

            if (dragListener == null) dragListener = new WidgetDragListener(page, os, activity);
            if (v.getDrawingCache(false)!= null) dragListener.setPreview(v.getDrawingCache(false));
            holdingLayout.setOnDragListener(dragListener);

            // Start the drag.
            holdingLayout.startDrag(data,//data to be dragged
                    new View.DragShadowBuilder(vp),  //drag shadow
                    vp,  //local data about the drag and drop operation
                    0   //no needed flags
            );
            v.destroyDrawingCache();
            v.setDrawingCacheEnabled(false);

        }else{
            return false;
        }

        return true;
    }

}
