/*
 * Robolectric tests that drive the launcher's app drawer in MainActivity: a tap launching an app,
 * typed search, the long-press app menu, drawer folders opened in FolderActivity, contact search
 * and reloading when a row's app is gone. The helpers build rows through the drawer's own adapter,
 * wait for the search filter's asynchronous result, fire popup menu items by id and read or write
 * the saved drawer folders. The tests read and set static state on MainActivity and
 * Properties.gridProp directly. Preferences and folder files are written before
 * Start.startLauncher so that the launcher loads them when it starts.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import fenrafen.FavoritesSerializable;
import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

/** Drawer jobs (issue 4): launch, search, the long-press menu and drawer folders. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest
{
    /**
     * Stores a Boolean as a boolean and any other value as a String, so a value of another type
     * fails at the String cast. commit writes at once, so the value is in place before the
     * launcher is started.
     */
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
        // Puts the row inside a parent layout before it is clicked or long-pressed.
        new FrameLayout(a).addView(holder.itemView);
        return holder.itemView;
    }

    /** The row of the app labelled label, among the search results while searching. */
    static View app(MainActivity a, String label)
    {
        a.drawerAdapter.getItemCount();
        // drawerMode 2 is the searching state, as the search test asserts, so labels are looked up
        // among the results rather than the full list.
        List<Pac> list = MainActivity.drawerMode == 2 ? MainActivity.searchPacks : MainActivity.pacs;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).getCustomLabel().equals(label))
                return row(a, ((DrawerRecyclerGridAdapter) a.drawerAdapter).numFolders + i);
        // fail throws, so the return below only satisfies the compiler.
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
        // The filter publishes a new list, so a change of reference marks a finished search. If
        // nothing is published within 10 seconds the loop ends anyway and the caller's asserts
        // decide.
        Vector<Pac> before = MainActivity.searchPacks;
        a.searchBar.setText(text);
        long end = System.currentTimeMillis() + 10000;
        while (MainActivity.searchPacks == before && System.currentTimeMillis() < end)
        {
            // Runs the main-thread messages so a posted result is delivered; the short sleep gives
            // the filter's own thread time to run.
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
        // Takes the oldest start that has not been read yet, so each call sees the next one, and
        // gives null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    static void choose(int itemId)
    {
        // Acts on the popup menu shown most recently, so several calls in a row all act on the
        // same app's menu until another long press opens a new one.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    static FolderSerializable drawerFolders(MainActivity a)
    {
        // Slot 0 under the "DRAWER" key is where saveDrawerFolders writes, so both helpers refer
        // to the same saved folders.
        return SerializerTools.loadFolderSerializable(0, "DRAWER", a);
    }

    @Test
    public void aTapLaunchesTheAppCountsItAndResortsByUsage()
    {
        // Sort method "2" orders the drawer by usage; before any tap every count is zero and the
        // list is alphabetical.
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
        // The usage count is stored under the package name followed directly by the class name,
        // with no separator.
        assertEquals(2, a.mostUsedPrefs.getInt("org.example.maps" + maps.getClassName(), 0));
        assertEquals(1, MainActivity.findPacSpecial(notes.getClassName(), "org.example.notes").usageCounter);
        // Maps has two launches and Notes one, so they lead; the two launcher entries with zero
        // launches keep their alphabetical order after them.
        assertEquals(Arrays.asList("Maps", "Notes", "Launcher", "Launcher Settings"), labels(MainActivity.pacs));

        // The launcher's own settings entry opens SettingsV2.
        app(a, "Launcher Settings").performClick();
        assertEquals(new ComponentName(a, SettingsV2.class), started(a).getComponent());

        // A tap while the drawer is loading is ignored.
        shadowOf(a).clearNextStartedActivities();
        // With updatingGrid set, the tap must start nothing, so the queue of started activities is
        // cleared first and expected to stay empty.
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
        // The full row count with no search, used later to check that each way of ending a search
        // restores it.
        int all = a.drawerAdapter.getItemCount();

        // Focus from the home page moves to the drawer.
        a.searchBar.requestFocus();
        idle();
        assertEquals(Properties.drawerLocation, a.pager.getCurrentItem());
        // "no" matches Notes and Nova but not Maps or the launcher's own entries.
        search(a, "no");
        assertEquals(2, MainActivity.drawerMode);
        assertEquals(Arrays.asList("Notes", "Nova"), labels(MainActivity.searchPacks));
        assertEquals(2, a.drawerAdapter.getItemCount());

        View result = app(a, "Nova");
        assertEquals("Nova", ((TextView) result.findViewById(R.id.icon_text)).getText().toString());
        result.performClick();
        assertEquals(nova, started(a).getComponent());
        // The search is reset after a launch only once the main looper is advanced past the
        // launch; 300 ms is enough for the state to return to mode 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, MainActivity.drawerMode);
        assertEquals(0, a.searchBar.length());
        assertEquals(all, a.drawerAdapter.getItemCount());

        // A query that matches nothing shows an empty drawer; an empty one shows everything.
        search(a, "zzz");
        assertEquals(0, a.drawerAdapter.getItemCount());
        // Clearing the text resets the mode at once, with no need to wait for the filter.
        a.searchBar.setText("");
        assertEquals(0, MainActivity.drawerMode);
        assertEquals(all, a.drawerAdapter.getItemCount());

        // The up button of the search bar ends the search.
        a.searchBar.requestFocus();
        search(a, "ma");
        assertEquals(Arrays.asList("Maps"), labels(MainActivity.searchPacks));
        // android.R.id.home is the action bar's up button.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(0, MainActivity.drawerMode);
        assertEquals(0, a.searchBar.length());
        assertFalse(a.searchBar.isFocused());
        assertEquals(all, a.drawerAdapter.getItemCount());
    }

    @Test
    public void aLongPressOpensTheAppMenuAndEachChoiceActsOnThatApp()
    {
        Start.installApp("org.example.notes", "Notes");
        ComponentName maps = Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();

        assertTrue(app(a, "Maps").performLongClick());
        // The long press records the chosen app in pacPicked, and each menu choice below acts on
        // that app.
        assertEquals("org.example.maps", MainActivity.pacPicked.name);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        choose(R.id.drawer_app_info);
        Intent info = started(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:org.example.maps"), info.getData());
        choose(R.id.drawer_float);
        Intent split = started(a);
        assertEquals(maps, split.getComponent());
        assertTrue((split.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);
        choose(R.id.drawer_uninstall);
        assertEquals(Intent.ACTION_DELETE, started(a).getAction());
        choose(R.id.drawer_add_home);
        // An app added to home goes to the end of the current home page's saved list for the
        // current orientation.
        HomeSerializable home = SerializerTools.loadHomeSerializable(a.homePager.getCurrentItem(), a.getOrientationString(true), a);
        assertEquals("org.example.maps", home.apps.get(home.apps.size() - 1).appName);
        choose(R.id.drawer_edit);
        assertTrue(a.editFolder.isShowing());
        a.editFolder.dismissPopupWindow();

        assertTrue(app(a, "Notes").performLongClick());
        FavoritesSerializable before = SerializerTools.loadFavoritesSerializable(a);
        // The favourites file may not exist yet, or may hold no list, so the starting count falls
        // back to 0.
        int favourites = before == null || before.apps == null ? 0 : before.apps.size();
        choose(R.id.drawer_add_favorites);
        FavoritesSerializable after = SerializerTools.loadFavoritesSerializable(a);
        assertEquals(favourites + 1, after.apps.size());
        assertEquals("org.example.notes", after.apps.get(favourites).appName);
        // Hiding removes one row from the drawer and moves the app from pacs to hiddenPacs.
        int rows = a.drawerAdapter.getItemCount();
        choose(R.id.drawer_hide);
        assertEquals(rows - 1, a.drawerAdapter.getItemCount());
        assertFalse(labels(MainActivity.pacs).contains("Notes"));
        assertTrue(labels(MainActivity.hiddenPacs).contains("Notes"));
        assertTrue(MainActivity.globalPrefs.getBoolean("hiddenapporg.example.notes.Main", false));

        // While the drawer loads a long press opens nothing.
        menu = ShadowPopupMenu.getLatestPopupMenu();
        MainActivity.updatingGrid = true;
        assertFalse(app(a, "Maps").performLongClick());
        MainActivity.updatingGrid = false;
        assertSame(menu, ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void aDrawerFolderIsMadeOpenedFilledLaunchedFromAndRenamed()
    {
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        ComponentName maps = Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();
        a.pager.setCurrentItem(Properties.drawerLocation);
        idle();
        int rows = a.drawerAdapter.getItemCount();

        // A new folder is saved and shown as an extra row; folders come first, so it sits at
        // position 0.
        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        assertEquals(1, drawerFolders(a).folders.size());
        assertEquals(rows + 1, a.drawerAdapter.getItemCount());

        row(a, 0).performClick();
        Intent open = started(a);
        assertEquals(new ComponentName(a, FolderActivity.class), open.getComponent());
        // The folder is opened in drawer mode, so FolderActivity works on the drawer's folders
        // rather than a home page's.
        assertTrue(open.getBooleanExtra("drawermode", false));
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, open).setup().get();

        // The add button lists the apps; ticking two puts them in the folder.
        folder.findViewById(R.id.folder_holder_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (String label : new String[]{"Notes", "Maps"})
            list.getAdapter().getView(labels(MainActivity.pacs).indexOf(label), null, list).performClick();
        dialog.dismiss();
        idle();
        List<FolderSerializableApp> apps = drawerFolders(a).folders.get(0).apps;
        assertEquals(Arrays.asList("org.example.notes", "org.example.maps"), Arrays.asList(apps.get(0).appName, apps.get(1).appName));
        DynamicGridView grid = folder.findViewById(R.id.folder_holder_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // After the folder gets its apps, its drawer icon has a drawable.
        assertNotNull(((ImageView) row(a, 0).findViewById(R.id.icon_image)).getDrawable());

        // A tap on the second app launches it.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(maps, started(a).getComponent());

        // The label takes keys; the new one is saved when the folder closes and the drawer shows it.
        EditText label = folder.findViewById(R.id.folder_holder_label);
        label.setText("Works");
        // The cursor goes after the fifth character, so one delete key turns "Works" into "Work".
        label.setSelection(5);
        label.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // The label is saved only when the folder closes, so the saved name is checked after
        // finish.
        folder.finish();
        assertEquals("Work", drawerFolders(a).folders.get(0).label);
        assertEquals("Work", ((TextView) row(a, 0).findViewById(R.id.icon_text)).getText().toString());

        // A folder number that no longer exists, or none at all, closes at once.
        open.putExtra("foldernum", 3);
        assertTrue(Robolectric.buildActivity(FolderActivity.class, open).setup().get().isFinishing());
        open.removeExtra("foldernum");
        assertTrue(Robolectric.buildActivity(FolderActivity.class, open).setup().get().isFinishing());
    }
    /** Saves drawer folders with these labels, each holding the given apps. */
    static void saveDrawerFolders(String[] labels, ComponentName... apps)
    {
        FolderSerializable files = new FolderSerializable();
        files.folders = new ArrayList<>();
        for (String label : labels)
        {
            FolderSerializableItem folder = new FolderSerializableItem();
            folder.label = label;
            folder.apps = new ArrayList<>();
            for (ComponentName c : apps)
            {
                FolderSerializableApp app = new FolderSerializableApp();
                // Every folder receives the same apps. The label is the package with its first 12
                // characters cut off, so "org.example.maps" becomes "maps".
                app.appName = c.getPackageName();
                app.cpAppName = c.getClassName();
                app.appLabel = c.getPackageName().substring(12);
                folder.apps.add(app);
            }
            files.folders.add(folder);
        }
        // Uses the application context because it runs before any activity exists.
        SerializerTools.serializeFolder(0, files, "DRAWER", RuntimeEnvironment.getApplication());
    }

    @Test
    public void theSearchTakesHiddenAppsOnlyWhenAskedAndFoldersByLabel()
    {
        Start.installApp("org.example.maps", "Maps");
        Start.installApp("org.example.mail", "Mail");
        // Mail is marked hidden under two keys, one with the package and one with the class name
        // appended.
        pref("hiddenapporg.example.mail", true);
        pref("hiddenapporg.example.mail.Main", true);
        saveDrawerFolders(new String[]{"Work", "Mail box"});
        MainActivity a = Start.startLauncher();
        assertEquals(Arrays.asList("Mail"), labels(MainActivity.hiddenPacs));

        search(a, "ma");
        assertEquals(Arrays.asList("Maps"), labels(MainActivity.searchPacks));
        // Hidden Mail is left out, but the folder "Mail box" matches by label, so there is one
        // folder row and one app row.
        assertEquals(2, a.drawerAdapter.getItemCount());
        assertEquals("Mail box", ((TextView) row(a, 0).findViewById(R.id.icon_text)).getText().toString());

        // Set directly on the live grid properties, so the next search includes hidden apps.
        Properties.gridProp.searchHiddenApps = true;
        search(a, "mai");
        assertEquals(Arrays.asList("Mail"), labels(MainActivity.searchPacks));
        search(a, "ma");
        // Hidden matches come after the visible ones in the results.
        assertEquals(Arrays.asList("Maps", "Mail"), labels(MainActivity.searchPacks));
        assertTrue(app(a, "Mail").performLongClick());
        assertEquals("org.example.mail", MainActivity.pacPicked.name);
        // Without an app details screen, app info opens the uninstall screen of that result.
        ComponentName uninstaller = new ComponentName("org.example.installer", "org.example.installer.Uninstall");
        IntentFilter delete = new IntentFilter(Intent.ACTION_DELETE);
        delete.addCategory(Intent.CATEGORY_DEFAULT);
        delete.addDataScheme("package");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(uninstaller);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(uninstaller, delete);
        // With activity checking on, a start that no activity can handle throws instead of being
        // recorded. No app details screen is registered, so the launcher has to fall back to the
        // uninstall screen, which the filter above makes resolvable.
        shadowOf(a.getApplication()).checkActivities(true);
        choose(R.id.drawer_app_info);
        assertEquals(Uri.parse("package:org.example.mail"), started(a).getData());
        // Turned off again so later starts in this test are recorded without that check.
        shadowOf(a.getApplication()).checkActivities(false);

        // The folder found is the second saved one.
        row(a, 0).performClick();
        // The matching folder is at search position 0, yet the extra carries its saved index, 1.
        assertEquals(1, started(a).getIntExtra("foldernum", -1));
    }

    /** One contact, Ann Lee (id 7), for the contact search. */
    public static class Contacts extends ContentProvider
    {
        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Every query returns the same two rows, with no thumbnail and the same contact id,
            // whatever its arguments; the test expects a single drawer row, so the repeated row
            // must collapse into one result.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            cursor.addRow(new Object[]{null, "7", "Ann Lee"});
            cursor.addRow(new Object[]{null, "7", "Ann Lee"});
            return cursor;
        }

        @Override
        public String getType(Uri uri)
        {
            // The remaining provider methods do nothing; only query is used.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    @Test
    public void contactsAreSearchedWhenAllowedAndARefusalTurnsTheSearchOff()
    {
        pref("searchcontacts", true);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity a = Start.startLauncher();
        // With "searchcontacts" on, the launcher asks for the contacts permission as it starts.
        assertEquals(ActivityIds.PERMISSIONS_REQUEST_READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestCode);
        // Granting in the shadow and then calling the result callback mirrors the order on a
        // device: the permission exists before the launcher is told.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        a.onRequestPermissionsResult(ActivityIds.PERMISSIONS_REQUEST_READ_CONTACTS, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        search(a, "ann");
        assertEquals(1, a.drawerAdapter.getItemCount());
        View contact = row(a, 0);
        assertEquals("Ann Lee", ((TextView) contact.findViewById(R.id.icon_text)).getText().toString());
        contact.performClick();
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A tap on a contact views it by its contact id, 7.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), view.getData());

        a.onRequestPermissionsResult(ActivityIds.PERMISSIONS_REQUEST_READ_CONTACTS, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal switches contact search off both in the saved preference and in the live grid
        // properties.
        assertFalse(MainActivity.globalPrefs.getBoolean("searchcontacts", true));
        assertFalse(Properties.gridProp.searchContacts);
    }

    @Test
    public void aTapOnARowWhoseAppIsGoneReloadsTheDrawer()
    {
        Start.installApp("org.example.maps", "Maps");
        Start.installApp("org.example.zoo", "Zoo");
        MainActivity a = Start.startLauncher();
        // The row is bound while Zoo is still listed; Zoo sorts last, so removing the last entry
        // leaves that row pointing to an app the list no longer has.
        View zoo = app(a, "Zoo");
        MainActivity.pacs.remove(MainActivity.pacs.size() - 1);

        zoo.performClick();
        assertNull(started(a));
        // The tap launches nothing and starts a reload instead; Zoo is still installed, so the
        // reload puts it back.
        assertTrue(MainActivity.updatingGrid);
        Start.waitForLoad();
        assertEquals(Arrays.asList("Launcher", "Launcher Settings", "Maps", "Zoo"), labels(MainActivity.pacs));
    }

    static MotionEvent touch(int action, View cell)
    {
        // A touch at the cell's centre, in the grid's coordinates, with down time and event time
        // both 0.
        return MotionEvent.obtain(0, 0, action, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
    }

    @Test
    public void aDragInAFolderSavesTheNewOrderAndItsBarRemovesOrMovesAnApp()
    {
        ComponentName a1 = Start.installApp("org.example.alpha", "Alpha");
        ComponentName b1 = Start.installApp("org.example.beta", "Beta");
        ComponentName c1 = Start.installApp("org.example.gamma", "Gamma");
        saveDrawerFolders(new String[]{"Work"}, a1, b1, c1);
        // With unread support on, the badge broadcasts below are counted.
        pref("unreadsupport", true);
        MainActivity a = Start.startLauncher();
        a.pager.setCurrentItem(Properties.drawerLocation);
        idle();

        // The folder's icon counts the unread items of its apps.
        for (ComponentName c : new ComponentName[]{a1, c1})
            a.sendBroadcast(new Intent(RecieverService.BADGE_COUNT_UPDATE).putExtra("badge_count", 2)
                    .putExtra("badge_count_package_name", c.getPackageName()).putExtra("badge_count_class_name", c.getClassName()));
        idle();
        // Alpha and Gamma each report 2 unread items, so the folder's badge shows their sum, 4.
        assertEquals("4", ((TextView) row(a, 0).findViewById(R.id.badge)).getText().toString());
        row(a, 0).performClick();
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, started(a)).setup().get();
        DynamicGridView grid = folder.findViewById(R.id.folder_holder_grid);
        assertEquals(3, grid.getChildCount());

        View first = grid.getChildAt(0);
        View last = grid.getChildAt(2);
        // The long press starts a drag of the first app, and the touches move it onto the third
        // cell.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, first));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, last));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, last));
        long end = System.currentTimeMillis() + 10000;
        // The new order is saved asynchronously, so the loop waits, up to 10 seconds, until Beta
        // is first in the saved folder.
        while (!drawerFolders(a).folders.get(0).apps.get(0).appName.equals("org.example.beta") && System.currentTimeMillis() < end)
        {
            idle();
            SystemClock.sleep(5);
        }
        idle();
        // Moving Alpha from the first slot to the last shifts Beta and Gamma forward.
        assertEquals(Arrays.asList("beta", "gamma", "alpha"), folderApps(a));

        // The long-press bar's delete button takes the app out.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
        folder.findViewById(R.id.delete_iv).performClick();
        assertEquals(Arrays.asList("beta", "alpha"), folderApps(a));
        assertEquals(2, grid.getAdapter().getCount());

        // Its menu sheet moves an app to the home page.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        folder.findViewById(R.id.menu_iv).performClick();
        GridView sheet = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++)
            if (sheet.getAdapter().getItem(i) instanceof MenuItem && ((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == R.id.moveToHome)
                sheet.performItemClick(null, i, 0);
        assertEquals(Arrays.asList("alpha"), folderApps(a));
        HomeSerializable home = SerializerTools.loadHomeSerializable(a.homePager.getCurrentItem(), a.getOrientationString(true), a);
        // Beta leaves the folder and is added last on the current home page.
        assertEquals("org.example.beta", home.apps.get(home.apps.size() - 1).appName);

        // The add list refills the grid, so it closes the bar, whose position no longer holds.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        folder.findViewById(R.id.folder_holder_add).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.getAdapter().getView(labels(MainActivity.pacs).indexOf("Alpha"), null, list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertNull(folder.findViewById(R.id.folder_bar));
    }

    static List<String> folderApps(MainActivity a)
    {
        List<String> names = new ArrayList<>();
        for (FolderSerializableApp app : drawerFolders(a).folders.get(0).apps)
            names.add(app.appName.substring(12));
        return names;
    }
}
