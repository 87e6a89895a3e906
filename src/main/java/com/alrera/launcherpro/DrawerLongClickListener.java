/*
 * Handles a long press on a drawer row. It maps the row's tag to an app index, records that app as
 * MainActivity.pacPicked, and builds a PopupMenu from R.menu.drawer_long_press plus one extra item
 * per launcher shortcut. Menu picks go to the LauncherHandler popup methods, which receive the
 * index or the activity, or to hide, which moves the app out of the drawer lists. The adapter cast
 * follows Properties.gridProp.style, so that style and the adapter in activity.drawerAdapter must
 * agree.
 */
package com.alrera.launcherpro;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.alrera.launcher.R;

import java.util.ArrayList;
import java.util.List;

import tools.SortTool;

/**
 * Long press on a drawer app: it becomes MainActivity.pacPicked and a menu offers the app actions,
 * followed by the app's shortcuts on API 25 and up. Folders and contacts have no menu.
 */
class DrawerLongClickListener implements View.OnLongClickListener
{
    /**
     * Group id that marks the shortcut items added below, so the click handler can tell them apart
     * from the menu resource's items.
     */
    private static final int SHORTCUT_GROUP = 1;
    private MainActivity activity;

    DrawerLongClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v)
    {
        // While the grid is being rebuilt, the press is left unconsumed and no menu opens.
        if (MainActivity.updatingGrid)
        {
            return false;
        }
        int numFolders;
        int numApps;
        if (Properties.gridProp.style == 'g')
        {
            numFolders = ((DrawerRecyclerGridAdapter) activity.drawerAdapter).numFolders;
            numApps = ((DrawerRecyclerGridAdapter) activity.drawerAdapter).numApps;
        }
        else
        {
            numFolders = ((DrawerRecyclerListAdapter) activity.drawerAdapter).numFolders;
            numApps = ((DrawerRecyclerListAdapter) activity.drawerAdapter).numApps;
        }
        // Positions index the search results in drawer modes 1 and 2, as the LauncherHandler
        // popups expect.
        final int position = (Integer) v.getTag() - numFolders;
        // Tags below the apps (folders) or past them give no menu and leave the press unconsumed.
        if (position < 0 || position >= numApps)
        {
            return false;
        }
        final Pac pac = (MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2) ? MainActivity.searchPacks.get(position) : MainActivity.pacs.get(position);
        MainActivity.pacPicked = pac;

        PopupMenu popup = new PopupMenu(activity, v);
        popup.inflate(R.menu.drawer_long_press);
        // Add-to-home shows only when Properties.homeLocation is not -1.
        popup.getMenu().findItem(R.id.drawer_add_home).setVisible(Properties.homeLocation != -1);
        final List<ShortcutInfo> shortcuts = getShortcuts(pac);
        for (int i = 0; i < shortcuts.size(); i++)
        {
            // Each shortcut's item id is its index in shortcuts, so the second shortcut has id 1
            // and maps straight back in the click handler.
            popup.getMenu().add(SHORTCUT_GROUP, i, Menu.NONE, shortcuts.get(i).getShortLabel());
        }
        popup.setOnMenuItemClickListener(item -> {
            // Set again, since an earlier action may have cleared it.
            MainActivity.pacPicked = pac;
            if (item.getGroupId() == SHORTCUT_GROUP)
            {
                LauncherHandler.popupLaunchDynamicShortcut(shortcuts.get(item.getItemId()).getId(), activity);
                return true;
            }
            switch (item.getItemId())
            {
                case R.id.drawer_float:
                    // The index-based popups get position, which indexes the same list that pac
                    // came from.
                    LauncherHandler.popupFloatApp(position, activity);
                    break;
                case R.id.drawer_app_info:
                    LauncherHandler.popupAppInfo(position, activity);
                    break;
                case R.id.drawer_uninstall:
                    LauncherHandler.popupUninstall(position, activity);
                    break;
                case R.id.drawer_add_home:
                    LauncherHandler.popupAddToHome(activity);
                    break;
                case R.id.drawer_add_favorites:
                    LauncherHandler.popupAddToFavorites(activity);
                    break;
                case R.id.drawer_edit:
                    LauncherHandler.popupAppEdit(activity);
                    break;
                case R.id.drawer_hide:
                    hide(pac);
                    break;
            }
            return true;
        });
        popup.show();
        return true;
    }

    /**
     * Moves the app from the drawer list to the hidden apps.
     */
    private void hide(Pac pac)
    {
        // Hides the app through the activity, then drops it from the drawer list and from the
        // search results when there are any.
        activity.hideApp(pac, true);
        MainActivity.pacs.remove(pac);
        if (MainActivity.searchPacks != null)
        {
            MainActivity.searchPacks.remove(pac);
        }
        // Added only if absent, so hiding twice keeps one entry, and the hidden list is re-sorted
        // after each addition.
        if (!MainActivity.hiddenPacs.contains(pac))
        {
            MainActivity.hiddenPacs.add(pac);
            SortTool.sortStringExchange(MainActivity.hiddenPacs);
        }
        activity.drawerAdapter.notifyDataSetChanged();
    }

    /**
     * The app's manifest and dynamic shortcuts; empty below API 25 or when this is not the
     * default launcher.
     */
    private List<ShortcutInfo> getShortcuts(Pac pac)
    {
        List<ShortcutInfo> list = new ArrayList<>();
        // Launcher shortcuts need API 25 (N_MR1); older devices get an empty list and a menu with
        // only the fixed items.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            LauncherApps launcher = (LauncherApps) activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            if (launcher != null && launcher.hasShortcutHostPermission())
            {
                // The query covers the dynamic and manifest shortcuts of this one activity for the
                // current user; pinned ones are not requested.
                LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
                query.setPackage(pac.name);
                query.setActivity(new ComponentName(pac.name, pac.cpName));
                query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
                List<ShortcutInfo> found = launcher.getShortcuts(query, Process.myUserHandle());
                if (found != null)
                {
                    list.addAll(found);
                }
            }
        }
        return list;
    }
}
