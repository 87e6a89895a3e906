/*
 * Robolectric tests that drive the launcher through its real entry points and then check its saved
 * state, its static fields and its views: menu clicks, activity results, broadcasts, touch events
 * and preference writes. Each test installs fake packages through Start before or after
 * Start.startLauncher, depending on whether the launcher should see them at first load or only
 * through a broadcast. The static helpers shared by the tests do four jobs: they send broadcasts
 * and wait for the reload, read back saved favourites, build touch sequences, and install an icon
 * pack whose resources are served from memory. Because state such as MainActivity.pacs, Properties
 * and globalPrefs is static, a test that changes a shared flag resets it in a finally block.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.arrangeablegrid.DynamicGridView;
import com.alrera.launcher.view.BadgeIcon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import fenrafen.FavoritesSerializable;
import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeAppList;
import fenrafen.SerializerTools;
import tools.Tools;

/** Issue 7: favourites sidebar, gestures, package events, badges, calendar icons, icon themes, screen manager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SidebarEventsThemesTest
{
    /**
     * Package name of the in-memory icon pack; PackResources answers getIdentifier only for this
     * package and returns 0 for any other.
     */
    static final String PACK = "org.example.iconpack";

    static android.app.Application app()
    {
        // The Robolectric application whose package manager, broadcasts and toasts every test
        // shares.
        return RuntimeEnvironment.getApplication();
    }

    static void idle()
    {
        // Runs every task queued on the main looper, so views laid out, drawers opened or popups
        // posted are in place before the next assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Pac pac(String pkg)
    {
        // Looks up a loaded app by package, with null as the first argument; the tests use a null
        // result to tell that a package is no longer loaded.
        return MainActivity.findPacSpecial(null, pkg);
    }

    static void send(Intent intent)
    {
        // Broadcasts go to receivers registered with the application, so the launcher's receiver
        // sees them without any direct call.
        app().sendBroadcast(intent);
        // Blocks until the launcher's load triggered by the broadcast is done, so callers can
        // assert on the result right away.
        Start.waitForLoad();
    }

    static Intent pkgIntent(String action, String pkg)
    {
        // The package name rides in the data URI with the package scheme, the same form the
        // platform's own package broadcasts use.
        return new Intent(action, Uri.parse("package:" + pkg));
    }

    static List<String> favourites(MainActivity a)
    {
        // Reads favourites back from storage rather than from the adapter, so the tests check what
        // was saved, not only what is shown.
        List<String> names = new ArrayList<>();
        FavoritesSerializable fav = SerializerTools.loadFavoritesSerializable(a);
        // The null checks make an unsaved or empty favourites list give an empty list instead of
        // throwing.
        for (int i = 0; fav != null && fav.apps != null && i < fav.apps.size(); i++)
            names.add(fav.apps.get(i).shortcut ? fav.apps.get(i).appLabel : fav.apps.get(i).appName);
        // Apps are named by package; shortcuts have no package of their own and are named by their
        // label, for example "Here" for the geo shortcut.
        return names;
    }

    static ComponentName started(Activity a)
    {
        // getNextStartedActivity removes the entry it returns, so each call sees only starts made
        // since the previous one, and null when there were none.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent();
    }

    /** A quick swipe from (x, y1) to (x, y2), through the touch method the view's parent would call. */
    static void swipe(View v, boolean intercept, float x, float y1, float y2)
    {
        // The three events fall at 0, 20 and 50 ms, so the velocity is high enough to count as a
        // fling; with y1 20 and y2 400 the move lands at y 210.
        long t = SystemClock.uptimeMillis();
        for (MotionEvent e : new MotionEvent[]{MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y1, 0),
                MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, (y1 + y2) / 2, 0), MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y2, 0)})
            if (intercept)
                ((ViewGroup) v).onInterceptTouchEvent(e);
            else
                v.onTouchEvent(e);
    }

    static FolderSerializableItem folderOf(ComponentName... apps)
    {
        // Only the package and class of each app are filled in; nothing is saved until the caller
        // passes the folder to SerializerTools.serializeFolder.
        FolderSerializableItem folder = new FolderSerializableItem();
        folder.apps = new ArrayList<>();
        for (ComponentName c : apps)
        {
            FolderSerializableApp app = new FolderSerializableApp();
            app.appName = c.getPackageName();
            app.cpAppName = c.getClassName();
            folder.apps.add(app);
        }
        return folder;
    }

    // ---- favourites sidebar ----

    @Test
    public void favouritesAreSeededAddedLaunchedReorderedRemovedAndFlung()
    {
        // Packages installed before the launcher starts are part of the first load, which also
        // seeds the favourites.
        Start.installApp("com.android.vending", "Store");
        Start.installApp("com.google.android.gm", "Mail");
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        ComponentName maps = Start.installApp("org.example.maps", "Maps");
        // The two expected seeds are the store and the mail app; the notes and maps apps installed
        // here are not seeded.
        MainActivity a = Start.startLauncher();
        // The first run seeds the store, then Google's apps.
        assertEquals(List.of("com.android.vending", "com.google.android.gm"), favourites(a));

        // The sidebar's menu opens the add dialog; ticking two rows adds them in that order.
        shadowOf(a).clickMenuItem(R.id.menu_add_favorites);
        // The add dialog is read back as the latest shown dialog; its list rows are built through
        // the adapter, not found on screen.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The outer loop fixes the order of the clicks, maps before notes, and that order decides
        // the order they are appended.
        for (String pkg : new String[]{"org.example.maps", "org.example.notes"})
            for (int i = 0; i < list.getAdapter().getCount(); i++)
            {
                // Each row is made fresh by getView; the checkbox's tag holds the row's Pac, which
                // is how the loop finds the right package.
                View row = list.getAdapter().getView(i, null, list);
                if (((Pac) row.findViewById(R.id.fav_add_checkbox).getTag()).name.equals(pkg))
                    row.performClick();
            }
        assertEquals(List.of("com.android.vending", "com.google.android.gm", "org.example.maps", "org.example.notes"), favourites(a));

        // A tap launches; a drop moves and saves.
        a.favoritesListView.performItemClick(null, 3, 3);
        assertEquals(notes, started(a));
        // drop(3, 0) moves notes from the end to the front, and the next line checks that the new
        // order was saved.
        a.favoritesListViewAdapter.drop(3, 0);
        assertEquals(List.of("org.example.notes", "com.android.vending", "com.google.android.gm", "org.example.maps"), favourites(a));

        // A shortcut from a creator joins the sidebar; a creator result without an intent is refused.
        shadowOf(a).clickMenuItem(R.id.menu_add_favorite_shortcut);
        // The menu item first starts a picker; its result names the creator activity, which the
        // launcher then starts for a second result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(maps);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, creator);
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        // An OK result whose intent carries no EXTRA_SHORTCUT_INTENT adds nothing, so the count
        // stays at four.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent());
        assertEquals(4, favourites(a).size());
        // The same request intent is reused for a second, complete answer, which appends the
        // shortcut under its given name.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Here"));
        assertEquals("Here", favourites(a).get(4));
        a.favoritesListView.performItemClick(null, 4, 4);
        // Tapping the shortcut starts the stored intent itself, so the started activity carries
        // the geo URI as its data.
        assertEquals("geo:0,0", shadowOf(a).getNextStartedActivity().getDataString());

        // Dropped where it was picked up, a favourite is selected; the bar's remove takes it out.
        a.favoritesListViewAdapter.drop(0, 0);
        assertEquals(SetupLayouts.ACTIONBAR_FAVORITE_SELECTED, SetupLayouts.actionBarNum);
        shadowOf(a).clickMenuItem(R.id.menu_remove_favorite);
        // The remove action takes out the selected favourite, notes, which was at the front after
        // the earlier drop.
        assertEquals(List.of("com.android.vending", "com.google.android.gm", "org.example.maps", "Here"), favourites(a));

        // A quick fling down on the open sidebar runs favgesturedown.
        a.drawerLayout.openDrawer(a.favoritesListView, false);
        idle();
        // A launch gesture stores its target in two extras, package in extra1 and class in extra2.
        MainActivity.globalPrefs.edit().putString("favgesturedown", "launch").putString("favgesturedownextra1", notes.getPackageName())
                .putString("favgesturedownextra2", notes.getClassName()).commit();
        // A fling from y 20 to y 400 on the sidebar list moves downward through its own touch
        // handler.
        swipe(a.favoritesListView, false, 20, 20, 400);
        assertEquals(notes, started(a));
    }

    // ---- gestures ----

    @Test
    public void gesturesRunTheActionStoredForThem()
    {
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        MainActivity a = Start.startLauncher();
        // The search action's extra is a zero-based page index, so 2 selects the third home page.
        MainActivity.globalPrefs.edit().putString("gesturedown", "launch").putString("gesturedownextra1", notes.getPackageName())
                .putString("gesturedownextra2", notes.getClassName()).putString("gestureup", "lock")
                .putString("searchaction", "homepage").putInt("searchactionextra1", 2).commit();

        // A fling down on the first home page launches the app.
        a.homePager.setCurrentItem(0, false);
        // The home pager detects flings in its intercept method, so the swipe goes through
        // onInterceptTouchEvent.
        swipe(a.homePager, true, 100, 100, 500);
        assertEquals(notes, started(a));

        // The search key goes to home page 3.
        a.pager.setCurrentItem(Properties.drawerLocation, false);
        a.onSearchRequested();
        assertEquals(Properties.homeLocation, a.pager.getCurrentItem());
        assertEquals(2, a.homePager.getCurrentItem());

        // A fling up on the last page: lock, which the free edition answers with "upgrade".
        swipe(a.homePager, true, 100, 500, 100);
        assertEquals(a.getString(R.string.upgrade), ShadowToast.getTextOfLatestToast());

        // "search" opens the drawer's search; a gesture with nothing stored does nothing.
        MainActivity.globalPrefs.edit().putString("gestureleft", "search").commit();
        Tools.runGesture("gestureleft", a);
        assertEquals(Properties.drawerLocation, a.pager.getCurrentItem());
        // gestureright has no stored action, so the pager stays on the drawer and no activity
        // starts; the earlier start was already taken by started at the fling-down check.
        Tools.runGesture("gestureright", a);
        assertEquals(Properties.drawerLocation, a.pager.getCurrentItem());
        assertNull(started(a));

        // A double tap on the home page toggles the status bar.
        MainActivity.globalPrefs.edit().putString("gesturedoubletap", "togglestatusbar").commit();
        // The flag's state before the taps is recorded, so the test holds whether the status bar
        // starts shown or hidden.
        boolean full = (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        long t = SystemClock.uptimeMillis();
        // Events are down at t, up at t+10, down at t+100 and up at t+110: two short taps 100 ms
        // apart, which form a double tap.
        for (int i = 0; i < 4; i++)
            a.homePager.onTouchEvent(MotionEvent.obtain(t, t + 100 * (i / 2) + 10 * (i % 2), i % 2 == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(!full, (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    // ---- package events ----

    @Test
    public void packageEventsUpdateTheDrawer()
    {
        Start.installApp("org.example.notes", "Notes");
        MainActivity a = Start.startLauncher();

        // Installed after start, so the launcher learns of these apps only through the broadcasts
        // that follow.
        Start.installApp("org.example.maps", "Maps");
        Start.installApp("org.example.clock", "Clock");
        send(pkgIntent(Intent.ACTION_PACKAGE_ADDED, "org.example.maps"));
        send(pkgIntent(Intent.ACTION_PACKAGE_ADDED, "org.example.clock"));
        assertTrue(pac("org.example.maps").newApp);
        assertTrue(pac("org.example.clock").newApp);
        // Labels come back sorted and include the launcher's own two activities, which puts Maps
        // at position 3 and Notes at 4.
        assertEquals(List.of("Clock", "Launcher", "Launcher Settings", "Maps", "Notes"), StartTest.labels(MainActivity.pacs));
        a.pager.setCurrentItem(Properties.drawerLocation, false);
        idle();
        // Robolectric needs the drawer page shown and idled before its view holders exist.
        View mapsItem = a.drawerView.findViewHolderForAdapterPosition(3).itemView;
        assertEquals(View.VISIBLE, mapsItem.findViewById(R.id.newappbadge).getVisibility());
        // Notes was loaded at start, so its new-app badge stays hidden.
        assertEquals(View.GONE, a.drawerView.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.newappbadge).getVisibility());

        // A replaced (updated) package is no new app, and its removal half changes nothing.
        send(pkgIntent(Intent.ACTION_PACKAGE_REMOVED, "org.example.notes").putExtra(Intent.EXTRA_REPLACING, true));
        send(pkgIntent(Intent.ACTION_PACKAGE_ADDED, "org.example.notes").putExtra(Intent.EXTRA_REPLACING, true));
        assertFalse(pac("org.example.notes").newApp);
        assertEquals(5, MainActivity.pacs.size());

        // The media scanner's end reloads the drawer: an app installed without a broadcast shows up.
        Start.installApp("org.example.quiet", "Quiet");
        send(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        assertNotNull(pac("org.example.quiet"));
    }

    @Test
    public void aRemovedPackageLeavesEveryPlaceItWasSaved()
    {
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        ComponentName maps = Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();
        // Each app is made the picked one and then added through the same popup helpers the app
        // menu uses, to favourites and to the home page.
        for (ComponentName c : new ComponentName[]{notes, maps})
        {
            MainActivity.pacPicked = MainActivity.findPacSpecial(c.getClassName(), c.getPackageName());
            LauncherHandler.popupAddToFavorites(a);
            LauncherHandler.popupAddToHome(a);
        }
        // Home and folder layouts are saved per page and per orientation, so the same page and
        // orientation string are used to read them back.
        String orientation = a.getOrientationString(true);
        int page = a.homePager.getCurrentItem();
        FolderSerializableItem folder = folderOf(notes, maps);
        FolderSerializable folders = new FolderSerializable();
        folders.folders = new ArrayList<>(List.of(folder));
        // A folder holding both apps is saved on the current page, so removal must also clean
        // folders.
        SerializerTools.serializeFolder(page, folders, orientation, a);

        // The package is deleted before the broadcast, as the system does, so a reload cannot find
        // it again.
        shadowOf(app().getPackageManager()).deletePackage("org.example.notes");
        send(pkgIntent(Intent.ACTION_PACKAGE_REMOVED, "org.example.notes"));

        assertNull(pac("org.example.notes"));
        assertEquals(List.of("org.example.maps"), favourites(a));
        assertEquals(1, a.favoritesListViewAdapter.getCount());
        // The home page keeps only maps, showing the removal cleaned the saved home layout and not
        // only the drawer.
        HomeAppList home = SerializerTools.loadHomeSerializable(page, orientation, a).apps;
        assertEquals(1, home.size());
        assertEquals("org.example.maps", home.get(0).appName);
        List<FolderSerializableApp> left = SerializerTools.loadFolderSerializable(page, orientation, a).folders.get(0).apps;
        assertEquals(1, left.size());
        assertEquals("org.example.maps", left.get(0).appName);
    }

    // ---- badges ----

    static Intent badge(ComponentName c, Object count)
    {
        // The package and class extras name the target app; the count extra is set just below.
        Intent i = new Intent(RecieverService.BADGE_COUNT_UPDATE).putExtra("badge_count_package_name", c.getPackageName())
                .putExtra("badge_count_class_name", c.getClassName());
        // Senders deliver the count as a String or an Integer, so the helper can send either form;
        // any other type fails the cast.
        if (count instanceof String)
            i.putExtra("badge_count", (String) count);
        else
            i.putExtra("badge_count", (Integer) count);
        return i;
    }

    static View favouriteBadge(MainActivity a, int position)
    {
        // A new row is built through getView on each call, so it shows the adapter's state at that
        // moment.
        return a.favoritesListViewAdapter.getView(position, null, a.favoritesListView).findViewById(R.id.badge);
    }

    @Test
    public void badgeCountsShowEverywhereAndComeBackAfterARestart()
    {
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        ComponentName maps = Start.installApp("org.example.maps", "Maps");
        // Unread support is turned on before start, so the launcher takes badge broadcasts from
        // the first one.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("unreadsupport", true).commit();
        MainActivity a = Start.startLauncher();
        // Notes is placed both in favourites and on the home page, so its badge can be checked in
        // both places.
        MainActivity.pacPicked = MainActivity.findPacSpecial(notes.getClassName(), notes.getPackageName());
        LauncherHandler.popupAddToFavorites(a);
        LauncherHandler.popupAddToHome(a);

        send(badge(notes, 3));
        send(badge(maps, "2"));
        // A count that is not a number is ignored, so maps keeps the 2 from the previous
        // broadcast.
        send(badge(maps, "many"));
        assertEquals(3, pac("org.example.notes").notificationCount);
        assertEquals(2, pac("org.example.maps").notificationCount);
        View fav = favouriteBadge(a, 0);
        assertEquals(View.VISIBLE, fav.getVisibility());
        assertEquals("3", ((TextView) fav).getText().toString());
        // The home page's first item carries tag 0; its badge view shows the same count as the
        // sidebar.
        View onHome = a.getHomePageAt(a.homePager.getCurrentItem()).findViewWithTag(0).findViewById(R.id.badge);
        assertEquals(View.VISIBLE, onHome.getVisibility());
        assertEquals("3", ((TextView) onHome).getText().toString());

        // A folder's badge is the sum of its apps'.
        FolderSerializableItem folder = folderOf(notes, maps);
        BadgeIcon icon = new BadgeIcon(a);
        icon.loadBadge(folder, a);
        assertEquals("5", icon.getText().toString());

        // Saved: a new launcher shows them again; a zero count clears one.
        send(badge(maps, 0));
        MainActivity b = Start.startLauncher();
        // The new launcher loads saved badges later, so the test polls for up to ten seconds until
        // the list is not empty.
        long end = System.currentTimeMillis() + 10000;
        while (MainActivity.badges.badges.isEmpty() && System.currentTimeMillis() < end)
            Start.waitForLoad();
        assertEquals(3, MainActivity.badges.getAppBadgeCount(notes.getPackageName(), notes.getClassName()));
        assertEquals(0, MainActivity.badges.getAppBadgeCount(maps.getPackageName(), maps.getClassName()));
        assertEquals(View.VISIBLE, favouriteBadge(b, 0).getVisibility());

        // With unread support off the badges are hidden.
        MainActivity.globalPrefs.edit().putBoolean("unreadsupport", false).commit();
        Properties.updatePreferences(b);
        assertEquals(View.GONE, favouriteBadge(b, 0).getVisibility());
    }

    // ---- icon pack (test-installed) ----

    /** A 48-pixel PNG in one colour, or with only its left half painted. */
    static byte[] png(int colour, boolean leftHalfOnly)
    {
        // A 48 by 48 ARGB bitmap starts fully transparent, so with leftHalfOnly the right half, x
        // 24 to 47, stays clear.
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(colour);
        new Canvas(b).drawRect(0, 0, leftHalfOnly ? 24 : 48, 48, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the colours come back exact
        // when decoded.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The icon pack's resources: appfilter.xml and a few images under made-up ids. */
    static class PackResources extends Resources
    {
        /**
         * The appfilter.xml text, parsed anew on each getXml call.
         */
        final String appfilter;
        /**
         * Resource ids keyed by "type/name", for example "drawable/red".
         */
        final Map<String, Integer> ids = new HashMap<>();
        /**
         * PNG bytes keyed by the same ids, served by openRawResource.
         */
        final Map<Integer, byte[]> images = new HashMap<>();

        PackResources(Resources base, String appfilter)
        {
            // Assets, metrics and configuration come from the app's own resources, so anything not
            // overridden behaves as usual.
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            this.appfilter = appfilter;
            // The appfilter entry is put first, so ids.size() is already 1 when the first image is
            // added.
            ids.put("xml/appfilter", 0x7f7f0001);
        }

        PackResources image(String name, byte[] png)
        {
            // Ids count up from the base: the first image gets base + 1, the next base + 2, and so
            // on.
            int id = 0x7f7f0100 + ids.size();
            ids.put("drawable/" + name, id);
            images.put(id, png);
            // Returning this lets installPack chain its image calls.
            return this;
        }

        @Override
        public int getIdentifier(String name, String type, String pkg)
        {
            // Returning 0 for an unknown name or another package matches the Resources convention
            // for a missing resource.
            Integer id = PACK.equals(pkg) ? ids.get(type + "/" + name) : null;
            return id == null ? 0 : id;
        }

        @Override
        public XmlResourceParser getXml(int id)
        {
            try
            {
                // The id is not checked; every request returns a parser over the same appfilter
                // text.
                XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
                p.setInput(new StringReader(appfilter));
                // A dynamic proxy stands in for XmlResourceParser: each call is forwarded by name
                // and parameter types to the pull parser, and close does nothing.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmlResourceParser.class},
                        (o, m, args) -> m.getName().equals("close") ? null
                                : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(p, args));
            }
            catch (Exception e)
            {
                // A parser setup failure is reported as a missing resource.
                throw new NotFoundException(e.toString());
            }
        }

        @Override
        public InputStream openRawResource(int id, TypedValue value)
        {
            // An unknown id throws NotFoundException, as real resources do.
            if (!images.containsKey(id))
                throw new NotFoundException("" + id);
            // The image is marked as having no density, so it is not scaled for the screen's
            // density when decoded.
            value.density = TypedValue.DENSITY_NONE;
            return new ByteArrayInputStream(images.get(id));
        }
    }

    /**
     * Installs an icon pack that maps Notes to a red icon and the calendar to its dated icon (green
     * today), and gives a blue back and a left-half mask.
     */
    static void installPack()
    {
        // The pack is installed as an ordinary app, then given the filter and resources it needs.
        ComponentName pack = Start.installApp(PACK, "Red Pack");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        // A MAIN filter with this theme category is what the settings dialog below counts as a
        // pack; it lists the pack and a "none" item.
        IntentFilter theme = new IntentFilter(Intent.ACTION_MAIN);
        theme.addCategory("com.anddoes.launcher.THEME");
        packages.addIntentFilterForActivity(pack, theme);
        // The back and mask are named in img1 attributes; each item maps one component to a
        // drawable name.
        String xml = "<resources><iconback img1=\"back\"/><iconmask img1=\"mask\"/>"
                + "<item component=\"ComponentInfo{org.example.notes/org.example.notes.Main}\" drawable=\"red\"/>"
                + "<item component=\"ComponentInfo{com.android.calendar/com.android.calendar.Main}\" drawable=\"calendar_1\"/></resources>";
        // Resources are registered by package name in the shadow's static map, so the launcher
        // gets this object when it asks for the pack's resources.
        ShadowPackageManager.resources.put(PACK, new PackResources(app().getResources(), xml)
                .image("red", png(Color.RED, false)).image("back", png(Color.BLUE, false)).image("mask", png(Color.BLACK, true))
                .image("calendar_" + new SimpleDateFormat("d").format(new Date()), png(Color.GREEN, false)));
    }

    static int pixel(Pac p, float fx, float fy)
    {
        // The icon is drawn into a bitmap, and the sample point is a fraction of its size: 0.25
        // across a 48-pixel bitmap reads x 12.
        Bitmap b = Tools.drawableToBitmap(p.getLoadedIcon());
        return b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy));
    }

    @Test
    public void choosingAnIconPackInSettingsRedrawsTheIconsAndNoneRestoresThem()
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        installPack();
        MainActivity a = Start.startLauncher();
        // The own icon's centre pixel is kept so the test can check that choosing none restores
        // it.
        int ownNotes = pixel(pac("org.example.notes"), 0.5f, 0.5f);

        SettingsV2 settings = Robolectric.buildActivity(SettingsV2.class).setup().get();
        Preference theme = settings.findPreference("icontheme");
        // The click listener is called directly, which runs the same code as tapping the
        // preference.
        theme.getOnPreferenceClickListener().onPreferenceClick(theme);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount()); // the pack and "none"
        shadowOf(dialog).clickOnItem(0);
        // Choosing a pack reloads the icons; waiting makes the checks below see the reloaded
        // icons.
        Start.waitForLoad();
        assertEquals(PACK, MainActivity.globalPrefs.getString("icontheme", ""));

        // Notes gets the pack's icon; Maps, unmapped, keeps its own with the back and mask.
        assertEquals(Color.RED, pixel(pac("org.example.notes"), 0.5f, 0.5f));
        Pac maps = pac("org.example.maps");
        // Maps has no mapping, so its own icon is drawn with the blue back and the mask; blue
        // shows at a quarter of the width but not at three quarters.
        assertEquals(Color.BLUE, pixel(maps, 0.25f, 0.5f));
        assertNotEquals(Color.BLUE, pixel(maps, 0.75f, 0.5f));

        theme.getOnPreferenceClickListener().onPreferenceClick(theme);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Start.waitForLoad();
        // The default "x" differs from the expected value, so this fails if the key was removed
        // instead of set.
        assertEquals("", MainActivity.globalPrefs.getString("icontheme", "x"));
        assertEquals(ownNotes, pixel(pac("org.example.notes"), 0.5f, 0.5f));
    }

    @Test
    public void aZipThemeFromIcondyIsListedPreviewedAndApplied() throws Exception
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();
        // The converter app is installed after start; settings asks it for themes only when the
        // preference is tapped.
        Start.installApp("ind.fem.black.rayyan.blendicons", "Icondy");
        ComponentName icondy = new ComponentName("ind.fem.black.rayyan.blendicons", "ind.fem.black.rayyan.blendicons.api.IcondyActivity");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(icondy);
        // An activity filter for the list action lets settings find the converter and start it for
        // a result.
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(icondy, new IntentFilter("ind.fem.black.rayyan.blendicons.ACTION_ICONPACK_LIST"));
        File dir = a.getFilesDir();
        File zip = new File(dir, "Neon.zip");
        // A readable zip with a single preview image is enough for the theme to be listed.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            out.putNextEntry(new ZipEntry("icons/preview.png"));
            out.write(png(Color.GREEN, false));
        }
        File broken = new File(dir, "Broken.zip");
        File red = new File(dir, "notes.png");
        // The broken file holds plain text, not a zip; the red PNG stands for the icon the
        // converter returns for notes.
        try (FileOutputStream out = new FileOutputStream(broken); FileOutputStream icon = new FileOutputStream(red))
        {
            out.write("not a zip".getBytes());
            icon.write(png(Color.RED, false));
        }

        // Settings lists the themes Icondy reports: the readable zip; a missing or broken file is left out.
        SettingsV2 settings = Robolectric.buildActivity(SettingsV2.class).setup().get();
        Preference theme = settings.findPreference("icontheme");
        theme.getOnPreferenceClickListener().onPreferenceClick(theme);
        // Settings asks the converter for its list by starting it for a result; the test answers
        // in its place.
        Intent list = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Theme name to file path: Neon is readable, Gone does not exist and Broken is not a zip.
        HashMap<String, String> found = new HashMap<>();
        found.put("Neon", zip.getPath());
        found.put("Gone", new File(dir, "gone.zip").getPath());
        found.put("Broken", broken.getPath());
        shadowOf(settings).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("iconPackList", found));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount()); // Neon and "none"

        // Choosing it has Icondy convert it; the icons it returns replace the mapped apps' icons.
        shadowOf(dialog).clickOnItem(0);
        // Choosing a theme starts a second request, which carries the theme file's absolute path.
        Intent convert = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(zip.getAbsolutePath(), convert.getStringExtra("filePath"));
        // Converted icons are keyed by "package/class"; only notes is mapped.
        HashMap<String, String> icons = new HashMap<>();
        icons.put("org.example.notes/org.example.notes.Main", red.getPath());
        shadowOf(settings).receiveResult(convert, Activity.RESULT_OK, new Intent().putExtra("iconPack", icons));
        Start.waitForLoad();
        assertEquals("Neon", MainActivity.globalPrefs.getString("icontheme", ""));
        assertEquals(Color.RED, pixel(pac("org.example.notes"), 0.5f, 0.5f));
        // Maps is not in the returned map, so its icon stays its own.
        assertNotEquals(Color.RED, pixel(pac("org.example.maps"), 0.5f, 0.5f));

        // ApplyCustomTheme previews a pack file by its name; a missing file ends it with "failed".
        ApplyCustomTheme apply = Robolectric.buildActivity(ApplyCustomTheme.class, new Intent()
                .putExtra("icontheme", zip.getPath()).putExtra("isicondy", true)).setup().get();
        assertEquals("Neon", apply.getTitle().toString());
        ApplyCustomTheme missing = Robolectric.buildActivity(ApplyCustomTheme.class, new Intent()
                .putExtra("icontheme", new File(dir, "gone.zip").getPath()).putExtra("isicondy", true)).setup().get();
        // A path to no file makes the activity finish at once and show the "failed" toast.
        assertTrue(missing.isFinishing());
        assertEquals(a.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }

    // ---- calendar icons ----

    @Test
    public void aDateChangeRemakesOnlyTheCalendarIconsWithThePacksDatedIcon()
    {
        Start.installApp("com.android.calendar", "Calendar");
        Start.installApp("org.example.notes", "Notes");
        installPack();
        // The pack is chosen before start, so the first load already draws the calendar with the
        // dated icon.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("icontheme", PACK).commit();
        MainActivity a = Start.startLauncher();
        Pac calendar = pac("com.android.calendar");
        Pac notes = pac("org.example.notes");
        assertEquals(Color.GREEN, pixel(calendar, 0.5f, 0.5f));

        // A date change builds a new Pac for the calendar, with the dated icon again, while notes
        // keeps the same object.
        send(new Intent(Intent.ACTION_DATE_CHANGED));
        assertNotSame(calendar, pac("com.android.calendar"));
        assertEquals(Color.GREEN, pixel(pac("com.android.calendar"), 0.5f, 0.5f));
        assertSame(notes, pac("org.example.notes"));
        // A time zone change also rebuilds the calendar, compared here with the Pac from before
        // the date change.
        send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertNotSame(calendar, pac("com.android.calendar"));
    }

    // ---- screen manager ----

    @Test
    public void theScreenManagerReordersAndRemovesPagesAndReturnsToTheChosenOne()
    {
        MainActivity a = Start.startLauncher();
        // With appVerified false the screen manager menu starts nothing.
        Properties.appVerified = false;
        shadowOf(a).clickMenuItem(R.id.menu_screen_manager);
        assertNull(shadowOf(a).getNextStartedActivity());

        // appVerified is static, so the finally block resets it for the tests that follow.
        Properties.appVerified = true;
        try
        {
            shadowOf(a).clickMenuItem(R.id.menu_screen_manager);
            Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
            // The arranger is built with the exact intent the launcher sent, so its result can be
            // handed back below.
            LayoutArrangerActivity arranger = Robolectric.buildActivity(LayoutArrangerActivity.class, open).setup().get();
            DynamicGridView grid = arranger.findViewById(R.id.layoutarrangergrid);
            idle();
            // A default layout has three pages: drawer, home and browser.
            assertEquals(3, grid.getAdapter().getCount());
            // The light theme (dark theme off) reaches the views: dark text on the add button.
            assertTrue(Color.red(((TextView) arranger.findViewById(R.id.layoutarrangeradd)).getCurrentTextColor()) < 128);

            // Drag the drawer tile (0) onto the browser tile (2): home, browser, drawer.
            View first = grid.getChildAt(0);
            View last = grid.getChildAt(2);
            // A long click puts the grid into drag mode; the touches then carry the drawer tile
            // from the first cell to the third, each 5 pixels inside the cell.
            grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
            long t = SystemClock.uptimeMillis();
            grid.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, first.getLeft() + 5, first.getTop() + 5, 0));
            grid.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, last.getLeft() + 5, last.getTop() + 5, 0));
            grid.onTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, last.getLeft() + 5, last.getTop() + 5, 0));
            // The new order gives home index 0, browser 1 and drawer 2.
            assertEquals(2, Properties.drawerLocation);
            assertEquals(0, Properties.homeLocation);
            assertEquals(1, Properties.browserLocation);

            // Remove the browser from its tile's popup, then add it again with the add button.
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
            // An up event ends the touch begun by this long click; after idle the latest popup
            // window holds the tile's remove button.
            grid.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 5, 5, 0));
            idle();
            shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.arrangerRemove).performClick();
            // A location of -1 marks the browser as removed, leaving two pages.
            assertEquals(-1, Properties.browserLocation);
            assertEquals(2, Properties.NumPages);
            arranger.findViewById(R.id.layoutarrangeradd).performClick();
            // The add dialog's list is the first child of its custom view area; its single choice
            // puts the browser back at index 2.
            ListView choices = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
            assertEquals(1, choices.getAdapter().getCount());
            choices.performItemClick(null, 0, 0);
            assertEquals(2, Properties.browserLocation);
            idle();

            // Home as the start screen, with home page 2 as the default.
            View home = null;
            // Tiles have moved, so the home tile is found by its page type rather than by
            // position.
            for (int i = 0; i < grid.getChildCount(); i++)
                if (((LayoutArrangerActivity.Page) grid.getAdapter().getItem(i)).type == LayoutArrangerActivity.Page.TYPE_HOME)
                    home = grid.getChildAt(i).findViewById(R.id.layout_arranger_primary_icon);
            home.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            assertEquals(1, MainActivity.globalPrefs.getInt("defaultpage", 0));
            assertEquals("h", MainActivity.globalPrefs.getString("primarypage", ""));

            // Tapping the drawer tile goes back to the launcher on that page.
            grid.getOnItemClickListener().onItemClick(grid, grid.getChildAt(1), 1, 1);
            assertTrue(arranger.isFinishing());
            // The arranger's result is passed to the launcher by hand, which then rebuilds the
            // pager with three pages and shows the drawer.
            shadowOf(a).receiveResult(open, shadowOf(arranger).getResultCode(), shadowOf(arranger).getResultIntent());
            assertEquals(3, a.pager.getAdapter().getCount());
            assertEquals(Properties.drawerLocation, a.pager.getCurrentItem());
            assertFalse(MainActivity.isInScreenManager);

            // Restored with no launcher running (its process was gone), the screen just closes.
            RecieverService.setActivity(null);
            assertTrue(Robolectric.buildActivity(LayoutArrangerActivity.class, open).setup().get().isFinishing());
        }
        finally
        {
            Properties.appVerified = false;
        }
    }

    /** A quick horizontal fling on the main pager, from x1 to x2, as the window delivers it. */
    static void fling(View pager, float x1, float x2)
    {
        // The fling stays at a height of 300 pixels, so only the horizontal movement counts.
        fling(pager, x1, 300, x2, 300);
    }

    /** A quick fling on the view from (x1, y1) to (x2, y2), as the window delivers it. */
    static void fling(View pager, float x1, float y1, float x2, float y2)
    {
        long t = SystemClock.uptimeMillis();
        // dispatchTouchEvent sends each event as the window would, through the pager's intercept
        // and touch handlers.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
        // Idle lets paging and any started gesture finish before the caller asserts.
        idle();
    }

    @Test
    public void aFlingPastTheEdgeScreenRunsTheEdgeGesture()
    {
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        ComponentName maps = Start.installApp("org.example.maps", "Maps");
        // Home first, then the drawer and the browser; each edge gesture opens an app, stored as SettingsV2 stores it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("homeLocation", 0).putInt("drawerLocation", 1)
                .putString("gestureright", "launch").putString("gesturerightextra1", notes.getPackageName())
                .putString("gesturerightextra2", notes.getClassName()).putString("gestureleft", "launch")
                .putString("gestureleftextra1", maps.getPackageName()).putString("gestureleftextra2", maps.getClassName()).commit();
        MainActivity a = Start.startLauncher();
        // The launcher opens on the home screen, which is index 0 here.
        assertEquals(0, a.pager.getCurrentItem());

        // A fling toward the next screen runs no gesture; past the first screen it runs the right one.
        fling(a.pager, 300, 50);
        assertNull(started(a));
        a.pager.setCurrentItem(0, false);
        // From the first screen the finger moves right, past the edge, which runs gestureright and
        // launches notes.
        fling(a.pager, 50, 300);
        assertEquals(notes, started(a));

        // With home the last of two screens, a fling past it runs the left one, and the other way nothing.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("homeLocation", 1).putInt("drawerLocation", 0)
                .putInt("browserLocation", -1).commit();
        // A new launcher is started so the new locations take effect.
        a = Start.startLauncher();
        assertEquals(1, a.pager.getCurrentItem());
        // Moving right from home pages back to the drawer, so no gesture runs.
        fling(a.pager, 50, 300);
        assertNull(started(a));
        a.pager.setCurrentItem(1, false);
        // From the last screen the finger moves left, past the edge, which runs gestureleft and
        // launches maps.
        fling(a.pager, 300, 50);
        assertEquals(maps, started(a));
    }
}
