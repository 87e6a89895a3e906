/*
 * Handles taps on drawer items. Each item's position tag falls into one of three back-to-back
 * ranges taken from the grid or list adapter: folders first, then apps, then contacts. For
 * example, with 2 folders and 10 apps, position 1 opens folder 1, position 5 launches app 3 and
 * position 13 opens contact 1. Taps are ignored while the grid is updating or a popup is showing.
 * In search modes 1 and 2, apps come from searchPacks and the search state is reset shortly after
 * the launch.
 */
package com.alrera.launcherpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;

import java.util.Vector;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;

class DrawerClickListener implements View.OnClickListener {
    MainActivity activity;

    DrawerClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        // The tag must be a non-null Integer; anything else throws here.
        int position = (Integer) v.getTag();
        if (!MainActivity.updatingGrid)
        {
            int length;

            int folderPositionOffset;
            int appPositionOffset;
            Vector<Contact> contacts;
            // Style 'g' means the drawer adapter is the grid adapter; any other style casts it to
            // the list adapter.
            if (Properties.gridProp.style == 'g')
            {
                length = ((DrawerRecyclerGridAdapter) activity.drawerAdapter).numApps;
                folderPositionOffset = ((DrawerRecyclerGridAdapter) activity.drawerAdapter).numFolders;
                contacts = ((DrawerRecyclerGridAdapter) activity.drawerAdapter).getContacts();
                appPositionOffset = folderPositionOffset + length;
            }
            else
            {
                folderPositionOffset = ((DrawerRecyclerListAdapter) activity.drawerAdapter).numFolders;
                length = ((DrawerRecyclerListAdapter) activity.drawerAdapter).numApps;
                contacts = ((DrawerRecyclerListAdapter) activity.drawerAdapter).getContacts();
                appPositionOffset = folderPositionOffset + length;
            }

            // The soft keyboard is hidden before any item is acted on.
            if (MainActivity.imm.isActive() && activity.searchBar != null)
                MainActivity.imm.hideSoftInputFromWindow(activity.searchBar.getWindowToken(), 0);

            if (activity.popup == null || !activity.popup.isShowing())
            {
                if (position < folderPositionOffset)
                    openFolder(position,v);
                else if (position >= folderPositionOffset && position < appPositionOffset)
                {
                    // Any exception while resolving or launching the app, such as a stale index,
                    // is caught. The drawer is then rebuilt unless an update is already running.
                    try
                    {
                        if (MainActivity.drawerMode != 1 && MainActivity.drawerMode != 2)
                        {//normal app selected
                            MainActivity.handleApp(MainActivity.pacs.get(position - folderPositionOffset).name, MainActivity.pacs.get(position - folderPositionOffset).cpName, v, activity);
                            // The new-app flag is cleared on the first click, and the drawer is
                            // redrawn so its marker goes away.
                            if (MainActivity.pacs.get(position - folderPositionOffset).newApp)
                            {
                                MainActivity.pacs.get(position - folderPositionOffset).newApp = false;
                                activity.drawerAdapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {//searched app selected
                            MainActivity.handleApp(MainActivity.searchPacks.get(position - folderPositionOffset).name, MainActivity.searchPacks.get(position - folderPositionOffset).cpName, v, activity);
                            if (MainActivity.searchPacks.get(position - folderPositionOffset).newApp)
                            {
                                MainActivity.searchPacks.get(position - folderPositionOffset).newApp = false;
                                activity.drawerAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e)
                    {
                        if (!MainActivity.updatingGrid)
                            new MainActivity.RefreshDrawer(activity).execute();
                    }

                    //Switch keyboard out, if needed
                    if (MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2)
                    {
                        // After 300 ms the search text is cleared and drawerMode returns to 0, so
                        // the full list is shown again. Focusability is turned off around the
                        // reset and then restored with forced focus.
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                activity.searchBar.setFocusable(false);
                                activity.searchBar.setFocusableInTouchMode(false);
                                activity.searchBar.setText(null);
                                MainActivity.drawerMode = 0;
                                if (!MainActivity.updatingGrid) activity.drawerAdapter.notifyDataSetChanged();
                                activity.searchBar.setForceFocus(true);
                                activity.searchBar.setFocusable(true);
                                activity.searchBar.setFocusableInTouchMode(true);
                            }
                        }, 300);
                    }
                }
                else if (contacts != null)
                {
                    // Here position is at least appPositionOffset, so the index is never negative;
                    // only the upper bound needs checking.
                    int dlistIndex = position - length - folderPositionOffset;
                    if (dlistIndex < contacts.size())
                    {
                        Contact c = contacts.get(position - length - folderPositionOffset);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the contact by appending its id to the contacts content URI.
                        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(c.id)));
                        LauncherHandler.launchIntent(intent, v, activity);
                    }
                }
            }
        }

    }

    /**
     * Opens the tapped drawer folder in FolderActivity, marked as a drawer folder on page 0.
     */
    private void openFolder(int position, View v)
    {//Clicked folder
        int folderNum = position;
        // In search modes the adapter shows a filtered folder list, so the index into folderPage
        // is found by equality. If no folder matches, the drawer position is used.
        if (MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2)
        {//More complicated. Needs to search for actual position in folder serializable, not position in drawer
            FolderSerializable fs;
            if (Properties.gridProp.style == 'g')
            {
                FolderSerializableItem f = ((DrawerRecyclerGridAdapter) activity.drawerAdapter).folders.get(position);
                fs = ((DrawerRecyclerGridAdapter) activity.drawerAdapter).folderPage;
                for (int k = 0; k < fs.folders.size(); k++)
                {
                    if (fs.folders.get(k).equals(f))
                    {
                        folderNum = k;
                        break;
                    }
                }
            }
            else
            {
                FolderSerializableItem f = ((DrawerRecyclerListAdapter) activity.drawerAdapter).folders.get(position);
                fs = ((DrawerRecyclerListAdapter) activity.drawerAdapter).folderPage;
                for (int k = 0; k < fs.folders.size(); k++)
                {
                    if (fs.folders.get(k).equals(f))
                    {
                        folderNum = k;
                        break;
                    }
                }
            }
        }

        Intent intent = new Intent(activity, FolderActivity.class);
        intent.putExtra("orientation", "DRAWER");
        intent.putExtra("foldernum", folderNum);
        intent.putExtra("page", 0);
        intent.putExtra("drawermode", true);
        LauncherHandler.launchIntent(intent, v, activity);
    }
}
