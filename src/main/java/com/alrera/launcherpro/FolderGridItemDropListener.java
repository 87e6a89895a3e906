/*
 * Saves a folder's new app order after the user rearranges its grid by dragging. The folder file
 * is rewritten off the UI thread, then the drawer icons or the home-page folder view are rebuilt.
 */
package com.alrera.launcherpro;

import android.os.AsyncTask;

import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

//Needed to save dynamic grids to folder upon completion of long drag
public class FolderGridItemDropListener implements DynamicGridView.OnDropListener {
    int folderNum;
    private FolderSerializable pageFolder;
    private FolderGridAdapter adapter;
    private DynamicGridView grid;
    MainActivity activity;

    public FolderGridItemDropListener(FolderGridAdapter adapter, int folderNum, DynamicGridView grid, FolderSerializable pageFolder, MainActivity activity) {
        this.adapter = adapter;
        this.folderNum = folderNum;
        this.grid = grid;
        this.activity = activity;
    }

    @Override
    public void onActionDrop() {
        // Edit mode ends first, so the adapter's item order is final before it is read for saving.
        grid.stopEditMode();

        // Loading and saving the folder file run off the UI thread; view changes wait for
        // onPostExecute. The page is read once here, so a page change during the save leaves
        // both on the page of the drop.
        final boolean drawer = activity.pager.getCurrentItem() == Properties.drawerLocation;
        final int page = activity.homePager.getCurrentItem();
        new AsyncTask<Integer, Void, Void>() {

            @Override
            protected Void doInBackground(Integer... arg) {
                if (drawer) {
                    pageFolder = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
                } else {
                    pageFolder = SerializerTools.loadFolderSerializable(page, activity.getOrientationString(true), activity);
                }
                // The folder's saved app list is replaced entirely with the adapter's current
                // order.
                pageFolder.folders.get(folderNum).apps = adapter.getItemsAsSerializableApps();
                if (drawer) {
                    SerializerTools.serializeFolder(0, pageFolder, "DRAWER", activity);
                } else {
                    SerializerTools.serializeFolder(page, pageFolder, activity.getOrientationString(true), activity);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void arg) {
                super.onPostExecute(arg);
                // Drawer folders are refreshed through the drawer adapter. A home folder's view is
                // found by its "folderN" tag, removed, and rebuilt at the same index from the
                // saved entry.
                if (drawer) {
                    activity.loadDrawerFolderIcons();
                    activity.drawerAdapter.notifyDataSetChanged();
                } else {
                    FolderSerializableItem folderItem = pageFolder.folders.get(folderNum);
                    activity.getHomePageAt(page).removeView(activity.getHomePageAt(page).findViewWithTag("folder" + folderNum));
                    folderItem.makeAndAddFolderView(folderNum, page, new HomePageFolderClickListener(activity), new HomePageFolderLongPress(activity), activity);
                }
            }
        }.execute();

    }
}
