package com.alrera.launcherpro;

import android.os.AsyncTask;

import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

//Needed to save dynamic grids to folder upon completion of long drag
public class FolderGridItemDropListener implements DynamicGridView.OnDropListener {
    /**
     * The pageFolder passed to the constructor is not stored; the field is loaded again on each
     * drop.
     */
    int folderNum;
    private FolderSerializable pageFolder;
    private FolderGridAdapter listener;
    private DynamicGridView grid;
    MainActivity activity;

    public FolderGridItemDropListener(FolderGridAdapter listener, int folderNum, DynamicGridView grid, FolderSerializable pageFolder, MainActivity activity) {
        this.listener = listener;
        this.folderNum = folderNum;
        this.grid = grid;
        this.activity = activity;
    }

    @Override
    public void onActionDrop() {
        // Edit mode ends before saving, so the adapter order read in the background is the final
        // one.
        grid.stopEditMode();

        // Loading and saving the folder file run off the UI thread; view changes wait for
        // onPostExecute.
        new AsyncTask<Integer, Void, Void>() {

            @Override
            protected Void doInBackground(Integer... arg) {
                if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
                    pageFolder = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
                } else {
                    pageFolder = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
                }
                // The folder's app list is replaced with the adapter's current order; this fails
                // if nothing is saved for the page.
                pageFolder.folders.get(folderNum).apps = listener.getItemsAsSerializableApps();
                if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
                    SerializerTools.serializeFolder(0, pageFolder, "DRAWER", activity);
                } else {
                    SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), pageFolder, activity.getOrientationString(true), activity);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void arg) {
                super.onPostExecute(arg);
                // The drawer and home checks run again here, so changing pages during the save
                // picks a different branch than the one used for saving.
                if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
                    activity.loadDrawerFolderIcons();
                    activity.drawerAdapter.notifyDataSetChanged();
                } else {
                    FolderSerializableItem folderItem = pageFolder.folders.get(folderNum);
                    // The old home folder view is removed by its "folderN" tag and rebuilt at the
                    // same index, so its preview shows the new order.
                    activity.getHomePageAt(activity.homePager.getCurrentItem()).removeView(activity.getHomePageAt(activity.homePager.getCurrentItem()).findViewWithTag("folder" + folderNum));
                    folderItem.makeAndAddFolderView(folderNum, activity.homePager.getCurrentItem(), new HomePageFolderClickListener(activity), new HomePageFolderLongPress(activity), activity);
                }
            }
        }.execute();

    }
}
