/*
 * Robolectric tests that drive the settings screen the way a user does: open it from the
 * launcher's menu, click preferences through the screen's own list adapter, answer the dialogs
 * they raise, then close it and replay its result into the launcher, checking stored preferences,
 * launcher fields and started activities. The helpers share the fields main and opened, so
 * openSettings must run before close, which routes the result back through the request that opened
 * recorded. Static flags on Properties and MainActivity are reset after every test. Background
 * work is awaited by pumping the main looper until a condition holds.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.alrera.launcher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;
import tools.Tools;

/** The settings screen opened from the running launcher, its jobs, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /** Every key SettingsV2 looks up (on SDK 35 systempersistent and import_bookmark_external are taken out). */
    static final String[] KEYS = {"homelayout", "drawersettings_appearance", "browsersettings_tools", "advanced_other",
            "sidebarcolor", "sidebartextcolor", "homecols", "homerows", "homeportcols", "homeportrows", "homelandcols",
            "homelandrows", "numcolumns", "verticalspacing", "holodark", "folderstyle", "reset", "backup", "restore",
            "icontheme", "managescreens", "hideapps", "clearbrowsercache", "clearbrowserhistory", "clearbrowsercookies",
            "gesturedown", "gestureup", "gestureleft", "gestureright", "gesturedoubletap", "favgesturedown",
            "favgestureup", "searchaction", "restart_launcher", "delete_bookmarks", "bookmark_export",
            "bookmark_import", "searchcontacts", "gridsnap", "widgetgridsnap", "contact", "rate", "tutorial",
            "wallpaperoffset"};

    /**
     * Started lazily by openSettings and reused; tests that relaunch the launcher overwrite it so
     * later helpers talk to the new instance.
     */
    MainActivity main;
    /**
     * The settings request of the latest openSettings; close replays the result against this
     * intent, so it must match the open screen.
     */
    ShadowActivity.IntentForResult opened;

    /**
     * These static flags are not cleared with the activities, so each is put back to false to keep
     * one test's changes out of the next.
     */
    @After
    public void resetStatics()
    {
        Properties.appVerified = false;
        MainActivity.isInScreenManager = false;
        MainActivity.requestRestartApp = false;
    }

    /**
     * Goes through the launcher's menu item rather than starting SettingsV2 directly, checks the
     * request code, then builds the screen from the recorded intent so whatever the launcher put
     * in it reaches the screen.
     */
    SettingsV2 openSettings()
    {
        // Reuses a launcher a test already started, so its installed apps and saved pages stay in
        // place.
        if (main == null)
            main = Start.startLauncher();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityIds.REQUEST_OPEN_SETTINGS, opened.requestCode);
        // setup runs the whole create, start and resume sequence; the idle after it lets work the
        // screen posted while starting run before the test clicks anything.
        SettingsV2 s = Robolectric.buildActivity(SettingsV2.class, opened.intent).setup().get();
        idle();
        return s;
    }

    /** Closes the screen and hands its result to the launcher. */
    Intent close(SettingsV2 s)
    {
        // The result intent is read after finish, so anything the screen sets while finishing is
        // part of it; it is always passed on as RESULT_OK.
        s.finish();
        Intent result = shadowOf(s).getResultIntent();
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, result);
        idle();
        return result;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls a condition for up to 20 seconds, idling the main looper and sleeping 10 ms each round
     * so worker threads can progress and their posted callbacks run.
     */
    static void waitFor(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // An interrupt returns at once, without the final check.
                return;
            }
        }
        // Fails the test when the 20 seconds ran out before the condition held.
        assertTrue(done.getAsBoolean());
        // What the worker posted just before it finished runs too.
        idle();
    }

    /**
     * The launcher's static copy of the preferences, the one the screen and the launcher are
     * checked against.
     */
    static SharedPreferences prefs()
    {
        return MainActivity.globalPrefs;
    }

    /** Clicks a preference as the list of its screen does. */
    static void click(SettingsV2 s, String key)
    {
        // Finds the PreferenceScreen that lists the preference, wraps that screen's root adapter
        // in a throwaway ListView only to satisfy onItemClick, and clicks the matching row, so
        // nested screens and preference dialogs open exactly as on a tap; fails when the key is
        // missing or no row holds it.
        Preference p = s.findPreference(key);
        assertNotNull(key, p);
        PreferenceScreen screen = screenOf(s.getPreferenceScreen(), p);
        ListAdapter adapter = screen.getRootAdapter();
        ListView list = new ListView(s);
        list.setAdapter(adapter);
        // Rows are compared by identity; the root adapter flattens categories into the list, so
        // the index counts their header rows too.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == p)
            {
                screen.onItemClick(list, null, i, 0);
                idle();
                return;
            }
        fail(key + " not listed");
    }

    /**
     * Depth-first search for the screen whose list shows p. A direct child of a screen returns
     * that screen; a direct child of a category returns null at that level, and the caller one
     * level up, seeing the category (not a screen) holds p, returns its own group. Example: screen
     * > category > p gives null inside the category, then the outer screen. Returns null when p is
     * nowhere below group.
     */
    static PreferenceScreen screenOf(PreferenceGroup group, Preference p)
    {
        for (int i = 0; i < group.getPreferenceCount(); i++)
        {
            Preference c = group.getPreference(i);
            if (c == p)
                return group instanceof PreferenceScreen ? (PreferenceScreen) group : null;
            if (c instanceof PreferenceGroup)
            {
                PreferenceScreen found = screenOf((PreferenceGroup) c, p);
                if (found != null)
                    return found;
                if (!(c instanceof PreferenceScreen) && ((PreferenceGroup) c).findPreference(p.getKey()) == p)
                    return (PreferenceScreen) group;
            }
        }
        return null;
    }

    /**
     * Collects every view of the given type depth-first, root first and children in order, so
     * get(0) is the first such view in tree order.
     */
    static <T extends View> List<T> views(View root, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * The dialog shown most recently; the cast fails if it is not an AlertDialog.
     */
    static AlertDialog dialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the positive button, then idles so work its listener posts has run before the test
     * checks preferences.
     */
    static void ok(Dialog d)
    {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks a row of a list, as a tap does. */
    static void pick(ListView list, int position)
    {
        // The row view is built from the adapter instead of taken from the list, since the list
        // may not have laid out its rows; the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Pac rows match on their label, any other row on String.valueOf; the first match wins and -1
     * means none.
     */
    static int rowOf(ListAdapter adapter, String label)
    {
        for (int i = 0; i < adapter.getCount(); i++)
        {
            Object item = adapter.getItem(i);
            String text = item instanceof Pac ? ((Pac) item).label : String.valueOf(item);
            if (label.equals(text))
                return i;
        }
        return -1;
    }

    static String toast()
    {
        // Text of the latest toast, checked against string resources through text.
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void theScreenHasEveryPreferenceAndChangesReachTheLauncher()
    {
        SettingsV2 s = openSettings();
        // Every key in KEYS must exist; the next two asserts check the two keys this SDK leaves
        // out.
        for (String key : KEYS)
            assertNotNull(key, s.findPreference(key));
        assertNull(s.findPreference("systempersistent"));
        assertNull(s.findPreference("import_bookmark_external"));

        // Drawer columns through the number picker: the drawer grid follows at once.
        click(s, "numcolumns");
        // The first NumberPicker of the dialog is the column count.
        views(dialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(6);
        ok(dialog());
        assertEquals(6, prefs().getInt("numcolumns", 0));
        assertEquals(6, ((GridLayoutManager) main.drawerView.getLayoutManager()).getSpanCount());

        // The sidebar colour, with alpha, through the colour picker.
        click(s, "sidebarcolor");
        List<SeekBar> bars = views(dialog().getWindow().getDecorView(), SeekBar.class);
        // The four bars are set in alpha, red, green, blue order: bytes 0x80, 0x10, 0x20, 0x30
        // give 0x80102030, which must reach both the preference and the favorites list background.
        assertEquals(4, bars.size());
        int[] argb = {0x80, 0x10, 0x20, 0x30};
        for (int i = 0; i < 4; i++)
            bars.get(i).setProgress(argb[i]);
        ok(dialog());
        assertEquals(0x80102030, prefs().getInt("sidebarcolor", 0));
        assertEquals(0x80102030, ((ColorDrawable) main.favoritesListView.getBackground()).getColor());

        // Grid snap cannot be turned off while the home grid matches the layout.
        click(s, "gridsnap");
        // A click would normally untick a checked box; here it stays ticked and a toast gives the
        // reason.
        assertTrue(((CheckBoxPreference) s.findPreference("gridsnap")).isChecked());
        assertEquals(text(R.string.toast_snap_disabled), toast());

        // Home columns and the search engine are applied when the screen closes.
        click(s, "homecols");
        views(dialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(7);
        ok(dialog());
        // The search engine key is clicked though it is not in KEYS; row 1 of its list stores a
        // value containing "bing".
        click(s, "setsearchengine");
        pick(dialog().getListView(), 1);
        String engine = prefs().getString("setsearchengine", "");
        assertTrue(engine.contains("bing"));
        // Both changes only reach the launcher after close: the result asks it to rebuild home and
        // browser, and the browser home page must end with the stored engine.
        Intent result = close(s);
        assertTrue(result.getBooleanExtra("initHome", false));
        assertTrue(result.getBooleanExtra("initBrowser", false));
        assertTrue(Properties.webpageProp.assetHomePage.endsWith(engine));
        assertFalse(main.inSettingsActivity);
        // The 7 picked above shows up in the home page properties only now, and neither change
        // asked for a restart.
        assertEquals(7, Properties.homePageProp.numColumnsGlobal);
        assertFalse(MainActivity.requestRestartApp);

        // A change the launcher cannot apply live restarts it.
        s = openSettings();
        // Written while the screen is open, so the screen's preference listener sees it;
        // getBooleanExtra defaults to true here, so assertFalse proves initHome was sent as false
        // and a restart was requested instead.
        prefs().edit().putString("sortmethod", "1").commit();
        assertFalse(close(s).getBooleanExtra("initHome", true));
        assertTrue(MainActivity.requestRestartApp);
    }

    @Test
    public void hidingTheSearchBarInTheDrawerAndBrowserHidesItThereAndNotOnHome()
    {
        SettingsV2 s = openSettings();
        click(s, "hidesearchbardrawer");
        click(s, "hidesearchbarbrowser");
        assertTrue(prefs().getBoolean("hidesearchbardrawer", false));
        close(s);
        // A new launcher reads the two hide flags at start.
        main = Start.startLauncher();
        main.pager.setCurrentItem(Properties.drawerLocation);
        idle();
        assertTrue(main.actionBarControls.isHidden());
        // With the bar hidden on the drawer page, the drawer's container keeps no top padding for
        // it.
        assertEquals(0, ((View) main.drawerView.getParent()).getPaddingTop());
        // The browser page fills the screen, and a drag on it leaves the bar hidden.
        main.pager.setCurrentItem(Properties.browserLocation);
        idle();
        assertTrue(main.actionBarControls.isHidden());
        // A drag on the browser page must not bring the bar back, and the web layout stays at the
        // top with no padding.
        BrowserTest.drag(main, 100, 400);
        assertTrue(main.actionBarControls.isHidden());
        assertEquals(0, main.webLayout.getPaddingTop());
        assertEquals(0f, main.webLayout.getY(), 0f);
        main.pager.setCurrentItem(Properties.homeLocation);
        idle();
        // The home page still shows the bar; only drawer and browser were switched.
        assertFalse(main.actionBarControls.isHidden());
    }

    @Test
    public void thePickersAndTheScreenManagerNeedAVerifiedApp()
    {
        SettingsV2 s = openSettings();
        // Unverified, all six grid keys are listed, and managescreens starts nothing.
        for (String key : new String[]{"homecols", "homerows", "homeportcols", "homeportrows", "homelandcols", "homelandrows"})
            assertNotNull(key, s.findPreference(key));
        click(s, "managescreens");
        assertNull(shadowOf(s).getNextStartedActivityForResult());

        // Verified, the match-layout switch decides which grid keys exist: on, only homecols and
        // homerows; off, the portrait and landscape pairs take their place; turned back on, the
        // single pair returns.
        Properties.appVerified = true;
        s = openSettings();
        assertNotNull(s.findPreference("homecols"));
        assertNull(s.findPreference("homeportcols"));
        assertNull(s.findPreference("homelandrows"));
        click(s, "homematchlayout");
        assertFalse(prefs().getBoolean("homematchlayout", true));
        assertNull(s.findPreference("homecols"));
        assertNull(s.findPreference("homerows"));
        assertNotNull(s.findPreference("homeportcols"));
        assertNotNull(s.findPreference("homelandrows"));
        click(s, "homematchlayout");
        assertNotNull(s.findPreference("homerows"));
        assertNull(s.findPreference("homelandcols"));

        // A list drawer has no columns or spacing to pick.
        click(s, "drawerstyle");
        // Row 1 stores "l", removes columns and spacing, and swaps the launcher's drawer adapter
        // for the list one at once; row 0 brings back the grid adapter and the column key.
        pick(dialog().getListView(), 1);
        assertEquals("l", prefs().getString("drawerstyle", ""));
        assertNull(s.findPreference("numcolumns"));
        assertNull(s.findPreference("verticalspacing"));
        assertTrue(main.drawerAdapter instanceof DrawerRecyclerListAdapter);
        click(s, "drawerstyle");
        pick(dialog().getListView(), 0);
        assertNotNull(s.findPreference("numcolumns"));
        assertTrue(main.drawerAdapter instanceof DrawerRecyclerGridAdapter);

        // Now the screen manager opens for a result, and closing afterwards asks the launcher to
        // rebuild home.
        click(s, "managescreens");
        ShadowActivity.IntentForResult arranger = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(LayoutArrangerActivity.class.getName(), arranger.intent.getComponent().getClassName());
        assertEquals(ActivityIds.REQUEST_SCREEN_MANAGER, arranger.requestCode);
        assertTrue(close(s).getBooleanExtra("initHome", false));
    }

    /**
     * Saves home page 1 in portrait holding one app whose package and class come from the label,
     * e.g. "Notes" gives org.example.notes and org.example.notes.Main.
     */
    static void saveHomePage(String label)
    {
        HomeSerializable home = new HomeSerializable();
        home.apps = new HomeAppList();
        HomeSerializableApp app = new HomeSerializableApp();
        app.appName = "org.example." + label.toLowerCase();
        app.cpAppName = app.appName + ".Main";
        app.appLabel = label;
        home.apps.add(app);
        SerializerTools.serializeHome(1, home, "PORTRAIT", RuntimeEnvironment.getApplication());
    }

    /** The picked document's stream, as the documents provider would give it. */
    static java.io.Closeable open(File file, boolean write)
    {
        // Registered stream suppliers cannot throw checked exceptions, so an IOException becomes
        // an AssertionError; each call opens a fresh stream, and opening for write empties the
        // file.
        try
        {
            return write ? new FileOutputStream(file) : new java.io.FileInputStream(file);
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Label of the first app on page 1 in portrait, or null when no page is saved, so tests can
     * see whether a page survived a reset or restore.
     */
    static String homeLabel()
    {
        HomeSerializable home = SerializerTools.loadHomeSerializable(1, "PORTRAIT", RuntimeEnvironment.getApplication());
        return home == null ? null : home.apps.get(0).appLabel;
    }

    @Test
    public void backupResetAndRestoreBringTheLauncherBack() throws Exception
    {
        Start.installApp("org.example.notes", "Notes");
        main = Start.startLauncher();
        saveHomePage("Notes");
        prefs().edit().putInt("numcolumns", 7).commit();
        SettingsV2 s = openSettings();

        // Backup with no name takes the suggested one and goes through the document picker.
        click(s, "backup");
        EditText name = views(dialog().getWindow().getDecorView(), EditText.class).get(0);
        String suggested = name.getHint().toString();
        ok(dialog());
        // The create-document request comes from the export's own work, so it is polled for rather
        // than read at once.
        waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult create = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(suggested + ".zip", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The file under the app's data folder that the two streams registered below write and
        // read.
        File document = new File(s.getCacheDir().getParentFile(), "picked.zip");
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary:Documents/picked.zip");
        ShadowContentResolver documents = shadowOf(s.getContentResolver());
        // Both suppliers point at the same file, so the restore later reads back exactly what the
        // backup wrote.
        documents.registerOutputStreamSupplier(picked, () -> (java.io.OutputStream) open(document, true));
        documents.registerInputStreamSupplier(picked, () -> (java.io.InputStream) open(document, false));
        shadowOf(s).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The export is over once currentExportingBackupFile returns to null; the document must
        // then hold data.
        waitFor(() -> s.currentExportingBackupFile == null);
        assertEquals(text(R.string.complete), toast());
        assertTrue(document.length() > 0);

        // Reset clears the preferences and restarts the launcher.
        click(s, "reset");
        // The reset clears preferences and then sets the restart flag, so waiting for the flag
        // means the clearing is done.
        waitFor(() -> MainActivity.requestRestartApp);
        assertFalse(prefs().contains("numcolumns"));
        // A fresh data folder: the saved pages are gone too.
        for (File f : s.getFilesDir().listFiles())
            f.delete();
        assertNull(homeLabel());

        // Restore from the picked document.
        click(s, "restore");
        // Row 0 of the restore list goes to the document picker, whose request must carry an
        // initial location; the earlier picked URI is then handed back.
        pick(views(dialog().getWindow().getDecorView(), ListView.class).get(0), 0);
        ShadowActivity.IntentForResult open = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertNotNull(open.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
        shadowOf(s).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(text(R.string.complete), toast());
        // A good restore kills the process and starts MainActivity afresh.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // After the restart the page and the preference are back.
        ReflectionHelpers.callInstanceMethod(s.getBaseContext(), "reloadSharedPreferences");
        assertEquals("Notes", homeLabel());
        main = Start.startLauncher();
        // The column count saved before the backup applies to the drawer grid again.
        assertEquals(7, Properties.gridProp.numColumns);
        assertEquals(7, ((GridLayoutManager) main.drawerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void anUnreadableZipSaysFailedAndChangesNothing() throws Exception
    {
        main = Start.startLauncher();
        saveHomePage("Notes");
        SettingsV2 s = openSettings();
        // Two files in the launcher's folder: bytes that are no zip at all, and a valid zip that
        // holds no backup entry.
        try (FileOutputStream out = new FileOutputStream(new File(Tools.getAbsoluteFile("LucidLauncher", s), "broken.zip")))
        {
            out.write("not a zip".getBytes());
        }
        // A good zip that holds no backup fails the same way.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(new File(Tools.getAbsoluteFile("LucidLauncher", s), "photos.zip"))))
        {
            out.putNextEntry(new java.util.zip.ZipEntry("photo.txt"));
            out.write("not a backup".getBytes());
        }
        for (String zip : new String[] {"broken.zip", "photos.zip"})
        {
            // Cleared each round so the wait below only accepts this round's failure toast.
            ShadowToast.reset();
            click(s, "restore");
            ListView list = views(dialog().getWindow().getDecorView(), ListView.class).get(0);
            int row = rowOf(list.getAdapter(), zip);
            // Row 0 is the document picker row, so a file row is always above zero.
            assertTrue(row > 0);
            pick(list, row);
            waitFor(() -> text(R.string.failed).equals(toast()));
            // A failed restore leaves the saved page, does not kill the process and requests no
            // restart.
            assertEquals("Notes", homeLabel());
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            assertFalse(MainActivity.requestRestartApp);
        }
    }

    /** Ticks or unticks the app labelled label in the hide-apps list. */
    static void tickHidden(SettingsV2 s, String label, boolean expectTicked)
    {
        click(s, "hideapps");
        // The hide-apps list is filled by background work, so the wait holds until its adapter is
        // in the dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().getListView() != null
                && dialog().getListView().getAdapter() instanceof HiddenAppsAdapter);
        ListView list = dialog().getListView();
        int row = -1;
        // The row is searched in s.pacs on the rule that the adapter lists apps in that order; the
        // last match wins, and -1 makes getView fail.
        for (int i = 0; i < s.pacs.size(); i++)
            if (s.pacs.get(i).label.equals(label))
                row = i;
        View view = list.getAdapter().getView(row, null, list);
        android.widget.CheckBox box = view.findViewById(R.id.hidden_app_checkbox);
        assertEquals(expectTicked, box.isChecked());
        // A click on the row view toggles the checkbox; dismissing the dialog afterwards leaves
        // the choice stored.
        view.performClick();
        assertEquals(!expectTicked, box.isChecked());
        dialog().dismiss();
        idle();
    }

    /**
     * Labels in list order, so the tests can compare app lists by name.
     */
    static List<String> labels(List<Pac> pacs)
    {
        List<String> labels = new ArrayList<>();
        for (Pac p : pacs)
            labels.add(p.label);
        return labels;
    }

    @Test
    public void tickedAppsLeaveTheDrawerAndUntickingBringsThemBack()
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.camera", "Camera");
        SettingsV2 s = openSettings();
        tickHidden(s, "Notes", false);
        tickHidden(s, "Camera", false);
        // The choice is stored per package under "hiddenapp" plus the package name.
        assertTrue(prefs().getBoolean("hiddenapporg.example.notes", false));
        close(s);
        // Hiding apps is not applied live: closing asks for a restart, and the new launcher moves
        // both apps from pacs to hiddenPacs.
        assertTrue(MainActivity.requestRestartApp);
        main = Start.startLauncher();
        assertFalse(labels(MainActivity.pacs).contains("Notes"));
        assertFalse(labels(MainActivity.pacs).contains("Camera"));
        assertTrue(labels(MainActivity.hiddenPacs).containsAll(List.of("Notes", "Camera")));

        s = openSettings();
        // Unticking Notes brings only it back; Camera stays the single hidden app.
        tickHidden(s, "Notes", true);
        close(s);
        main = Start.startLauncher();
        assertTrue(labels(MainActivity.pacs).contains("Notes"));
        assertEquals(List.of("Camera"), labels(MainActivity.hiddenPacs));
    }

    /**
     * Opens the gesture's action list and picks a row by position, so action numbers are rows of
     * that list.
     */
    static void gesture(SettingsV2 s, String key, int action)
    {
        click(s, key);
        pick(views(dialog().getWindow().getDecorView(), ListView.class).get(0), action);
    }

    @Test
    public void folderStyleAndGesturesAreStored()
    {
        Start.installApp("org.example.notes", "Notes");
        SettingsV2 s = openSettings();

        click(s, "folderstyle");
        View dialogView = dialog().getWindow().getDecorView();
        // Page 2 of the style pager becomes the folder style; seek bar progress 40 is stored as
        // transparency 0.4.
        views(dialogView, ViewPager.class).get(0).setCurrentItem(2);
        views(dialogView, SeekBar.class).get(0).setProgress(40);
        ok(dialog());
        assertEquals(2, prefs().getInt("folderstyle", 0));
        assertEquals(0.4f, prefs().getFloat("foldertransparency", 1), 0.001f);

        // Swipe up opens an app picked from the list, and then runs in the launcher.
        gesture(s, "gestureup", 0);
        // The app list loads in the background; Notes's row is then found in s.pacs order.
        waitFor(() -> dialog().getListView() != null && dialog().getListView().getAdapter() instanceof ListOfAppsAdapter);
        int notes = -1;
        for (int i = 0; i < s.pacs.size(); i++)
            if (s.pacs.get(i).label.equals("Notes"))
                notes = i;
        pick(dialog().getListView(), notes);
        assertEquals("launch", prefs().getString("gestureup", ""));
        assertEquals("org.example.notes", prefs().getString("gestureupextra1", ""));
        // The stored action and package are enough for the launcher to start that app for the
        // gesture.
        Tools.runGesture("gestureup", main);
        assertEquals("org.example.notes", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        // Double tap goes to a home page; the free edition cannot lock the screen.
        gesture(s, "gesturedoubletap", 7);
        pick(dialog().getListView(), 1);
        assertEquals("homepage", prefs().getString("gesturedoubletap", ""));
        assertEquals(1, prefs().getInt("gesturedoubletapextra1", 0));
        // Action row 3 only shows the upgrade toast and stores nothing.
        gesture(s, "gesturedown", 3);
        assertEquals(text(R.string.upgrade), toast());
        assertFalse(prefs().contains("gesturedown"));

        // The search action runs a shortcut made by a shortcut creator; a result without one fails.
        gesture(s, "searchaction", 2);
        // Action row 2 first asks for a shortcut creator, then starts the picked creator for a
        // result.
        ShadowActivity.IntentForResult pickCreator = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pickCreator.intent.getAction());
        Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("org.example.notes", "org.example.notes.New");
        shadowOf(s).receiveResult(pickCreator.intent, Activity.RESULT_OK, creator);
        ShadowActivity.IntentForResult create = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(creator.getComponent(), create.intent.getComponent());
        // A result with no shortcut intent fails and stores nothing; with one, its toUri(0) form
        // becomes the extra.
        shadowOf(s).receiveResult(create.intent, Activity.RESULT_OK, new Intent());
        assertEquals(text(R.string.failed), toast());
        assertFalse(prefs().contains("searchaction"));
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        shadowOf(s).receiveResult(create.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut));
        assertEquals("shortcut", prefs().getString("searchaction", ""));
        assertEquals(shortcut.toUri(0), prefs().getString("searchactionextra1", ""));
    }

    @Test
    public void tutorialRestartContactAndRate()
    {
        SettingsV2 s = openSettings();
        // The launcher set showcasedMain on start; tutorial removes it, kills the process and
        // relaunches, and the new launcher sets it again.
        assertTrue(prefs().getBoolean("showcasedMain", false));
        click(s, "tutorial");
        assertFalse(prefs().contains("showcasedMain"));
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        main = Start.startLauncher();
        assertTrue(prefs().getBoolean("showcasedMain", false));

        // Clears the kill record so the next wasKilled only reflects restart_launcher.
        ShadowProcess.clearKilledProcesses();
        s = openSettings();
        click(s, "restart_launcher");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(MainActivity.requestRestartApp);
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        click(s, "rate");
        // Rate opens the store page of the launcher's package.
        assertEquals("market://details?id=com.alrera.launcher", shadowOf(s).getNextStartedActivity().getDataString());
        click(s, "contact");
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Contact wraps a SENDTO intent in a chooser.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)).getAction());
        // Without a mail app the screen says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(s, "contact");
        assertEquals(text(R.string.send_mail_error), toast());
    }

    @Test
    public void theWallpaperOffsetIsSetAndFollowsThePages()
    {
        SettingsV2 s = openSettings();
        click(s, "wallpaperoffset");
        Intent start = shadowOf(s).getNextStartedActivity();
        assertEquals(WallpaperOffsetActivity.class.getName(), start.getComponent().getClassName());

        WallpaperOffsetActivity w = Robolectric.buildActivity(WallpaperOffsetActivity.class, start).setup().get();
        // A drag from x 500 to 400 is stored as an x offset of 0.1 when confirmed, and flags the
        // wallpaper for update.
        drag(w, 500, 400);
        w.findViewById(R.id.ok_wallpaper_offset).performClick();
        assertTrue(w.isFinishing());
        assertEquals(0.1f, prefs().getFloat("wallpaperoffsetx", 0), 0.0001f);
        assertTrue(MainActivity.wallpaperNeedsUpdating);

        // A cancelled drag keeps the offset.
        w = Robolectric.buildActivity(WallpaperOffsetActivity.class, start).setup().get();
        // Cancel discards the drag, so the stored offset stays 0.1.
        drag(w, 100, 400);
        w.findViewById(R.id.cancel_wallpaper_offset).performClick();
        assertEquals(0.1f, prefs().getFloat("wallpaperoffsetx", 0), 0.0001f);

        close(s);
        main.pager.setCurrentItem(Properties.browserLocation, false);
        idle();
        // The stored 0.1 shows in the wallpaper x position on both pages: 1.1 on the browser page,
        // 0.1 on the drawer page.
        assertEquals(1.1f, MainActivity.wallpaperLocation[0], 0.0001f);
        main.pager.setCurrentItem(Properties.drawerLocation, false);
        idle();
        assertEquals(0.1f, MainActivity.wallpaperLocation[0], 0.0001f);
    }

    static void drag(WallpaperOffsetActivity w, float from, float to)
    {
        // Down, move and up at y 100, 10 ms apart, so only the x distance between from and to
        // differs.
        View touch = w.findViewById(R.id.wallpaper_offset_touch);
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 100, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 100, 0));
    }

    @Test
    public void noPersistentNotificationOnThisSdkAndTheAdStaysHidden()
    {
        // Written to the default preferences before the screen opens; no notification may appear
        // on this SDK, and the ad view found in the layout stays gone.
        prefsOf().edit().putBoolean("systempersistent", true).commit();
        SettingsV2 s = openSettings();
        assertTrue(shadowOf(main.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(View.GONE, s.mAdView.getVisibility());
        assertSame(s.mAdView, s.findViewById(R.id.adView));

        // Turning it off (as a restored backup may) clears notification 1 and restarts.
        prefs().edit().putBoolean("systempersistent", false).commit();
        assertTrue(MainActivity.requestRestartApp);

        // With ads disabled the screen keeps no ad view field, yet the view in the layout is still
        // there and gone.
        prefs().edit().putBoolean("disableads", true).commit();
        s = openSettings();
        assertNull(s.mAdView);
        assertEquals(View.GONE, s.findViewById(R.id.adView).getVisibility());
    }

    static SharedPreferences prefsOf()
    {
        // The application's default preferences, read fresh from the context rather than through
        // the launcher's static copy.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
