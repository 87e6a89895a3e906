/*
 * Starts a drag for a long-pressed home-page shortcut under the same conditions as the folder
 * handler, including a rejection when the desktop is locked. It removes any earlier drag overlay
 * and widget resize layout from the current page. It then adds a page-sized RelativeLayout with an
 * optional delete target and a column of page targets, all handled by ShortcutDragListener. The
 * drag is started from the overlay, with the shortcut's container as both shadow source and local
 * state.
 */
package com.alrera.launcherpro;

import android.content.ClipData;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import tools.Tools;

public class HomePageShortcutLongPress implements View.OnLongClickListener
{
    MainActivity activity;
        
    public HomePageShortcutLongPress(MainActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public boolean onLongClick(View view)
    {
        CustomHomeView home = activity.getHomePageAt(activity.homePager.getCurrentItem());
        // The grandparent of the pressed view is the shortcut container being dragged.
        View v = (ViewGroup) ((ViewGroup) view.getParent()).getParent();
        // Any failing condition returns false, leaving the press unconsumed.
        if(!Properties.controls.lockDesktop && MainActivity.horizontalPagerIdle && (!activity.drawerLayout.isDrawerOpen(activity.favoritesListView)) && (activity.homePager.isUsable()) && (home != null) && !activity.drawerLayout.isDrawerVisible(activity.favoritesListView))
        {
            //REMOVE OLD LAYER
            if(home.findViewById(R.id.float_hold_bg) != null)
            {
                // The old overlay's listeners are detached before it is removed so it stops
                // reacting to this drag.
                if(home.findViewById(R.id.trash_icon) != null)
                    home.findViewById(R.id.trash_icon).setOnDragListener(null);
                home.findViewById(R.id.float_hold_bg).setOnDragListener(null);
                home.removeView(home.findViewById(R.id.float_hold_bg));
            }
            // A widget resize layout left over from an earlier interaction is removed too.
            if(home.findViewById(R.id.widget_resizer_layout) != null)
            {
                home.removeView(home.findViewById(R.id.widget_resizer_layout));
                
            }
            
            RelativeLayout trash = new RelativeLayout(activity);
            
            // The overlay covers the whole page, so drops anywhere on it reach
            // ShortcutDragListener.
            LinearLayout.LayoutParams trashParams = new LinearLayout.LayoutParams(home.getWidth(), home.getHeight());
            trash.setLayoutParams(trashParams);
            
            // The same fixed id lets the next long press, in any of the three handlers, find and
            // remove this overlay.
            trash.setId(R.id.float_hold_bg);
            
            trash.setFocusable(true);
            trash.setFocusableInTouchMode(true);
            
            home.addView(trash);

            // Shows the delete target when the home search bar is hidden, or in landscape when
            // the landscape search bar is hidden.
            if(Properties.appProp.hideSearchbarHome || (Properties.appProp.hideSearchbarLandscape && activity.orientationValue == Configuration.ORIENTATION_LANDSCAPE))
            {
                ImageView deleteIcon = Tools.makeNiceDragTarget(androidx.appcompat.R.drawable.abc_ic_clear_material, R.id.trash_icon, activity);
                deleteIcon.setOnDragListener(new ShortcutDragListener(activity));
                trash.addView(deleteIcon, Tools.makeDragTargetParams(RelativeLayout.ALIGN_PARENT_TOP, activity));
            }

            LinearLayout pageSelect = new LinearLayout(activity);
            pageSelect.setId(R.id.move_down_icon);
            // With more than one page, each indicator gets weight 1 out of a sum of N, so 2 pages
            // split the column in halves. The column starts transparent and invisible.
            if(Properties.homePageProp.numHomePages > 1)
            {
                pageSelect.setOrientation(LinearLayout.VERTICAL);
                pageSelect.setGravity(Gravity.CENTER_VERTICAL);
                pageSelect.setWeightSum(Properties.homePageProp.numHomePages);
                pageSelect.setBackgroundResource(R.drawable.rightsidebartarget);
                pageSelect.setOnDragListener(new ShortcutDragListener(activity));
                pageSelect.setAlpha(0.0f);
                pageSelect.setVisibility(View.INVISIBLE);
                for(int i = 0; i < Properties.homePageProp.numHomePages; i++)
                {
                    ImageView image = new ImageView(activity);
                    image.setImageResource(R.drawable.ic_pageindicator_default);
                    // The "i" plus index tag names the destination page, for example "i1" for the
                    // second page.
                    image.setTag("i" + i);
                    image.setOnDragListener(new ShortcutDragListener(activity));
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    pageSelect.addView(image, params);
                }
            }
            // The column is added on the right even when it stays empty for a single page.
            trash.addView(pageSelect, Tools.makeDragTargetParams(RelativeLayout.ALIGN_PARENT_RIGHT, activity));
            
            //Pass the tag of an empty string instead of a subject for the call back.
            ClipData dragData = ClipData.newPlainText("", "");
            
            //Add a listener to the background to handle dragging
            trash.setOnDragListener(new ShortcutDragListener(activity));
            
            //Start the actual drag
            trash.startDrag(dragData, new View.DragShadowBuilder(v), v, 0);
            
            // Returning true consumes the press after the drag has started.
            return true;
        }
        else return false;
    }

}
