/*
 * Abstract base for drag handling on a home-screen page: it hit-tests the drag point against
 * folder icons, tints the trash target and animates the side page-move targets. The constructor
 * captures the current page view in VG, loads that page's folder data for the current orientation,
 * and resets the static flags that all listeners share. Subclasses implement moveToPage and must
 * set numFolders before the first folderEdgeDetect call, because that call sizes its drawable
 * cache once. trashHighlight and trashUnhighlight, like showIndicators and hideIndicators, are
 * meant to be called in pairs.
 */
package com.alrera.launcherpro;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import fenrafen.FolderSerializable;
import fenrafen.SerializerTools;

public abstract class DragListener
{
    /**
     * Shared by all listeners; hideIndicators only plays its closing animation while this is true,
     * and clears it when it does.
     */
    static boolean inIndicator;

    /**
     * Static drag result flags, reset by each constructor call: no item deleted and a page of -1.
     */
    static boolean deletedItem;
    static int movedToPage;

    /**
     * Original folder icons, cached on the first folderEdgeDetect call so that highlighted icons
     * can be put back.
     */
    Drawable[] folderTempBitmap;
    protected FolderSerializable pageFolders;
    protected int folderNum;

    /**
     * Reset to false by the constructor.
     */
    boolean addedToFolder;

    protected MainActivity activity;

    int numFolders;

    /**
     * Page view captured at construction and used by the trash and indicator methods;
     * folderEdgeDetect looks up the current page again instead.
     */
    CustomHomeView VG;

    DragListener(MainActivity activity)
    {
        this.VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
        this.activity = activity;
        pageFolders = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
        deletedItem = false;
        movedToPage = -1;

        addedToFolder = false;
    }

    /**
     * Returns whether the drag point lies inside any folder icon on the current page, and records
     * the last such folder in folderNum. It highlights every hit folder and restores the cached
     * icon on every other one. The folders in pageFolders and the views tagged
     * "folder0".."folderN-1" must match by index.
     */
    boolean folderEdgeDetect(DragEvent event)
    {
        CustomHomeView thisPage = activity.getHomePageAt(activity.homePager.getCurrentItem());
        boolean inFolder = false;

        // Built only once, sized by numFolders as it stands at this first call.
        if (folderTempBitmap == null)
        {
            folderTempBitmap = new Drawable[numFolders];
            for (int i = 0; i < numFolders; i++)
            {
                folderTempBitmap[i] = ((ImageButton) (thisPage).findViewWithTag("folder" + i).findViewById(R.id.home_item_icon)).getDrawable();
            }
        }

        for (int i = 0; i < numFolders; i++)
        {
            // Square hit box one icon wide. For example, with iconSize 100 and a folder at x 200,
            // |x - 250| < 50 accepts x strictly between 200 and 300; y is tested the same way.
            if (Math.abs(event.getX() - (pageFolders.folders.get(i).getxLocation(activity) + Properties.homePageProp.iconSize / 2)) < Properties.homePageProp.iconSize / 2 && Math.abs(event.getY() - pageFolders.folders.get(i).getyLocation(activity) - Properties.homePageProp.iconSize / 2) < Properties.homePageProp.iconSize / 2)
            {
                inFolder = true;
                // Styles 0, 3 and 4 share the circle highlight. Any other style leaves the icon
                // unchanged but still counts as a hit.
                if (Properties.folderProp.folderStyle == 0 || Properties.folderProp.folderStyle == 3 || Properties.folderProp.folderStyle == 4)
                    ((ImageButton) (thisPage).findViewWithTag("folder" + i).findViewById(R.id.home_item_icon)).setImageResource(R.drawable.folder_circle_select);
                if (Properties.folderProp.folderStyle == 1)
                    ((ImageButton) (thisPage).findViewWithTag("folder" + i).findViewById(R.id.home_item_icon)).setImageResource(R.drawable.folder_square_select);
                if (Properties.folderProp.folderStyle == 2)
                    ((ImageButton) (thisPage).findViewWithTag("folder" + i).findViewById(R.id.home_item_icon)).setImageResource(R.drawable.folder_triangle_select);

                folderNum = i;
            }
            else
            {
                ((ImageButton) (thisPage).findViewWithTag("folder" + i).findViewById(R.id.home_item_icon)).setImageDrawable(folderTempBitmap[i]);
            }
        }

        return inFolder;
    }

    abstract void moveToPage(int newPage);

    void trashHighlight()
    {
        // Page removals stop animating while the trash is highlighted; trashUnhighlight turns this
        // back on.
        VG.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);
        // If the home screen hides the search bar, the page's own trash icon turns red; otherwise
        // the action bar, and the status bar tint when searchbarStyle is 2, turn red.
        if (Properties.appProp.shouldHideOnHome(activity))
        {
            ((ImageView) VG.findViewById(R.id.trash_icon)).setColorFilter(Color.RED);
        }
        else
        {
            if (Properties.appProp.shouldHideOnHome(activity) && activity.tintManager != null) activity.tintManager.setTintAlpha(.5f);
            activity.actionBarControls.setColor(activity.getResources().getColor(R.color.holo_red_light));
            if (activity.tintManager != null && Properties.appProp.searchbarStyle == 2)
                activity.tintManager.setStatusBarTintColor(activity.getResources().getColor(R.color.holo_red_light));
        }
    }

    void trashUnhighlight()
    {
        // Puts back the DISAPPEARING transition that trashHighlight disabled, then restores the
        // white icon or the configured action bar colour.
        VG.getLayoutTransition().enableTransitionType(LayoutTransition.DISAPPEARING);

        if (Properties.appProp.shouldHideOnHome(activity))
        {
            ((ImageView) VG.findViewById(R.id.trash_icon)).setColorFilter(Color.WHITE);
        }
        else
        {
            // Tint alpha drops to zero only when the home search bar is hidden.
            if (Properties.appProp.hideSearchbarHome && activity.tintManager != null) activity.tintManager.setTintAlpha(0);
            activity.actionBarControls.setColor(Properties.appProp.actionBarColor);
            if (activity.tintManager != null && Properties.appProp.searchbarStyle == 2)
                activity.tintManager.setStatusBarTintColor(Properties.appProp.actionBarColor);
        }
    }

    /**
     * Shows the side target view widened to 30 dp with a push-in animation. Nothing happens if it
     * is already visible at full alpha.
     */
    void showIndicators()
    {
        if (VG != null)
        {
            final View indicatorsHolder = VG.findViewById(R.id.move_down_icon);

            if (indicatorsHolder != null)
            {
                if (indicatorsHolder.getVisibility() == View.VISIBLE && indicatorsHolder.getAlpha() == 1)
                {
                    Log.d("LL", "side targets already visible");
                } else
                {
                    ViewGroup.LayoutParams params = indicatorsHolder.getLayoutParams();
                    params.width = Properties.numtodp(30, activity);
                    indicatorsHolder.setLayoutParams(params);
                    indicatorsHolder.setAlpha(1);

                    // The visibility change is posted, so it runs after the animation below has
                    // already been started in this pass.
                    indicatorsHolder.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            indicatorsHolder.setVisibility(View.VISIBLE);
                        }
                    });

                    indicatorsHolder.startAnimation(AnimationUtils.loadAnimation(VG.getContext(), R.anim.push_left_in));
                    Log.d("LL", "side targets enter");
                }
            }
        }
    }

    /**
     * Narrows the side target view to 20 dp and animates it out, then makes it invisible once the
     * posted runnable runs. It acts only when inIndicator is set.
     */
    void hideIndicators()
    {
        if (VG != null)
        {
            final View indicatorsHolder = VG.findViewById(R.id.move_down_icon);

            if (indicatorsHolder != null)
            {
                if (indicatorsHolder.getVisibility() == View.INVISIBLE && indicatorsHolder.getAlpha() == 1)
                {
                    // already closed
                } else
                {
                    if (inIndicator == true)
                    {
                        Log.d("LL", "animation started to close indicators");
                        inIndicator = false;
                        ViewGroup.LayoutParams params = indicatorsHolder.getLayoutParams();
                        params.width = Properties.numtodp(20, activity);
                        indicatorsHolder.setLayoutParams(params);


                        indicatorsHolder.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                indicatorsHolder.setVisibility(View.INVISIBLE);
                            }
                        });
                        indicatorsHolder.startAnimation(AnimationUtils.loadAnimation(VG.getContext(), R.anim.push_right_out_80));
                    }
                }
            }
        }
    }

    /**
     * Copies the view's bounds into newRect and returns that same object, so callers can reuse one
     * Rect. The bounds are relative to the view's parent.
     */
    Rect viewToRect(View start, Rect newRect) //Modifies the sent newRect
    {

        newRect.left = start.getLeft();
        newRect.right = start.getRight();
        newRect.top = start.getTop();
        newRect.bottom = start.getBottom();

        return newRect;

    }
}
