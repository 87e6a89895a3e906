/*
 * Uses the Start helpers to check four things. A HOME start lists the installed apps with the
 * launcher's own entries, in one case-insensitive order, and opens on the home page.
 * Page-placement preferences recompute the page indices. A saved home page loads back only under
 * the same page number, orientation and kind. Each drawer sort method gives its expected order.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;
import tools.SortTool;

/** The launcher's start from a HOME intent, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * Maps each Pac to its custom label, in list order, so the assertions compare plain strings.
     */
    static List<String> labels(List<Pac> pacs)
    {
        List<String> labels = new ArrayList<>();
        for (Pac p : pacs)
            labels.add(p.getCustomLabel());
        return labels;
    }

    @Test
    public void homeIntentShowsInstalledAppsSortedAndTheHomePage()
    {
        // Ordinal String order would put "Zebra" ('Z' is 90) before "alpha" ('a' is 97). The
        // expected list puts alpha first, so the drawer order must ignore case.
        Start.installApp("org.example.zebra", "Zebra");
        Start.installApp("org.example.alpha", "alpha");
        MainActivity activity = Start.startLauncher();

        List<String> drawer = labels(MainActivity.pacs);
        // Besides the two installed apps, the drawer must hold entries labelled Launcher and
        // Launcher Settings, all sorted together.
        assertEquals(Arrays.asList("alpha", "Launcher", "Launcher Settings", "Zebra"), drawer);
        assertEquals(drawer.size(), activity.drawerAdapter.getItemCount());
        assertEquals(Properties.homeLocation, activity.pager.getCurrentItem());
        assertEquals(Properties.homePageProp.numHomePages, activity.homePager.getAdapter().getCount());
        // The last home page, index numHomePages - 1, must exist once loading has finished.
        assertNotNull(activity.getHomePageAt(Properties.homePageProp.numHomePages - 1));
    }

    @Test
    public void preferencesPlaceThePagesAndAChangeMovesOne()
    {
        MainActivity activity = Start.startLauncher();
        assertEquals(0, Properties.drawerLocation);
        assertEquals(1, Properties.homeLocation);
        assertEquals(2, Properties.browserLocation);
        assertEquals(3, Properties.NumPages);
        assertEquals(Properties.homeLocation, Properties.primaryPage);

        // The browser page removed and the drawer as start screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("browserLocation", -1).putString("primarypage", "d").commit();
        // commit() writes synchronously, so updatePreferences sees the new values. With
        // browserLocation at -1, the expected page count drops from 3 to 2.
        Properties.updatePreferences(activity);
        assertEquals(2, Properties.NumPages);
        assertEquals(Properties.drawerLocation, Properties.primaryPage);

        // A removed start screen falls back to home.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("primarypage", "b").commit();
        // browserLocation is still -1 from the previous edit, so "b" names a page that no longer
        // exists and the start screen must fall back to home.
        Properties.updatePreferences(activity);
        assertEquals(Properties.homeLocation, Properties.primaryPage);
    }

    @Test
    public void aPageSavedUnderOneKeyLoadsBackAndOtherKeysLoadNothing()
    {
        Context context = RuntimeEnvironment.getApplication();
        HomeSerializable home = new HomeSerializable();
        home.apps = new HomeAppList();
        HomeSerializableApp app = new HomeSerializableApp();
        app.appName = "org.example.alpha";
        app.cpAppName = "org.example.alpha.Main";
        app.appLabel = "alpha";
        home.apps.add(app);
        SerializerTools.serializeHome(1, home, "PORTRAIT", context);

        HomeSerializable loaded = SerializerTools.loadHomeSerializable(1, "PORTRAIT", context);
        assertEquals("alpha", loaded.apps.get(0).appLabel);
        // The key includes orientation, so the same page under LANDSCAPE has nothing saved.
        assertNull(SerializerTools.loadHomeSerializable(1, "LANDSCAPE", context));
        assertNull(SerializerTools.loadHomeSerializable(0, "PORTRAIT", context));
        // A folder load with the same page number and orientation still finds nothing, so home and
        // folder entries are kept apart.
        assertNull(SerializerTools.loadFolderSerializable(1, "PORTRAIT", context));
    }

    @Test
    public void eachSortMethodOrdersTheDrawerAsNamed()
    {
        Pac b = new Pac(null, "b", "Beta", "b.Main");
        Pac a = new Pac(null, "a", "alpha", "a.Main");
        Pac c = new Pac(null, "c", "Gamma", "c.Main");
        b.usageCounter = 5;
        c.usageCounter = 5;
        a.installationDate = 3;
        c.installationDate = 2;
        // The sorts work on this vector in place, so each method starts from the previous method's
        // result.
        Vector<Pac> pacs = new Vector<>(Arrays.asList(b, c, a));

        // Method 0 sorts alphabetically ignoring case and method 1 in reverse. Method 2 sorts by
        // usage, with Beta before Gamma at 5 each even though method 1 left Gamma first. Method 3
        // sorts by installation date, newest first: a (3), then c (2), then b, which has no date
        // set.
        String[][] expected = {{"alpha", "Beta", "Gamma"}, {"Gamma", "Beta", "alpha"},
                {"Beta", "Gamma", "alpha"}, {"alpha", "Gamma", "Beta"}};
        for (int method = 0; method < expected.length; method++)
        {
            Properties.gridProp.sortMethod = method;
            SortTool.sortStringExchange(pacs);
            assertEquals("sort method " + method, Arrays.asList(expected[method]), labels(pacs));
        }
        // Right after a launch the drawer is re-sorted by usage whatever the method.
        Properties.gridProp.sortMethod = 0;
        // The extra true argument sorts by usage even with sortMethod 0, which gives the same
        // order as method 2.
        SortTool.sortStringExchange(pacs, true);
        assertEquals(Arrays.asList("Beta", "Gamma", "alpha"), labels(pacs));
    }
}
