/*
 * Robolectric tests that drive the launcher's browser page through a real activity lifecycle and
 * check what it does. Each test launches MainActivity, idles the main looper until the wanted
 * number of tabs exist, then acts the way a user would: the URL bar, rows of the tab list, footer
 * buttons, menu items and settings preferences. Results are read from the shadow WebView's last
 * loaded URL, toasts, intents started for result, and bookmarks reloaded from storage. Shared
 * static state couples the tests: BookmarksActivity.bookmarksMgr is reset before each one, and
 * Provider.browserBookmarks decides what the platform-browser import reads. Settings screens are
 * built from the intent that MainActivity actually started, so they get the same extras.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bookmarkModel.Bookmark;
import bookmarkModel.BookmarkFolder;
import bookmarkModel.BookmarksManager;

/** The browser page: tabs, URL bar, footer actions, bookmarks and clearing its data. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
    /**
     * Start page that a tab loads when no "setsearchengine" preference is set. The tests compare
     * new tabs, a no-tabs tap and the home footer against it.
     */
    private static final String HOME = "file:///android_asset/home.html?engine=google";

    /**
     * Runs before every test.
     */
    @Before
    public void forgetBookmarks()
    {
        // The tests read this static manager directly after imports and deletes. Clearing it keeps
        // a manager filled by an earlier test from showing up in a later one.
        BookmarksActivity.bookmarksMgr = null;
    }

    // ---- helpers

    static void idleUntil(BooleanSupplier done)
    {
        // The deadline is ten seconds of wall-clock time. If it passes, the caller's next
        // assertion fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            // Idling runs whatever background threads posted to the main looper. The 5 ms sleep
            // then gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait at once, and the final idle is skipped.
                return;
            }
        }
        // This idle runs even after a timeout, so work posted just as the condition turned true is
        // finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher from a HOME intent (or the given one) and waits for the browser's tabs. */
    static ActivityController<MainActivity> launch(Intent intent, int tabs)
    {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Start.waitForLoad();
        ViewGroup holder = c.get().webLayout.findViewById(R.id.webviewholder);
        // Waits until at least tabs windows exist and the holder has a child view. With tabs 0
        // that child can be the no-tabs TextView, which is how closedTabsStayClosed relaunches
        // without a tab.
        idleUntil(() -> c.get().webWindows.size() >= tabs && holder.getChildCount() > 0);
        return c;
    }

    static MainActivity launch()
    {
        // Plain HOME launch that waits for one tab. It returns only the activity, so callers that
        // must pause or destroy it use the two-argument form instead.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 1).get();
    }

    static CustomWebView shown(MainActivity a)
    {
        // The tab on screen is the view with id browser_page inside webLayout. Tests compare it by
        // identity with entries of webWindows.
        return a.webLayout.findViewById(R.id.browser_page);
    }

    static String loaded(MainActivity a)
    {
        // This is the URL the shadow recorded from the last loadUrl call, not the result of a
        // finished page load.
        return shadowOf(shown(a)).getLastLoadedUrl();
    }

    static AutoCompleteTextView bar(MainActivity a)
    {
        return a.browserBar.findViewById(R.id.browser_searchbar);
    }

    /** Types into the URL bar and presses the keyboard's go key. */
    static void go(MainActivity a, String text)
    {
        bar(a).setText(text);
        // Calls the bar's editor action as the keyboard's go key would. That runs the app's
        // handling of the text without any IME.
        bar(a).onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** Loads the address as go does, and the page's history records it (what WebView.saveState keeps). */
    static void visit(MainActivity a, String text)
    {
        go(a, text);
        // loadUrl alone leaves the shadow's history empty. Pushing the loaded URL gives the tab
        // something to save, which the restart tests need.
        shadowOf(shown(a)).pushEntryToHistory(loaded(a));
    }

    /** A row of the tab list as the adapter builds it; the last is "New tab". */
    static View tabRow(MainActivity a, int position)
    {
        // A null convertView makes the adapter build a fresh row. Positions 0 to n-1 are the tabs
        // and position n is "New tab", so with one tab tabRow(a, 1) opens a second.
        return a.browserListViewAdapter.getView(position, null, a.browserListView);
    }

    static void footer(MainActivity a, int id)
    {
        ListView list = a.browserListView;
        // The footer view is the last position of the list's own adapter, unlike
        // browserListViewAdapter. Its buttons are clicked directly, and the looper is idled so
        // posted toasts and intents happen before asserts.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity settings, String key)
    {
        Preference p = ((android.preference.PreferenceActivity) settings).findPreference(key);
        // Calls the preference's click listener directly instead of clicking a list row. A
        // preference with no listener would throw a NullPointerException here.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SettingsV2 openSettings(MainActivity a)
    {
        // The settings menu item starts SettingsV2 for a result. The captured intent is used to
        // build the screen, so it sees exactly the extras MainActivity sent.
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returns the settings activity once it is fully set up.
        return Robolectric.buildActivity(SettingsV2.class, started).setup().get();
    }

    static List<String> urls(BookmarkFolder folder)
    {
        List<String> urls = new ArrayList<>();
        // Only the folder's direct bookmarks are collected, in stored order. Nested folders are
        // left out.
        for (Bookmark b : folder.getContainedBookmarks())
            urls.add(b.getUrl());
        return urls;
    }

    static BookmarksManager saved()
    {
        // Reloads from storage rather than from any in-memory manager. Assertions therefore check
        // what was actually persisted.
        return BookmarksManager.loadBookmarksManager(RuntimeEnvironment.getApplication());
    }

    static void saveBookmarks(String folder, String... urlsAndTitles)
    {
        // The first URL and title pair goes into the root, and each later pair goes into the one
        // named folder. For example ("News", u1, t1, u2, t2) gives root [u1] and News [u2]. An odd
        // count of strings throws ArrayIndexOutOfBoundsException.
        BookmarksManager m = new BookmarksManager();
        BookmarkFolder f = new BookmarkFolder(folder);
        m.root.addFolder(f);
        for (int i = 0; i < urlsAndTitles.length; i += 2)
            (i == 0 ? m.root : f).addBookmark(new Bookmark(urlsAndTitles[i], urlsAndTitles[i + 1]));
        // Saved before the test launches, so the app reads these bookmarks at start.
        m.saveBookmarksManager(RuntimeEnvironment.getApplication());
    }

    /** Serves picked documents (type from the name) and the platform browser's bookmarks. */
    public static class Provider extends ContentProvider
    {
        /**
         * Every query returns this same cursor, whatever the URI or selection. Set to null, it
         * makes query return null, which the import-failure case uses.
         */
        static MatrixCursor browserBookmarks;

        @Override
        public boolean onCreate()
        {
            // Returning true marks the provider as ready to serve.
            return true;
        }

        @Override
        public String getType(Uri uri)
        {
            String name = uri.getLastPathSegment();
            // The reported MIME type follows the name's suffix: "marks.txt" gives text/plain,
            // "marks.html" gives text/html, and "notes.bin" gives application/octet-stream.
            return name.endsWith(".txt") ? "text/plain" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            return browserBookmarks;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Writes are no-ops: insert gives no URI, and delete and update affect zero rows.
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

    /** Picks the file with this name and content in the document picker that bookmark_import opens. */
    static void importFile(SettingsV2 settings, String name, String content)
    {
        Robolectric.setupContentProvider(Provider.class, "docs");
        Uri uri = Uri.parse("content://docs/" + name);
        // The shadow resolver serves this content when the URI is opened for reading. Each call
        // registers a fresh stream.
        shadowOf(settings.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
        click(settings, "bookmark_import");
        // The bookmark_import preference must have started a document picker for a result; its
        // intent is taken from the shadow.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Delivers the chosen URI as if the user had picked it, which triggers the import.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    // ---- job 25: tabs and URL bar

    @Test
    public void urlBarLoadsAnAddressOrASearchInTheShownTab() throws Exception
    {
        // The engine preference is written before launch, so the first tab's start page carries
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setsearchengine", "https://www.bing.com/search?q=").commit();
        MainActivity a = launch();
        CustomWebView tab = shown(a);
        // The engine string is appended to the start page's query without escaping.
        assertEquals("file:///android_asset/home.html?engine=https://www.bing.com/search?q=", loaded(a));
        // That start page ships in the app.
        try (java.io.InputStream page = a.getAssets().open("home.html"))
        {
            assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("<html"));
        }

        go(a, "example.org/news");
        assertEquals("http://example.org/news", loaded(a));
        // Loading from the bar also moves the pager to the browser page.
        assertEquals(Properties.browserLocation, a.pager.getCurrentItem());
        go(a, "https://example.com/a?b=1");
        assertEquals("https://example.com/a?b=1", loaded(a));
        go(a, "red shoes");
        // Text with a space counts as a search: it is appended to the engine prefix with the space
        // encoded as %20.
        assertEquals("https://www.bing.com/search?q=red%20shoes", loaded(a));
        go(a, "   ");
        // Blank input loads nothing, so the previous search is still the last URL.
        assertEquals("https://www.bing.com/search?q=red%20shoes", loaded(a));
        assertSame(tab, shown(a));
        // Every load above reused the one tab.
        assertEquals(1, a.webWindows.size());

        // The page's own change of address shows in the bar.
        shadowOf(tab).performSuccessfulPageLoadClientCallbacks();
        tab.loadUrl("https://example.net/page");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("example.net/page", bar(a).getText().toString());
    }

    @Test
    public void tabListAddsSwitchesAndClosesTabs()
    {
        MainActivity a = launch();
        go(a, "example.org");
        CustomWebView first = shown(a);
        // With one tab, row 1 is "New tab". It adds a second tab and shows it on the start page.
        tabRow(a, 1).performClick();
        assertEquals(2, a.webWindows.size());
        assertSame(a.webWindows.get(1), shown(a));
        assertEquals(HOME, loaded(a));
        go(a, "example.net");
        // Two tabs plus the "New tab" row.
        assertEquals(3, a.browserListViewAdapter.getCount());

        tabRow(a, 0).performClick();
        assertSame(first, shown(a));
        assertEquals("example.org", bar(a).getText().toString());

        // Closing the shown tab shows the one after it; closing the last shows the no-tabs view.
        tabRow(a, 0).findViewById(R.id.browser_tab_close).performClick();
        assertEquals(1, a.webWindows.size());
        // After the shown first tab closes, the remaining example.net tab is shown.
        assertEquals("http://example.net", shown(a).getUrl());
        tabRow(a, 0).findViewById(R.id.browser_tab_close).performClick();
        assertEquals(0, a.webWindows.size());
        ViewGroup holder = a.webLayout.findViewById(R.id.webviewholder);
        TextView none = (TextView) holder.getChildAt(0);
        assertEquals(a.getString(R.string.main_no_tabs), none.getText().toString());
        // Tapping the no-tabs text opens a new tab on the start page.
        none.performClick();
        assertEquals(1, a.webWindows.size());
        assertEquals(HOME, loaded(a));
    }

    @Test
    public void tabsComeBackAfterARestartWithTheShownTabKept()
    {
        // The controller is kept so the activity can be destroyed and its tab state saved.
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 1);
        MainActivity a = c.get();
        // Each visit records history so the tab is saved with its address. The final tabRow(a, 1)
        // leaves the middle tab shown.
        visit(a, "example.org");
        tabRow(a, 1).performClick();
        visit(a, "example.net");
        tabRow(a, 2).performClick();
        visit(a, "example.com");
        tabRow(a, 1).performClick();
        c.pause().stop().destroy();

        // Waits for all three restored tabs before asserting.
        MainActivity b = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 3).get();
        assertEquals(3, b.webWindows.size());
        assertEquals("http://example.org", b.webWindows.get(0).getUrl());
        assertEquals("http://example.com", b.webWindows.get(2).getUrl());
        // Order is kept and the tab shown before the restart is shown again.
        assertSame(b.webWindows.get(1), shown(b));
        assertEquals("http://example.net", shown(b).getUrl());
    }

    @Test
    public void closedTabsStayClosedAndAnOldHomePageGivesTheNewOne()
    {
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 1);
        tabRow(c.get(), 0).findViewById(R.id.browser_tab_close).performClick();
        c.pause().stop().destroy();
        // Relaunch waiting for zero tabs. The closed tab must not come back.
        c = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        MainActivity a = c.get();
        assertEquals(0, a.webWindows.size());
        assertTrue(((ViewGroup) a.webLayout.findViewById(R.id.webviewholder)).getChildAt(0) instanceof TextView);

        // A tab on the bundled page of another search engine opens the current home page.
        ((TextView) ((ViewGroup) a.webLayout.findViewById(R.id.webviewholder)).getChildAt(0)).performClick();
        // The new home tab gets history so it is saved.
        shadowOf(shown(a)).pushEntryToHistory(loaded(a));
        c.pause().stop().destroy();
        // The engine changes while the activity is gone. The restored home tab must load the new
        // engine's start page, not the saved one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setsearchengine", "https://duckduckgo.com/?q=").commit();
        a = launch();
        assertEquals(1, a.webWindows.size());
        assertEquals("file:///android_asset/home.html?engine=https://duckduckgo.com/?q=", loaded(a));
    }

    @Test
    public void webSearchAndViewIntentsOpenInANewTab()
    {
        // A VIEW intent on a cold start loads its URL in the first tab.
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/start")), 1);
        MainActivity a = c.get();
        assertEquals(1, a.webWindows.size());
        assertEquals("https://example.org/start", loaded(a));
        assertEquals(Properties.browserLocation, a.pager.getCurrentItem());

        // newIntent reaches the running activity. With no engine preference set, the query goes to
        // Google, encoded with %20.
        c.newIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "weather today"));
        assertEquals(2, a.webWindows.size());
        assertEquals("https://www.google.com/search?q=weather%20today", loaded(a));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.net/b")));
        assertEquals(3, a.webWindows.size());
        assertEquals("http://example.net/b", loaded(a));
        // A web search with no query opens no tab.
        c.newIntent(new Intent(Intent.ACTION_WEB_SEARCH));
        assertEquals(3, a.webWindows.size());
    }

    @Test
    public void theUrlBarSuggestsSavedBookmarksUnlessSuggestionsAreOff()
    {
        // Root holds "Example" and folder News holds "Daily news".
        saveBookmarks("News", "https://example.org/", "Example", "https://news.example.com/", "Daily news");
        MainActivity a = launch();
        BrowserBarAdapter suggestions = (BrowserBarAdapter) bar(a).getAdapter();
        // Filtering is asynchronous, hence idleUntil. "NEWS" matches one bookmark despite the case
        // difference, while "example" matches both because both URLs contain it.
        suggestions.getFilter().filter("NEWS");
        idleUntil(() -> suggestions.getCount() > 0);
        assertEquals(1, suggestions.getCount());
        suggestions.getFilter().filter("example");
        idleUntil(() -> suggestions.getCount() == 2);
        assertEquals(2, suggestions.getCount());
        suggestions.getFilter().filter("nothing like it");
        idleUntil(() -> suggestions.getCount() == 0);
        assertEquals(0, suggestions.getCount());

        bar(a).setText("https://news.example.com/");
        // The item listener is called directly with null views and position 0. The load that
        // follows matches the text set in the bar.
        bar(a).getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("https://news.example.com/", loaded(a));

        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("disablesuggestions", true).commit();
        // The preference is read when a new launch builds the bar, and with suggestions off that
        // bar has no adapter.
        assertNull(bar(launch()).getAdapter());
    }

    static void drag(MainActivity a, float fromY, float toY)
    {
        // Builds a down, move and up sequence at x 100, ten milliseconds apart, sent to webLayout.
        // One second of idling lets the bar animation finish.
        long t = 1000;
        float[] ys = {fromY, toY, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            a.webLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void draggingThePageUpHidesTheBarAndDownShowsIt()
    {
        MainActivity a = launch();
        a.pager.setCurrentItem(Properties.browserLocation);
        // A 20 px upward drag leaves the bar shown, while 300 px hides it and shifts the toolbar
        // upward.
        drag(a, 400, 380);
        assertFalse(a.actionBarControls.isHidden());
        assertEquals(0f, a.toolbar.getTranslationY(), 0f);
        drag(a, 400, 100);
        assertTrue(a.actionBarControls.isHidden());
        assertTrue(a.toolbar.getTranslationY() < 0);
        drag(a, 100, 400);
        assertFalse(a.actionBarControls.isHidden());
        assertEquals(0f, a.toolbar.getTranslationY(), 0f);
    }

    // ---- job 26: footer actions

    @Test
    public void footerGoesHomeSetsHomeSharesLocksAndSwitchesToDesktop()
    {
        MainActivity a = launch();
        go(a, "example.org/a");
        // The home footer loads the default start page.
        footer(a, R.id.browser_home);
        assertEquals(HOME, loaded(a));

        go(a, "example.org/a");
        // Sets the shown page as home, confirmed by a toast. Afterwards the home footer and a new
        // tab both open it instead of the default.
        footer(a, R.id.browser_set_home);
        assertEquals(a.getString(R.string.main_home_page_set), ShadowToast.getTextOfLatestToast());
        go(a, "example.net");
        footer(a, R.id.browser_home);
        assertEquals("http://example.org/a", loaded(a));
        tabRow(a, 1).performClick();
        assertEquals("http://example.org/a", loaded(a));

        go(a, "example.net/b");
        footer(a, R.id.browser_share);
        // Share starts a chooser that wraps an ACTION_SEND intent carrying the page URL as text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://example.net/b", share.getStringExtra(Intent.EXTRA_TEXT));

        // Lock toggles paging of the pager off and then on again.
        footer(a, R.id.browser_lock_page);
        assertFalse(a.pager.isPagingEnabled());
        footer(a, R.id.browser_lock_page);
        assertTrue(a.pager.isPagingEnabled());

        // Desktop mode turns on the wide viewport and reloads the tab exactly once. A second tap
        // turns the wide viewport off.
        int reloads = shadowOf(shown(a)).getReloadInvocations();
        footer(a, R.id.browser_toggle_desktop);
        assertTrue(shown(a).isDesktopMode());
        assertTrue(shown(a).getSettings().getUseWideViewPort());
        assertEquals(reloads + 1, shadowOf(shown(a)).getReloadInvocations());
        footer(a, R.id.browser_toggle_desktop);
        assertFalse(shown(a).getSettings().getUseWideViewPort());

        // Without a tab only the bookmarks act.
        tabRow(a, 0).findViewById(R.id.browser_tab_close).performClick();
        tabRow(a, 0).findViewById(R.id.browser_tab_close).performClick();
        footer(a, R.id.browser_home);
        footer(a, R.id.browser_share);
        assertEquals(0, a.webWindows.size());
        // The chooser was already taken from the shadow above, so null means home and share
        // started nothing without a tab.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void findInPageOpensTheFindBarAndBackRestoresTheUrlBar()
    {
        MainActivity a = launch();
        a.pager.setCurrentItem(Properties.browserLocation);
        go(a, "https://example.org/text");
        footer(a, R.id.browser_find_on_page);
        // Find switches the static actionBarNum to the find bar, and the search key runs the find.
        assertEquals(SetupLayouts.ACTIONBAR_FIND, SetupLayouts.actionBarNum);
        EditText find = a.actionBar.getCustomView().findViewById(R.id.find_searchbar);
        find.setText("word");
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // Back restores the browser bar with the page address.
        a.onBackPressed();
        assertEquals(SetupLayouts.ACTIONBAR_BROWSER, SetupLayouts.actionBarNum);
        assertSame(a.browserBar, a.actionBar.getCustomView());
        assertEquals("example.org/text", bar(a).getText().toString());
    }

    // ---- job 27: bookmarks

    @Test
    public void bookmarksScreenAddsThePageAndOpensAChosenBookmark()
    {
        saveBookmarks("News", "https://example.org/", "Example", "https://news.example.com/", "Daily news");
        MainActivity a = launch();
        go(a, "example.net/page");
        footer(a, R.id.browser_open_bookmarks);
        // The bookmarks screen is started for a result and gets the current URL in EXTRA_URL.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("http://example.net/page", started.getStringExtra(BookmarksActivity.EXTRA_URL));

        BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class, started).setup().get();
        // Adds the same page twice. The second attempt only shows a "bookmarks_exists" toast.
        for (int i = 0; i < 2; i++)
        {
            screen.findViewById(R.id.bookmarks_add).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) shadowOf(dialog).getView()).setText("Net page");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(screen.getString(R.string.bookmarks_exists), ShadowToast.getTextOfLatestToast());
        // The new bookmark is stored once, appended to the root after the existing one, under the
        // typed name.
        assertEquals(Arrays.asList("https://example.org/", "http://example.net/page"), urls(saved().root));
        assertEquals("Net page", saved().root.getContainedBookmarks().get(1).getDisplayName());
        // The URL bar suggests the bookmark added a moment ago.
        BrowserBarAdapter suggestions = (BrowserBarAdapter) bar(a).getAdapter();
        suggestions.getFilter().filter("net page");
        idleUntil(() -> suggestions.getCount() > 0);
        assertEquals("http://example.net/page", suggestions.getItem(0).getUrl());

        // Folder "News" first, then the bookmarks; open the folder and pick its bookmark.
        ListView list = screen.findViewById(R.id.bookmarks_list);
        // Three rows: folder News first, then the two root bookmarks. Clicking the folder shows
        // its one bookmark, and clicking that bookmark finishes with RESULT_OK.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Feeding the screen's result back to MainActivity loads the chosen URL.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("https://news.example.com/", loaded(a));

        // A cancelled screen changes nothing.
        shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
        // A cancelled result with null data leaves the page unchanged.
        assertEquals("https://news.example.com/", loaded(a));

        // The home page's bookmarks link opens the same screen for request 2323.
        CustomWebView tab = shown(a);
        // The client consumes the "launcher:bookmarks" link instead of loading it, and starts the
        // bookmarks screen with REQUEST_OPEN_BOOKMARK.
        assertTrue(tab.getWebViewClient().shouldOverrideUrlLoading(tab, "launcher:bookmarks"));
        ShadowActivity.IntentForResult link = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActivityIds.REQUEST_OPEN_BOOKMARK, link.requestCode);
        shadowOf(a).receiveResult(link.intent, Activity.RESULT_OK, new Intent().putExtra(BookmarksActivity.EXTRA_URL, "https://example.org/"));
        assertEquals("https://example.org/", loaded(a));
    }

    @Test
    public void importReadsJsonLinesAndNetscapeHtmlAndRefusesAnUnknownFormat()
    {
        SettingsV2 settings = openSettings(launch());
        // JSON lines: an empty folder means the root, and "Work" creates a folder.
        importFile(settings, "marks.txt", "{\"order\":0,\"folder\":\"\",\"title\":\"Example\",\"url\":\"https://example.org/\"}\n"
                + "{\"order\":0,\"folder\":\"Work\",\"title\":\"Mail\",\"url\":\"https://mail.example.com/\"}\n");
        assertEquals(settings.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        // Netscape HTML: a link outside any H3 goes to the root, and links inside an H3's list go
        // to the folder that heading names.
        importFile(settings, "marks.html", "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n"
                + "    <DT><A HREF=\"https://wiki.example.org/\">Wiki</A>\n"
                + "    <DT><H3 ADD_DATE=\"1\">Work</H3>\n    <DL><p>\n"
                + "        <DT><A HREF=\"https://docs.example.com/\">Docs</A>\n    </DL><p>\n</DL><p>\n");
        assertEquals(settings.getString(R.string.complete), ShadowToast.getTextOfLatestToast());

        BookmarksManager m = saved();
        // Both imports add to one root and to the single Work folder, in import order.
        assertEquals(Arrays.asList("https://example.org/", "https://wiki.example.org/"), urls(m.root));
        assertEquals(1, m.root.getContainedFolders().size());
        assertEquals(Arrays.asList("https://mail.example.com/", "https://docs.example.com/"), urls(m.root.getContainedFolders().get(0)));
        assertEquals("Docs", m.root.getContainedFolders().get(0).getContainedBookmarks().get(1).getDisplayName());
        // The in-memory manager is updated too, with all four bookmarks.
        assertEquals(4, BookmarksActivity.bookmarksMgr.root.getAllBookmarks().size());

        // A ".bin" file whose first line is not JSON fails with a toast and adds nothing.
        importFile(settings, "notes.bin", "Shopping list\n{\"url\":\"https://x.example/\",\"title\":\"X\"}\n");
        assertEquals(settings.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertEquals(4, saved().root.getAllBookmarks().size());
    }

    @Test
    public void aBookmarkImportedTwiceIsKeptOnceInItsFolder()
    {
        SettingsV2 settings = openSettings(launch());
        // Example appears in the root and again in Work, while Mail appears twice in Work with
        // different titles.
        String lines = "{\"title\":\"Example\",\"url\":\"https://example.org/\"}\n"
                + "{\"folder\":\"Work\",\"title\":\"Mail\",\"url\":\"https://mail.example.com/\"}\n"
                + "{\"folder\":\"Work\",\"title\":\"Example at work\",\"url\":\"https://example.org/\"}\n";
        importFile(settings, "a.txt", lines);
        importFile(settings, "b.txt", lines + "{\"folder\":\"Work\",\"title\":\"Mail again\",\"url\":\"https://mail.example.com/\"}\n");
        BookmarksManager m = saved();
        // Duplicates are judged per folder by URL. Example stays in both the root and Work, Mail
        // is kept once with its first title, and the second import adds nothing already present.
        assertEquals(Arrays.asList("https://example.org/"), urls(m.root));
        assertEquals(1, m.root.getContainedFolders().size());
        assertEquals(Arrays.asList("https://mail.example.com/", "https://example.org/"), urls(m.root.getContainedFolders().get(0)));
        assertEquals("Mail", m.root.getContainedFolders().get(0).getContainedBookmarks().get(0).getDisplayName());
    }

    @Test
    public void exportWritesOneJsonLinePerBookmarkAndDeleteEmptiesThem() throws Exception
    {
        saveBookmarks("News", "https://example.org/", "Example", "https://news.example.com/", "Daily news");
        SettingsV2 settings = openSettings(launch());
        // Export first asks for a name. "marks" becomes the document title "marks.txt" in an
        // ACTION_CREATE_DOCUMENT request.
        click(settings, "bookmark_export");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("marks");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent create = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("marks.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://docs/marks.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output stream is registered before the result is delivered, so the export writes
        // into this buffer.
        shadowOf(settings.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(settings).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        String[] lines = out.toString().split("\n");
        assertEquals(2, lines.length);
        // One JSON line per bookmark, root first with folder "". Slashes appear as "\/", the way
        // org.json escapes them.
        assertEquals("{\"order\":0,\"folder\":\"\",\"title\":\"Example\",\"url\":\"https:\\/\\/example.org\\/\"}", lines[0]);
        assertTrue(lines[1].contains("\"folder\":\"News\"") && lines[1].contains("Daily news"));

        click(settings, "delete_bookmarks");
        // Delete empties both the stored and the in-memory bookmarks.
        assertEquals(0, saved().root.getAllBookmarks().size());
        assertEquals(0, BookmarksActivity.bookmarksMgr.root.getAllBookmarks().size());
        // On Android 6 and later the platform browser keeps its bookmarks, so that import is not offered.
        assertNull(settings.findPreference("import_bookmark_external"));
    }

    @Test
    public void importFromThePlatformBrowserAddsNewAddressesOnly()
    {
        saveBookmarks("News", "https://example.org/", "Example");
        // The provider is also registered under the "browser" authority. Its cursor has title and
        // url columns.
        Robolectric.setupContentProvider(Provider.class, "browser");
        Provider.browserBookmarks = new MatrixCursor(new String[]{"title", "url"});
        Provider.browserBookmarks.addRow(new Object[]{"Example again", "https://example.org/"});
        Provider.browserBookmarks.addRow(new Object[]{"Wiki", "https://wiki.example.org/"});
        Provider.browserBookmarks.addRow(new Object[]{null, "https://untitled.example.org/"});
        Robolectric.buildActivity(ImportBookmarksActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        // The repeated example.org address is skipped, and new ones are appended in cursor order.
        assertEquals(Arrays.asList("https://example.org/", "https://wiki.example.org/", "https://untitled.example.org/"), urls(saved().root));
        // A row with a null title gets its URL as the display name.
        assertEquals("https://untitled.example.org/", saved().root.getContainedBookmarks().get(2).getDisplayName());

        // No platform bookmarks to read: "failed", nothing changes.
        Provider.browserBookmarks = null;
        Robolectric.buildActivity(ImportBookmarksActivity.class).setup();
        // A null cursor gives a "failed" toast and keeps the three bookmarks.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertEquals(3, saved().root.getAllBookmarks().size());
    }

    // ---- job 28: clear data

    @Test
    public void clearingCacheHistoryAndCookiesDeletesTheWebViewFiles() throws Exception
    {
        SettingsV2 settings = openSettings(launch());
        String data = settings.getApplicationInfo().dataDir;
        // Files the clear actions are checked against, under the app's data directory: WebView
        // cache, app cache, databases, cookies and preferences.
        String[] files = {"/app_webview/Cache/a", "/cache/b", "/app_webview/databases/c", "/app_webview/Cookies", "/app_webview/Preferences"};
        for (String f : files)
        {
            new File(data + f).getParentFile().mkdirs();
            assertTrue(new File(data + f).createNewFile());
        }
        // A stored entry in the "sslurls" preferences, which clearing the cache must remove.
        settings.getSharedPreferences("sslurls", 0).edit().putBoolean("example.org", true).commit();

        // Cache clearing removes both cache files and the sslurls entry, but keeps the databases.
        click(settings, "clearbrowsercache");
        assertFalse(new File(data + files[0]).exists());
        assertFalse(new File(data + files[1]).exists());
        assertTrue(new File(data + files[2]).exists());
        assertFalse(settings.getSharedPreferences("sslurls", 0).contains("example.org"));
        assertEquals(settings.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        // History clearing removes the databases file, and cookies clearing removes Cookies.
        // Preferences survives both.
        click(settings, "clearbrowserhistory");
        assertFalse(new File(data + files[2]).exists());
        assertTrue(new File(data + files[3]).exists());
        click(settings, "clearbrowsercookies");
        assertFalse(new File(data + files[3]).exists());
        assertTrue(new File(data + files[4]).exists());
        assertEquals(settings.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
    }
}
