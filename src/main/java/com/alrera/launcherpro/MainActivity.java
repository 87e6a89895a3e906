/*
 * Runs the launcher's one screen and keeps most of its shared state in static fields that other
 * classes read. onCreate loads preferences into Properties, applies the theme and builds the
 * toolbar with its search and browser bars. It then makes the drawer page and the pager of home
 * pages, puts them with the browser into the main pager, wires the favorites and tab sidebars,
 * starts loading the apps and fills the home pages from storage. Home items, favorites and folders
 * live in SerializerTools storage, keyed by page and an orientation string. Most changes save
 * first and then rebuild views or notify adapters from storage. Pickers, settings, widget binding
 * and shortcut creation report back through onActivityResult under their ActivityIds request
 * codes.
 */
package com.alrera.launcherpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alrera.launcher.R;
import com.alrera.launcher.view.BadgeIcon;
import com.alrera.launcher.view.CustomEditText2;
import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcher.view.CustomViewPager;
import com.alrera.launcher.view.CustomWebView;
import com.alrera.launcher.view.FavoritesDragSortListView;
import com.alrera.launcher.view.VerticalViewPager;
import com.alrera.launcher.view.WebLayoutView;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import fenrafen.BadgeManager;
import fenrafen.FavoritesList;
import fenrafen.FavoritesSerializable;
import fenrafen.FavoritesSerializableApp;
import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableShortcut;
import fenrafen.HomeSerializableWidget;
import fenrafen.HomeShortcutList;
import fenrafen.HomeWidgetList;
import fenrafen.SerializerTools;

import tools.AppUtils;
import tools.SortTool;
import tools.Tools;

/**
 * The launcher screen: a horizontal pager of the app drawer, the vertical pager of home pages and
 * the browser, under a toolbar that holds the search bar, between the favorites sidebar and the
 * browser tab list. The static helpers it shares with the other classes live in LauncherHandler.
 */
public class MainActivity extends LauncherHandler
{
    /** Launchable apps shown in the drawer, and the ones the user hid. */
    public static Vector<Pac> pacs;
    public static Vector<Pac> hiddenPacs;
    /** Drawer search results, set by the drawer adapters' filters. */
    public static Vector<Pac> searchPacks;
    /** The app the current popup action works on. */
    public static Pac pacPicked;
    /** 0 shows every app; 1 and 2 show the search results. */
    public static int drawerMode;
    /**
     * Both are true while the app lists load. The drawer page keeps its loading circle until
     * updatingGrid turns false.
     */
    public static boolean updatingGrid = true;
    public static boolean gettingApps = true;
    /**
     * globalPrefs is the default preference file and is read throughout for setting keys. prefs is
     * the separate "launcher" file.
     */
    public static SharedPreferences globalPrefs;
    public static SharedPreferences prefs;
    public static PackageManager pm;
    public static InputMethodManager imm;
    public static AppWidgetHost appWidgetHost;
    public static AppWidgetManager appWidgetManager;
    public static BadgeManager badges;
    /**
     * Follows the main pager's scroll state and is true only while the pager is idle.
     */
    public static boolean horizontalPagerIdle = true;
    /**
     * While this is true, updateWallpaperOffset leaves the wallpaper where it is.
     */
    public static boolean isInScreenManager;
    /** The wallpaper x and y offsets, and the x last handed to the wallpaper (-1 forces it again). */
    public static float[] wallpaperLocation = {0.5f, 0.5f, -1};
    /**
     * Set when the wallpaper is resized, so the next offset update is written even if x did not
     * change.
     */
    public static boolean wallpaperNeedsUpdating;
    /**
     * onResume checks this and recreates the activity. The settings result skips its own reload
     * while it is set.
     */
    public static boolean requestRestartApp;
    public static NotificationManager mNotificationManager;

    public ActionBar actionBar;
    public ActionBarControls actionBarControls;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public FavoritesDragSortListView favoritesListView;
    public FavoritesAdapter favoritesListViewAdapter;
    public ListView browserListView;
    public BrowserTabsAdapter browserListViewAdapter;
    public View browserBar;
    public CustomEditText2 searchBar;
    public ViewGroup contentView;
    public View rootView;
    public CustomViewPager pager;
    public PagerAdapter pageAdapter;
    public VerticalViewPager homePager;
    public RecyclerView drawerView;
    public RecyclerView.Adapter drawerAdapter;
    public WebLayoutView webLayout;
    public List<CustomWebView> webWindows;
    public SystemBarTintManager tintManager;
    /**
     * The edit popup. Crop results and icon pack picks are handed to it, and they are dropped
     * while it is null.
     */
    public EditItem editFolder;
    /**
     * The folder popup. HomePageFolderClickListener sets its dismiss listener each time a folder
     * opens.
     */
    public PopupWindow popup;
    public SharedPreferences mostUsedPrefs;
    /**
     * The raw Configuration orientation. It is compared before and after a configuration change to
     * detect a rotation.
     */
    public int orientationValue;
    public String orientationString;
    /**
     * True from openSettings until the settings result arrives.
     */
    public boolean inSettingsActivity;
    public boolean isActivityPaused;

    /**
     * Inflated once, then moved into the main pager each time the pager rebuilds its pages.
     */
    private View drawerPage;
    /**
     * Only makeHomePages assigns this field, and it always assigns a fully built array. A reader
     * that copies the reference therefore sees one complete set of pages.
     */
    private volatile CustomHomeView[] homePages;
    /**
     * True while afterHomeLayout waits for a layout. Only one waiting listener exists, and other
     * rebuild requests join it.
     */
    private boolean homeLoadPending;
    /**
     * Set once the no-tabs view is shown. With no open tabs, onPause saves the empty tab list only
     * after this is set, and the start-up link waits for it when zero tabs were saved.
     */
    private boolean noTabsShown;
    /**
     * Index of the favorite selected by a drop in place, or -1 for none. The split screen and
     * remove menu items act on it.
     */
    private int selectedFavorite = -1;
    /**
     * The widget id waiting on a configure or bind screen, used when that screen's result carries
     * no id; -1 for none.
     */
    private int pendingWidgetId = -1;
    private Showcaser showcaser;
    /**
     * Registered in onCreate, because activity result launchers must be registered before the
     * activity starts.
     */
    private ActivityResultLauncher<CropImageContractOptions> cropImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The static preferences and services are set before Properties.updatePreferences and
        // before anything that reads them. setTheme comes before super.onCreate and
        // setContentView, so the theme applies to the window and its views.
        globalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        mostUsedPrefs = getSharedPreferences("mostused", MODE_PRIVATE);
        pm = getPackageManager();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Properties.updatePreferences(this);
        setTheme(Properties.appProp.darkTheme ? R.style.LauncherTheme : R.style.LauncherThemeLight);
        super.onCreate(savedInstanceState);
        // Orientation setting 1 locks portrait and 2 locks landscape. Any other value leaves the
        // orientation unchanged here.
        if (Properties.appProp.orientation == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (Properties.appProp.orientation == 2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setOrientationValues();
        // A restart through an explicit intent has no action, and the tab restore reads it.
        if (getIntent().getAction() == null)
            getIntent().setAction(Intent.ACTION_MAIN);

        setContentView(R.layout.activity_main);
        rootView = findViewById(R.id.main_root);
        drawerLayout = findViewById(R.id.main_drawer_layout);
        contentView = findViewById(R.id.main_content);
        toolbar = findViewById(R.id.main_toolbar);
        favoritesListView = findViewById(R.id.main_favorites);
        browserListView = findViewById(R.id.main_browser_tabs);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // The toggle draws the sidebar arrow in the action bar colour. The two string ids are its
        // accessibility texts for opening and closing.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.main_open_favorites, R.string.main_close_favorites);
        drawerToggle.getDrawerArrowDrawable().setColor(Properties.appProp.actionBarItemColor);
        // Not every toolbar has an overflow icon at this point. mutate keeps the tint from
        // spreading to other users of the shared drawable.
        if (toolbar.getOverflowIcon() != null)
            toolbar.getOverflowIcon().mutate().setTint(Properties.appProp.actionBarItemColor);
        // The toggle listener animates its arrow, and sidebarListener switches the action bar mode
        // for the favorites.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.addDrawerListener(sidebarListener);
        // Both bars are inflated with the toolbar supplying their layout parameters, but they are
        // not attached to it.
        searchBar = (CustomEditText2) getLayoutInflater().inflate(R.layout.main_search_bar, toolbar, false);
        searchBar.setActivity(this);
        browserBar = getLayoutInflater().inflate(R.layout.main_browser_bar, toolbar, false);
        actionBarControls = new ActionBarControls(this);
        actionBarControls.init();
        SetupLayouts.setupWindow(this);

        appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetHost = new AppWidgetHost(this, ActivityIds.APPWIDGET_HOST_ID);
        badges = new BadgeManager();

        // Static fields outlive the activity within the process. A recreated launcher therefore
        // resets them here, instead of seeing the last instance's apps and search.
        pacs = new Vector<>();
        hiddenPacs = new Vector<>();
        searchPacks = null;
        pacPicked = null;
        drawerMode = 0;
        gettingApps = true;
        updatingGrid = true;
        // The new main pager starts idle, whatever state the last one was left in.
        horizontalPagerIdle = true;
        // Creates the icon cache folder if it is missing; an existing folder is left as it is.
        new File(getApplicationInfo().dataDir + "/appicons/").mkdirs();

        // The drawer page exists even when it is not shown, because the drawer adapter is always set up.
        drawerPage = getLayoutInflater().inflate(R.layout.page_drawer, null);
        drawerView = drawerPage.findViewById(R.id.drawer_view);

        webWindows = new ArrayList<>();
        SetupLayouts.advancedSetup(this);

        homePager = new VerticalViewPager(this);
        // The home pages sit in a frame, which shows them below the action bar (reserveActionBar).
        new FrameLayout(this).addView(homePager);
        // The pages must exist before the adapter is set. The offscreen limit keeps every home
        // page alive, and the default page is clamped to the last one: defaultPage 4 with 3 pages
        // opens page 2.
        makeHomePages();
        homePager.setAdapter(new HomePagerAdapter());
        homePager.setOffscreenPageLimit(Math.max(1, homePages.length));
        homePager.setCurrentItem(Math.min(Properties.homePageProp.defaultPage, homePages.length - 1));

        // Every main page also stays alive, so the drawer, home and browser keep their state while
        // swiping.
        pager = new CustomViewPager(this, null);
        pager.setId(R.id.pager_container);
        pageAdapter = new MainPagerAdapter();
        pager.setAdapter(pageAdapter);
        pager.setOffscreenPageLimit(Math.max(1, Properties.NumPages));
        pager.setCurrentItem(Properties.primaryPage);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // The fractional page drives the wallpaper: halfway from page 0 to page 1 gives
                // 0.5.
                updateWallpaperOffset(position + positionOffset);
            }

            @Override
            public void onPageSelected(int position)
            {
                mainPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                horizontalPagerIdle = state == ViewPager.SCROLL_STATE_IDLE;
            }
        });

        SetupLayouts.setuplayouts(this);
        searchBar.setTextColor(Properties.appProp.actionBarItemColor);
        // The hint keeps the bar colour's RGB and masks its alpha with 0x99. An opaque white,
        // 0xFFFFFFFF, becomes 0x99FFFFFF, which is about 60% opaque.
        searchBar.setHintTextColor(Properties.appProp.actionBarItemColor & 0x99ffffff);

        // The adapter also acts as the list's drop and tap listener.
        favoritesListViewAdapter = new FavoritesAdapter(this);
        favoritesListView.setAdapter(favoritesListViewAdapter);
        favoritesListView.setDropListener(favoritesListViewAdapter);
        favoritesListView.setOnItemClickListener(favoritesListViewAdapter);
        // swapLayout puts the favorites on the end edge and the tab list on the start edge.
        if (globalPrefs.getBoolean("swapLayout", false))
        {
            ((DrawerLayout.LayoutParams) favoritesListView.getLayoutParams()).gravity = GravityCompat.END;
            ((DrawerLayout.LayoutParams) browserListView.getLayoutParams()).gravity = GravityCompat.START;
        }
        // A disabled favorites sidebar stays shut. The code paths in this class that open it check
        // the same setting.
        if (Properties.sidebarProp.disable)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, favoritesListView);
        // The tab list can only be pulled out on the browser page, and mainPageSelected keeps this
        // lock current as pages change.
        drawerLayout.setDrawerLockMode(Properties.primaryPage == Properties.browserLocation ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, browserListView);
        setUpSearchBar();
        setUpBrowserBar();
        // Decodes the cropped file into the edit popup, but only when the crop succeeded and the
        // popup still exists.
        cropImage = registerForActivityResult(new CropImageContract(), result -> {
            if (result.isSuccessful() && editFolder != null)
                editFolder.setNewEditAppImage(BitmapFactory.decodeFile(result.getUriFilePath(getApplicationContext(), true)));
        });

        // The receiver service is tied to this instance. onDestroy clears it only if no newer
        // instance has taken over.
        RecieverService.setActivity(this);
        RecieverService.registerReceiver();
        // The apps load in the background while the home pages are filled right after. Badge
        // lookups that find no loaded app build a Pac from the saved names.
        new AsyncTaskMain(this).execute();
        initHome();
        // Unread counts are read from file only when unread badges are shown.
        if (Properties.appProp.showUnread)
            badges.loadBadgesFromFile(this);
        if (!Properties.showcase.showcasedMain)
            showcase("showcasedMain", Showcaser.STEP_WELCOME);
        showPersistentNotification();
        // Contact search needs the contacts permission. A refusal turns the setting off in
        // onRequestPermissionsResult.
        if (Properties.gridProp.searchContacts && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, ActivityIds.PERMISSIONS_REQUEST_READ_CONTACTS);
        // A link or web search at start waits for the saved tabs to come back. Other intents run
        // with atStart true, so a plain start does not reset the screen and a pin request is not
        // handled.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) || Intent.ACTION_WEB_SEARCH.equals(getIntent().getAction()))
            openWebIntentAfterRestore(getIntent());
        else
            handleIntent(getIntent(), true);
    }

    /**
     * Badge counts and shortcut installs come from other apps, so the receiver is exported.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // RECEIVER_EXPORTED exists from API 33. Earlier versions have only the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        return super.registerReceiver(receiver, filter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Makes the toggle's arrow match whether a sidebar was left open before a restore.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isActivityPaused = false;
        // A restart requested by the settings happens on return to the launcher. The flag is
        // cleared first so the new instance does not restart again.
        if (requestRestartApp)
        {
            requestRestartApp = false;
            recreate();
            return;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back when the launcher shows again. The offset is then set again for the
        // whole page the pager rests on.
        if (hasFocus)
            updateWallpaperOffset(pager.getCurrentItem());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isActivityPaused = true;
        // Popups do not survive a pause.
        dismissPopup();
        dismissEditPopup();
        // Until the restore has run there are no tabs to save, and saving none would lose them.
        if (webLayout != null && browserListViewAdapter != null && (webWindows.size() > 0 || noTabsShown))
            new BundleManager(this).saveToPreferences();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            unregisterReceiver(RecieverService.getReceiver());
        }
        catch (IllegalArgumentException e)
        {
            // registered on a newer instance
        }
        // Only the instance that RecieverService still knows stops the shared widget host. A stale
        // instance left behind by a recreate must not stop the newer instance's host.
        if (RecieverService.getActivity() == this)
        {
            appWidgetHost.stopListening();
            RecieverService.setActivity(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // As in onCreate, an intent without an action is treated as a home press.
        if (intent.getAction() == null)
            intent.setAction(Intent.ACTION_MAIN);
        // getIntent then returns the newest intent, which the tab restore reads.
        setIntent(intent);
        handleIntent(intent, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        // Preferences are refreshed on every configuration change. Bars, wallpaper and pages are
        // redone only when the orientation itself changed.
        int before = orientationValue;
        setOrientationValues();
        Properties.updatePreferences(this);
        if (before != orientationValue)
        {
            setWallpaperDimension();
            reserveActionBar();
            // The pages are rebuilt once they have their new size.
            afterHomeLayout();
            // The orientation tour shows only when each orientation has its own home layout, and
            // only once.
            if (!Properties.homePageProp.globalSetup && !globalPrefs.getBoolean("showcasedOrientation", false) && !isShowcasing())
                showcase("showcasedOrientation", Showcaser.STEP_ORIENTATION);
        }
    }

    /**
     * Undoes the innermost state; the launcher itself is never left.
     */
    @Override
    public void onBackPressed()
    {
        // A full-screen video closed by CustomWebView consumes the press.
        if (CustomWebView.closeVideoView())
            return;
        // The first open state is undone, checked in this order: find bar, either sidebar, folder
        // popup, edit popup, drawer search, then the browser tab's history. With nothing open, the
        // pager goes to the primary page. So back on the browser page with no history returns
        // there, and back on the primary page changes nothing more.
        if (SetupLayouts.actionBarNum == SetupLayouts.ACTIONBAR_FIND)
            SetupLayouts.dismissFindBar(this);
        else if (drawerLayout.isDrawerOpen(favoritesListView) || drawerLayout.isDrawerOpen(browserListView))
            drawerLayout.closeDrawers();
        else if (popup != null && popup.isShowing())
            dismissPopup();
        else if (dismissEditPopup())
            return;
        else if (drawerMode != 0 || searchBar.isFocused())
            endSearch();
        else if (pager.getCurrentItem() == Properties.browserLocation && currentTab() != null && currentTab().canGoBack())
            currentTab().goBack();
        else
            pager.setCurrentItem(Properties.primaryPage);
    }

    /**
     * The hardware search button runs the action chosen for it, or opens the search.
     */
    @Override
    public boolean onSearchRequested()
    {
        // An empty searchaction setting means the search bar opens. The press is always reported
        // as handled.
        if (globalPrefs.getString("searchaction", "").isEmpty())
            openSearch();
        else
            Tools.runGesture("searchaction", this);
        return true;
    }

    private void handleIntent(Intent intent, boolean atStart)
    {
        String action = intent.getAction();
        // A home press while the launcher is running resets it through goHome. At start there is
        // nothing to reset.
        if (Intent.ACTION_MAIN.equals(action))
        {
            if (!atStart)
                goHome();
        }
        else if (ShortcutActivity.ACTION_OPEN_LL_BROWSER.equals(action))
            showPage(Properties.browserLocation);
        else if (ShortcutActivity.ACTION_OPEN_LL_DRAWER.equals(action))
            showPage(Properties.drawerLocation);
        else if (ShortcutActivity.ACTION_OPEN_LL_FAVORITES.equals(action))
        {
            // Ignored while the favorites sidebar is disabled.
            if (!Properties.sidebarProp.disable)
                drawerLayout.openDrawer(favoritesListView);
        }
        else if (ShortcutActivity.ACTION_OPEN_NOTIFICATION_PANEL.equals(action))
            callStatusBar(false);
        else if (ShortcutActivity.ACTION_RECENTS.equals(action))
            callStatusBar(true);
        else if (ShortcutActivity.ACTION_LOCK_UNLOCK.equals(action))
        {
            // The lock is flipped in Properties only; nothing is saved here.
            Properties.controls.lockDesktop = !Properties.controls.lockDesktop;
            Tools.toastString(Properties.controls.lockDesktop ? R.string.main_desktop_locked : R.string.main_desktop_unlocked, this);
        }
        else if (ShortcutActivity.ACTION_TURN_OFF_SCREEN.equals(action))
            lockScreen();
        else if (ShortcutActivity.ACTION_SEARCH.equals(action))
            openSearch();
        else if (ShortcutActivity.ACTION_HOMEPAGE.equals(action))
        {
            showPage(Properties.homeLocation);
            // The page number comes from the intent's "page" extra, or 0 when it is missing.
            homePager.setCurrentItem(intent.getIntExtra("page", 0));
        }
        else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action))
            openWebIntent(intent);
        else if ("android.content.pm.action.CONFIRM_PIN_SHORTCUT".equals(action) && !atStart)
            savePinnedShortcut(intent);
    }

    /**
     * Back to the start: no sidebar, popup or search, the primary page and the default home page.
     */
    private void goHome()
    {
        // Follows the same order as the back key, but closes everything at once and clears the
        // search text.
        drawerLayout.closeDrawers();
        dismissPopup();
        dismissEditPopup();
        if (SetupLayouts.actionBarNum == SetupLayouts.ACTIONBAR_FIND)
            SetupLayouts.dismissFindBar(this);
        if (drawerMode != 0 || searchBar.isFocused())
            clearDrawerMode();
        pager.setCurrentItem(Properties.primaryPage);
        // Clamped as in onCreate, since numHomePages may have shrunk below defaultPage.
        homePager.setCurrentItem(Math.min(Properties.homePageProp.defaultPage, homePages.length - 1));
        // The bar is set for the primary page directly, because setCurrentItem reports no page
        // change when the pager is already there.
        SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(pager.getCurrentItem(), this), this);
    }

    private void showPage(int location)
    {
        if (location != -1)
            pager.setCurrentItem(location);
    }

    /**
     * Expands the notification panel, or with recents toggles the recent apps.
     */
    public void callStatusBar(boolean recents)
    {
        // Both paths reach hidden platform classes by reflection. For recents, the "statusbar"
        // binder from ServiceManager is wrapped with IStatusBarService.Stub.asInterface, and
        // toggleRecentApps is called on it. For notifications, expandNotificationsPanel is called
        // on the "statusbar" system service. Any missing class or method, or any refusal, ends in
        // the failure toast.
        try
        {
            if (recents)
            {
                IBinder b = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "statusbar");
                Object service = Class.forName("com.android.internal.statusbar.IStatusBarService$Stub").getMethod("asInterface", IBinder.class).invoke(null, b);
                service.getClass().getMethod("toggleRecentApps").invoke(service);
            }
            else
                Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel").invoke(getSystemService("statusbar"));
        }
        catch (Exception e)
        {
            Tools.toastString(R.string.failed, this);
        }
    }

    /**
     * Turns the screen off through the device admin, asking for it first (REQUEST_ADMIN_AND_LOCK); the free edition
     * only says to upgrade.
     */
    public void lockScreen()
    {
        if (getPackageName().equals("com.alrera.launcher"))
        {
            Tools.toastString(R.string.upgrade, this);
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(this, DemoDeviceAdminReceiver.class);
        // If the admin is already active, the screen turns off now. Otherwise the admin request
        // runs, and onActivityResult locks the screen on success.
        if (dpm.isAdminActive(admin))
            dpm.lockNow();
        else
        {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.lock_screen_permission_request));
            startActivityForResult(intent, ActivityIds.REQUEST_ADMIN_AND_LOCK);
        }
    }

    private void showPersistentNotification()
    {
        // Posts only before Android 8 and only with systempersistent on; on newer versions nothing
        // is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || !globalPrefs.getBoolean("systempersistent", false))
            return;
        // The channel id only matters from Android 8, which never reaches this point. A tap on the
        // notification reopens this activity.
        Notification n = new NotificationCompat.Builder(this, "launcher")
                .setSmallIcon(R.drawable.action_home)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        // Posted under id 1 and marked ongoing, so the user cannot swipe it away.
        mNotificationManager.notify(1, n);
    }

    /**
     * Serves the drawer, home and browser screens at their *Location positions; each page is
     * tagged with its position, and every change rebuilds the pages.
     */
    private class MainPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return Properties.NumPages;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager destroy and rebuild every page on
            // notifyDataSetChanged. This is how a changed page layout from the screen manager
            // takes effect.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View page;
            // The locations are checked in order. A position that matches none of them, or the
            // browser position before webLayout exists, gets an empty View.
            if (position == Properties.drawerLocation)
            {
                page = drawerPage;
                // Its content starts below the bar, or at the top where the bar hides on it.
                drawerPage.setPadding(0, Properties.appProp.hideSearchbarDrawer ? 0 : Properties.ActionbarSize, 0, 0);
                // The apps may have loaded before the page was first shown.
                if (!updatingGrid && drawerPage.findViewById(R.id.loading_circle) != null)
                    ((ViewGroup) drawerPage).removeView(drawerPage.findViewById(R.id.loading_circle));
            }
            else if (position == Properties.homeLocation)
            {
                // The home page is the FrameLayout made in onCreate around homePager, so the top
                // margin that reserveActionBar sets takes effect.
                page = (View) homePager.getParent();
                reserveActionBar();
            }
            else if (position == Properties.browserLocation && webLayout != null)
            {
                page = webLayout;
                // The page follows the toolbar, so its content starts below it; where the bar
                // hides on it, the page stays put and fills the screen.
                webLayout.setPadding(0, Properties.appProp.hideSearchbarBrowser ? 0 : Properties.ActionbarSize, 0, 0);
                webLayout.setAutoHideEnabled(!Properties.appProp.hideSearchbarBrowser);
            }
            else
                page = new View(MainActivity.this);
            // The same views are reused on every rebuild, and a view can have only one parent.
            // Each is detached first, because addView would throw otherwise.
            if (page.getParent() != null)
                ((ViewGroup) page.getParent()).removeView(page);
            page.setTag(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }
    }

    /**
     * The home pages; all of them stay alive, so items can move between them.
     */
    private class HomePagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return homePages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Kept pages keep their index. A page dropped by makeHomePages is no longer in the
            // array, so it gets -1 and then POSITION_NONE, and the pager removes it. Example:
            // going from 3 pages to 2 removes the old third page.
            int position = Arrays.asList(homePages).indexOf(object);
            return position == -1 ? POSITION_NONE : position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The stored instance is handed out every time, after it is detached from any old
            // parent.
            CustomHomeView page = homePages[position];
            if (page.getParent() != null)
                ((ViewGroup) page.getParent()).removeView(page);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }
    }

    /**
     * The home pages start below the action bar, unless it hides on home.
     */
    private void reserveActionBar()
    {
        ((FrameLayout.LayoutParams) homePager.getLayoutParams()).topMargin = Properties.appProp.shouldHideOnHome(this) ? 0 : Properties.ActionbarSize;
        // The margin applies on the next layout. The cast holds because homePager sits directly in
        // a FrameLayout.
        homePager.requestLayout();
    }

    /**
     * Makes one page per numHomePages, keeping the pages that already exist.
     */
    private void makeHomePages()
    {
        // There is always at least one page, so numHomePages 0 still gives one. Example: 2
        // existing pages and numHomePages 4 keep pages 0 and 1 with their views and add two new
        // ones; going back to 1 keeps page 0 only.
        CustomHomeView[] pages = new CustomHomeView[Math.max(1, Properties.homePageProp.numHomePages)];
        for (int i = 0; i < pages.length; i++)
            pages[i] = homePages != null && i < homePages.length ? homePages[i] : new CustomHomeView(this);
        // Assigned only once the array is full, so readers never see a partly filled array.
        homePages = pages;
    }

    private void mainPageSelected(int position)
    {
        // Leaving the drawer page ends a search in progress. A focused search bar counts as a
        // search even when it is empty.
        if (position != Properties.drawerLocation && (drawerMode != 0 || searchBar.isFocused()))
            clearDrawerMode();
        SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(position, this), this);
        // Only the browser page lets the tab list be pulled out.
        drawerLayout.setDrawerLockMode(position == Properties.browserLocation ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, browserListView);
        // Outside full screen, the status bar tint is clear where the bar hides and solid
        // everywhere else.
        if (tintManager != null && !Properties.appProp.fullscreen)
            tintManager.setStatusBarAlpha(actionBarControls.isSetToHide() ? 0f : 1f);
        // Menu items depend on the page, as decided in onPrepareOptionsMenu.
        invalidateOptionsMenu();
        // Only one tour runs at a time. Each page tour shows only once, because showcase saves its
        // key.
        if (isShowcasing())
            return;
        if (position == Properties.drawerLocation && !globalPrefs.getBoolean("showcasedDrawer", false))
            showcase("showcasedDrawer", Showcaser.STEP_DRAWER);
        else if (position == Properties.browserLocation && !globalPrefs.getBoolean("showcasedBrowser", false))
            showcase("showcasedBrowser", Showcaser.STEP_BROWSER);
    }

    private void showcase(String key, int step)
    {
        // The key is saved before the tour starts, so leaving midway does not bring the tour back.
        globalPrefs.edit().putBoolean(key, true).apply();
        showcaser = new Showcaser(this, step);
    }

    private boolean isShowcasing()
    {
        // A Showcaser without its showcase view counts as not showing.
        return showcaser != null && showcaser.showcase != null && showcaser.isShowcasing();
    }

    public CustomHomeView getHomePageAt(int page)
    {
        // The volatile field is read once, so the bounds check and the lookup use the same array.
        // An out-of-range page gives null.
        CustomHomeView[] pages = homePages;
        return pages != null && page >= 0 && page < pages.length ? pages[page] : null;
    }

    public int getHomePagePosition(CustomHomeView page)
    {
        // Returns -1 for a page that is not one of the current ones.
        return homePages == null ? -1 : Arrays.asList(homePages).indexOf(page);
    }

    /**
     * Matches the pages to numHomePages and fills them again from storage.
     */
    public void initHome()
    {
        // Uses the same lower bound of 1 as makeHomePages, so numHomePages 0 with one page does
        // not cause a rebuild.
        if (homePages.length != Math.max(1, Properties.homePageProp.numHomePages))
        {
            makeHomePages();
            // The adapter drops removed pages through getItemPosition, and the offscreen limit
            // follows the count so every page stays alive.
            homePager.getAdapter().notifyDataSetChanged();
            homePager.setOffscreenPageLimit(homePages.length);
        }
        setUpHomePagesWithNewSystem(true);
    }

    /**
     * Rebuilds the item views of every home page (only the current one with false) from storage.
     * Positions depend on the pager's size, so before its first layout this waits for it.
     */
    public void setUpHomePagesWithNewSystem(boolean allPages)
    {
        // Before its first layout the pager's width is 0, so the rebuild waits. The deferred
        // rebuild always covers all pages, even when only the current one was asked for.
        if (homeLoadPending || homePager.getWidth() == 0)
        {
            afterHomeLayout();
            return;
        }
        String orientation = getOrientationString(true);
        for (int i = 0; i < homePages.length; i++)
        {
            // With allPages false, only the page shown is rebuilt.
            if (!allPages && i != homePager.getCurrentItem())
                continue;
            CustomHomeView page = homePages[i];
            // The page is emptied and refilled from storage: widgets first, then apps, shortcuts
            // and folders. Children added later draw over earlier ones, so icons lie over widgets.
            // k is passed as each item's index in its stored list.
            page.removeAllViews();
            HomeSerializable home = SerializerTools.loadHomeSerializable(i, orientation, this);
            if (home != null && home.widgets != null)
                for (int k = 0; k < home.widgets.size(); k++)
                    home.widgets.get(k).makeAndAddWidget(page, k, this);
            if (home != null && home.apps != null)
                for (int k = 0; k < home.apps.size(); k++)
                    home.apps.get(k).makeAndAddAppView(null, null, k, page, this);
            if (home != null && home.shortcuts != null)
                for (int k = 0; k < home.shortcuts.size(); k++)
                    home.shortcuts.get(k).makeAndAddAppView(null, null, k, page, this);
            // Folders are stored apart from the page, under the same page number and key. Each
            // folder gets its own click and long-press listeners.
            FolderSerializable folders = SerializerTools.loadFolderSerializable(i, orientation, this);
            if (folders != null && folders.folders != null)
                for (int k = 0; k < folders.folders.size(); k++)
                    folders.folders.get(k).makeAndAddFolderView(k, i, new HomePageFolderClickListener(this), new HomePageFolderLongPress(this), this);
        }
        // Badges are redone for every page, even when only one page was rebuilt.
        updateHomePageBadges();
    }

    /**
     * Rebuilds all home pages after the home pager's next layout.
     */
    private void afterHomeLayout()
    {
        // A wait already in place covers this request too.
        if (homeLoadPending)
            return;
        homeLoadPending = true;
        homePager.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
            {
                // The listener runs once. The rebuild is posted so it runs after the layout pass,
                // with the new size in place. The flag is cleared before the rebuild, or
                // setUpHomePagesWithNewSystem would see it and keep waiting.
                homePager.removeOnLayoutChangeListener(this);
                homePager.post(() -> {
                    homeLoadPending = false;
                    setUpHomePagesWithNewSystem(true);
                });
            }
        });
        // Makes sure a layout happens even if nothing else asks for one, so the listener fires.
        homePager.requestLayout();
    }

    /**
     * The storage key of home data with true: one key for both orientations when the layout is
     * shared. With false the orientation shown, "PORTRAIT" or "LANDSCAPE".
     */
    public String getOrientationString(boolean storageKey)
    {
        // Example: with a shared layout in landscape, the storage key is "PORTRAIT" while the
        // shown orientation is "LANDSCAPE".
        if (storageKey && Properties.homePageProp.globalSetup)
            return "PORTRAIT";
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT";
    }

    public void setOrientationValues()
    {
        orientationValue = getResources().getConfiguration().orientation;
        orientationString = getOrientationString(false);
    }

    /**
     * The unread counts of every home app and folder.
     */
    public void updateHomePageBadges()
    {
        // Storage is read again for each page. Apps are found by their integer index tag and
        // folders by their "folder" plus index tag. Items without a badge view are skipped, and
        // home shortcuts get no badge here.
        String orientation = getOrientationString(true);
        for (int i = 0; i < homePages.length; i++)
        {
            CustomHomeView page = homePages[i];
            HomeSerializable home = SerializerTools.loadHomeSerializable(i, orientation, this);
            if (home != null && home.apps != null)
            {
                for (int k = 0; k < home.apps.size(); k++)
                {
                    View item = page.findViewWithTag(k);
                    BadgeIcon badge = item == null ? null : item.findViewById(R.id.badge);
                    if (badge != null)
                    {
                        Pac p = findPacSpecial(home.apps.get(k).cpAppName, home.apps.get(k).appName);
                        // An app that is not loaded gets a Pac built from the saved names.
                        badge.loadBadge(p != null ? p : new Pac(home.apps.get(k).appName, home.apps.get(k).cpAppName), this);
                    }
                }
            }
            FolderSerializable folders = SerializerTools.loadFolderSerializable(i, orientation, this);
            if (folders != null && folders.folders != null)
            {
                for (int k = 0; k < folders.folders.size(); k++)
                {
                    View item = page.findViewWithTag("folder" + k);
                    BadgeIcon badge = item == null ? null : item.findViewById(R.id.badge);
                    if (badge != null)
                        badge.loadBadge(folders.folders.get(k), this);
                }
            }
        }
    }

    /**
     * Sizes the wallpaper to the screen, twice as wide when it scrolls with the pages.
     */
    public void setWallpaperDimension()
    {
        // With adjustwall off, the wallpaper keeps its current size.
        if (!globalPrefs.getBoolean("adjustwall", true))
            return;
        Point size = new Point();
        // The real size includes the system bars. Example: a 1080 × 2340 screen with scrolling and
        // 3 pages asks for 2160 × 2340; with one page it asks for 1080 × 2340.
        getWindowManager().getDefaultDisplay().getRealSize(size);
        boolean scroll = globalPrefs.getBoolean("wallhorizontalscroll", true) && Properties.NumPages > 1;
        WallpaperManager.getInstance(this).suggestDesiredDimensions(scroll ? size.x * 2 : size.x, size.y);
        // Forces the next offset update to be written.
        wallpaperNeedsUpdating = true;
    }

    /**
     * Moves the wallpaper with the main pager: position 0 is the left edge, the last page the
     * right; without scrolling it rests at the primary page. The saved offset is added.
     */
    private void updateWallpaperOffset(float position)
    {
        // Nothing moves while the screen manager is open.
        if (isInScreenManager)
            return;
        float x = 0.5f;
        // The ternary mixes a float and an int, so the division is done in floats. Example: 3
        // pages with scrolling at position 1.5 give 1.5 / 2 = 0.75. Without scrolling and with
        // primary page 1, the result is 1 / 2 = 0.5. With one page, x stays at 0.5. The
        // wallpaperoffsetx setting is added afterwards, so 0.1 turns 0.75 into 0.85.
        if (Properties.NumPages > 1)
            x = (globalPrefs.getBoolean("wallhorizontalscroll", true) ? position : Properties.primaryPage) / (Properties.NumPages - 1);
        x += globalPrefs.getFloat("wallpaperoffsetx", 0);
        wallpaperLocation[0] = x;
        // Written only when x changed or a resize asked for it, and only once the window has the
        // token that setWallpaperOffsets takes. The y offset is passed as stored and never changed
        // here.
        if ((x != wallpaperLocation[2] || wallpaperNeedsUpdating) && rootView.getWindowToken() != null)
        {
            WallpaperManager.getInstance(this).setWallpaperOffsets(rootView.getWindowToken(), x, wallpaperLocation[1]);
            wallpaperLocation[2] = x;
            wallpaperNeedsUpdating = false;
        }
    }

    /**
     * Loads the launchable apps, the hidden ones apart. Runs off the UI thread.
     */
    void getAllInstalledApplications()
    {
        // New lists are filled and then swapped in, hidden first, so a reader of pacs never sees a
        // half-filled list.
        Vector<Pac> visible = new Vector<>();
        Vector<Pac> hidden = new Vector<>();
        loadApps(visible, hidden);
        hiddenPacs = hidden;
        pacs = visible;
    }

    /**
     * Icons are made again after an icon theme was applied ("refreshTheme").
     */
    private void loadApps(Vector<Pac> visible, Vector<Pac> hidden)
    {
        // refreshTheme is cleared only after every app has been made again, so an interrupted load
        // forces the icons again next time.
        boolean force = globalPrefs.getBoolean("refreshTheme", false);
        AppUtils au = new AppUtils(this);
        for (ResolveInfo ri : Tools.getInstalledPackages(this, 0))
        {
            // Each launchable activity becomes a Pac, and its hidden flag decides which list it
            // joins.
            Pac p = au.generateFullAppPac(ri, force);
            if (p.hidden)
                hidden.add(p);
            else
                visible.add(p);
        }
        if (force)
            globalPrefs.edit().putBoolean("refreshTheme", false).apply();
    }

    /**
     * The loaded app for an activity; when the activity is gone, the first app of its package.
     */
    static Pac findPac(String cpName, String name)
    {
        Pac samePackage = null;
        // Visible apps are searched before hidden ones. An exact match of package and activity
        // returns at once; otherwise the first app of the same package is kept. Example: asking
        // for com.x/.Main when only com.x/.Other is loaded gives .Other.
        for (Vector<Pac> list : Arrays.asList(pacs, hiddenPacs))
        {
            if (list == null)
                continue;
            // toArray copies the Vector under its lock, so another thread changing the list cannot
            // break this loop.
            for (Pac p : list.toArray(new Pac[0]))
            {
                if (p.name.equals(name) && p.cpName.equals(cpName))
                    return p;
                if (samePackage == null && p.name.equals(name))
                    samePackage = p;
            }
        }
        return samePackage;
    }

    /**
     * The loaded app for an activity, or with a null cpName the first of the package; null when
     * it is not loaded.
     */
    public static Pac findPacSpecial(String cpName, String name)
    {
        // Unlike findPac, a wrong activity in a loaded package gives null. Only a null cpName
        // matches any activity of the package.
        for (Vector<Pac> list : Arrays.asList(pacs, hiddenPacs))
        {
            if (list == null)
                continue;
            for (Pac p : list.toArray(new Pac[0]))
                if (p.name.equals(name) && (cpName == null || p.cpName.equals(cpName)))
                    return p;
        }
        return null;
    }

    void hideApp(Pac p, boolean hide)
    {
        // Writes the flag under both the activity name and the package name, then marks the Pac.
        // Moving it between pacs and hiddenPacs is left to the caller.
        globalPrefs.edit().putBoolean("hiddenapp" + p.cpName, hide).putBoolean("hiddenapp" + p.name, hide).apply();
        p.setHidden(hide);
    }

    /**
     * An uninstalled package leaves the drawer, favorites, home pages and folders.
     */
    void removeApp(String packageName)
    {
        // Every activity of the package leaves both lists. Looping over a copy lets the loop
        // remove from the list itself.
        for (Vector<Pac> list : Arrays.asList(pacs, hiddenPacs))
            for (Pac p : list.toArray(new Pac[0]))
                if (p.name.equals(packageName))
                    list.remove(p);
        if (drawerAdapter != null)
            drawerAdapter.notifyDataSetChanged();

        FavoritesSerializable fav = SerializerTools.loadFavoritesSerializable(this);
        if (fav != null && fav.apps != null)
        {
            int before = fav.apps.size();
            // Walking backwards keeps the indexes not yet visited stable while removing. Shortcuts
            // stay even if they open the package, and each removed app's icon cache is deleted.
            for (int i = fav.apps.size() - 1; i >= 0; i--)
                if (!fav.apps.get(i).shortcut && packageName.equals(fav.apps.get(i).appName))
                    fav.apps.remove(i).deleteIconCache();
            // Saved and redrawn only when something was removed.
            if (fav.apps.size() != before)
            {
                SerializerTools.serializeFavorites(fav, this);
                favoritesListViewAdapter.notifyDataSetChanged();
            }
        }

        // Both orientation keys are cleaned for each current page. With a shared layout, all data
        // sits under "PORTRAIT".
        for (String orientation : new String[]{"PORTRAIT", "LANDSCAPE"})
        {
            for (int page = 0; page < homePages.length; page++)
            {
                HomeSerializable home = SerializerTools.loadHomeSerializable(page, orientation, this);
                if (home != null && home.apps != null)
                {
                    int before = home.apps.size();
                    for (int i = home.apps.size() - 1; i >= 0; i--)
                        if (packageName.equals(home.apps.get(i).appName))
                            home.apps.remove(i);
                    if (home.apps.size() != before)
                        SerializerTools.serializeHome(page, home, orientation, this);
                }
                removeFromFolders(page, orientation, packageName);
            }
        }
        // Drawer folders live under page 0 and the "DRAWER" key. Their icons are reloaded only
        // when a folder held the app.
        if (removeFromFolders(0, "DRAWER", packageName))
            loadDrawerFolderIcons();
        // The home pages are redrawn whether or not anything was removed.
        setUpHomePagesWithNewSystem(true);
    }

    private boolean removeFromFolders(int page, String orientation, String packageName)
    {
        FolderSerializable folders = SerializerTools.loadFolderSerializable(page, orientation, this);
        boolean changed = false;
        // A folder without an app list starts its loop at -1 and is skipped. Shortcuts inside
        // folders are kept.
        if (folders != null && folders.folders != null)
            for (FolderSerializableItem folder : folders.folders)
                for (int i = folder.apps == null ? -1 : folder.apps.size() - 1; i >= 0; i--)
                    if (!folder.apps.get(i).shortcut && packageName.equals(folder.apps.get(i).appName))
                    {
                        folder.apps.remove(i);
                        changed = true;
                    }
        // Saved only if something changed, and the result tells the caller whether anything was
        // removed.
        if (changed)
            SerializerTools.serializeFolder(page, folders, orientation, this);
        return changed;
    }

    /**
     * Makes the date-dependent calendar icons again; with refreshHome the home pages too.
     */
    void updateDynamicCalendars(boolean refreshHome)
    {
        AppUtils au = null;
        boolean changed = false;
        for (Vector<Pac> list : Arrays.asList(pacs, hiddenPacs))
        {
            for (int i = 0; list != null && i < list.size(); i++)
            {
                Pac p = list.get(i);
                // Calendar apps are those whose package contains "calendar" or is listed in
                // AppUtils.calendarApps.
                if (!p.name.contains("calendar") && !AppUtils.calendarApps.contains(p.name))
                    continue;
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(p.name, p.cpName));
                // The exact activity is resolved again. If it no longer resolves, the old Pac
                // stays.
                ResolveInfo ri = pm.resolveActivity(intent, 0);
                if (ri == null)
                    continue;
                // AppUtils is created only once a calendar app is found.
                if (au == null)
                    au = new AppUtils(this);
                // The icon is made fresh, the new-app mark is carried over, and the Pac is
                // replaced at its index.
                Pac fresh = au.generateFullAppPac(ri, true);
                fresh.newApp = p.newApp;
                list.set(i, fresh);
                changed = true;
            }
        }
        // Views are told only when some calendar Pac was replaced.
        if (changed)
        {
            if (drawerAdapter != null)
                drawerAdapter.notifyDataSetChanged();
            favoritesListViewAdapter.notifyDataSetChanged();
            if (refreshHome)
                setUpHomePagesWithNewSystem(true);
        }
    }

    /**
     * Stores an unread count; true when it changed anything.
     */
    boolean updateBadges(String packageName, String className, String count, String action)
    {
        // A count that is not a whole number throws NumberFormatException to the caller before
        // anything changes.
        int value = Integer.parseInt(count);
        // The badge list is shared, so the lookup, the change and the save all happen under its
        // lock.
        synchronized (badges.badges)
        {
            BadgeManager.badge found = null;
            // The loop does not stop at the first match, so with duplicates the last one is used.
            for (BadgeManager.badge b : badges.badges)
                if (b.packageName.equals(packageName) && b.className.equals(className))
                    found = b;
            // There is nothing to do for a zero count on an unknown app, or for an unchanged
            // count. Example: an unknown app with "3" is added; a stored 3 with "0" is removed; a
            // stored 3 with "5" becomes 5 and takes the new action.
            if (found == null && value == 0 || found != null && found.count == value)
                return false;
            if (found == null)
                badges.badges.add(badges.new badge(packageName, className, value, action));
            else if (value == 0)
                badges.badges.remove(found);
            else
            {
                found.count = value;
                found.bradcastRecieveIntent = action;
            }
            SerializerTools.serializeBadges(badges.badges, this);
        }
        return true;
    }

    /**
     * Reloads the drawer's folders into the drawer adapter.
     */
    void loadDrawerFolderIcons()
    {
        // Other adapter types, or no adapter, get no folder reload.
        if (drawerAdapter instanceof DrawerRecyclerGridAdapter)
            ((DrawerRecyclerGridAdapter) drawerAdapter).loadFolders();
        else if (drawerAdapter instanceof DrawerRecyclerListAdapter)
            ((DrawerRecyclerListAdapter) drawerAdapter).loadFolders();
    }

    /**
     * Reloads the apps (for example after an icon theme change) and shows them everywhere.
     */
    public static class RefreshDrawer extends AsyncTask<Void, Void, Void>
    {
        private final MainActivity activity;
        private final Vector<Pac> visible = new Vector<>();
        private final Vector<Pac> hidden = new Vector<>();

        public RefreshDrawer(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before loading, so the views see the loading state first.
            updatingGrid = true;
            gettingApps = true;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Loads into the task's own lists off the UI thread, then sorts both with
            // SortTool.sortStringExchange. The shared lists are not touched yet.
            activity.loadApps(visible, hidden);
            SortTool.sortStringExchange(visible);
            SortTool.sortStringExchange(hidden);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The lists are swapped on the UI thread, right before the views are told.
            hiddenPacs = hidden;
            pacs = visible;
            gettingApps = false;
            updatingGrid = false;
            // Drawer folders reload before the drawer adapter rebinds, and then the favorites and
            // home pages follow with the new apps.
            if (activity.drawerAdapter != null)
            {
                activity.loadDrawerFolderIcons();
                activity.drawerAdapter.notifyDataSetChanged();
            }
            activity.favoritesListViewAdapter.notifyDataSetChanged();
            activity.setUpHomePagesWithNewSystem(true);
        }
    }

    private void setUpSearchBar()
    {
        searchBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Typing before the drawer adapter exists does nothing.
                if (drawerAdapter == null)
                    return;
                // The drawer adapter must implement Filterable, or this cast throws.
                if (s.length() > 0)
                    ((Filterable) drawerAdapter).getFilter().filter(s.toString());
                else if (drawerMode != 0)
                {
                    // Clearing the text leaves search mode and shows the full list. The page's bar
                    // comes back only if the search bar has lost focus. Empty text while not in
                    // search mode does nothing.
                    drawerMode = 0;
                    drawerAdapter.notifyDataSetChanged();
                    if (!searchBar.isFocused())
                        SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(pager.getCurrentItem(), MainActivity.this), MainActivity.this);
                }
            }
        });
        // A search started on another page shows its results on the drawer page.
        searchBar.setOnFocusChangeListener((v, hasFocus) -> {
            // Losing focus with no text and no results restores the page's bar, but only while the
            // bar is still in search mode.
            if (hasFocus)
            {
                showPage(Properties.drawerLocation);
                SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_SEARCH, this);
            }
            else if (searchBar.length() == 0 && drawerMode == 0 && SetupLayouts.actionBarNum == SetupLayouts.ACTIONBAR_SEARCH)
                SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(pager.getCurrentItem(), this), this);
        });
    }

    public void openSearch()
    {
        // The bar is shown before focusing, and the focus listener then switches it to search
        // mode. SHOW_IMPLICIT asks for the keyboard without forcing it.
        showPage(Properties.drawerLocation);
        actionBarControls.show();
        searchBar.requestFocus();
        imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Leaves search mode: empty text, no focus, the full app list.
     */
    void clearDrawerMode()
    {
        boolean searching = drawerMode != 0;
        // The mode is reset before the text is cleared, so the text watcher finds drawerMode at 0
        // and does not notify the adapter a second time.
        drawerMode = 0;
        if (searchBar.length() > 0)
            searchBar.setText(null);
        if (searchBar.isFocused())
        {
            // The keyboard is hidden before focus leaves the bar.
            imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
            searchBar.clearFocus();
        }
        // The adapters drop their search results.
        if (drawerAdapter instanceof DrawerRecyclerGridAdapter)
            ((DrawerRecyclerGridAdapter) drawerAdapter).clearVectors();
        else if (drawerAdapter instanceof DrawerRecyclerListAdapter)
            ((DrawerRecyclerListAdapter) drawerAdapter).clearVectors();
        // The full list is rebound only if search results were showing.
        if (searching && drawerAdapter != null)
            drawerAdapter.notifyDataSetChanged();
    }

    private void endSearch()
    {
        clearDrawerMode();
        SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(pager.getCurrentItem(), this), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        // Mutated so the tint does not spread to other users of the same drawable.
        menu.findItem(R.id.menu_search).getIcon().mutate().setTint(Properties.appProp.actionBarItemColor);
        return true;
    }

    /**
     * The items follow the action bar mode and the page shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int mode = SetupLayouts.actionBarNum;
        int page = pager.getCurrentItem();
        boolean normal = mode == SetupLayouts.ACTIONBAR_NORMAL;
        // Example: normal mode on the home page with the desktop unlocked shows search (with the
        // searchicon setting), new folder, add apps, add widget, add shortcut, screen manager and
        // settings. On the drawer page it shows only search, new folder, screen manager and
        // settings. A locked desktop hides the home items.
        boolean home = normal && page == Properties.homeLocation && !Properties.controls.lockDesktop;
        boolean selected = mode == SetupLayouts.ACTIONBAR_FAVORITE_SELECTED;
        menu.findItem(R.id.menu_search).setVisible(normal && page != Properties.browserLocation && globalPrefs.getBoolean("searchicon", true));
        menu.findItem(R.id.menu_new_folder).setVisible(home || normal && page == Properties.drawerLocation);
        menu.findItem(R.id.menu_add_apps).setVisible(home);
        menu.findItem(R.id.menu_add_widget).setVisible(home);
        menu.findItem(R.id.menu_add_shortcut).setVisible(home);
        menu.findItem(R.id.menu_add_favorites).setVisible(mode == SetupLayouts.ACTIONBAR_FAVORITES);
        menu.findItem(R.id.menu_add_favorite_shortcut).setVisible(mode == SetupLayouts.ACTIONBAR_FAVORITES);
        // Split screen needs a selected favorite whose Pac has a name.
        menu.findItem(R.id.menu_split_screen).setVisible(selected && pacPicked != null && pacPicked.name != null);
        menu.findItem(R.id.menu_remove_favorite).setVisible(selected);
        menu.findItem(R.id.menu_screen_manager).setVisible(normal || mode == SetupLayouts.ACTIONBAR_BROWSER);
        menu.findItem(R.id.menu_settings).setVisible(normal || mode == SetupLayouts.ACTIONBAR_BROWSER || mode == SetupLayouts.ACTIONBAR_FAVORITES);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // The "X" of the find bar and the search; otherwise the favorites sidebar.
            if (SetupLayouts.actionBarNum == SetupLayouts.ACTIONBAR_FIND)
                SetupLayouts.dismissFindBar(this);
            else if (SetupLayouts.actionBarNum == SetupLayouts.ACTIONBAR_SEARCH)
                endSearch();
            else if (drawerLayout.isDrawerOpen(favoritesListView))
                drawerLayout.closeDrawer(favoritesListView);
            else if (!Properties.sidebarProp.disable)
                drawerLayout.openDrawer(favoritesListView);
        }
        else if (id == R.id.menu_search)
            openSearch();
        else if (id == R.id.menu_new_folder)
        {
            // On the drawer page a drawer folder is made; anywhere else a home folder is made.
            if (pager.getCurrentItem() == Properties.drawerLocation)
                newDrawerFolder();
            else
                LauncherHandler.newFolder(this);
        }
        else if (id == R.id.menu_add_apps)
            showAddAppsDialog(new AddAppsToHomeAdapter(pacs, this));
        else if (id == R.id.menu_add_widget)
            startActivityForResult(new Intent(this, WidgetSelectActivity.class), ActivityIds.REQUEST_PICK_WIDGET_FROM_WIDGETPICKER);
        else if (id == R.id.menu_add_shortcut)
            selectShortcut(this, ActivityIds.REQUEST_PICK_SHORTCUT);
        else if (id == R.id.menu_add_favorites)
            showAddAppsDialog(new AddAppsToFavoritesAdapter(pacs, this));
        else if (id == R.id.menu_add_favorite_shortcut)
            selectShortcut(this, ActivityIds.REQUEST_PICK_FAVORITES_SHORTCUT);
        else if (id == R.id.menu_split_screen)
            LauncherHandler.favFloatApp(selectedFavorite, this);
        else if (id == R.id.menu_remove_favorite)
        {
            // Removes the selected favorite and returns to the plain favorites bar.
            removeFavorite(selectedFavorite);
            SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_FAVORITES, this);
        }
        else if (id == R.id.menu_screen_manager)
        {
            // The screen manager opens only for verified installs.
            if (Properties.appVerified)
                LauncherHandler.startScreenManager(this);
            else
                Tools.toastString(R.string.upgrade, this);
        }
        else if (id == R.id.menu_settings)
            openSettings(true);
        else
            return super.onOptionsItemSelected(item);
        // Every handled item reports true; other items go to the base class.
        return true;
    }

    /**
     * The action bar shows the favorites' menu while the sidebar is open.
     */
    private final DrawerLayout.SimpleDrawerListener sidebarListener = new DrawerLayout.SimpleDrawerListener()
    {
        @Override
        public void onDrawerOpened(View drawerView)
        {
            // Only the favorites sidebar changes the bar, and only from the normal or browser
            // mode, so an open search or find bar is kept.
            if (drawerView == favoritesListView && (SetupLayouts.actionBarNum == SetupLayouts.ACTIONBAR_NORMAL
                    || SetupLayouts.actionBarNum == SetupLayouts.ACTIONBAR_BROWSER))
                SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_FAVORITES, MainActivity.this);
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {
            if (drawerView == favoritesListView && (SetupLayouts.actionBarNum == SetupLayouts.ACTIONBAR_FAVORITES
                    || SetupLayouts.actionBarNum == SetupLayouts.ACTIONBAR_FAVORITE_SELECTED))
            {
                // Closing the sidebar drops the selection, and the bar returns to the current
                // page's mode.
                selectedFavorite = -1;
                SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(pager.getCurrentItem(), MainActivity.this), MainActivity.this);
            }
        }
    };

    /**
     * closeSidebars closes the favorites and tabs first.
     */
    void openSettings(boolean closeSidebars)
    {
        if (closeSidebars)
            drawerLayout.closeDrawers();
        inSettingsActivity = true;
        // The result under REQUEST_OPEN_SETTINGS clears inSettingsActivity and applies the
        // changes.
        startActivityForResult(new Intent(this, SettingsV2.class), ActivityIds.REQUEST_OPEN_SETTINGS);
    }

    private void newDrawerFolder()
    {
        // Drawer folders live under page 0 and the "DRAWER" key. Missing data or a missing list is
        // started fresh.
        FolderSerializable files = SerializerTools.loadFolderSerializable(0, "DRAWER", this);
        if (files == null)
            files = new FolderSerializable();
        if (files.folders == null)
            files.folders = new ArrayList<>();
        FolderSerializableItem folder = new FolderSerializableItem();
        folder.label = getString(R.string.folder_label_blank);
        folder.apps = new ArrayList<>();
        // The folder is appended, so its number is the old count: with 2 folders, the new one is
        // folder 2.
        files.folders.add(folder);
        SerializerTools.serializeFolder(0, files, "DRAWER", this);
        loadDrawerFolderIcons();
        if (drawerAdapter != null)
            drawerAdapter.notifyDataSetChanged();
    }

    private void showAddAppsDialog(BaseAdapter adapter)
    {
        // The dialog list gets no click listener, and OK only closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.main_add_apps).setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Row of the add-apps-to-home list: ticks the app onto the current home page or off it.
     */
    public void homeAddCheckClicked(View row)
    {
        CheckBox box = row.findViewById(R.id.fav_add_checkbox);
        // The box is toggled first, so isChecked gives the new state. The Pac comes from the box's
        // tag and reaches LauncherHandler through pacPicked.
        box.toggle();
        pacPicked = (Pac) box.getTag();
        if (box.isChecked())
            LauncherHandler.popupAddToHome(this);
        else
            LauncherHandler.popupRemoveFromHome(this);
        refreshAddList(row);
    }

    /**
     * Row of the add-apps-to-favorites list.
     */
    public void favoritesAddCheckClicked(View row)
    {
        CheckBox box = row.findViewById(R.id.fav_add_checkbox);
        box.toggle();
        Pac p = (Pac) box.getTag();
        if (box.isChecked())
        {
            pacPicked = p;
            LauncherHandler.popupAddToFavorites(this);
        }
        else
        {
            // Unticking removes the first non-shortcut favorite with the same package and
            // activity. Its index comes from a fresh read, and removeFavorite reads storage again
            // before removing at that index.
            FavoritesSerializable fav = SerializerTools.loadFavoritesSerializable(this);
            for (int i = 0; fav != null && fav.apps != null && i < fav.apps.size(); i++)
            {
                if (!fav.apps.get(i).shortcut && p.name.equals(fav.apps.get(i).appName) && p.cpName.equals(fav.apps.get(i).cpAppName))
                {
                    removeFavorite(i);
                    break;
                }
            }
        }
        refreshAddList(row);
    }

    /**
     * Row of the add-apps-to-folder list; the row's id is the folder number. Drawer folders hide
     * the apps they hold when auto hide is on.
     */
    public void folderAddCheckClicked(View row)
    {
        CheckBox box = row.findViewById(R.id.drawer_folder_add_checkbox);
        box.toggle();
        Pac p = (Pac) box.getTag();
        int folderNum = row.getId();
        // On the drawer page the drawer folders (page 0, "DRAWER") are edited; otherwise the
        // folders of the current home page.
        boolean drawer = pager.getCurrentItem() == Properties.drawerLocation;
        int page = drawer ? 0 : homePager.getCurrentItem();
        String orientation = drawer ? "DRAWER" : getOrientationString(true);
        FolderSerializable files = SerializerTools.loadFolderSerializable(page, orientation, this);
        // Missing data, or a folder number past the end, leaves storage and views as they were.
        if (files == null || files.folders == null || folderNum >= files.folders.size())
            return;
        FolderSerializableItem folder = files.folders.get(folderNum);
        if (folder.apps == null)
            folder.apps = new ArrayList<>();
        // Ticking adds the app with its custom label and, if one is set, its custom icon.
        // Unticking removes every entry with the same package and activity, comparing through
        // Objects.equals so null names are handled.
        if (box.isChecked())
        {
            FolderSerializableApp app = new FolderSerializableApp();
            app.appName = p.name;
            app.cpAppName = p.cpName;
            app.appLabel = p.getCustomLabel();
            if (p.isCustomIconAvailable())
                app.setIcon(p.getCustomDrawerIcon(this));
            folder.apps.add(app);
        }
        else
        {
            for (int i = folder.apps.size() - 1; i >= 0; i--)
                if (Objects.equals(p.name, folder.apps.get(i).appName) && Objects.equals(p.cpName, folder.apps.get(i).cpAppName))
                    folder.apps.remove(i);
        }
        SerializerTools.serializeFolder(page, files, orientation, this);
        if (drawer)
        {
            // With auto hide on, an app in a folder is hidden. Ticking moves it from pacs to
            // hiddenPacs, unticking moves it back, and the target list is sorted again only when
            // the app was added to it.
            if (Properties.gridProp.autoHide)
            {
                hideApp(p, box.isChecked());
                (box.isChecked() ? pacs : hiddenPacs).remove(p);
                Vector<Pac> to = box.isChecked() ? hiddenPacs : pacs;
                if (!to.contains(p))
                {
                    to.add(p);
                    SortTool.sortStringExchange(to);
                }
            }
            loadDrawerFolderIcons();
            if (drawerAdapter != null)
                drawerAdapter.notifyDataSetChanged();
        }
        else
        {
            // The folder's old icon, found by its "folder" plus number tag, is replaced by a new
            // one at the same number.
            CustomHomeView home = getHomePageAt(page);
            home.removeView(home.findViewWithTag("folder" + folderNum));
            folder.makeAndAddFolderView(folderNum, page, new HomePageFolderClickListener(this), new HomePageFolderLongPress(this), this);
        }
        refreshAddList(row);
    }

    /**
     * The add-apps adapters read their ticks from storage again when notified.
     */
    private void refreshAddList(View row)
    {
        if (row.getParent() instanceof AdapterView)
        {
            Adapter adapter = ((AdapterView<?>) row.getParent()).getAdapter();
            if (adapter instanceof BaseAdapter)
                ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * A favorite dropped where it was picked up is selected: the bar shows it with its menu.
     */
    void selectFavorite(int position, FavoritesSerializableApp app)
    {
        // The index is kept for the split screen and remove actions. pacPicked is made from the
        // favorite's saved names and label.
        selectedFavorite = position;
        pacPicked = new Pac(null, app.appName, app.appLabel, app.cpAppName);
        SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_FAVORITE_SELECTED, this);
    }

    void removeFavorite(int position)
    {
        FavoritesSerializable fav = SerializerTools.loadFavoritesSerializable(this);
        // Out-of-range positions are ignored, including -1 for no selection.
        if (fav == null || fav.apps == null || position < 0 || position >= fav.apps.size())
            return;
        // The favorite's icon cache is deleted, the rest of the list is saved, and the adapter
        // reads the list again.
        fav.apps.remove(position).deleteIconCache();
        SerializerTools.serializeFavorites(fav, this);
        favoritesListViewAdapter.notifyDataSetChanged();
    }

    public boolean dismissEditPopup()
    {
        // Returns true only when it closed the popup, so callers can treat the tap or back press
        // as used.
        if (editFolder != null && editFolder.isShowing())
        {
            editFolder.dismissPopupWindow();
            return true;
        }
        return false;
    }

    /**
     * Closes the folder popup; its dismiss listener puts the launcher back as it was.
     */
    void dismissPopup()
    {
        if (popup != null && popup.isShowing())
            popup.dismiss();
    }

    /**
     * The buttons of the edit popup: its menu, or a new icon from the gallery
     * (REQUEST_PICK_PHOTO, then cropped) or from an icon pack (REQUEST_PICK_THEME_ICON).
     */
    public void appEditActionClicked(View view)
    {
        if (view.getId() == R.id.app_edit_menu)
        {
            // The edit menu opens on the title view that sits beside the button.
            if (editFolder != null)
                editFolder.showEditMenu(((View) view.getParent()).findViewById(R.id.home_popup_title));
        }
        else if (view.getId() == R.id.app_edit_icon)
        {
            String[] choices = {getString(R.string.gallery), getString(R.string.icon_theme)};
            new AlertDialog.Builder(this).setTitle(R.string.wallpaper_instructions).setItems(choices, (dialog, choice) -> {
                // Choice 0 picks a photo to crop. If no picker can be started, the failure toast
                // shows.
                if (choice == 0)
                {
                    try
                    {
                        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ActivityIds.REQUEST_PICK_PHOTO);
                    }
                    catch (Exception e)
                    {
                        Tools.toastString(R.string.failed, this);
                    }
                    return;
                }
                // Any other choice lists the icon packs. The chosen pack's label and name go to
                // SelectFromIconPackActivity, whose icon bytes come back under "icon".
                final List<Pac> themes = Tools.getAllThemes();
                new AlertDialog.Builder(this).setTitle(R.string.icon_theme).setAdapter(new ThemeSelectAdapter(themes, this, false), (d, which) -> {
                    Intent intent = new Intent(this, SelectFromIconPackActivity.class);
                    intent.putExtra("title", themes.get(which).label);
                    intent.putExtra("name", themes.get(which).name);
                    startActivityForResult(intent, ActivityIds.REQUEST_PICK_THEME_ICON);
                }).show();
            }).show();
        }
    }

    public void openImageCrop(Uri source)
    {
        CropImageOptions opts = new CropImageOptions();
        opts.imageSourceIncludeGallery = true;
        opts.imageSourceIncludeCamera = true;
        // The crop is kept as PNG, and its result arrives in the cropImage callback set in
        // onCreate.
        opts.outputCompressFormat = Bitmap.CompressFormat.PNG;
        opts.guidelines = CropImageView.Guidelines.ON;
        opts.activityBackgroundColor = getResources().getColor(R.color.material_darker_blue);
        cropImage.launch(new CropImageContractOptions(source, opts));
    }

    /**
     * Starts the chosen shortcut creator; its shortcut comes back to activity under requestCode.
     */
    public static void processShortcut(Intent intent, Activity activity, int requestCode)
    {
        try
        {
            // The creator may be gone or may refuse to start; any exception gives the failure
            // toast.
            activity.startActivityForResult(intent, requestCode);
        }
        catch (Exception e)
        {
            Tools.toastString(R.string.failed, activity);
        }
    }

    /**
     * Lets the user pick an app that creates shortcuts; the pick comes back under requestCode.
     */
    public static void selectShortcut(Activity activity, int requestCode)
    {
        Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
        // The picker lists the apps that answer ACTION_CREATE_SHORTCUT. The pick comes back as an
        // intent that processShortcut starts, and that creator's result reaches saveNewShortcut.
        pick.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        pick.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.main_select_shortcut));
        activity.startActivityForResult(pick, requestCode);
    }

    /**
     * A created shortcut: with REQUEST_CREATE_FAVORITES_SHORTCUT it goes to the favorites, otherwise to the current home page.
     */
    void saveNewShortcut(Intent data, int requestCode)
    {
        // A result without a shortcut intent is refused.
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent == null)
        {
            Tools.toastString(R.string.failed, this);
            return;
        }
        String label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Drawable icon = null;
        Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Intent.ShortcutIconResource resource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // A bitmap icon wins over an icon resource. The resource is looked up by its full name in
        // its app's resources, and a failed lookup leaves no icon.
        if (bitmap != null)
            icon = new BitmapDrawable(getResources(), bitmap);
        else if (resource != null)
        {
            try
            {
                Resources res = pm.getResourcesForApplication(resource.packageName);
                icon = res.getDrawable(res.getIdentifier(resource.resourceName, null, null));
            }
            catch (Exception e)
            {
                icon = null;
            }
        }
        // Favorites keep the intent as a URI string, which FavoritesAdapter parses back with
        // parseUri on a tap. The home path gets the same URI and no pinned id.
        if (requestCode == ActivityIds.REQUEST_CREATE_FAVORITES_SHORTCUT)
        {
            FavoritesSerializable fav = SerializerTools.loadFavoritesSerializable(this);
            if (fav == null)
                fav = new FavoritesSerializable();
            if (fav.apps == null)
                fav.apps = new FavoritesList();
            FavoritesSerializableApp app = new FavoritesSerializableApp();
            app.shortcut = true;
            app.intent = intent.toUri(0);
            app.appLabel = label;
            if (icon != null)
                app.setIcon(icon, this);
            fav.apps.add(app);
            SerializerTools.serializeFavorites(fav, this);
            favoritesListViewAdapter.notifyDataSetChanged();
        }
        else
            addShortcutToHome(intent.toUri(0), label, icon, null, null);
    }

    /**
     * Accepts a shortcut an app asked to pin and puts it on the current home page.
     */
    void savePinnedShortcut(Intent intent)
    {
        // Pin requests exist only from Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        LauncherApps launcherApps = (LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE);
        LauncherApps.PinItemRequest request = launcherApps.getPinItemRequest(intent);
        // Only valid shortcut requests are taken; widget pin requests are ignored.
        if (request == null || request.getRequestType() != LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT || !request.isValid())
            return;
        ShortcutInfo info = request.getShortcutInfo();
        Drawable icon = launcherApps.getShortcutIconDrawable(info, getResources().getDisplayMetrics().densityDpi);
        // The short label is preferred, then the long one, then an empty label.
        CharSequence label = info.getShortLabel() != null ? info.getShortLabel() : info.getLongLabel();
        // The shortcut is placed only after the request is accepted. The home item keeps its
        // pinned id and package instead of an intent.
        if (request.accept())
            addShortcutToHome(null, label == null ? "" : label.toString(), icon, info.getId(), info.getPackage());
    }

    private void addShortcutToHome(String intentUri, String label, Drawable icon, String pinnedId, String pinnedPackage)
    {
        // The shortcut goes to the current home page under the storage key. It is saved first,
        // then drawn with the last index of the shortcut list.
        int page = homePager.getCurrentItem();
        HomeSerializableShortcut shortcut = new HomeSerializableShortcut();
        shortcut.intent = intentUri;
        shortcut.label = label;
        shortcut.pinnedShortcutID = pinnedId;
        shortcut.pinnedShortcutPackageName = pinnedPackage;
        Point xy = LauncherHandler.getXYPositionToAddObject(this, -1);
        shortcut.setLocation(xy.x, xy.y, this);
        if (icon != null)
            shortcut.setIcon(icon, this);
        HomeSerializable home = SerializerTools.loadHomeSerializable(page, getOrientationString(true), this);
        if (home == null)
            home = new HomeSerializable();
        if (home.shortcuts == null)
            home.shortcuts = new HomeShortcutList();
        home.shortcuts.add(shortcut);
        SerializerTools.serializeHome(page, home, getOrientationString(true), this);
        shortcut.makeAndAddAppView(null, null, home.shortcuts.size() - 1, getHomePageAt(page), this);
    }

    /**
     * A bound widget id: its configure screen first when it has one (REQUEST_CREATE_APPWIDGET), else straight home.
     */
    private void configureOrAddWidget(int id)
    {
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(id);
        if (info != null && info.configure != null)
        {
            // The id is kept because the configure result may come back without it. If the
            // configure screen cannot start, the widget is added as it is.
            pendingWidgetId = id;
            try
            {
                appWidgetHost.startAppWidgetConfigureActivityForResult(this, id, 0, ActivityIds.REQUEST_CREATE_APPWIDGET, null);
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        addWidget(id);
    }

    /**
     * Puts the widget at a free spot of the current home page in its minimum size.
     */
    private void addWidget(int id)
    {
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(id);
        if (info == null)
        {
            // A widget without provider info is freed and not placed.
            appWidgetHost.deleteAppWidgetId(id);
            return;
        }
        int page = homePager.getCurrentItem();
        HomeSerializableWidget widget = new HomeSerializableWidget(id);
        // The size comes from the provider info and the spot from LauncherHandler. Both are stored
        // before the home data is saved and the widget is drawn.
        Point size = widget.getWH(this, info);
        Point xy = LauncherHandler.getXYPositionToAddWidget(this, size);
        widget.setLocation(xy.x, xy.y, this);
        widget.setWidth(size.x, this);
        widget.setHeight(size.y, this);
        HomeSerializable home = SerializerTools.loadHomeSerializable(page, getOrientationString(true), this);
        if (home == null)
            home = new HomeSerializable();
        if (home.widgets == null)
            home.widgets = new HomeWidgetList();
        home.widgets.add(widget);
        SerializerTools.serializeHome(page, home, getOrientationString(true), this);
        widget.makeAndAddWidget(getHomePageAt(page), home.widgets.size() - 1, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // ok needs both a success code and returned data.
        boolean ok = resultCode == RESULT_OK && data != null;
        // The widget id is taken from EXTRA_APPWIDGET_ID, then from a "widgetid" extra, then from
        // pendingWidgetId. With no data at all, only the pending id is left.
        int widgetId = data == null ? pendingWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, data.getIntExtra("widgetid", pendingWidgetId));
        switch (requestCode)
        {
            case ActivityIds.REQUEST_CREATE_APPWIDGET:
                // A cancelled configure frees the id, so it does not stay allocated in the host.
                pendingWidgetId = -1;
                if (resultCode == RESULT_OK)
                    addWidget(widgetId);
                else if (widgetId != -1)
                    appWidgetHost.deleteAppWidgetId(widgetId);
                break;
            case ActivityIds.REQUEST_BIND_APPWIDGET:
            case ActivityIds.REQUEST_PICK_WIDGET_FROM_WIDGETPICKER:
                // Success with an id goes on to configure or add. The picker may instead return a
                // bind request, which is started under REQUEST_BIND_APPWIDGET. Any other failure
                // frees the id.
                pendingWidgetId = -1;
                if (resultCode == RESULT_OK && widgetId != -1)
                    configureOrAddWidget(widgetId);
                else if (requestCode == ActivityIds.REQUEST_PICK_WIDGET_FROM_WIDGETPICKER && data != null
                        && AppWidgetManager.ACTION_APPWIDGET_BIND.equals(data.getAction()))
                {
                    // The picker could not bind: ask the user, then come back under REQUEST_BIND_APPWIDGET.
                    pendingWidgetId = widgetId;
                    startActivityForResult(data, ActivityIds.REQUEST_BIND_APPWIDGET);
                }
                else if (widgetId != -1)
                    appWidgetHost.deleteAppWidgetId(widgetId);
                break;
            case ActivityIds.REQUEST_PICK_PHOTO:
                // A picked photo goes on to the crop. A cancel or an empty result shows the
                // failure toast.
                if (ok && data.getData() != null)
                    openImageCrop(data.getData());
                else
                    Tools.toastString(R.string.failed, this);
                break;
            case ActivityIds.REQUEST_PICK_THEME_ICON:
                byte[] iconBytes = data != null ? data.getByteArrayExtra("icon") : null;
                // The icon pack's bytes are decoded into the edit popup, if the popup is still
                // there.
                if (iconBytes != null && editFolder != null)
                    editFolder.setNewEditAppImage(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length));
                break;
            case ActivityIds.REQUEST_OPEN_SETTINGS:
                inSettingsActivity = false;
                // onResume restarts the launcher when settings asked for it.
                if (requestRestartApp)
                    break;
                // Preferences are read again, and then only the parts the settings flagged are
                // rebuilt.
                Properties.updatePreferences(this);
                if (data != null && data.getBooleanExtra("initHome", false))
                    initHome();
                if (data != null && data.getBooleanExtra("initBrowser", false) && webLayout != null)
                {
                    // Tabs on the old start page come back on the new one.
                    new BundleManager(this).saveToPreferences();
                    SetupLayouts.setupWebWindows(this);
                }
                invalidateOptionsMenu();
                break;
            case ActivityIds.REQUEST_SCREEN_MANAGER:
                if (ok)
                {
                    if (data.getBooleanExtra("notify", false))
                    {
                        // A changed page layout rebuilds every main page and keeps them all alive.
                        // The pager then moves to the chosen screen, or to the primary page.
                        pageAdapter.notifyDataSetChanged();
                        pager.setOffscreenPageLimit(Math.max(1, Properties.NumPages));
                    }
                    pager.setCurrentItem(data.getIntExtra("gotoscreen", Properties.primaryPage));
                    LauncherHandler.endScreenManager(this);
                    SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(pager.getCurrentItem(), this), this);
                }
                break;
            case ActivityIds.REQUEST_PICK_SHORTCUT:
                // Shortcuts take two steps: the picked creator is started under a create code, and
                // the result of that code is saved.
                if (ok)
                    processShortcut(data, this, ActivityIds.REQUEST_CREATE_SHORTCUT);
                break;
            case ActivityIds.REQUEST_PICK_FAVORITES_SHORTCUT:
                if (ok)
                    processShortcut(data, this, ActivityIds.REQUEST_CREATE_FAVORITES_SHORTCUT);
                break;
            case ActivityIds.REQUEST_CREATE_SHORTCUT:
            case ActivityIds.REQUEST_CREATE_FAVORITES_SHORTCUT:
                if (ok)
                    saveNewShortcut(data, requestCode);
                break;
            case ActivityIds.REQUEST_ADMIN_AND_LOCK:
                // The admin was just granted, so the lock that lockScreen asked for runs now.
                if (resultCode == RESULT_OK)
                    ((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).lockNow();
                break;
            case ActivityIds.REQUEST_PICK_FILE:
                // Called for every result, cancels included.
                CustomWebView.onFileChosen(resultCode, data);
                break;
            case ActivityIds.REQUEST_PICK_BOOKMARK:
            case ActivityIds.REQUEST_OPEN_BOOKMARK:
                // A bookmark's address opens in the current tab.
                if (ok && data.getStringExtra(BookmarksActivity.EXTRA_URL) != null)
                    openInBrowser(data.getStringExtra(BookmarksActivity.EXTRA_URL), false);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as from a cancelled request, counts as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == ActivityIds.PERMISSIONS_REQUEST_READ_CONTACTS)
        {
            // A refusal turns contact search off in the settings and in Properties. If granted, a
            // search already typed runs again so it includes contacts.
            if (!granted)
            {
                // Contact search stays off without the permission, as in the settings.
                globalPrefs.edit().putBoolean("searchcontacts", false).apply();
                Properties.gridProp.searchContacts = false;
            }
            else if (drawerAdapter != null && searchBar.length() > 0)
                ((Filterable) drawerAdapter).getFilter().filter(searchBar.getText().toString());
        }
        else if (requestCode == ActivityIds.PERMISSIONS_REQUEST_ACCESS_FILES_FOR_DOWNLOAD && granted)
            CustomWebView.resumeDownload(this);
    }

    private CustomWebView currentTab()
    {
        // The first view with the browser_page id inside webLayout is the tab shown; the result is
        // null without a browser.
        return webLayout == null ? null : (CustomWebView) webLayout.findViewById(R.id.browser_page);
    }

    public boolean isVideoViewOpen()
    {
        return CustomWebView.isVideoViewOpen();
    }

    private void setUpBrowserBar()
    {
        final AutoCompleteTextView bar = browserBar.findViewById(R.id.browser_searchbar);
        if (!Properties.webpageProp.disablesuggestions)
            bar.setAdapter(new BrowserBarAdapter(this));
        // Any editor action opens the text, whatever key or action sent it.
        bar.setOnEditorActionListener((v, actionId, event) -> {
            openInBrowser(bar.getText().toString(), false);
            return true;
        });
        // Picking a suggestion puts it into the bar before this listener runs, so the bar's text
        // is what opens.
        bar.setOnItemClickListener((parent, view, position, id) -> openInBrowser(bar.getText().toString(), false));
    }

    /**
     * Loads an address, or a search for anything else, in the tab shown (or a new one).
     */
    private void openInBrowser(String text, boolean newTab)
    {
        String query = text.trim();
        if (query.isEmpty() || webLayout == null || browserListViewAdapter == null)
            return;
        String url;
        if (query.matches("(?i)^[a-z]+://.*"))
            url = query;
        else if (query.matches("(?i)^\\S+\\.[a-z]{2,}(/\\S*)?$"))
            url = "http://" + query;
        else
            url = searchUrl() + Uri.encode(query);
        CustomWebView tab = currentTab();
        // A new tab opens when one is asked for or when none shows; otherwise the tab shown loads
        // the address.
        if (tab == null || newTab)
            browserListViewAdapter.openTab(new CustomWebView(this, url));
        else
            tab.loadUrl(url);
        // The keyboard closes, the bar loses focus and the browser page comes forward.
        View bar = browserBar.findViewById(R.id.browser_searchbar);
        imm.hideSoftInputFromWindow(bar.getWindowToken(), 0);
        bar.clearFocus();
        showPage(Properties.browserLocation);
    }

    /**
     * The search address of the search engine setting.
     */
    private static String searchUrl()
    {
        String engine = globalPrefs.getString("setsearchengine", "");
        return engine.matches("^https?://.*") ? engine : "https://www.google.com/search?q=";
    }

    private void openWebIntent(Intent intent)
    {
        if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // A web search query that already has a scheme opens as it is. Other text becomes a
            // search address, which openInBrowser keeps because it now has a scheme. Both kinds
            // open in a new tab.
            if (query != null)
                openInBrowser(query.matches("(?i)^[a-z]+://.*") ? query : searchUrl() + Uri.encode(query), true);
        }
        else if (intent.getDataString() != null)
            openInBrowser(intent.getDataString(), true);
    }

    /**
     * At start the saved tabs are restored on a worker thread; the link opens once they are in.
     */
    private void openWebIntentAfterRestore(final Intent intent)
    {
        if (webLayout == null)
            return;
        Bundle saved = new BundleManager(this).restoreFromPreferences();
        // numtabs is -1 when nothing was saved.
        final int savedTabs = saved == null ? -1 : saved.getInt("numtabs", -1);
        contentView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again every 50 ms. With saved tabs it waits until that many windows
                // exist; with zero saved tabs it waits until the no-tabs view shows. Example: 3
                // saved and 1 restored keeps waiting, while 3 restored opens the link. With
                // nothing saved it opens on the first run.
                if (savedTabs > 0 && webWindows.size() < savedTabs || savedTabs == 0 && !noTabsShown)
                    contentView.postDelayed(this, 50);
                else
                    openWebIntent(intent);
            }
        });
    }

    /**
     * Shown on the browser page when every tab is closed; a tap opens a new tab.
     */
    void displayNoTabsView()
    {
        // The flag lets onPause save an empty tab list and ends the start-up wait for zero tabs.
        noTabsShown = true;
        ViewGroup holder = webLayout.findViewById(R.id.webviewholder);
        holder.removeAllViews();
        TextView none = new TextView(this);
        none.setText(R.string.main_no_tabs);
        none.setGravity(Gravity.CENTER);
        // A tap opens a new tab with no address.
        none.setOnClickListener(v -> browserListViewAdapter.openTab(new CustomWebView(this, null)));
        holder.addView(none, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Find in page: typing highlights the matches, the keyboard's action goes to the next one.
     */
    void setUpFindBarListeners()
    {
        // The action bar's custom view must already hold the find bar, or this lookup fails.
        EditText find = actionBar.getCustomView().findViewById(R.id.find_searchbar);
        find.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each change searches the tab shown again; with no tab, nothing happens.
                if (currentTab() != null)
                    currentTab().findAllAsync(s.toString());
            }
        });
        find.setOnEditorActionListener((v, actionId, event) -> {
            if (currentTab() != null)
                currentTab().findNext(true);
            return true;
        });
    }

    /**
     * The actions below the tab list.
     */
    public void browserFooterClicked(View v)
    {
        // The tab list closes first for every action.
        drawerLayout.closeDrawer(browserListView);
        CustomWebView tab = currentTab();
        int id = v.getId();
        if (id == R.id.browser_open_bookmarks)
        {
            Intent intent = new Intent(this, BookmarksActivity.class);
            // Bookmarks open even without a tab. When a tab exists, its address and title go
            // along, and a picked bookmark returns under REQUEST_PICK_BOOKMARK. Every other action
            // needs a tab.
            if (tab != null)
            {
                intent.putExtra(BookmarksActivity.EXTRA_URL, tab.getUrl());
                intent.putExtra(BookmarksActivity.EXTRA_TITLE, tab.getTitle());
            }
            startActivityForResult(intent, ActivityIds.REQUEST_PICK_BOOKMARK);
        }
        else if (tab == null)
            return;
        else if (id == R.id.browser_home)
            tab.loadUrl(Properties.webpageProp.assetHomePage);
        else if (id == R.id.browser_share && tab.getUrl() != null)
        {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tab.getUrl());
            startActivity(Intent.createChooser(share, getString(R.string.browser_share)));
        }
        else if (id == R.id.browser_find_on_page)
            SetupLayouts.setUpActionBar(SetupLayouts.ACTIONBAR_FIND, this);
        else if (id == R.id.browser_set_home && tab.getUrl() != null)
        {
            // The home page is saved in browserhome and is used at once by the home button.
            globalPrefs.edit().putString("browserhome", tab.getUrl()).apply();
            Properties.webpageProp.assetHomePage = tab.getUrl();
            Tools.toastString(R.string.main_home_page_set, this);
        }
        else if (id == R.id.browser_lock_page)
        {
            // A locked page keeps its swipes: the pager does not turn while it shows.
            pager.setPagingEnabled(!pager.isPagingEnabled());
            Tools.toastString(pager.isPagingEnabled() ? R.string.main_page_unlocked : R.string.main_page_locked, this);
        }
        else if (id == R.id.browser_toggle_desktop)
            tab.setDesktopMode(!tab.isDesktopMode());
    }
}
