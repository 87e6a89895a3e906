/*
 * Reacts to a tap on a home folder icon by opening that folder in the form the folder settings
 * choose. The folder number comes from the icon's tag. The current home page and the storage
 * orientation key are fixed at tap time, so FolderActivity and the popup's dismiss listener both
 * work on the same stored folder even if the page changes meanwhile. When the popup closes, its
 * listener compares the label typed in the window with the stored one, and saves and shows the
 * label only if it changed.
 */
package com.alrera.launcherpro;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import fenrafen.FolderSerializable;
import fenrafen.SerializerTools;

import tools.Tools;

/**
 * Opens a home folder. The centred card (folder mode 2) opens in FolderActivity; full screen and
 * bottom modes open in a FolderWindow popup over the page, whose label is saved when it closes.
 */
public class HomePageFolderClickListener implements View.OnClickListener
{
    private MainActivity activity;

    public HomePageFolderClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        // While the edit popup shows, a tap only closes it.
        if (activity.dismissEditPopup())
        {
            return;
        }
        // The "folder" + index tag sits on the grandparent of the tapped icon.
        final int folderNum = Integer.parseInt(((View) v.getParent().getParent()).getTag().toString().replace("folder", ""));
        final int page = activity.homePager.getCurrentItem();
        final String orientation = activity.getOrientationString(true);
        if (Properties.folderProp.foldermode == 2)
        {
            Intent intent = new Intent(activity, FolderActivity.class);
            intent.putExtra("orientation", orientation);
            intent.putExtra("foldernum", folderNum);
            intent.putExtra("page", page);
            LauncherHandler.launchIntent(intent, v, activity);
            return;
        }
        FolderSerializable folders = SerializerTools.loadFolderSerializable(page, orientation, activity);
        // Missing folder data, or a number past the end of the list, leaves the tap without
        // effect.
        if (folders == null || folders.folders == null || folderNum >= folders.folders.size())
        {
            return;
        }
        final FolderWindow window = new FolderWindow(folders.folders.get(folderNum), folders, folderNum, activity);
        window.openFolder(v, true);
        activity.popup.setOnDismissListener(() -> {
            String label = ((EditText) window.getFolderHolder().findViewById(R.id.folder_holder_label)).getText().toString();
            // Reloaded, as the folder's apps may have changed while it was open.
            FolderSerializable saved = SerializerTools.loadFolderSerializable(page, orientation, activity);
            // An unchanged label causes no write, and a folder number that is no longer in the
            // reloaded list is skipped.
            if (saved != null && folderNum < saved.folders.size() && !label.equals(saved.folders.get(folderNum).label))
            {
                saved.folders.get(folderNum).label = label;
                SerializerTools.serializeFolder(page, saved, orientation, activity);
                CustomHomeView home = activity.getHomePageAt(page);
                // The page may be gone or the icon not drawn; then only storage is updated.
                View item = home != null ? home.findViewWithTag("folder" + folderNum) : null;
                if (item != null)
                {
                    ((TextView) item.findViewById(R.id.home_item_label)).setText(label);
                }
            }
            Tools.folderTintLauncher(0, false, activity);
            // The action bar is shown again unless hideIfSetToHide returns true.
            if (!activity.actionBarControls.hideIfSetToHide())
            {
                activity.actionBarControls.show();
            }
        });
    }
}
