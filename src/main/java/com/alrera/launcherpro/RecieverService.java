/*
 * Listens for system and badge broadcasts on behalf of the launcher's main activity and applies
 * each one to the activity's state. setActivity must be called before registerReceiver, because
 * registration and every handler go through the stored static activity. registerReceiver builds
 * one BroadcastReceiver and registers it against six filters. Its onReceive checks the action
 * against each handler in turn: badge counts update Pac entries and adapters, package adds and
 * removes edit the static MainActivity.pacs and hiddenPacs lists, media scans rebuild the drawer,
 * shortcut installs are saved, and date changes refresh calendars. Most handlers skip their work
 * while MainActivity.gettingApps is set.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import tools.AppUtils;
import tools.SortTool;

/**
 * Registers a broadcast receiver on the main activity that handles package changes,
 * media scans, badge count updates, shortcut installs and date changes.
 */
public class RecieverService
{

    /** The main launcher activity. */
    private static MainActivity activity;

    /**
     * Handled exactly like BADGE_COUNT_UPDATE, except that the received action string is passed on
     * to updateBadges.
     */
    public static final String LUCID_BADGE_COUNT_UPDATE = "com.alrera.launcher.action.LUCID_BADGE_COUNT_UPDATE";

    public static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * The cast throws ClassCastException unless a MainActivity is passed in.
     */
    public static void setActivity(Activity activity)
    {
        RecieverService.activity = (MainActivity) activity;
    }

    public static MainActivity getActivity()
    {
        return activity;
    }

    /**
     * Replaced by a new instance on every registerReceiver call; the same instance is registered
     * under all six filters.
     */
    private static BroadcastReceiver receiver;

    public static BroadcastReceiver getReceiver()
    {
        return receiver;
    }

    public static void registerReceiver()
    {
        Log.d("lucid", "RecieverService Started");

        IntentFilter actionFilter = new IntentFilter();
        // Package broadcasts carry a package: URI as data, so the filter needs this scheme to
        // match them.
        actionFilter.addDataScheme("package");
        actionFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        actionFilter.addAction(Intent.ACTION_PACKAGE_ADDED);

        IntentFilter scannerFilter = new IntentFilter();
        // Media scanner and unmount broadcasts carry a file: URI, so this filter declares that
        // scheme.
        scannerFilter.addDataScheme("file");
        scannerFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        scannerFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

        IntentFilter dateFilter = new IntentFilter();
        dateFilter.addAction(Intent.ACTION_DATE_CHANGED);
        dateFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        IntentFilter notificationFilter = new IntentFilter(BADGE_COUNT_UPDATE);
        IntentFilter lucidNotificationFilter = new IntentFilter(LUCID_BADGE_COUNT_UPDATE);

        IntentFilter shortcutFilter = new IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT");

        receiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // Intents without an action are ignored entirely.
                if (intent.getAction() != null)
                {
                    Log.d("lucid", "RecieverService onReceived" + intent.getAction());

                    if (intent.getAction().equals(RecieverService.BADGE_COUNT_UPDATE) || intent.getAction().equals(RecieverService.LUCID_BADGE_COUNT_UPDATE))
                    {
                        // When unread badges are turned off in the properties, badge broadcasts
                        // are dropped.
                        if (Properties.appProp.showUnread)
                        {
                            // A just_refresh broadcast changes no counts and only redraws home
                            // page badges and both adapters from their current data.
                            if (intent.getBooleanExtra("just_refresh", false))
                            {
                                activity.updateHomePageBadges();
                                if (activity.favoritesListViewAdapter != null)
                                    activity.favoritesListViewAdapter.notifyDataSetChanged();
                                if (activity.drawerAdapter != null)
                                    activity.drawerAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                String packageName = intent.getStringExtra("badge_count_package_name");
                                String className = intent.getStringExtra("badge_count_class_name");
                                // badge_count may arrive as a String or an Integer, so it is read
                                // as a plain Object. For example, "5" and the Integer 7 give "5"
                                // and "7". A non-numeric String such as "abc", or any other type,
                                // leaves count null and the broadcast is ignored.
                                Object countObject = null;
                                if (intent.getExtras() != null)
                                    countObject = intent.getExtras().get("badge_count");
                                String count = null;
                                if (countObject != null)
                                {
                                    if (countObject instanceof String)
                                    {
                                        try
                                        {
                                            Integer.parseInt((String) countObject);
                                            count = (String) countObject;
                                        }
                                        catch (NumberFormatException e)
                                        {
                                            Log.d("lucid", "Ignoring badge count that is not a number");
                                        }
                                    }
                                    else if (countObject instanceof Integer)
                                        count = "" + (Integer) countObject;
                                }

                                // The count, the target class, the target package and the activity
                                // are all required; if any is missing, nothing changes.
                                if (count != null && className != null && packageName != null && activity != null)
                                {

                                    //quick update so the drawer has the most up-to-date records
                                    if (!MainActivity.gettingApps && (MainActivity.pacs.size() > 0 || MainActivity.hiddenPacs.size() > 0))
                                    {
                                        Pac p = MainActivity.findPac(className, packageName);
                                        if (p != null)
                                            p.setNotificationCount(Integer.parseInt(count));
                                    }

                                    // The UI is refreshed only when updateBadges reports a change
                                    // and no app load is running.
                                    boolean updated = activity.updateBadges(packageName, className, count, intent.getAction());

                                    if (updated && !MainActivity.gettingApps)
                                    {
                                        activity.updateHomePageBadges();
                                        if (activity.favoritesListViewAdapter != null)
                                            activity.favoritesListViewAdapter.notifyDataSetChanged();
                                        if (activity.drawerAdapter != null)
                                            activity.drawerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }

                    // A finished media scan or an unmounted volume triggers a drawer rebuild,
                    // unless a load is already running.
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
                    {
                        Log.d("lucid", "ACTION_MEDIA_SCANNER_FINISHED");
                        if (activity != null && !MainActivity.gettingApps)
                        {
                            new MainActivity.RefreshDrawer(activity).execute();
                        }
                    }
                    // The shortcut is saved only when the app lists are loaded, the home pager
                    // exists, the desktop is unlocked, the grid is not being updated and the
                    // shortcut intent extra is present. Otherwise the broadcast is dropped.
                    if (intent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT") && MainActivity.pacs != null && MainActivity.hiddenPacs != null && activity != null && activity.homePager != null && (MainActivity.pacs.size() > 0 || MainActivity.hiddenPacs.size() > 0) && !Properties.controls.lockDesktop && !MainActivity.updatingGrid && intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT) != null)
                    {
                        activity.saveNewShortcut(intent, ActivityIds.REQUEST_CREATE_SHORTCUT);
                    }
                    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
                    {
                        // The scheme-specific part of the data URI is the bare package name, for
                        // example package:com.example.app gives com.example.app.
                        String pac = intent.getData().getSchemeSpecificPart();
                        Log.d("LL", "ADDED PAC:" + pac);

                        if (activity != null && MainActivity.pm != null)
                        {
                            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            mainIntent.setPackage(pac);
                            // Resolves only the launcher activities of the added package. There
                            // may be several, one, or none.
                            List<ResolveInfo> apps = MainActivity.pm.queryIntentActivities(mainIntent, 0);
                            AppUtils au = new AppUtils(activity);


                            // delete related apps
                            if (MainActivity.pacs != null)
                            {
                                // Existing entries for this package are removed first, so that
                                // re-adding after an update does not duplicate them. The i--
                                // undoes the index shift caused by remove. For example, with [a,
                                // a, b] and pac a, removing index 0 leaves [a, b], and i returns
                                // to 0 so the second a is still checked.
                                for (int i = 0; i < MainActivity.pacs.size(); i++)
                                {
                                    if (MainActivity.pacs.get(i).name.equals(pac))
                                    {
                                        Log.d("LL", "Removidg" + MainActivity.pacs.get(i).name);
                                        MainActivity.pacs.remove(i);
                                        i--;
                                        if (activity.drawerAdapter != null)
                                            activity.drawerAdapter.notifyDataSetChanged();

                                    }

                                }
                            }
                            if (MainActivity.hiddenPacs != null)
                            {
                                for (int i = 0; i < MainActivity.hiddenPacs.size(); i++)
                                {
                                    if (MainActivity.hiddenPacs.get(i).name.equals(pac))
                                    {
                                        Log.d("LL", "Removing" + MainActivity.hiddenPacs.get(i).name);
                                        MainActivity.hiddenPacs.remove(i);
                                        i--;
                                        if (activity.drawerAdapter != null)
                                            activity.drawerAdapter.notifyDataSetChanged();

                                    }

                                }
                            }

                            if (apps != null)
                            {
                                for (ResolveInfo ri : apps)
                                {
                                    // Each launcher activity becomes a new Pac. Its hidden flag
                                    // decides which list receives it, and that list is re-sorted
                                    // with SortTool after every add.
                                    Pac p = au.generateFullAppPac(ri, true);
                                    // newApp is set only for a fresh install, not when the
                                    // broadcast marks the package as replacing an existing one.
                                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                                        p.newApp = true;
                                    Log.d("LL", "PAC" + p.label);
                                    if (p.hidden)
                                    {
                                        MainActivity.hiddenPacs.add(p);
                                        SortTool.sortStringExchange(MainActivity.hiddenPacs);
                                        Log.d("LL", "PAC HIDDEN");
                                    }
                                    else
                                    {
                                        MainActivity.pacs.add(p);
                                        SortTool.sortStringExchange(MainActivity.pacs);
                                    }

                                    if (activity.drawerAdapter != null)
                                        activity.drawerAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
                    {
                        // Android sends a removal with EXTRA_REPLACING during an app update,
                        // followed by an add. Skipping it here leaves the add handler above to
                        // replace the entries.
                        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                        {
                            if (!MainActivity.gettingApps)
                            {
                                // strip the "package:" prefix
                                final String packageName = (intent.getDataString()).substring(8);
                                // The data string starts with the eight-character prefix package:,
                                // so package:com.example.app gives com.example.app. The removal is
                                // skipped while the app lists are being loaded.
                                activity.removeApp(packageName);
                            }
                        }
                    }
                    if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
                    {
                        Log.d("SC", "ACTION_DATE_CHANGED");
                        // Both date and time zone changes refresh the dynamic calendars, passing
                        // true.
                        activity.updateDynamicCalendars(true);
                    }

                }
            }
        };


        // Registering one receiver under several filters means any matching broadcast reaches the
        // same onReceive. With no handler argument, onReceive runs on the main thread, the same
        // thread that uses the static app lists and adapters.
        activity.registerReceiver(receiver, actionFilter);
        activity.registerReceiver(receiver, shortcutFilter);
        activity.registerReceiver(receiver, scannerFilter);
        activity.registerReceiver(receiver, notificationFilter);
        activity.registerReceiver(receiver, lucidNotificationFilter);
        activity.registerReceiver(receiver, dateFilter);
    }

}
