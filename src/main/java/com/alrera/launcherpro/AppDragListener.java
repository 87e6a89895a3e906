/*
 * Handles every drag event for an app icon being moved on a home page; the full-page holding
 * surface, the trash target and the page indicator images all send their events here, and the code
 * tells them apart by view id or by a tag containing "i". STARTED hides the dragged icon, stops
 * both pagers and shows the targets. LOCATION draws the target rectangle. DROP deletes the app,
 * moves it to another page, adds it to a folder or saves its new margins. ENDED restores paging
 * and the action bar and removes the holding surface. Each change reloads the page's stored record
 * through SerializerTools and writes it back at once, and the dragged view's Integer tag is the
 * app's index in that record's list.
 */
package com.alrera.launcherpro;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrera.launcher.R;
import com.alrera.launcher.view.AppIconView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

import tools.Tools;

class AppDragListener extends DragListener implements View.OnDragListener{
    /**
     * Holds the event's local state, refreshed at STARTED, DROP, ENDED and EXITED; the delete and
     * lookup helpers read its tag as the app's list index.
     */
    private View dv;
    /**
     * Bounds of the dragged view, refilled by viewToRect on each LOCATION event and, without grid
     * snap, moved so the drag point is its centre.
     */
    private Rect appRect;
    /**
     * Rectangle from touchingWhatRect for the drag point when grid snap is on; at DROP the icon is
     * centred in it.
     */
    private Rect rectToDraw;

    /**
     * Takes the page shown at creation time and loads that page's folder records for the current
     * orientation; STARTED re-reads the page but not these records, so numFolders counts this
     * snapshot.
     */
    AppDragListener(MainActivity act){
        super(act);
        VG = act.getHomePageAt(act.homePager.getCurrentItem());
        pageFolders = SerializerTools.loadFolderSerializable(act.homePager.getCurrentItem(), act.getOrientationString(true), act);
        appRect = new Rect();
        rectToDraw = new Rect();
    }

    @Override
    public boolean onDrag(final View v, DragEvent event) {

        switch (event.getAction()) {

            // Only the holding surface tracks movement. Without snap the drawn rectangle is the
            // view's bounds centred on the finger: a 96x96 view at x=300, y=500 gives left 252 and
            // top 452.
            case DragEvent.ACTION_DRAG_LOCATION:
                if (v.getId() == R.id.float_hold_bg) {
                    if (dv == null) dv = (View) event.getLocalState();
                    if (Properties.homePageProp.gridSnap){
                        appRect = viewToRect(dv, appRect);
                        rectToDraw = VG.touchingWhatRect((int)event.getX(), (int)event.getY());
                        VG.drawThisRect(rectToDraw);
                    }else {
                        appRect = viewToRect(dv,appRect);
                        appRect.offsetTo((int)event.getX()-appRect.width()/2,(int)event.getY()-appRect.height()/2);
                        VG.drawThisRect(appRect);
                    }
                    // Also called at DROP, where its boolean result decides whether the app goes
                    // into a folder.
                    folderEdgeDetect(event);
                }
                break;

            // Android sends STARTED to every view that has a drag listener, so each branch checks
            // which view v is; only the holding surface sets up the drag state.
            case DragEvent.ACTION_DRAG_STARTED:
                Log.d("LL","start");
                //Get current drag view
                dv = (View) event.getLocalState();
                VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
                // numFolders falls back to 0 when the page had no folder records at construction.
                if (pageFolders != null && pageFolders.folders != null) {
                    numFolders = pageFolders.folders.size();
                }else{
                    numFolders = 0;
                }
                //if home screen
                if (v.getId() == R.id.float_hold_bg) {
                    // Position of the dragged view relative to homePager; it seeds the first drawn
                    // rectangle and the centre passed to setLoadRect.
                    int[] viewLoc = Tools.getRelativeLoc(activity.homePager, dv);
                    // Paging stays off for the whole drag so the page under the finger stays
                    // fixed; ENDED turns it back on.
                    activity.pager.setPagingEnabled(false);
                    activity.homePager.setPagingEnabled(false);

                    //setup virtual grid target view with dragged view's load rect and tag
                    VG.enableGrid(true);
                    VG.invalidate();
                    VG.setDrawable((((AppIconView) dv.findViewById(R.id.home_item_icon)).getDrawable()), false);
                    int left, top, right, bottom;
                    left = viewLoc[0];
                    top = viewLoc[1];
                    right = left + dv.getWidth();
                    bottom = top + dv.getHeight();
                    VG.drawThisRect(new Rect(left,top,right,bottom));
                    // setLoadRect gets the view's height, its centre and its app index parsed from
                    // the tag; a view 80 wide and 96 high at (40,200) gives centre (80,248).
                    VG.setLoadRect(dv.getHeight(), viewLoc[0] + dv.getWidth() / 2, viewLoc[1] + dv.getHeight() / 2, Integer.parseInt(dv.getTag().toString()), 1);

                    // Hiding is posted to the view's queue, so it runs after this callback
                    // returns.
                    dv.post(new Runnable() {
                        @Override
                        public void run() {
                            dv.setVisibility(View.INVISIBLE);

                        }
                    });

                    //show move to trash target
                    if(Properties.appProp.shouldHideOnHome(activity)){
                        v.findViewById(R.id.trash_icon).post(new Runnable() {
                            @Override
                            public void run() {
                                v.findViewById(R.id.trash_icon).setVisibility(View.VISIBLE);
                            }
                        });
                    }else {
                        SetupLayouts.setUpActionBar(3, activity);
                        activity.actionBar.getCustomView().findViewById(R.id.trash_can).setOnDragListener(new AppDragListener(activity));
                    }
                    //show indicator view
                    v.findViewById(R.id.move_down_icon).post(new Runnable() {
                        @Override
                        public void run() {
                            v.findViewById(R.id.move_down_icon).setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;

            // DROP reaches only the view under the finger. The status flags are set here
            // synchronously, before the posted runnable that acts on them.
            case DragEvent.ACTION_DROP:
                dv = (View) event.getLocalState();
                dv.post(new Runnable() {
                    @Override
                    public void run() {}});

                VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
                // The margins of these params become the saved location in the non-folder branch.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dv.getLayoutParams();

                //track status of action
                if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                    deletedItem = true;
                }
                // -2 marks a drop on a page indicator until the posted runnable stores the parsed
                // page number.
                if (v.getTag() != null && v.getTag().toString().contains("i")) {
                    movedToPage = -2;
                }

                // check drop target
                if (v instanceof ImageView) {
                    dv.post(new Runnable() {
                        @Override
                        public void run() {

                            if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                                Log.d("LL","delete icon");
                                trashHighlight();
                                dv.setVisibility(View.INVISIBLE);
                                deleteCurrentApp(true);
                                trashUnhighlight();
                            } else if (v.getTag() != null && v.getTag().toString().contains("i")) {
                                // The tag is "i" followed by the page number, so "i2" gives page
                                // 2.
                                int page = Integer.valueOf(v.getTag().toString().substring(1));
                                Log.d("LL","indecator drop into page " + page);
                                moveToPage(page);
                                movedToPage = page;
                            }
                        }
                    });
                } else if (v.getId() == R.id.float_hold_bg) {

                    if (folderEdgeDetect(event)) {
                        addedToFolder = true;
                        // The app record must be read before deleteCurrentApp removes it, because
                        // both find it by the dragged view's tag.
                        HomeSerializableApp a = getCurrentAppPackageData();
                        // The old folder view, found by the tag "folder" plus its number, is
                        // removed so makeAndAddFolderView can add one built from the updated
                        // record.
                        activity.getHomePageAt(activity.homePager.getCurrentItem()).removeView(activity.getHomePageAt(activity.homePager.getCurrentItem()).findViewWithTag("folder" + folderNum));
                        FolderSerializableItem fsi = addToFolder(folderNum, a);
                        // When addToFolder returns null the folder view is not rebuilt and the app
                        // is not deleted.
                        if (fsi != null) {
                            fsi.makeAndAddFolderView(folderNum, activity.homePager.getCurrentItem(), new HomePageFolderClickListener(activity), new HomePageFolderLongPress(activity), activity);
                            deleteCurrentApp(true);
                        }
                    } else {
                        //the actual dropped point
                        if (Properties.homePageProp.gridSnap) {
                            rectToDraw = VG.touchingWhatRect((int) event.getX(), (int) event.getY());
                            VG.drawThisRect(rectToDraw);
                            lp.leftMargin = (rectToDraw.left + (rectToDraw.width() / 2) - (Properties.homePageProp.iconSize / 2));
                            lp.topMargin = (rectToDraw.top + (rectToDraw.height() / 2) - Properties.homePageProp.iconSize / 2);
                        } else {
                            // Without snap the view is centred on the drop point.
                            lp.leftMargin = ((int) event.getX() - (dv.getWidth() / 2));
                            lp.topMargin = ((int) event.getY() - dv.getHeight() / 2);
                        }

                        dv.setLayoutParams(lp);

                        //reshow icon if not deleted or moved elsewhere
                        if (!deletedItem && movedToPage == -1 && !addedToFolder) {

                            dv.post(new Runnable() {
                                @Override
                                public void run() {
                                    dv.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        //save the drop
                        dv = (View) event.getLocalState();
                        // The stored entry at the view's tag index gets the margins and is saved,
                        // then its paddings are reapplied for the current label setting; nothing
                        // is saved when the page has no app list.
                        HomeSerializable ob = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
                        if (ob != null && ob.apps != null) {
                            ob.apps.get((int) dv.getTag()).setLocation(lp.leftMargin, lp.topMargin, activity);
                            SerializerTools.serializeHome(activity.homePager.getCurrentItem(), ob, activity.getOrientationString(true), activity);
                            ob.apps.get((int) dv.getTag()).applyPaddings((RelativeLayout) dv,activity,Properties.homePageProp.showLabel);
                        }
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:

                // ENDED reaches every view that took part, so each view detaches this listener
                // from itself.
                v.setOnDragListener(null);


                //switch to the page the item was moved to
                if (movedToPage != -1) {
                    if (v.getTag() != null && v.getTag().toString().contains("i")) {
                        int page = Integer.valueOf(v.getTag().toString().substring(1));
                        if (page == movedToPage) {
                            activity.homePager.setCurrentItem(movedToPage);
                        }
                    }
                }
                //Cleanup
                if (v.getId() == R.id.float_hold_bg) {
                    Log.d("LL","end main");
                    VG.enableGrid(false);
                    SetupLayouts.setUpActionBar(1, activity);
                    dv = (View) event.getLocalState();
                    activity.pager.setPagingEnabled(true);
                    activity.homePager.setPagingEnabled(true);
                    //reshow icon if not deleted or moved elsewhere
                    if (!deletedItem && movedToPage == -1 && !addedToFolder) {
                        dv.post(new Runnable() {
                            @Override
                            public void run() {
                                dv.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    if (VG.findViewById(R.id.float_hold_bg) != null) {
                        VG.removeView(VG.findViewById(R.id.float_hold_bg));
                    }

                    // Cleared so a folder bitmap from this drag does not carry into the next one.
                    folderTempBitmap = null;
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                // EXITED undoes ENTERED: trash loses its highlight, and an indicator gets its
                // default image and a transparent background.
                if (v instanceof ImageView) {
                    if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                        trashUnhighlight();
                    }else if(v.getTag() != null && v.getTag().toString().contains("i") ){
                        Log.d("LL","indecator exited");
                        ((ImageView)v).setImageResource(R.drawable.ic_pageindicator_default);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }else if (v.getId() == R.id.float_hold_bg) {
                    Log.d("LL","exited home screen");
                    // Leaving the holding surface closes any open folder edit popup and clears the
                    // reference.
                    if (activity.editFolder != null) {
                        activity.editFolder.dismissPopupWindow();
                        activity.editFolder = null;
                    }
                }else if(v.getId() == R.id.move_down_icon){
                    Log.d("LL","side targets exit");
                    // Indicators are hidden on leaving the side column only below Android N; on N
                    // and later they are hidden when the finger enters the holding surface
                    // instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        hideIndicators();
                    }
                }
                //reload data captured in handler so next stream data is new
                dv = (View) event.getLocalState();

                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                if (v instanceof ImageView) {
                    if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                        trashHighlight();
                    }else if(v.getTag() != null && v.getTag().toString().contains("i") ){
                        // Entering an indicator shows the indicator column, sets inIndicator and
                        // highlights that page's image in grey.
                        showIndicators();
                        inIndicator = true;

                        Log.d("LL","indecator entered");
                        ((ImageView)v).setImageResource(R.drawable.ic_pageindicator_current);
                        v.setBackgroundColor(Color.GRAY);

                        if (activity.editFolder != null) {
                            activity.editFolder.dismissPopupWindow();
                            activity.editFolder = null;
                        }
                    }
                }else if (v.getId() == R.id.float_hold_bg) {
                    Log.d("LL","entered home screen");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        hideIndicators();
                    }
                }else if(v.getId() == R.id.move_down_icon){
                    // Entering the side column shows the indicators and closes any folder edit
                    // popup.
                    showIndicators();
                    if (activity.editFolder != null) {
                        activity.editFolder.dismissPopupWindow();
                        activity.editFolder = null;
                    }
                }
                break;
        }
        // True is returned for every action because Android stops sending the rest of the drag to
        // a view that returns false from STARTED.
        return true;
    }

    /**
     * Appends a copy of the app's label, name and cpAppName, marked as not a shortcut, to folder
     * folderNum of the current page's stored folders, and writes the whole folder set back. The
     * icon is copied as base64 only when the app has a custom icon location. Returns the updated
     * folder item, or null with nothing written when the page has no folder records.
     */
    private FolderSerializableItem addToFolder(int folderNum, HomeSerializableApp a) {

        FolderSerializable ob = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
        if (ob != null) {
            FolderSerializableItem f = ob.folders.get(folderNum);
            FolderSerializableApp fa = new FolderSerializableApp();
            fa.appLabel = a.appLabel;
            fa.appName = a.appName;
            fa.cpAppName = a.cpAppName;
            fa.shortcut = false;
            if (a.customIconLocation != null) {
                fa.appIcon = a.getIconBase64(activity);
            }
            f.apps.add(fa);
            SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), ob, activity.getOrientationString(true), activity);
            return f;
        }
        return null;
    }

    @Override
    void moveToPage(int page){
        Log.d("LL", "moveToPage");

        if (activity.editFolder != null) {
            activity.editFolder.dismissPopupWindow();
            activity.editFolder = null;
        }

        HomeSerializableApp currentApp = getCurrentAppPackageData();

        HomeSerializable ob = SerializerTools.loadHomeSerializable(page,activity.getOrientationString(true), activity);
        if (ob == null){
            ob = new HomeSerializable();
        }
        if (ob.apps == null){
            ob.apps = new HomeAppList();
        }

        if (currentApp != null) {
            Point p = LauncherHandler.getXYPositionToAddObject(activity,page);
            currentApp.setLocation(p.x,p.y,activity);
            ob.apps.add(currentApp);
            SerializerTools.serializeHome(page, ob,activity.getOrientationString(true), activity);
            currentApp.makeAndAddAppView(null, null,ob.apps.size() - 1, activity.getHomePageAt(page), activity);
            deleteCurrentApp(false);
        }
    }

    /**
     * Removes the app at the dragged view's tag index from the current page's record, by remove or
     * removeDontDelete as deleteFromApps chooses, saves the record and removes the view. Later
     * views are retagged down by one so tags keep matching list indexes: removing tag 2 of five
     * apps leaves four, and the loop retags 3 to 2 and 4 to 3.
     */
    private void deleteCurrentApp(boolean deleteFromApps) {

        // The DISAPPEARING animation is off while the view is removed and retagged, and is turned
        // back on at the end.
        VG.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);
        HomeSerializable ob = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(),activity.getOrientationString(true), activity);
        if (ob != null && ob.apps != null) {
            int tag = (int) dv.getTag();
            if (deleteFromApps) {
                ob.apps.remove(tag);
            } else {
                ob.apps.removeDontDelete(tag);
            }
            SerializerTools.serializeHome(activity.homePager.getCurrentItem(), ob, activity.getOrientationString(true), activity);
            VG.removeView(dv);
            // The bound is size + 1 because the list has just lost one entry, so the old last tag
            // equals the new size.
            for (int i = (int) dv.getTag() + 1; i < ob.apps.size() + 1; i++) {
                VG.findViewWithTag(i).setTag(i - 1);
            }
        }
        VG.getLayoutTransition().enableTransitionType(LayoutTransition.DISAPPEARING);
    }

    /**
     * Looks up the dragged app's record in the current page by its tag index; it returns null only
     * when the page has no stored record.
     */
    private HomeSerializableApp getCurrentAppPackageData() {

        HomeSerializable ob = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
        if (ob != null) {
            int tag = (int) dv.getTag();
            return ob.apps.get(tag);
        }
        return null;
    }
}
