package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.R;
import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import fenrafen.FavoritesSerializable;
import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.SerializerTools;

/** Drawer jobs (issue 4): launch, search, the long-press menu and drawer folders. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest
{
    static void pref(String key, Object value)
    {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean)
            e.putBoolean(key, (Boolean) value);
        else
            e.putString(key, (String) value);
        e.commit();
    }

    /** The drawer row at position, made and bound by the drawer's own adapter. */
    static View row(MainActivity a, int position)
    {
        RecyclerView.Adapter adapter = a.drawerAdapter;
        adapter.getItemCount();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(a.drawerView, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The row of the app labelled label, among the search results while searching. */
    static View app(MainActivity a, String label)
    {
        a.drawerAdapter.getItemCount();
        List<Pac> list = MainActivity.drawerMode == 2 ? MainActivity.searchPacks : MainActivity.pacs;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).getCustomLabel().equals(label))
                return row(a, ((DrawerRecyclerGridAdapter) a.drawerAdapter).numFolders + i);
        fail(label + " not in the drawer");
        return null;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the search bar and waits for the adapter's filter to publish. */
    static void search(MainActivity a, String text)
    {
        Vector<Pac> before = MainActivity.searchPacks;
        a.searchBar.setText(text);
        long end = System.currentTimeMillis() + 10000;
        while (MainActivity.searchPacks == before && System.currentTimeMillis() < end)
        {
            idle();
            SystemClock.sleep(5);
        }
    }

    static List<String> labels(List<Pac> pacs)
    {
        List<String> labels = new ArrayList<>();
        for (Pac p : pacs)
            labels.add(p.getCustomLabel());
        return labels;
    }

    static Intent started(MainActivity a)
    {
        return shadowOf(a).getNextStartedActivity();
    }

    static void choose(int itemId)
    {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    static FolderSerializable drawerFolders(MainActivity a)
    {
        return SerializerTools.loadFolderSerializable(0, "DRAWER", a);
    }

    @Test
    public void aTapLaunchesTheAppCountsItAndResortsByUsage()
    {
        pref("sortmethod", "2");
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        ComponentName maps = Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();
        assertEquals(Arrays.asList("Launcher", "Launcher Settings", "Maps", "Notes"), labels(MainActivity.pacs));

        app(a, "Notes").performClick();
        assertEquals(notes, started(a).getComponent());
        app(a, "Maps").performClick();
        app(a, "Maps").performClick();
        Intent launch = started(a);
        assertEquals(maps, launch.getComponent());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(2, a.mostUsedPrefs.getInt("org.example.maps" + maps.getClassName(), 0));
        assertEquals(1, MainActivity.findPacSpecial(notes.getClassName(), "org.example.notes").usageCounter);
        assertEquals(Arrays.asList("Maps", "Notes", "Launcher", "Launcher Settings"), labels(MainActivity.pacs));

        // The launcher's own settings entry opens SettingsV2.
        app(a, "Launcher Settings").performClick();
        assertEquals(new ComponentName(a, SettingsV2.class), started(a).getComponent());

        // A tap while the drawer is loading is ignored.
        shadowOf(a).clearNextStartedActivities();
        MainActivity.updatingGrid = true;
        app(a, "Notes").performClick();
        MainActivity.updatingGrid = false;
        assertNull(started(a));
    }
    @Test
    public void typingFiltersTheDrawerATapLaunchesAndTheClearButtonEndsTheSearch()
    {
        Start.installApp("org.example.notes", "Notes");
        ComponentName nova = Start.installApp("org.example.nova", "Nova");
        Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();
        int all = a.drawerAdapter.getItemCount();

        // Focus from the home page moves to the drawer.
        a.searchBar.requestFocus();
        idle();
        assertEquals(Properties.drawerLocation, a.pager.getCurrentItem());
        search(a, "no");
        assertEquals(2, MainActivity.drawerMode);
        assertEquals(Arrays.asList("Notes", "Nova"), labels(MainActivity.searchPacks));
        assertEquals(2, a.drawerAdapter.getItemCount());

        View result = app(a, "Nova");
        assertEquals("Nova", ((TextView) result.findViewById(R.id.icon_text)).getText().toString());
        result.performClick();
        assertEquals(nova, started(a).getComponent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, MainActivity.drawerMode);
        assertEquals(0, a.searchBar.length());
        assertEquals(all, a.drawerAdapter.getItemCount());

        // A query that matches nothing shows an empty drawer; an empty one shows everything.
        search(a, "zzz");
        assertEquals(0, a.drawerAdapter.getItemCount());
        a.searchBar.setText("");
        assertEquals(0, MainActivity.drawerMode);
        assertEquals(all, a.drawerAdapter.getItemCount());

        // The up button of the search bar ends the search.
        a.searchBar.requestFocus();
        search(a, "ma");
        assertEquals(Arrays.asList("Maps"), labels(MainActivity.searchPacks));
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(0, MainActivity.drawerMode);
        assertEquals(0, a.searchBar.length());
        assertFalse(a.searchBar.isFocused());
        assertEquals(all, a.drawerAdapter.getItemCount());
    }
}
