/*
 * Opens a tapped home-page shortcut unless the tap only dismissed the edit popup. It reloads the
 * current page's saved layout for the current orientation and reads the shortcut index from the
 * container's tag. A pinned shortcut is started through LauncherApps; any other is launched by
 * parsing its stored intent URI. Failures such as a bad tag, an out-of-range index or an
 * unparsable URI are caught and printed.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

public class HomePageShortcutClickListener implements View.OnClickListener
{
    MainActivity activity;
    
    public HomePageShortcutClickListener(MainActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v)
    {
        if(!activity.dismissEditPopup())
        {
            try
            {
                HomeSerializable homeSerial =  SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
                // A null layout leaves the tap without effect.
                if(homeSerial != null)
                {
                    // The container tag has the form "shortcut" plus index, so "shortcut3" gives
                    // index 3.
                    int shortcutIndex = Integer.parseInt(((ViewGroup) ((ViewGroup) v.getParent()).getParent()).getTag().toString().replace("shortcut", ""));

                    // A non-null pinned ID selects the LauncherApps path. On versions before API
                    // 25 such a shortcut does nothing.
                    if(homeSerial.shortcuts.get(shortcutIndex).pinnedShortcutID != null)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                        {

                            LauncherApps launcher = (LauncherApps) activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                            if(launcher != null)
                                launcher.startShortcut(homeSerial.shortcuts.get(shortcutIndex).pinnedShortcutPackageName, homeSerial.shortcuts.get(shortcutIndex).pinnedShortcutID, null, null, Process.myUserHandle());
                        }
                    }
                    else
                        LauncherHandler.launchIntent(Intent.parseUri(homeSerial.shortcuts.get(shortcutIndex).intent, 0), v, activity);
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
