/*
 * Handles a long press on an app inside an open folder grid. It swaps the folder's title for an
 * action bar showing the pressed app's icon and label, records that app as the picked item, and
 * puts the grid into edit mode at that position. The bar's buttons cancel the edit, remove the
 * app, or open a bottom-sheet menu to edit it, move it to the home screen, or take it out of the
 * folder. Removal updates the grid adapter, the stored folder and either the drawer or the current
 * home page, then restores the title. The same position indexes both the adapter and the stored
 * app list, so the two must be in the same order.
 */
package com.alrera.launcherpro;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.cocosw.bottomsheet.BottomSheet;
import com.alrera.launcher.R;
import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableShortcut;
import fenrafen.SerializerTools;

import tools.SortTool;

public class FolderGridItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private DynamicGridView GV;
    private FolderGridAdapter gridAdapter;
    /**
     * Index of this folder in the loaded FolderSerializable's folders list; every lookup here
     * re-reads the folder through this index.
     */
    int folderNum;

    /**
     * The folder's label view, hidden while the edit bar is shown and made visible again by
     * cancelEdit.
     */
    private TextView titleView;
    private LinearLayoutCompat titleHolder;

    MainActivity activity;
    /**
     * May be null when the folder is shown in a popup rather than its own activity; the menu then
     * falls back to the main activity as its context.
     */
    FolderActivity folderActivity;

    public FolderGridItemLongClickListener(DynamicGridView GridView, int folderNum, FolderGridAdapter gridAdapter, LinearLayoutCompat titleHolder, MainActivity a, FolderActivity fa) {
        GV = GridView;
        // Items in edit mode are moved without the wobble animation.
        GV.setWobbleInEditMode(false);
        this.folderNum = folderNum;
        this.gridAdapter = gridAdapter;
        this.titleHolder = titleHolder;
        titleView=(TextView)titleHolder.findViewById(R.id.folder_holder_label);
        activity=a;
        folderActivity=fa;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
        // A bar left from an earlier long press is removed first, so at most one folder_bar sits
        // in the title holder.
        if (titleHolder.findViewById(R.id.folder_bar) != null) {
            titleHolder.removeView(titleHolder.findViewById(R.id.folder_bar));
        }
        RelativeLayout bar = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.folder_bar, null);
        // With auto color, the three icons and the label are tinted black only on the light theme
        // and keep their layout colors on the dark one; without it, the user's folder label color
        // goes on all four.
        if (Properties.folderProp.autoColor) {
            if(!Properties.appProp.darkTheme) {
                ((ImageView)bar.findViewById(R.id.menu_iv)).setColorFilter(Color.BLACK);
                ((ImageView)bar.findViewById(R.id.delete_iv)).setColorFilter(Color.BLACK);
                ((ImageView)bar.findViewById(R.id.cancelEdit)).setColorFilter(Color.BLACK);
                ((TextView)bar.findViewById(R.id.app_label)).setTextColor(Color.BLACK);
            }
        } else {
            ((ImageView)bar.findViewById(R.id.menu_iv)).setColorFilter(Properties.folderProp.folderlabelcolor);
            ((ImageView)bar.findViewById(R.id.delete_iv)).setColorFilter(Properties.folderProp.folderlabelcolor);
            ((ImageView)bar.findViewById(R.id.cancelEdit)).setColorFilter(Properties.folderProp.folderlabelcolor);
            ((TextView)bar.findViewById(R.id.app_label)).setTextColor(Properties.folderProp.folderlabelcolor);
        }
        titleView.setVisibility(View.GONE);
        titleHolder.addView(bar);
        // The bar's icon and label come from the stored folder at the pressed position, not from
        // the grid view.
        FolderSerializableItem folder = FolderSerializable.getFolder(activity).folders.get(folderNum);
        ((ImageView)bar.findViewById(R.id.app_icon)).setImageDrawable(folder.apps.get(pos).getIcon(activity));
        ((TextView)bar.findViewById(R.id.app_label)).setText(folder.apps.get(pos).appLabel);
        ((ImageView)bar.findViewById(R.id.cancelEdit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelEdit();
            }
        });
        ((ImageView)bar.findViewById(R.id.delete_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCurrentApp(pos);
            }
        });
        ((ImageView)bar.findViewById(R.id.menu_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Folder data is loaded again at click time instead of reusing the folder read at
                // long press.
                FolderSerializableItem folder = FolderSerializable.getFolder(activity).folders.get(folderNum);
                BottomSheet.Builder sheet = new BottomSheet.Builder(folderActivity != null ? folderActivity : activity)
                        .title(folder.apps.get(pos).appLabel)
                        .sheet(R.menu.folder_item_menu);
                sheet.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == R.id.appEdit) {
                            // A new EditItem is kept on the main activity and given the adapter's
                            // current apps; the bar is closed right after the edit popup is
                            // opened.
                            activity.editFolder = new EditItem(activity);
                            activity.editFolder.openEditPopupForAppInFolder(gridAdapter, gridAdapter.getItemsAsSerializableApps(), pos, folderNum, folderActivity);
                            cancelEdit();
                        } else if (which == R.id.moveToHome) {
                            // The app is queued for the home screen, or written there as a
                            // shortcut, before removal, because addAppToHome reads the adapter at
                            // pos and removal shifts later items down.
                            addAppToHome(pos);
                            removeCurrentApp(pos);
                        } else if (which == R.id.removeFromFolder) {
                            removeCurrentApp(pos);
                        }
                    }
                });
                if(Properties.appProp.darkTheme)
                    sheet.darkTheme();
                sheet.build().show();
            }
        });
        // Records the pressed app as MainActivity.pacPicked before the grid enters edit mode at
        // the same position.
        folderItemDragStart(folderNum, pos, activity);
        GV.startEditMode(pos);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }


    /**
     * Builds a Pac from the stored folder app at pos, with its icon, app name, label and component
     * name, and stores it as the shared picked item.
     */
    public static void folderItemDragStart(int folderNum, int pos, MainActivity activity){
        FolderSerializableItem folder = FolderSerializable.getFolder(activity).folders.get(folderNum);
        MainActivity.pacPicked = new Pac(folder.apps.get(pos).getIcon(activity), folder.apps.get(pos).appName, folder.apps.get(pos).appLabel, folder.apps.get(pos).cpAppName);
    }

    /**
     * Removes the app at pos from the grid, the stored folder and the visible launcher, saves, and
     * closes the edit bar; the stored app at pos is still read for the drawer check before
     * appFolder.apps.remove(pos).
     */
    public void removeCurrentApp(int pos) {
        gridAdapter.remove(gridAdapter.getItem(pos));
        FolderSerializable folderPage= FolderSerializable.getFolder(activity);
        FolderSerializableItem appFolder= folderPage.folders.get(folderNum);
        // When auto-hide is on and the drawer is showing, an app leaving a folder is unhidden and
        // put back in the drawer list, but only if the Pac found has the same component name as
        // the stored app.
        if (Properties.gridProp.autoHide && (activity.pager.getCurrentItem() == Properties.drawerLocation)) {
            Pac p = MainActivity.findPac(appFolder.apps.get(pos).cpAppName, appFolder.apps.get(pos).appName);
            if (p.cpName.equals(appFolder.apps.get(pos).cpAppName)) {
                activity.hideApp(p, false);
                // The contains checks keep each Pac at most once in each list; pacs is sorted
                // again after an add and the drawer adapter is refreshed.
                if (MainActivity.hiddenPacs.contains(p)) {
                    MainActivity.hiddenPacs.remove(p);
                }
                if (!MainActivity.pacs.contains(p)) {
                    MainActivity.pacs.add(p);
                    SortTool.sortStringExchange(MainActivity.pacs);
                    activity.drawerAdapter.notifyDataSetChanged();
                }
            }
        }
        appFolder.apps.remove(pos);
        // In the drawer, the folder page is saved at index 0 under DRAWER and the drawer folder
        // icons are reloaded; on a home page, it is saved for the current page and orientation,
        // and the view tagged "folder" plus folderNum is replaced by a freshly built one.
        if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
            SerializerTools.serializeFolder(0, folderPage, "DRAWER", activity);
            activity.loadDrawerFolderIcons();
            activity.drawerAdapter.notifyDataSetChanged();
        } else {
            SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), folderPage, activity.getOrientationString(true), activity);
            activity.getHomePageAt(activity.homePager.getCurrentItem()).removeView(activity.getHomePageAt(activity.homePager.getCurrentItem()).findViewWithTag("folder" + folderNum));
            appFolder.makeAndAddFolderView(folderNum, activity.homePager.getCurrentItem(), new HomePageFolderClickListener(activity), new HomePageFolderLongPress(activity), activity);
        }
        cancelEdit();
    }

    /**
     * Calling this with no bar shown only makes the title visible again.
     */
    public void cancelEdit() {
        if (titleHolder.findViewById(R.id.folder_bar) != null) {
            titleHolder.removeView(titleHolder.findViewById(R.id.folder_bar));
        }
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Prints one line per app to standard output, each the given text, a comma and the app label.
     */
    public void printStatus(FolderSerializableItem folder, String text) {
        for (FolderSerializableApp fsa : folder.apps) {
            System.out.println(text + "," + fsa.appLabel);
        }
    }

    /**
     * Shortcuts are written straight to the current home page; apps become the picked Pac, with no
     * icon when the stored one is null, and the add-to-home popup is opened for them.
     */
    public void addAppToHome(int pos) {
        if (gridAdapter.getItemsAsSerializableApps().get(pos).shortcut) {
            saveNewShortcut(pos);
        } else {
            FolderSerializableApp addApp = gridAdapter.getItemsAsSerializableApps().get(pos);
            if(addApp.appIcon!=null)
                MainActivity.pacPicked = new Pac(addApp.getIcon(activity), addApp.appName, addApp.appLabel, addApp.cpAppName);
            else
                MainActivity.pacPicked = new Pac(null, addApp.appName, addApp.appLabel, addApp.cpAppName);
            LauncherHandler.popupAddToHome(activity);
        }
    }
    /**
     * Copies the folder shortcut's intent, label and pinned shortcut ids into a new home shortcut,
     * places it at the slot LauncherHandler picks, saves it on the current home page for the
     * current orientation, then builds its view there.
     */
    void saveNewShortcut(int pos){
        FolderSerializableApp addShortcut = gridAdapter.getItemsAsSerializableApps().get(pos);
        HomeSerializableShortcut newShortcut = new HomeSerializableShortcut();
        newShortcut.intent=addShortcut.appName;
        newShortcut.label=addShortcut.appLabel;
        newShortcut.pinnedShortcutID=addShortcut.pinnedShortcutID;
        newShortcut.pinnedShortcutPackageName=addShortcut.pinnedShortcutPackageName;
        Point xy=LauncherHandler.getXYPositionToAddObject(activity,-1);
        newShortcut.setLocation(xy.x,xy.y,activity);
        newShortcut.setIcon(addShortcut.getIcon(activity),activity);

        // Loading, appending and saving all use the same page and orientation key, and happen
        // before the view is built.
        HomeSerializable s= SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(),activity.getOrientationString(true),activity);
        s.shortcuts.add(newShortcut);
        SerializerTools.serializeHome(activity.homePager.getCurrentItem(),s,activity.getOrientationString(true),activity);

        // The new shortcut was appended last, so its index is size minus one; with 3 shortcuts
        // before adding, shortcutIndex is 3.
        int shortcutIndex=s.shortcuts.size()-1;
        newShortcut.makeAndAddAppView(null,null,shortcutIndex,activity.getHomePageAt(activity.homePager.getCurrentItem()),activity);
    }

}
