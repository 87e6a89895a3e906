/*
 * Handles a long press on a home-page app icon in one of two ways. When the desktop is unlocked,
 * it clears any widget resize layout and any earlier drag overlay from the current page. It then
 * lays a page-sized RelativeLayout over the page, holding an optional delete target and a column
 * of page targets, all handled by AppDragListener, and starts dragging the icon's container. When
 * the desktop is locked, it opens an EditItem popup for the app instead.
 */
package com.alrera.launcherpro;

import android.content.ClipData;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import tools.Tools;

public class HomePageAppLongClickListener implements View.OnLongClickListener
{
    MainActivity activity;
    
    public HomePageAppLongClickListener(MainActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public boolean onLongClick(View view)
    {
        Log.d("LL", "long press app");
        CustomHomeView home = activity.getHomePageAt(activity.homePager.getCurrentItem());
        
        // The grandparent of the pressed view is the cell container that is dragged and whose tag
        // holds the entry index.
        View v = (View) ((ViewGroup) view.getParent()).getParent();
        
        // The press is ignored, returning false, while the pager is scrolling, while the favorites
        // drawer is open or visible, when the pager is not usable, or when the current page view
        // is missing.
        if(MainActivity.horizontalPagerIdle && (!activity.drawerLayout.isDrawerOpen(activity.favoritesListView)) && (activity.homePager.isUsable()) && (home != null) && !activity.drawerLayout.isDrawerVisible(activity.favoritesListView))
        {
            if(!Properties.controls.lockDesktop)
            {
                // A widget resize layout from an earlier interaction is removed so it cannot sit
                // over the new overlay.
                if(home.findViewById(R.id.widget_resizer_layout) != null)
                {
                    home.removeView(home.findViewById(R.id.widget_resizer_layout));

                }

                // An overlay from a previous drag may still be attached. Its drag listeners are
                // cleared before removal so the stale views stop reacting to the new drag.
                if(home.findViewById(R.id.float_hold_bg) != null)
                {
                    if(home.findViewById(R.id.trash_icon) != null)
                        home.findViewById(R.id.trash_icon).setOnDragListener(null);
                    home.findViewById(R.id.float_hold_bg).setOnDragListener(null);
                    home.removeView(home.findViewById(R.id.float_hold_bg));
                }

                RelativeLayout trash = new RelativeLayout(activity);

                // The overlay takes the page's current width and height, so a drop anywhere on the
                // page reaches its listener.
                LinearLayout.LayoutParams trashParams = new LinearLayout.LayoutParams(home.getWidth(), home.getHeight());
                trash.setLayoutParams(trashParams);

                // This fixed id is what the cleanup above, and the same cleanup in the folder and
                // shortcut handlers, searches for on the next long press.
                trash.setId(R.id.float_hold_bg);

                trash.setFocusable(true);
                trash.setFocusableInTouchMode(true);

                home.addView(trash);

                // The delete target at the top is added only when shouldHideOnHome returns true.
                if(Properties.appProp.shouldHideOnHome(activity))
                {
                    ImageView deleteIcon = Tools.makeNiceDragTarget(androidx.appcompat.R.drawable.abc_ic_clear_material, R.id.trash_icon, activity);
                    deleteIcon.setOnDragListener(new AppDragListener(activity));
                    trash.addView(deleteIcon, Tools.makeDragTargetParams(RelativeLayout.ALIGN_PARENT_TOP, activity));
                }

                LinearLayout pageSelect = new LinearLayout(activity);
                pageSelect.setId(R.id.move_down_icon);
                // The column is filled only when there is more than one page. With N pages it gets
                // a weight sum of N and each indicator a weight of 1, so 3 pages get a third of
                // the height each. It starts transparent and invisible.
                if(Properties.homePageProp.numHomePages > 1)
                {
                    pageSelect.setOrientation(LinearLayout.VERTICAL);
                    pageSelect.setGravity(Gravity.CENTER_VERTICAL);
                    pageSelect.setWeightSum(Properties.homePageProp.numHomePages);
                    pageSelect.setBackgroundResource(R.drawable.rightsidebartarget);
                    pageSelect.setOnDragListener(new AppDragListener(activity));
                    pageSelect.setAlpha(0.0f);
                    pageSelect.setVisibility(View.INVISIBLE);
                    for(int i = 0; i < Properties.homePageProp.numHomePages; i++)
                    {
                        ImageView image = new ImageView(activity);
                        image.setImageResource(R.drawable.ic_pageindicator_default);
                        // The tag "i" plus the index names the target page, so the third page is
                        // "i2".
                        image.setTag("i" + i);
                        image.setOnDragListener(new AppDragListener(activity));
                        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;
                        pageSelect.addView(image, params);
                    }
                }
                // The column is added to the right edge even when it stays empty for a single
                // page.
                trash.addView(pageSelect, Tools.makeDragTargetParams(RelativeLayout.ALIGN_PARENT_RIGHT, activity));

                //Pass the tag of an empty string instead of a subject for the call back.
                ClipData dragData = ClipData.newPlainText("", "");

                //Add a listener to the background to handle dragging
                trash.setOnDragListener(new AppDragListener(activity));

                //Start the actual drag
                v.startDrag(dragData, new View.DragShadowBuilder(v), v, 0);

                return true;
            }
            else
            {
                // In locked mode the popup opens only on API 25 (N_MR1) and later. Older versions
                // fall through and return false.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                {
                    // One EditItem is created lazily and kept on the activity for reuse across
                    // presses.
                    if(activity.editFolder == null)
                    {
                        activity.editFolder = new EditItem(activity);
                    }

                    activity.editFolder.setTag((int) v.getTag());
                    activity.editFolder.setType(EditItem.TYPE_APP);
                    RectF loc = new RectF();
                    // Whether the popup opened becomes the long-press result, so the press is
                    // consumed only when it shows.
                    return activity.editFolder.showPopupWindow(Tools.viewToRect(v, loc));
                }
            }
        }
        return false;
    }

}
