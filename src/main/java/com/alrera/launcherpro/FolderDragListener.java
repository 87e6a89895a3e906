/*
 * Moves, deletes or relocates a home-screen folder while the user drags it, driven by the drag
 * events delivered to each view this listener is attached to. A drag start on the float_hold_bg
 * view freezes both pagers, turns on the page grid and shows the trash and move-down targets.
 * Drops then either delete the folder, hand it to another page, or save its new margins. Each
 * branch reloads the page's folder file, edits it and serializes it back. The folder's index comes
 * from the dragged view's "folderN" tag, so tags and list order must stay in step. VG,
 * deletedItem, movedToPage and inIndicator are shared with DragListener and carry state from the
 * drop to the drag end.
 */
package com.alrera.launcherpro;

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

import java.util.ArrayList;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.Tools;

/**
 * One instance is attached per target view, and the instance on float_hold_bg keeps the dragged
 * view and the page across all events of one drag.
 */
public class FolderDragListener extends DragListener implements View.OnDragListener {
    /**
     * The dragged folder view, taken from the drag's local state; it is re-read in several events
     * so that callbacks which fire first still have it.
     */
    private View dragView;
    /**
     * Reused scratch rectangle, so location events do not allocate a new Rect each time.
     */
    private Rect appRect = new Rect();

    /**
     * VG is bound to the page shown at creation; DRAG_STARTED and DROP read it again, because the
     * visible page may have changed since.
     */
    FolderDragListener(MainActivity activity) {
        super(activity);
        VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
    }

    @Override
    public boolean onDrag(final View v, DragEvent event) {
        FolderSerializableItem folder = null;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                System.out.println("start");
                // The local state is the folder view that began the drag; every later branch reads
                // its tag to find the folder's index.
                dragView = (View) event.getLocalState();
                VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
                // Only the full-page background sets up the drag UI, so this happens once per drag
                // even though every registered target receives DRAG_STARTED.
                if (v.getId() == R.id.float_hold_bg) {
                    // Location is relative to homePager, the same frame the grid draws in, so the
                    // outline starts exactly over the folder.
                    final int[] loc = Tools.getRelativeLoc(activity.homePager, dragView);
                    activity.pager.setPagingEnabled(false);
                    activity.homePager.setPagingEnabled(false);
                    VG.enableGrid(true);
                    VG.invalidate();
                    VG.setDrawable(((AppIconView) dragView.findViewById(R.id.home_item_icon)).getDrawable(), false);
                    VG.drawThisRect(new Rect(loc[0], loc[1], loc[0] + dragView.getWidth(), loc[1] + dragView.getHeight()));
                    // The number after "folder" in the tag is the folder's index; for example
                    // "folder3" gives 3.
                    VG.setLoadRect(dragView.getHeight(), loc[0] + dragView.getWidth() / 2, loc[1] + dragView.getHeight() / 2, Integer.parseInt(dragView.getTag().toString().replace("folder", "")), 3);
                    // Hiding is posted rather than done at once, so the view is hidden after the
                    // current event has been handled.
                    dragView.post(new Runnable() {
                        @Override
                        public void run() {
                            dragView.setVisibility(View.INVISIBLE);
                        }
                    });
                    //show trash can
                    if (Properties.appProp.shouldHideOnHome(activity)) {
                        v.findViewById(R.id.trash_icon).post(new Runnable() {
                            @Override
                            public void run() {
                                v.findViewById(R.id.trash_icon).setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        //show trash can in the action bar
                        SetupLayouts.setUpActionBar(3, activity);
                        // Without the trash icon inside v, the trash target lives in the action
                        // bar set up in mode 3, and it gets its own listener so drops on it arrive
                        // here.
                        activity.actionBar.getCustomView().findViewById(R.id.trash_can).setOnDragListener(new FolderDragListener(activity));
                    }
                    //show move down
                    v.findViewById(R.id.move_down_icon).post(new Runnable() {
                        @Override
                        public void run() {
                            v.findViewById(R.id.move_down_icon).setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                System.out.println("entered");
                if (v instanceof ImageView) {
                    if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                        trashHighlight();
                    } else if (v.getTag() != null && v.getTag().toString().contains("i")) {
                        showIndicators();
                        Log.d("LL", "indecator entered");
                        inIndicator = true;
                        ((ImageView) v).setImageResource(R.drawable.ic_pageindicator_current);
                        v.setBackgroundColor(Color.GRAY);
                        // An open folder popup is closed once the drag reaches an indicator or the
                        // move-down target, so it does not stay over the page being left.
                        if (activity.editFolder != null) {
                            activity.editFolder.dismissPopupWindow();
                            activity.editFolder = null;
                        }
                    }

                } else if (v.getId() == R.id.float_hold_bg) {
                    Log.d("LL", "entered home screen");
                    // On Android N and later the indicators are hidden when the drag comes back
                    // onto the page; on older versions that is done when leaving move_down_icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        hideIndicators();
                    }
                } else if (v.getId() == R.id.move_down_icon) {
                    showIndicators();
                    if (activity.editFolder != null) {
                        activity.editFolder.dismissPopupWindow();
                        activity.editFolder = null;
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (v.getId() == R.id.float_hold_bg) {
                    if (dragView == null) {
                        dragView = (View) event.getLocalState();
                    }
                    // With grid snap, the cell under the pointer is outlined; otherwise the
                    // folder's own rectangle is centred on the pointer.
                    if (Properties.homePageProp.gridSnap) {
                        appRect = viewToRect(dragView, appRect);
                        Rect target = VG.touchingWhatRect((int) event.getX(), (int) event.getY());
                        VG.drawThisRect(target);
                    } else {
                        appRect = viewToRect(dragView, appRect);
                        appRect.offsetTo((int) event.getX() - (appRect.width() / 2), (int) event.getY() - (appRect.height() / 2));
                        VG.drawThisRect(appRect);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                if (v instanceof ImageView) {
                    if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                        trashUnhighlight();
                    } else if (v.getTag() != null && v.getTag().toString().contains("i")) {
                        Log.d("LL", "indecator exited");
                        ((ImageView) v).setImageResource(R.drawable.ic_pageindicator_default);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else if (v.getId() == R.id.float_hold_bg) {
                    Log.d("LL", "exited home screen");
                    if (activity.editFolder != null) {
                        activity.editFolder.dismissPopupWindow();
                        activity.editFolder = null;
                    }
                } else if (v.getId() == R.id.move_down_icon) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        hideIndicators();
                    }
                    Log.d("LL", "side targets exit");
                }
                // The dragged view is restored from the local state at every exit, so any branch
                // that reads dragView afterwards has it.
                dragView = (View) event.getLocalState();
                break;
            case DragEvent.ACTION_DROP:
                System.out.println("drop");
                // The folder is looked up before any branch, so a drop on the page itself can
                // update and save the same loaded file.
                int folderNum = Integer.parseInt(dragView.getTag().toString().replace("folder", ""));
                FolderSerializable fs = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
                if (fs != null) {
                    folder = fs.folders.get(folderNum);
                }
                if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                    deletedItem = true;
                }
                if (v.getTag() != null && v.getTag().toString().contains("i")) {
                    // -2 marks a pending page move until the posted runnable stores the real page
                    // number; any value other than -1 keeps the view hidden later.
                    movedToPage = -2;
                }
                if (v instanceof ImageView) {
                    // The trash and page work is posted to the dragged view's queue, so it runs
                    // after this drop event has returned.
                    dragView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                                trashHighlight();
                                dragView.setVisibility(View.GONE);
                                // The view is removed from the page and the folder from the saved
                                // file before the trash highlight is cleared.
                                deleteCurrentFolder();
                                trashUnhighlight();
                            } else if (v.getTag() != null && v.getTag().toString().contains("i")) {
                                // For example a tag of "i2" gives page 2, which is also kept in
                                // movedToPage so that DRAG_ENDED can switch to it.
                                int page = Integer.valueOf(v.getTag().toString().substring(1));
                                Log.d("LL", "indecator drop into page " + page);
                                moveToPage(page);
                                movedToPage = page;
                            }
                        }
                    });
                } else if (v.getId() == R.id.float_hold_bg) {
                    dragView = (View) event.getLocalState();
                    VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) dragView.getLayoutParams();
                    if (Properties.homePageProp.gridSnap) {
                        Rect target = VG.touchingWhatRect((int) event.getX(), (int) event.getY());
                        VG.drawThisRect(target);
                        // Snapping centres the icon in the target cell: a cell at left 100 with
                        // width 200 and an iconSize of 96 gives 100 + 100 - 48 = 152.
                        p.leftMargin = target.left + (target.width() / 2) - (Properties.homePageProp.iconSize / 2);
                        p.topMargin = target.top + (target.height() / 2) - (Properties.homePageProp.iconSize / 2);
                    } else {
                        // Without snapping the view is centred on the drop point: x 400 with a
                        // view width of 120 gives a left margin of 340.
                        p.leftMargin = (int) event.getX() - (dragView.getWidth() / 2);
                        p.topMargin = (int) event.getY() - (dragView.getHeight() / 2);
                    }
                    dragView.setLayoutParams(p);
                    //double check
                    if (!deletedItem && movedToPage == -1) {
                        dragView.post(new Runnable() {
                            @Override
                            public void run() {
                                dragView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    dragView = (View) event.getLocalState();
                    // The margins just applied are also written to the folder entry, so the layout
                    // survives a reload of the page.
                    if (folder != null) {
                        folder.setLocation(p.leftMargin, p.topMargin, activity);
                        SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), fs, activity.getOrientationString(true), activity);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                System.out.println("end");
                // Each target detaches itself when the drag ends, so a later drag must register
                // its listeners again.
                v.setOnDragListener(null);
                // Only the indicator whose page matches movedToPage switches the pager, so the
                // page changes once even though every indicator receives the end event.
                if (movedToPage != -1 && v.getTag() != null && v.getTag().toString().contains("i") && Integer.valueOf(v.getTag().toString().substring(1)) == movedToPage) {
                    activity.homePager.setCurrentItem(movedToPage);
                }
                if (v.getId() == R.id.float_hold_bg) {
                    VG.enableGrid(false);
                    // The pagers, grid and action bar are restored on the background's end event,
                    // which arrives whether or not a drop happened.
                    SetupLayouts.setUpActionBar(1, activity);
                    dragView = (View) event.getLocalState();
                    activity.pager.setPagingEnabled(true);
                    activity.homePager.setPagingEnabled(true);

                    //double check
                    if (!deletedItem && movedToPage == -1) {
                        dragView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (dragView != null) {
                                    dragView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    // The temporary float_hold_bg overlay is removed from the page; a missing
                    // overlay raises an exception that is swallowed here.
                    try {
                        VG.findViewById(R.id.float_hold_bg).setOnDragListener(null);
                        VG.removeView(VG.findViewById(R.id.float_hold_bg));
                    } catch (Exception ee) {
                    }
                }
                break;
            default:
                System.out.println("misc");
        }

        return true;
    }

    /**
     * The folder is appended to the target page's file, placed at a free position there, saved,
     * and its view is built on that page. Only after that is it deleted from the current page. If
     * either file is missing, an empty FolderSerializable with an empty list takes its place.
     */
    @Override
    void moveToPage(int newPage) {
        if (activity.editFolder != null) {
            activity.editFolder.dismissPopupWindow();
            activity.editFolder = null;
        }
        int folderNum = Integer.parseInt(dragView.getTag().toString().replace("folder", ""));
        FolderSerializable tempFolder = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
        FolderSerializable newFolder = SerializerTools.loadFolderSerializable(newPage, activity.getOrientationString(true), activity);
        if (newFolder == null) {
            newFolder = new FolderSerializable();
        }
        if (newFolder.folders == null) {
            newFolder.folders = new ArrayList<>();
        }
        if (tempFolder != null) {
            newFolder.folders.add(tempFolder.folders.get(folderNum));
            Point p = LauncherHandler.getXYPositionToAddObject(activity, newPage);
            newFolder.folders.get(newFolder.folders.size() - 1).setLocation(p.x, p.y, activity);
            SerializerTools.serializeFolder(newPage, newFolder, activity.getOrientationString(true), activity);
            // The new view's index is the last position in the target list, matching the "folderN"
            // tag scheme used by the page.
            newFolder.folders.get(newFolder.folders.size() - 1).makeAndAddFolderView(newFolder.folders.size() - 1, newPage, new HomePageFolderClickListener(activity), new HomePageFolderLongPress(activity), activity);
            deleteCurrentFolder();
        }
    }

    /**
     * Removes the dragged folder from the current page's file and view. It also renumbers the
     * other folder views' tags so each still matches its list index.
     */
    private void deleteCurrentFolder() {
        int folderNum = Integer.parseInt(dragView.getTag().toString().replace("folder", ""));
        FolderSerializable tempFolder = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
        if (tempFolder != null) {
            // Deleting the last folder shifts no index, so renumbering is skipped. Otherwise, with
            // five folders and index 2 deleted, "folder3" becomes "folder2" and "folder4" becomes
            // "folder3", while lower tags keep their value.
            if (folderNum != tempFolder.folders.size() - 1) {
                int removed = 0;
                try {
                    for (int i = 0; i < tempFolder.folders.size(); i++) {
                        if (i == folderNum) {
                            removed++;
                        } else {
                            VG.findViewWithTag("folder" + i).setTag("folder" + (i - removed));
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                Log.d("LL", "the last folder");
            }
            // The entry is removed after the tags are renumbered, and the file is saved before the
            // view is taken off the page.
            tempFolder.folders.remove(folderNum);
            SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), tempFolder, activity.getOrientationString(true), activity);
            Log.d("LL", "folderNum:" + folderNum);
            VG.removeView(dragView);
        }
    }
}
