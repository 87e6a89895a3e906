/*
 * Opens the app or shortcut tapped in a folder grid, then closes the folder popup. It rereads the
 * folder file for the drawer or the current home page and looks up the item by folder index and
 * grid position.
 */
package com.alrera.launcherpro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alrera.launcher.R;

import java.net.URISyntaxException;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.SerializerTools;

import tools.Tools;

public class FolderGridItemClickListener implements AdapterView.OnItemClickListener {

    int folderNum;
    MainActivity activity;

    public FolderGridItemClickListener(int folderNum, MainActivity activity) {
        this.folderNum = folderNum;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        FolderSerializable fs = null;
        // When the drawer is the visible page, folders come from the single "DRAWER" file at index
        // 0. Otherwise they come from the current home page for the current orientation.
        if (activity.pager.getCurrentItem() == Properties.drawerLocation) {
            fs = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
        } else {
            fs = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
        }
        // The grid position is used directly as the index into the saved app list, so the adapter
        // order must match the saved order.
        FolderSerializableApp appTap = fs.folders.get(folderNum).apps.get(position);
        if (appTap.shortcut) {
            if (appTap.pinnedShortcutID != null) {
                // Pinned shortcuts are started through LauncherApps only on Android 7.1 and later;
                // on older versions such a tap starts nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    LauncherApps launcher = (LauncherApps) activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                    try {
                        if (launcher != null) {
                            launcher.startShortcut(appTap.pinnedShortcutPackageName, appTap.pinnedShortcutID, null, null, android.os.Process.myUserHandle());
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Tools.toastString(R.string.failed, activity);
                    }
                }
            } else {
                // A shortcut that is not pinned keeps its intent as a URI string in appName. A
                // parse failure leaves the intent null, and that null is still passed to
                // launchIntent.
                if (appTap.appName != null) {
                    Intent i = null;
                    try {
                        i = Intent.parseUri(appTap.appName, 0);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    LauncherHandler.launchIntent(i, v, activity);
                } else {
                    Toast.makeText(activity, R.string.failed, Toast.LENGTH_LONG).show();
                }
            }

        } else {
            LauncherHandler.handleApp(appTap.appName, appTap.cpAppName, v, activity);
        }
        // The popup is dismissed after every tap, whichever branch ran.
        activity.dismissPopup();
    }
}
