/*
 * Runs the launcher's settings screen. It loads a preference hierarchy, shows or hides dependent
 * pickers, and turns preference changes into live updates of the running home activity that
 * RecieverService supplies. One SharedPreferences change listener re-reads Properties and then
 * takes one of three paths: it patches the home UI in place, it sets initHomeOnFinish or
 * initWebViewsOnFinish so the caller rebuilds when finish returns those flags, or it calls
 * killLauncher to request an app restart. Click handlers open dialogs for gestures, folder styles,
 * icon themes, hidden apps, browser data, backup/restore and bookmarks, running package scans and
 * file copies on worker threads that post back to the UI thread. Results from pickers and external
 * activities all come back through onActivityResult, keyed by request code, and the pacs list is
 * refilled and shared by the app, hidden-app and theme dialogs.
 */
package com.alrera.launcherpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import bookmarkModel.Bookmark;
import bookmarkModel.BookmarkFolder;
import bookmarkModel.BookmarksManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.alrera.launcher.R;
import com.alrera.launcher.preference.ColorPickerPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

import fenrafen.BadgeManager;
import fenrafen.SerializerTools;

import tools.IcondyUtil;
import tools.SortTool;
import tools.Tools;
import tools.ZipHelper;

/**
 * Implements OnPreferenceClickListener, but its own onPreferenceClick returns false without
 * acting. Real clicks go to the per-preference listeners installed in onCreate and to
 * onPreferenceTreeClick.
 */
public class SettingsV2 extends AppCompatPreferenceActivity implements android.preference.Preference.OnPreferenceClickListener {


    /**
     * Set by the change listener for keys that alter home-screen layout. finish reports it as the
     * "initHome" extra so the caller rebuilds the home pages, unless a restart is already pending.
     */
    boolean initHomeOnFinish = false;
    /**
     * Set only when "setsearchengine" changes. finish reports it as "initBrowser", masked by
     * killedLauncher like initHomeOnFinish.
     */
    boolean initWebViewsOnFinish;

    /**
     * Holds the gesture-action picker built in openGesturePopup, so its item handlers and the
     * async app list can dismiss it once a choice is made.
     */
    Dialog dialog;

    /**
     * Once true, the change listener ignores every later change and finish reports no rebuild
     * flags, because the whole app will be restarted anyway.
     */
    boolean killedLauncher = false;

    /**
     * Captured once in onCreate. The listener checks RecieverService.getActivity() for null, but
     * most of its UI updates go through this saved reference.
     */
    private MainActivity mainActivity;
    private Activity settingsActivity;

    SharedPreferences globalPref;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. Without
     * this strong reference the listener could be garbage-collected and stop receiving changes.
     */
    SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    /**
     * Gesture key remembered when the shortcut picker is launched. It is read back when
     * REQUEST_CREATE_SHORTCUT returns, because that result arrives after openGesturePopup has
     * returned.
     */
    String shortcutGesture;
    String shortcutGestureExtra;

    /**
     * Held as fields so pickers removed from their group can be added back later when
     * homematchlayout or drawerstyle changes. findPreference cannot find a preference that has
     * been removed.
     */
    ColorPickerPreference sideColor;
    ColorPickerPreference sideTextColor;
    NumberPickerPreference globalCols;
    NumberPickerPreference globalRows;
    NumberPickerPreference portCols;
    NumberPickerPreference portRows;
    NumberPickerPreference landCols;
    NumberPickerPreference landRows;
    NumberPickerPreference drawerCols;
    NumberPickerPreference drawerSpacing;


    InterstitialAd interstitial;
    AdView mAdView;

    final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    final String ADS_ID = "ca-app-pub-0000000000000000~0000000000";


    /**
     * Passed as EXTRA_INITIAL_URI to the backup-zip document picker so it opens in the Documents
     * folder of primary shared storage.
     */
    public final String filePickerInitialUri = "content://com.android.externalstorage.documents/document/primary:Documents/";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before setTheme, and setTheme must run before super.onCreate so the
        // chosen dark or light theme applies to the views created afterwards.
        globalPref = PreferenceManager.getDefaultSharedPreferences(this);


        if (globalPref.getBoolean("holodark", false)) {
            setTheme(R.style.LucidLauncherDark);
        } else {
            setTheme(R.style.LucidLauncherLight);
        }


        super.onCreate(savedInstanceState);


        // Shows the up arrow; onOptionsItemSelected maps it to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The activity is null when RecieverService has none running. The listener guards on that,
        // while other code here dereferences this saved copy directly.
        mainActivity = RecieverService.getActivity();
        settingsActivity = this;

        // The preference tree is attached before setContentView, and setupAds runs after
        // setContentView because it looks up R.id.adView in that layout.
        addPreferencesFromResource(R.xml.settings_v2);
        setContentView(R.layout.activity_settings);

        setupAds();

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        sideColor = (ColorPickerPreference) preferenceScreen.findPreference("sidebarcolor");
        sideTextColor = (ColorPickerPreference) preferenceScreen.findPreference("sidebartextcolor");

        globalCols = (NumberPickerPreference) preferenceScreen.findPreference("homecols");
        globalRows = (NumberPickerPreference) preferenceScreen.findPreference("homerows");

        portCols = (NumberPickerPreference) preferenceScreen.findPreference("homeportcols");
        portRows = (NumberPickerPreference) preferenceScreen.findPreference("homeportrows");

        landCols = (NumberPickerPreference) preferenceScreen.findPreference("homelandcols");
        landRows = (NumberPickerPreference) preferenceScreen.findPreference("homelandrows");

        // For a verified app, only one set of grid pickers is shown. When homematchlayout is true
        // (the default), the four portrait/landscape pickers are removed and homecols/homerows
        // stay; otherwise only the two global pickers are removed.
        if (Properties.appVerified) {
            if (globalPref.getBoolean("homematchlayout", true)) {
                ((PreferenceGroup) findPreference("homelayout")).removePreference(portCols);
                ((PreferenceGroup) findPreference("homelayout")).removePreference(portRows);
                ((PreferenceGroup) findPreference("homelayout")).removePreference(landCols);
                ((PreferenceGroup) findPreference("homelayout")).removePreference(landRows);
            } else {
                ((PreferenceGroup) findPreference("homelayout")).removePreference(globalCols);
                ((PreferenceGroup) findPreference("homelayout")).removePreference(globalRows);
            }
        }

        // Column count and spacing only matter for the grid drawer. The references are kept in
        // fields so the listener can re-add them after the style switches back.
        PreferenceCategory drawerCategory = (PreferenceCategory) findPreference("drawersettings_appearance");
        drawerCols = (NumberPickerPreference) drawerCategory.findPreference("numcolumns");
        drawerSpacing = (NumberPickerPreference) drawerCategory.findPreference("verticalspacing");
        // Only the first character of "drawerstyle" (default "g") is compared. 'l' removes the
        // column and spacing pickers, and any other character leaves them in place.
        char styleCharDrawer = globalPref.getString("drawerstyle", "g").toCharArray()[0];
        if (styleCharDrawer == 'l') {
            // Removal failures are printed and ignored, so the screen still opens.
            try {
                drawerCategory.removePreference(findPreference("numcolumns"));
                drawerCategory.removePreference(findPreference("verticalspacing"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Stops early when there is no running home activity, when a restart is already
                // pending, or when the key is null. The framework passes a null key for clear() on
                // recent Android versions.
                if (RecieverService.getActivity() == null || killedLauncher || key == null)
                    return;

                // All preferences are reloaded into Properties before any branch runs, so every
                // branch below reads the new value and not the stale one.
                Properties.updatePreferences(RecieverService.getActivity());

                // compareTo(...) == 0 and equals are interchangeable here; both test exact string
                // equality.
                if (key.compareTo("searchicon") == 0)
                    RecieverService.getActivity().invalidateOptionsMenu();
                if (key.compareTo("adjustwall") == 0)
                    RecieverService.getActivity().setWallpaperDimension();

                // Wallpaper changes are not applied here. The static flag tells MainActivity to
                // redo the wallpaper later.
                if (key.equals("wallhorizontalscroll"))
                    MainActivity.wallpaperNeedsUpdating = true;
                if (key.equals("wallpaperoffsetx"))
                    MainActivity.wallpaperNeedsUpdating = true;

                // These settings have no live path, so only a restart is requested.
                if (key.compareTo("unreadsupport") == 0) {
                    killLauncher();
                }
                if (key.compareTo("pagetransformation") == 0) {
                    killLauncher();
                }

                // Turning contact search off clears the cached contacts in whichever drawer
                // adapter matches the style: grid adapter for 'g', list adapter otherwise. Any
                // NullPointerException raised while clearing is ignored.
                if (key.equals("searchcontacts")) {
                    if (!Properties.gridProp.searchContacts) {
                        if (mainActivity.drawerView != null && mainActivity.drawerAdapter != null)
                            try {
                                if (Properties.gridProp.style == 'g') {
                                    ((DrawerRecyclerGridAdapter) mainActivity.drawerAdapter).getContacts().clear();
                                } else {
                                    ((DrawerRecyclerListAdapter) mainActivity.drawerAdapter).getContacts().clear();

                                }

                            } catch (NullPointerException e) {

                            }
                    } else {
                        // Turning it on without READ_CONTACTS asks for the permission.
                        // onRequestPermissionsResult unchecks the preference again if the request
                        // is denied.
                        if (ContextCompat.checkSelfPermission(settingsActivity,
                                Manifest.permission.READ_CONTACTS)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(settingsActivity,
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    ActivityIds.PERMISSIONS_REQUEST_READ_CONTACTS);
                        }
                    }
                }


                // Maps orientation 0, 1 and 2 to unspecified, portrait and landscape. Any other
                // value leaves the current orientation. The home pages are rebuilt on return
                // either way.
                if (key.compareTo("orientation") == 0) {
                    if (Properties.appProp.orientation == 0)
                        RecieverService.getActivity().setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if (Properties.appProp.orientation == 1)
                        RecieverService.getActivity().setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    if (Properties.appProp.orientation == 2)
                        RecieverService.getActivity().setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    initHomeOnFinish = true;
                }

                // All of these keys affect system bars or search bars, so they share one refresh
                // path.
                if (key.compareTo("fullscreen") == 0 || key.compareTo("hidesearchbardrawer") == 0 || key.compareTo("hidesearchbarhome") == 0 || key.compareTo("hidesearchbarbrowser") == 0 || key.compareTo("transparentnav") == 0 || key.compareTo("transparentstatus") == 0) {

                    // Fullscreen can be entered live by swapping the window flags on both activity
                    // references and turning status bar tinting off. Leaving fullscreen has no
                    // live path and requests a restart.
                    if (Properties.appProp.fullscreen) {
                        mainActivity.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        mainActivity.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        RecieverService.getActivity().getWindow()
                                .setFlags(
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        if (mainActivity.tintManager != null)
                            mainActivity.tintManager
                                    .setStatusBarTintEnabled(false);
                    } else
                        killLauncher();

                    // Re-applies window decoration from the refreshed Properties before the pager
                    // and action bar are updated.
                    SetupLayouts.setupWindow(RecieverService.getActivity());

                    // Refreshes pages and offscreen limit, then decides search bar visibility. If
                    // it should hide on home, it is hidden only while the pager sits on
                    // Properties.homeLocation; otherwise it is shown.
                    if (mainActivity.pager != null && mainActivity.pageAdapter != null) {
                        mainActivity.pageAdapter.notifyDataSetChanged();
                        mainActivity.pager.setOffscreenPageLimit(Properties.NumPages);
                        if (Properties.appProp.shouldHideOnHome(mainActivity)) {
                            if (mainActivity.pager.getCurrentItem() == Properties.homeLocation)
                                mainActivity.actionBarControls.hide();
                        } else
                            mainActivity.actionBarControls.show();
                    }
                    if (mainActivity.actionBarControls != null)
                        mainActivity.actionBarControls.init();
                    if (mainActivity.tintManager != null) {
                        Tools.fitSystemWindows(mainActivity.rootView, true);
                    }
                    // With no tint manager the change needs a restart; otherwise a home rebuild on
                    // return is enough.
                    if (mainActivity.tintManager == null)
                        killLauncher();
                    else
                        initHomeOnFinish = true;
                }

                // Search bar styling is applied live: tint style when a tint manager exists, then
                // corner rounding and color on the action bar controls.
                if (key.equals("actionbarcolor") || key.equals("searchshadow") || key.equals("searchcorners") || key.equals("searchcornerradius")) {
                    if (mainActivity.tintManager != null)
                        mainActivity.tintManager.setStyle(Properties.appProp.searchbarStyle);
                    mainActivity.actionBarControls.enableRadius(Properties.appProp.searchCorners);
                    mainActivity.actionBarControls.setColor(Properties.appProp.actionBarColor);
                }


                if (key.equals("actionbaritemcolor")) {
                    killLauncher();
                }
                // A null adapter turns off autocomplete suggestions in the browser bar, and a
                // fresh BrowserBarAdapter turns them back on.
                if (key.compareTo("disablesuggestions") == 0) {
                    if (mainActivity.browserBar != null && mainActivity.browserBar.findViewById(R.id.browser_searchbar) != null)
                        if (Properties.webpageProp.disablesuggestions) {
                            ((AutoCompleteTextView) mainActivity.browserBar.findViewById(R.id.browser_searchbar)).setAdapter(null);
                        } else {
                            ((AutoCompleteTextView) mainActivity.browserBar.findViewById(R.id.browser_searchbar)).setAdapter(new BrowserBarAdapter(RecieverService.getActivity()));
                        }

                }

                if (key.compareTo("hidelabellandscape") == 0 || key.compareTo("iconscaleportrait") == 0 || key.compareTo("iconscalelandscape") == 0) {
                    initHomeOnFinish = true;
                }

                if (key.compareTo("favoritesbold") == 0) {
                    if (mainActivity.favoritesListViewAdapter != null)
                        mainActivity.favoritesListViewAdapter.notifyDataSetChanged();
                }
                // Maps the font size character: 's' small, 'm' medium, 'l' large, 'd' device
                // default, and 't' small plus an explicit size from Properties.numtodp(4). Any
                // other character leaves the appearance unchanged.
                if (key.compareTo("boldsearch") == 0 || key.compareTo("searchfont") == 0) {
                    if (mainActivity != null && mainActivity.searchBar != null) {
                        switch (Properties.appProp.fontSize) {
                            case 's':
                                TextViewCompat.setTextAppearance(mainActivity.searchBar, android.R.style.TextAppearance_Small);
                                break;
                            case 'm':
                                TextViewCompat.setTextAppearance(mainActivity.searchBar, android.R.style.TextAppearance_Medium);
                                break;
                            case 't':
                                TextViewCompat.setTextAppearance(mainActivity.searchBar, android.R.style.TextAppearance_Small);
                                mainActivity.searchBar.setTextSize(Properties.numtodp(4, mainActivity));
                                break;
                            case 'l':
                                TextViewCompat.setTextAppearance(mainActivity.searchBar, android.R.style.TextAppearance_Large);
                                break;
                            case 'd':
                                TextViewCompat.setTextAppearance(mainActivity.searchBar, android.R.style.TextAppearance_DeviceDefault);
                                break;
                        }
                        // The typeface is set after the text appearance, whose style could
                        // otherwise replace the bold or regular choice.
                        if (Properties.appProp.boldSearchText) {
                            mainActivity.searchBar.setTypeface(null, Typeface.BOLD);
                            Log.d("LLL", "setting bold");
                        } else {
                            mainActivity.searchBar.setTypeface(null, Typeface.NORMAL);
                            Log.d("LLL", "setting regular");
                        }
                    }
                }
                if (key.compareTo("searchtext") == 0) {
                    mainActivity.searchBar.setHint(Properties.appProp.searchText);
                }
                // Only installed-package themes refresh the drawer here. Zip themes are refreshed
                // from the request-200 result, after the external app has processed the pack.
                if (key.compareTo("icontheme") == 0) {
                    if (!globalPref.getBoolean("zipTheme", false)) {
                        new MainActivity.RefreshDrawer(RecieverService.getActivity()).execute();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.processing), Toast.LENGTH_LONG)
                                .show();
                    }
                }

                // Both side drawers are unlocked first, then favorites is locked closed if the
                // sidebar is disabled, and the browser drawer always ends locked closed.
                if (key.compareTo("hidefavorites") == 0) {
                    mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mainActivity.favoritesListView);
                    mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mainActivity.browserListView);
                    // With the sidebar disabled, the up indicator is removed and the search bar
                    // gets 20 dp of left padding in its place. Otherwise the indicator returns and
                    // the padding is cleared.
                    if (Properties.sidebarProp.disable) {
                        mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mainActivity.favoritesListView);
                        mainActivity.actionBar.setDisplayHomeAsUpEnabled(false);
                        mainActivity.searchBar.setPadding(Properties.numtodp(20, mainActivity), 0, 0, 0);
                    } else {
                        mainActivity.actionBar.setDisplayHomeAsUpEnabled(true);
                        mainActivity.searchBar.setPadding(0, 0, 0, 0);
                    }
                    mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mainActivity.browserListView);
                }

                if (key.compareTo("swapLayout") == 0) {
                    if (mainActivity.favoritesListView != null)
                        mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mainActivity.favoritesListView);
                    if (mainActivity.browserListView != null)
                        mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mainActivity.browserListView);
                    killLauncher();
                }

                // Sidebar colors are applied live by redrawing both side lists, setting their
                // backgrounds and re-running window setup.
                if (key.equals("sidebarcolor") || key.equals("sidebartextcolor")) {
                    if (mainActivity.favoritesListViewAdapter != null)
                        mainActivity.favoritesListViewAdapter.notifyDataSetChanged();
                    if (mainActivity.browserListViewAdapter != null)
                        mainActivity.browserListViewAdapter.notifyDataSetChanged();
                    mainActivity.browserListView.setBackgroundColor(Properties.sidebarProp.sideBarColor);
                    mainActivity.favoritesListView.setBackgroundColor(Properties.sidebarProp.sideBarColor);
                    SetupLayouts.setupWindow(RecieverService.getActivity());

                    // The browser footer may not be present in the list; it is only recolored when
                    // found.
                    LinearLayout layout = mainActivity.browserListView.findViewById(R.id.web_footer);
                    if (layout != null)
                        SetupLayouts.colorBrowserFooter(layout);
                }

                // Size, label, font and background keys redraw the favorites list and set its
                // width from SidebarSize. The browser list is only redrawn when its footer exists.
                if (key.equals("sidebariconsize") || key.compareTo("sidebariconpadding") == 0 || key.compareTo("showfavoriteslabels") == 0
                        || key.equals("sidebarfont") || key.equals("fav_bg") || key.equals("fav_bgcolor") || key.equals("favcornerradius")) {
                    if (mainActivity.favoritesListViewAdapter != null)
                        mainActivity.favoritesListViewAdapter.notifyDataSetChanged();
                    if (mainActivity.favoritesListView != null)
                        mainActivity.favoritesListView.getLayoutParams().width = Properties.sidebarProp.SidebarSize;
                    LinearLayout layout = mainActivity.browserListView.findViewById(R.id.web_footer);
                    if (layout != null) {
                        mainActivity.browserListViewAdapter.notifyDataSetChanged();
                        SetupLayouts.colorBrowserFooter(layout);
                    }
                }
                // Matches every per-app hide key, since they are all "hiddenapp" followed by a
                // name. Hiding or unhiding any app requests a restart.
                if (key.contains("hiddenapp")) {
                    killLauncher();
                }
                // For the grid drawer, a new GridLayoutManager applies the column count. The
                // existing decoration at index 0 is removed before a new one is added, so spacings
                // don't stack.
                if (key.compareTo("numcolumns") == 0 || key.compareTo("verticalspacing") == 0) {
                    if(Properties.gridProp.style=='g') {
                        if (mainActivity.drawerView != null) {
                            mainActivity.drawerView.setLayoutManager(new GridLayoutManager(mainActivity, Properties.gridProp.numColumns));
                            if (mainActivity.drawerView.getItemDecorationCount() > 0)
                                mainActivity.drawerView.removeItemDecorationAt(0);
                            mainActivity.drawerView.addItemDecoration(new GridSpacingItemDecoration(Properties.gridProp.numColumns, Properties.gridProp.verticalSpacing, true));
                        }
                    }
                }
                if (key.compareTo("iconsize") == 0 || key.compareTo("iconpadding") == 0 || key.compareTo("showlabels") == 0
                        || key.compareTo("drawerlabelcolor") == 0 || key.compareTo("drawerfont") == 0) {
                    if (mainActivity.drawerAdapter != null)
                        mainActivity.drawerAdapter.notifyDataSetChanged();
                }
                if (key.compareTo("homepagetransformation") == 0) {
                    killLauncher();
                }
                if (key.equals("sortmethod")) {
                    killLauncher();
                }
                if (key.compareTo("widgetpadding") == 0) {
                    initHomeOnFinish = true;
                }

                if (key.compareTo("homenumpages") == 0 || key.compareTo("browserfullscreen") == 0) {
                    if (mainActivity.pageAdapter != null) {
                        mainActivity.pageAdapter.notifyDataSetChanged();
                    }
                    if (mainActivity.pager != null) {
                        mainActivity.pager.setOffscreenPageLimit(Properties.NumPages);
                    }
                    initHomeOnFinish = true;
                }
                if (key.compareTo("folderstyle") == 0 || key.compareTo("foldertransparency") == 0
                        || key.compareTo("foldercolor") == 0 || key.compareTo("homeiconsize") == 0
                        || key.compareTo("showlabelsonhome") == 0 || key.compareTo("showshortcutlabelsonhome") == 0
                        || key.compareTo("foldershowlabel") == 0 || key.compareTo("homelabelcolor") == 0
                        || key.compareTo("homeboldlabels") == 0 || key.compareTo("homefont") == 0) {
                    initHomeOnFinish = true;
                }
                // Cancels notification id 1 before requesting the restart that applies the new
                // persistence setting.
                if (key.compareTo("systempersistent") == 0) {
                    if (MainActivity.mNotificationManager != null)
                        MainActivity.mNotificationManager.cancel(1);
                    killLauncher();

                }
                // Rebuilds the drawer adapter for the current style. Grid adds a spacing
                // decoration only when none is present, and list removes it, since list rows use
                // no grid spacing.
                if (key.compareTo("drawerstyle") == 0 || key.compareTo("drawerboldlabels") == 0) {
                    if (mainActivity.drawerAdapter != null && mainActivity.drawerView != null) {
                        if (Properties.gridProp.style == 'g') {
                            mainActivity.drawerAdapter = new DrawerRecyclerGridAdapter(mainActivity);
                            mainActivity.drawerView.setLayoutManager(new GridLayoutManager(mainActivity, Properties.gridProp.numColumns));
                            mainActivity.drawerView.setAdapter(mainActivity.drawerAdapter);
                            if (mainActivity.drawerView.getItemDecorationCount() == 0)
                                mainActivity.drawerView.addItemDecoration(new GridSpacingItemDecoration(Properties.gridProp.numColumns, Properties.gridProp.verticalSpacing, true));
                        } else {
                            mainActivity.drawerAdapter = new DrawerRecyclerListAdapter(mainActivity);
                            mainActivity.drawerView.setLayoutManager(new LinearLayoutManager(mainActivity));
                            mainActivity.drawerView.setAdapter(mainActivity.drawerAdapter);
                            if (mainActivity.drawerView.getItemDecorationCount() > 0)
                                mainActivity.drawerView.removeItemDecorationAt(0);
                        }
                    }
                }

                // The backdrop is tinted with the fully opaque RGB of urlBarColor, and the color's
                // alpha channel becomes the view alpha. Example: 0x80FF0000 gives an opaque red
                // filter and alpha 128/255 ≈ 0.50.
                if (key.equals("urlbarcolor") || key.equals("showbrowserbackdrop")) {
                    if (Properties.webpageProp.showBackdrop) {
                        ((ImageView) mainActivity.browserBar.findViewById(R.id.backdrop)).setColorFilter(
                                Color.argb(255, Color.red(Properties.webpageProp.urlBarColor),
                                        Color.green(Properties.webpageProp.urlBarColor), Color.blue(Properties.webpageProp.urlBarColor)),
                                PorterDuff.Mode.SRC_ATOP);
                        mainActivity.browserBar.findViewById(R.id.backdrop).setAlpha(Color.alpha(Properties.webpageProp.urlBarColor) / 255f);
                    } else {
                        mainActivity.browserBar.findViewById(R.id.backdrop).setAlpha(0f);
                    }
                }
                // This key also hit killLauncher earlier in this same call. The branch still runs
                // because the killedLauncher check only happens at entry.
                if (key.equals("unreadsupport")) {
                    //wipe the badges in memory clean
                    BadgeManager badgeMgr = new BadgeManager();
                    // Serializing a freshly made BadgeManager's badges overwrites the stored
                    // badges with that new manager's state, then the in-memory badges are cleared
                    // and updating stops.
                    SerializerTools.serializeBadges(badgeMgr.badges, settingsActivity);
                    MainActivity.badges.badges.clear();
                    MainActivity.badges.setUpdatingBadges(false);
                    initHomeOnFinish = true;
                    // The value is re-read from globalPref so the notification service toggle
                    // below follows the saved setting. Exceptions from that toggle are ignored.
                    Properties.appProp.showUnread = globalPref.getBoolean("unreadsupport", false);
                    try {
                        if (Properties.appProp.showUnread) {
                            Tools.enableNotificationManager(SettingsV2.this);
                        } else {
                            Tools.disableNotificationManager(SettingsV2.this);
                        }
                    } catch (Exception e) {
                    }
                }
                if (key.equals("setsearchengine")) {
                    initWebViewsOnFinish = true;
                }
                if (key.compareTo("homecols") == 0 || key.compareTo("homerows") == 0) {
                    initHomeOnFinish = true;
                }
                if (key.compareTo("homelandcols") == 0 || key.compareTo("homelandrows") == 0) {
                    initHomeOnFinish = true;
                }
                if (key.compareTo("homeportcols") == 0 || key.compareTo("homeportrows") == 0) {

                    initHomeOnFinish = true;
                }

                if (key.compareTo("gridsnap") == 0 || key.compareTo("widgetgridsnap") == 0) {
                    initHomeOnFinish = true;
                }

                // Switching layout mode forces both snap checkboxes on when matching is enabled
                // and swaps which grid pickers are visible. Each re-add is guarded by whether
                // homecols is currently on the screen.
                if (key.compareTo("homematchlayout") == 0) {
                    initHomeOnFinish = true;

                    if (globalPref.getBoolean("homematchlayout", true)) {
                        // setChecked persists the value, which can re-enter this listener for
                        // gridsnap or widgetgridsnap; those keys only set initHomeOnFinish.
                        try {
                            ((CheckBoxPreference) findPreference("widgetgridsnap")).setChecked(true);
                            ((CheckBoxPreference) findPreference("gridsnap")).setChecked(true);

                            ((PreferenceGroup) findPreference("homelayout")).removePreference(portCols);
                            ((PreferenceGroup) findPreference("homelayout")).removePreference(portRows);
                            ((PreferenceGroup) findPreference("homelayout")).removePreference(landCols);
                            ((PreferenceGroup) findPreference("homelayout")).removePreference(landRows);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (preferenceScreen.findPreference("homecols") == null) {
                            ((PreferenceGroup) findPreference("homelayout")).addPreference(globalCols);
                            ((PreferenceGroup) findPreference("homelayout")).addPreference(globalRows);
                        }
                    } else {
                        try {
                            ((PreferenceGroup) findPreference("homelayout")).removePreference(globalCols);
                            ((PreferenceGroup) findPreference("homelayout")).removePreference(globalRows);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (preferenceScreen.findPreference("homecols") == null) {
                            ((PreferenceGroup) findPreference("homelayout")).addPreference(landCols);
                            ((PreferenceGroup) findPreference("homelayout")).addPreference(landRows);

                            ((PreferenceGroup) findPreference("homelayout")).addPreference(portCols);
                            ((PreferenceGroup) findPreference("homelayout")).addPreference(portRows);
                        }
                    }
                }

                // Repeats the onCreate visibility rule for drawer pickers. When switching back to
                // grid, the saved drawerCols and drawerSpacing are re-added only if numcolumns is
                // absent, which avoids adding them twice.
                if (key.compareTo("drawerstyle") == 0) {
                    PreferenceCategory drawerCategory = (PreferenceCategory) findPreference("drawersettings_appearance");
                    char styleCharDrawer = globalPref.getString("drawerstyle", "g").toCharArray()[0];
                    if (styleCharDrawer == 'l') {
                        try {
                            drawerCategory.removePreference(findPreference("numcolumns"));
                            drawerCategory.removePreference(findPreference("verticalspacing"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (drawerCategory.findPreference("numcolumns") == null) {
                            drawerCategory.addPreference(drawerCols);
                            drawerCategory.addPreference(drawerSpacing);
                        }
                    }
                }
            }

        };
        // From here on, every write to the default preferences, including writes made by this
        // activity's own dialogs, runs the listener above.
        globalPref.registerOnSharedPreferenceChangeListener(changeListener);


        // Changing the theme recreates this screen. The current intent is relaunched without
        // animation so onCreate runs setTheme again, and a launcher restart is requested.
        Preference dark = findPreference("holodark");
        dark.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(intent);
                killLauncher();
                return false;
            }
        });


        // Opens a folder style chooser: a pager of styles plus a 0–100 seek bar for transparency.
        // Nothing is saved until OK.
        Preference folderStyles = findPreference("folderstyle");
        folderStyles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);

                LayoutInflater inflater = settingsActivity.getLayoutInflater();
                LinearLayout inflatedlayout = (LinearLayout) inflater.inflate(R.layout.folder_style_selection, null);
                final ViewPager viewPager = (ViewPager) inflatedlayout.findViewById(R.id.folder_style_pager);
                FolderStyleSelectionAdapter adapter = new FolderStyleSelectionAdapter(globalPref.getFloat("foldertransparency", 1.0f), globalPref.getInt("folderstyle", 0), settingsActivity);
                viewPager.setAdapter(adapter);
                // The pager opens on the saved style index, so reopening shows the last choice.
                viewPager.setCurrentItem(globalPref.getInt("folderstyle", 3));

                final SeekBar seekBar = (SeekBar) inflatedlayout.findViewById(R.id.folder_style_seekbar);
                seekBar.setMax(100);
                // Stored transparency is a 0–1 float shown as percent, e.g. 0.75 gives progress
                // 75. The listeners divide by 100 to turn it back into alpha.
                seekBar.setProgress((int) (globalPref.getFloat("foldertransparency", 1.0f) * 100f));
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        float alpha = ((float) progress) / 100f;
                        // Only pages already inflated can be found by their tag (0 up to
                        // numFolderStyles − 1). Pages created later get the alpha when selected.
                        for (int i = 0; i < Properties.homePageProp.numFolderStyles; i++) {
                            if (viewPager.findViewWithTag(i) != null)
                                if (viewPager.findViewWithTag(i).findViewById(R.id.folder_style_back) != null)
                                    viewPager.findViewWithTag(i).findViewById(R.id.folder_style_back).setAlpha(alpha);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });


                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // A newly selected page gets the current seek bar alpha, since it may have
                        // been inflated after the last seek bar change.
                        float alpha = ((float) seekBar.getProgress()) / 100f;
                        if (viewPager.findViewWithTag(position) != null)
                            if (viewPager.findViewWithTag(position).findViewById(R.id.folder_style_back) != null)
                                viewPager.findViewWithTag(position).findViewById(R.id.folder_style_back).setAlpha(alpha);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
                    }
                });


                builder.setTitle(R.string.folder_style_title);
                builder.setView(inflatedlayout);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both values are saved together. The listener's
                        // folderstyle/foldertransparency branch then schedules a home rebuild.
                        float alpha = ((float) seekBar.getProgress()) / 100f;
                        globalPref.edit().putFloat("foldertransparency", alpha)
                                .putInt("folderstyle", viewPager.getCurrentItem())
                                .apply();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.create().show();


                return false;
            }
        });

        // Reset clears every default preference. A restart is requested 100 ms later on the UI
        // thread, after the clear has been issued.
        Preference reset = findPreference("reset");
        reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.complete), Toast.LENGTH_LONG)
                        .show();
                globalPref.edit().clear().apply();
                // The delay runs on a separate thread so the UI thread isn't blocked; killLauncher
                // itself runs back on the UI thread.
                Thread g = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                killLauncher();
                            }
                        });

                    }
                });
                g.start();


                return false;
            }
        });


        // This button uses backupPopup, which saves through the document picker. The older
        // backup() is only reached from a permission result.
        Preference backup = findPreference("backup");
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                backupPopup();
                return false;
            }
        });
        Preference restore = findPreference("restore");
        restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                restore();
                return false;
            }
        });
        // Tapping the icon theme entry starts with the external icon-pack query; the theme dialog
        // appears once its result (or a simulated cancel) arrives.
        Preference iconTheme = findPreference("icontheme");
        iconTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                getIcondyIconpackList();
                return false;
            }
        });

        // The screen manager entry is only wired for a verified app. Returning from it rebuilds
        // the home screen.
        if (Properties.appVerified) {
            Preference mangeScreens = (Preference) findPreference("managescreens");
            mangeScreens.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LauncherHandler.startScreenManager(settingsActivity);
                    initHomeOnFinish = true;
                    return false;
                }
            });
        }


        // The installed app list is loaded and sorted on a worker thread behind the loader, then
        // shown on the UI thread. Its checkboxes call hideCheckClicked.
        Preference hiddenapp = findPreference("hideapps");
        hiddenapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLoader();
                Thread a = new Thread() {
                    public void run() {
                        getAllLaunchableApps();
                        SortTool.sortStringExchange(pacs);
                        SettingsV2.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoader();

                                AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
                                builder.setTitle(getResources().getString(R.string.hide_apps));
                                builder.setAdapter(new HiddenAppsAdapter(pacs, SettingsV2.this), null);
                                builder.show();
                            }
                        });
                    }
                };
                a.start();
                return false;
            }
        });


        Preference clearCache = findPreference("clearbrowsercache");
        clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // A throwaway WebView is created so clearCache(true) can clear the shared WebView
                // cache, including files on disk.
                WebView wv = new WebView(settingsActivity);

                wv.clearCache(true);

                // Then the WebView cache, GPU cache, service worker caches and local storage
                // directories under the app data dir are deleted directly, along with the app's
                // own cache directory.
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/Cache/"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/GPUCache/"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/Service Worker/CacheStorage"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/Service Worker/ScriptCache"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/Local Storage/"));


                DeleteRecursive(new File(getApplicationInfo().dataDir + "/cache/"));

                // The private "sslurls" preference file is cleared as part of the cache.
                SharedPreferences sharedPreferences = getSharedPreferences("sslurls", Context.MODE_PRIVATE);
                sharedPreferences.edit().clear().apply();


                Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.complete), Toast.LENGTH_LONG)
                        .show();
                return false;
            }
        });


        Preference clearHistory = findPreference("clearbrowserhistory");
        clearHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // History is cleared by deleting WebView database files, IndexedDB, web data,
                // service worker database and quota files. Missing paths are skipped by
                // DeleteRecursive.
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/databases/webview.db-shm"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/databases/webview.db-wal"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/databases"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/IndexedDB"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/Web Data"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/Service Worker/Database"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/Web Data-journal"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/QuotaManager"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/QuotaManager-journal"));

                Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.complete), Toast.LENGTH_LONG)
                        .show();
                return false;
            }
        });

        Preference clearCookies = findPreference("clearbrowsercookies");
        clearCookies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Cookies are cleared by deleting the cookie databases and their journal files
                // under the data dir.
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/databases/webviewCookiesChromium.db"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/databases/webviewCookiesChromiumPrivate.db"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/Cookies"));
                DeleteRecursive(new File(getApplicationInfo().dataDir + "/app_webview/Cookies-journal"));


                Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.complete), Toast.LENGTH_LONG)
                        .show();
                return false;
            }
        });
        // Each gesture preference passes its own key to openGesturePopup. That key is where the
        // chosen action is saved, with extra data under the key plus "extra1"/"extra2".
        Preference GestureDown = findPreference("gesturedown");
        GestureDown.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGesturePopup(preference.getKey());
                return false;
            }
        });
        Preference GestureUp = findPreference("gestureup");
        GestureUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                openGesturePopup(preference.getKey());
                return false;
            }
        });
        Preference GestureLeft = findPreference("gestureleft");
        GestureLeft.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGesturePopup(preference.getKey());
                return false;
            }
        });
        Preference GestureRight = findPreference("gestureright");
        GestureRight.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGesturePopup(preference.getKey());

                return false;
            }
        });
        Preference GestureDouble = findPreference("gesturedoubletap");
        GestureDouble.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGesturePopup(preference.getKey());

                return false;
            }
        });
        Preference GestureFavDown = findPreference("favgesturedown");
        GestureFavDown.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGesturePopup(preference.getKey());

                return false;
            }
        });
        Preference GestureFavUp = findPreference("favgestureup");
        GestureFavUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGesturePopup(preference.getKey());

                return false;
            }
        });

        Preference directAppSearchGesture = findPreference("searchaction");
        directAppSearchGesture.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGesturePopup(preference.getKey());

                return false;
            }
        });

        // restartLauncher kills this process, so nothing after it in this handler matters.
        Preference restart_launcher = findPreference("restart_launcher");
        restart_launcher.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                restartLauncher();
                return false;
            }
        });
        // This entry is removed on API 23 and above (see below), so this listener only fires on
        // older versions.
        Preference import_bookmark_external = findPreference("import_bookmark_external");
        import_bookmark_external.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent importIntent = new Intent(SettingsV2.this, ImportBookmarksActivity.class);
                startActivity(importIntent);
                return true;
            }
        });

        // Deleting bookmarks saves an empty BookmarksManager over the stored one, then publishes
        // it to BookmarksActivity so an open bookmark list sees the change.
        Preference delete_bookmarks = findPreference("delete_bookmarks");
        delete_bookmarks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BookmarksManager bm = new BookmarksManager();
                manager = bm;
                bm.saveBookmarksManager(SettingsV2.this);
                BookmarksActivity.bookmarksMgr = manager;
                Tools.toastString(R.string.complete, SettingsV2.this);
                return true;
            }
        });

        Preference bookmark_export = findPreference("bookmark_export");
        bookmark_export.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                bookmarkExportPopup();
                return false;
            }
        });
        Preference bookmark_import = findPreference("bookmark_import");
        bookmark_import.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                bookmarkImport();
                return true;
            }
        });

        // On API 23+, the external bookmark import entry is removed from the browser tools screen.
        // A failed lookup is printed and ignored.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            try {
                PreferenceScreen refSettingsPrefScreen = ((PreferenceScreen) findPreference("browsersettings_tools"));
                refSettingsPrefScreen.removePreference(findPreference("import_bookmark_external"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On API 26+, the persistent notification option is removed from the advanced category; a
        // failure is ignored.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            PreferenceCategory adv_persis = (PreferenceCategory) findPreference("advanced_other");
               try {
                adv_persis.removePreference(findPreference("systempersistent"));
               } catch(Exception e){

               }
        }


    }

    private void getIcondyIconpackList() {
        // Asks an external icon-pack activity, addressed by explicit package and class, for its
        // list of zip packs. The answer returns as request 100.
        Intent getIconpackListIntent = new Intent();
        getIconpackListIntent.setAction("ind.fem.black.rayyan.blendicons.ACTION_ICONPACK_LIST");
        getIconpackListIntent.setClassName("ind.fem.black.rayyan.blendicons", "ind.fem.black.rayyan.blendicons.api.IcondyActivity");
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(getIconpackListIntent, 0);
        // If nothing resolves the intent, onActivityResult is called directly with
        // RESULT_CANCELED. Its cancel branch then opens the selector with installed theme packages
        // only.
        if (resolveInfo.size() > 0) {
            startActivityForResult(getIconpackListIntent, 100);
        } else {

            onActivityResult(100, RESULT_CANCELED, null);
        }

    }

    private void processIconpackFrmGivenFilePath(String filePath) {
        // Hands a zip pack path to the same external activity for processing. The loader shown
        // here is hidden in the request-200 branch of onActivityResult.
        Intent getIconpackListIntent = new Intent();
        getIconpackListIntent.setAction("ind.fem.black.rayyan.blendicons.ACTION_ICONPACK");
        getIconpackListIntent.putExtra("filePath", filePath);
        getIconpackListIntent.setClassName("ind.fem.black.rayyan.blendicons", "ind.fem.black.rayyan.blendicons.api.IcondyActivity");
        showLoader();
        startActivityForResult(getIconpackListIntent, 200);
    }

    public void finishStartingIconPackSelector(ArrayList<String> zipThemes) {

        // Fills pacs with installed theme packages plus any zip themes, sorts it, and shows it.
        // Click indexes refer to this sorted list.
        getAllThemes(zipThemes);
        SortTool.sortStringExchange(pacs);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.icon_theme));

        ThemeSelectAdapter adapter = new ThemeSelectAdapter(pacs, SettingsV2.this, true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously. zipTheme is saved before icontheme, so the
                // listener's icontheme branch already sees the right zipTheme value when it
                // decides whether to refresh.
                globalPref.edit().putBoolean("refreshTheme", true).commit();
                if (which == pacs.size()) {    // the entry after the packs clears the icon theme
                    globalPref.edit().putBoolean("zipTheme", false).commit();
                    globalPref.edit().putString("icontheme", "").commit();
                } else {
                    // A zip theme stores its label as the theme and sends its name (the zip path)
                    // for processing. An installed theme stores its package name, and the
                    // listener's icontheme branch refreshes the drawer.
                    if (pacs.get(which).zipTheme == true) {
                        globalPref.edit().putBoolean("zipTheme", true).commit();
                        globalPref.edit().putString("icontheme", pacs.get(which).label).commit();
                        processIconpackFrmGivenFilePath(pacs.get(which).name);
                    } else {
                        globalPref.edit().putBoolean("zipTheme", false).commit();
                        globalPref.edit().putString("icontheme", pacs.get(which).name).commit();
                    }
                }
            }
        });
        AlertDialog ad = builder.create();
        // The long-press listener is attached in onShow because the dialog's ListView does not
        // exist until the dialog has been shown.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                ad.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // A long press on a zip theme does nothing. On an installed pack it opens
                        // that package's app details screen.
                        if (pacs != null && position < pacs.size()) {
                            if (pacs.get(position).zipTheme) {
                            } else if (position != pacs.size()) {
                                {
                                    Intent i = new Intent();
                                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.setData(Uri.parse("package:" + pacs.get(position).name));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        startActivity(i);
                                    } catch (Exception e) {
                                        // fall back to the uninstall screen of the icon pack
                                        Uri packageUri = Uri.parse("package:" + pacs.get(position).name);
                                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                        startActivity(uninstallIntent);
                                    }
                                }
                            }
                        }

                        // Returning true consumes the long press, so no normal click (theme
                        // selection) follows it.
                        return true;
                    }
                });
            }
        });
        ad.show();
    }


    /**
     * Does not restart anything itself. It flags MainActivity to restart and mutes this screen's
     * listener and result flags.
     */
    void killLauncher() {
        killedLauncher = true;
        MainActivity.requestRestartApp = true;
    }

    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory.
     * A path that doesn't exist is a no-op.
     */
    void DeleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }

    }

    /**
     * Removes only the regular files directly inside the directory. Subdirectories and their
     * contents are kept.
     */
    void DeleteAllFiles(File fileOrDirectory) {
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isFile()) {
                    child.delete();
                }
            }
        }


    }

    /**
     * Removes only the direct subdirectories (recursively) and keeps the files at the top level.
     */
    void DeleteAllFolders(File fileOrDirectory) {
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory()) {
                    DeleteRecursive(child);
                }
            }
        }
    }


    /**
     * Shared list refilled by getAllThemes and getAllLaunchableApps. Dialog positions and
     * hideCheckClicked's container id index into whichever list was loaded last.
     */
    List<Pac> pacs;

    /**
     * Shows nine actions. The list position picks what is stored under the gesture key. Example:
     * choosing an app for "gestureup" stores "launch", with the package in "gestureupextra1" and
     * the activity class in "gestureupextra2".
     */
    public void openGesturePopup(final String gesture) {
        Log.d("LL", gesture);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(
                R.string.wallpaper_instructions));
        ListView listView = new ListView(this);
        String[] items = new String[]{
                getResources().getString(R.string.action_openapp),
                getResources().getString(R.string.action_togglestatusbar),
                getResources().getString(R.string.action_shortcut),
                getResources().getString(R.string.action_lock_screen),
                getResources().getString(R.string.action_opennotificationpanel),
                getResources().getString(R.string.action_openrecents),
                getResources().getString(R.string.action_start_search),
                getResources().getString(R.string.home_screen),
                getResources().getString(R.string.trans_none)};
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                switch (position) {
                    case 0:
                        // The app list is loaded off the UI thread. The action picker is dismissed
                        // only after the app chooser has been shown.
                        showLoader();
                        Thread a = new Thread() {
                            public void run() {
                                getAllLaunchableApps();
                                SortTool.sortStringExchange(pacs);
                                SettingsV2.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoader();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsV2.this);
                                        builder.setTitle(getResources().getString(R.string.action_openapp));
                                        ListOfAppsAdapter adapter = new ListOfAppsAdapter(pacs, SettingsV2.this);
                                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                globalPref
                                                        .edit()
                                                        .putString(gesture, "launch")
                                                        .putString(
                                                                gesture + "extra1",
                                                                pacs.get(which).name)
                                                        .putString(
                                                                gesture + "extra2",
                                                                pacs.get(which).cpName)
                                                        .apply();
                                            }
                                        });
                                        builder.show();

                                        dialog.dismiss();
                                    }
                                });
                            }
                        };
                        a.start();

                        break;
                    case 1:
                        globalPref.edit().putString(gesture, "togglestatusbar").apply();
                        dialog.dismiss();
                        break;

                    case 2:
                        // Starts the shortcut picker. The result chain REQUEST_PICK_SHORTCUT →
                        // processShortcut → REQUEST_CREATE_SHORTCUT → saveNewShortcut uses the
                        // keys stored in the two fields here.
                        MainActivity.selectShortcut(settingsActivity,ActivityIds.REQUEST_PICK_SHORTCUT);
                        shortcutGesture = gesture;
                        shortcutGestureExtra = gesture + "extra1";
                        dialog.dismiss();
                        break;

                    case 3:

                        // The build whose package name matches this string only gets an upgrade
                        // toast, and the picker stays open. Other builds store "lock" and ask for
                        // device admin if the "admin" flag is not yet set.
                        if (getPackageName().equals("com.alrera.launcher"))
                            Tools.toastString(R.string.upgrade, settingsActivity);
                        else {
                            globalPref.edit().putString(gesture, "lock").apply();
                            if (!globalPref.getBoolean("admin", false)) {
                                askForAdmin();
                            }
                            dialog.dismiss();
                        }
                        break;
                    case 4:
                        globalPref.edit().putString(gesture, "opennotificationpanel").apply();
                        dialog.dismiss();
                        break;
                    case 5:
                        globalPref.edit().putString(gesture, "openrecents").apply();
                        dialog.dismiss();
                        break;
                    case 6:
                        globalPref.edit().putString(gesture, "search").apply();
                        dialog.dismiss();
                        break;
                    case 7:
                        // The page count is re-read (default 3) and the pages are offered as "Home
                        // screen 1..N". The zero-based index is stored as an int, e.g. choosing
                        // page 2 stores 1 under the extra1 key.
                        Properties.homePageProp.numHomePages = globalPref.getInt("homenumpages", 3);
                        AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
                        String[] pages = new String[Properties.homePageProp.numHomePages];
                        for (int i = 0; i < Properties.homePageProp.numHomePages; i++) {
                            pages[i] = settingsActivity.getResources().getString(R.string.home_screen) + " " + (i + 1);
                        }
                        builder.setItems(pages, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                globalPref.edit().putString(gesture, "homepage").putInt(gesture + "extra1", which).apply();
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        dialog.dismiss();
                        break;
                    case 8:
                        // An empty string clears the gesture's action; any extra keys are left as
                        // they were.
                        globalPref.edit().putString(gesture, "").apply();
                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.setView(listView);
        // Saved in the field so the item handlers above can dismiss this dialog.
        dialog = builder.create();
        dialog.show();

    }

    public void askForAdmin() {
        new AlertDialog.Builder(settingsActivity)
                .setMessage(R.string.lock_screen_permission_request)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Asks the system to make DemoDeviceAdminReceiver a device admin,
                                // showing the same permission message as the explanation.
                                ComponentName mDeviceAdmin = new ComponentName(
                                        settingsActivity,
                                        DemoDeviceAdminReceiver.class);
                                Intent intent = new Intent(
                                        DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                intent.putExtra(
                                        DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                        mDeviceAdmin);
                                intent.putExtra(
                                        DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                        getResources()
                                                .getString(
                                                        R.string.lock_screen_permission_request));
                                startActivity(intent);

                            }
                        }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Lists activities with the MAIN action and the theme category below. Each becomes a Pac whose
     * name is the package, cpName the activity class and label the display label; zip themes are
     * then appended through IcondyUtil.
     */
    public void getAllThemes(ArrayList<String> zipThemes) {
        Intent filter = new Intent("android.intent.action.MAIN", null);

        filter.addCategory("com.anddoes.launcher.THEME");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(filter, 0);
        pacs = new ArrayList<Pac>();
        for (int i = 0; i < found.size(); i++) {
            Pac pac = new Pac();
            pac.setLoadedIcon(found.get(i).loadIcon(
                    getPackageManager()));
            pac.name = found.get(i).activityInfo.packageName;
            pac.cpName = found.get(i).activityInfo.name;
            pac.label = found.get(i).loadLabel(getPackageManager()).toString();
            pacs.add(pac);
        }
        if (zipThemes != null) {
            File[] jsonArrFile = IcondyUtil.getAllZipThemes(zipThemes);
            IcondyUtil.addZipThemesToPacs(pacs, jsonArrFile);
        }

    }

    public void getAllLaunchableApps() {

        Intent filter = new Intent("android.intent.action.MAIN", null);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The list comes from Tools.getInstalledPackages; the MAIN/LAUNCHER intent built above is
        // not passed to it.
        List<ResolveInfo> found = Tools.getInstalledPackages(settingsActivity, PackageManager.GET_META_DATA);

        pacs = new ArrayList<Pac>();

        for (int i = 0; i < found.size(); i++) {
            Pac pac = new Pac();
            pac.setLoadedIcon(found.get(i).loadIcon(
                    getPackageManager()));
            pac.name = found.get(i).activityInfo.packageName;
            pac.cpName = found.get(i).activityInfo.name;
            pac.label = found.get(i).loadLabel(getPackageManager()).toString();
            // An app counts as hidden only when both "hiddenapp"+cpName and "hiddenapp"+name are
            // true. hideCheckClicked writes the two keys with the same value.
            if (globalPref.getBoolean("hiddenapp" + pac.cpName, false) && globalPref.getBoolean("hiddenapp" + pac.name, false))
                pac.hidden = true;
            pacs.add(pac);
        }
    }

    private static final int OPEN_BOOKMARKS_FILE = 88;

    /**
     * The container id is the app's index in pacs. The two strings in the checkbox tag build two
     * "hiddenapp" keys, both set to the new state. Each write hits the listener's "hiddenapp"
     * branch and requests a restart.
     */
    public void hideCheckClicked(View container) {
        CheckBox box = (CheckBox) container.findViewById(R.id.hidden_app_checkbox);
        box.toggle();
        int id = container.getId();
        pacs.get(id).hidden = !pacs.get(id).hidden;


        globalPref.edit().putBoolean("hiddenapp" + ((String[]) box.getTag())[0], pacs.get(id).hidden).putBoolean("hiddenapp" + ((String[]) box.getTag())[1], pacs.get(id).hidden).apply();
    }

    /**
     * Copies in 1 KB chunks until read returns −1 at end of stream.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Directories named app_webview, app_textures or cache are skipped at any depth, so backups
     * leave out WebView data and caches. Destination directories are created as needed.
     */
    private void recursiveCopy(File srcFolder, File destFolder) {
        try {
            if (srcFolder.isDirectory()) {
                if (srcFolder.getName().equals("app_webview"))
                    return;
                else if (srcFolder.getName().equals("app_textures"))
                    return;
                else if (srcFolder.getName().equals("cache"))
                    return;
                if (!destFolder.exists()) {
                    destFolder.mkdirs();
                }
                String[] list = srcFolder.list();

                for (int i = 0; i < list.length; i++) {
                    // the preference file is renamed so data moves between the free and pro packages
                    File dest1 = null;
                    // Example: running in the pro package, a source
                    // "com.alrera.launcher_preferences.xml" is written as
                    // "com.alrera.launcherpro_preferences.xml"; every other name is copied
                    // unchanged.
                    if (getPackageName().equals("com.alrera.launcher")) {
                        if (list[i].equals("com.alrera.launcherpro_preferences.xml"))
                            dest1 = new File(destFolder, "com.alrera.launcher_preferences.xml");
                    } else {
                        if (list[i].equals("com.alrera.launcher_preferences.xml"))
                            dest1 = new File(destFolder, "com.alrera.launcherpro_preferences.xml");
                    }
                    if (dest1 == null)
                        dest1 = new File(destFolder, list[i]);


                    File src1 = new File(srcFolder, list[i]);

                    recursiveCopy(src1, dest1);
                }
            } else {
                // Files are streamed in 2 KB chunks, and both streams are closed by
                // try-with-resources even on failure.
                try (FileInputStream input = new FileInputStream(srcFolder);
                     FileOutputStream output = new FileOutputStream(destFolder)) {
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = input.read(buf)) >= 0) {
                        output.write(buf, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            // A file that fails to copy fails the whole backup or restore.
            throw new UncheckedIOException(e);
        }
    }


    /**
     * Written by the restore worker thread and read in the UI runnable it posts.
     */
    boolean noBackupFound;

    final short PICK_BACKUP_ZIP = 788;

    /**
     * Temporary zip from backupPopup. The CREATE_BACKUP_FILE result copies it to the chosen
     * document, then deletes it and clears this field.
     */
    File currentExportingBackupFile;

    private static final int CREATE_BACKUP_FILE = 20;

    private static final int CREATE_BOOKMARKS_FILE = 19;


    @Override
    protected void onActivityResult(int request, int result, final Intent data) {
        // Every picker, shortcut, icon-pack and document result is dispatched by request code;
        // only RESULT_OK and RESULT_CANCELED are handled.
        if (result == RESULT_OK) {
            if (request == OPEN_BOOKMARKS_FILE) {
                if (data != null) {
                    importBookmarksFromFile(null, data.getData());
                }

            } else if (request == PICK_BACKUP_ZIP) {
                // Restores the picked zip on the UI thread. On success it requests a restart,
                // starts MainActivity and kills the process so the restored files are read from
                // scratch.
                if (data != null) {
                    Uri uri = data.getData();
                    try {
                        boolean restored = restoreBackupFileOperation(uri, null);
                        if (!restored) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getText(R.string.failed), Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getText(R.string.complete), Toast.LENGTH_LONG)
                                    .show();
                            killLauncher();
                            Intent intent = new Intent(SettingsV2.this, MainActivity.class);
                            startActivity(intent);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                getResources().getText(R.string.failed), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (request == ActivityIds.REQUEST_CREATE_SHORTCUT) {
                // Last step of the shortcut chain; stores the shortcut for the remembered gesture.
                saveNewShortcut(data, shortcutGesture, shortcutGestureExtra);
            }else if(request==ActivityIds.REQUEST_PICK_SHORTCUT) {
                // The picked shortcut is forwarded to processShortcut, which launches its creation
                // and comes back as REQUEST_CREATE_SHORTCUT.
                MainActivity.processShortcut(data,settingsActivity,ActivityIds.REQUEST_CREATE_SHORTCUT);
            } else if (request == 100) {
                // Only the map's values, the zip paths, are kept; the keys are dropped. A missing
                // or empty map leaves arrZip null, and the selector shows installed packs only.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Map<String, String> zipList = (Map<String, String>) extras.get("iconPackList");
                    ArrayList<String> arrZip = null;
                    if (zipList != null && zipList.size() > 0) {
                        String[] arrName = zipList.keySet().toArray(new String[0]);
                        arrZip = new ArrayList<String>();
                        for (int i = 0; i < zipList.keySet().size(); i++) {
                            arrZip.add(zipList.get(arrName[i]));
                        }
                    }
                    finishStartingIconPackSelector(arrZip);
                }
            } else if (request == 200) {
                // Once the processed pack arrives, it is serialized, and the drawer is refreshed
                // unless a restart is pending. The loader is hidden only in this branch.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Map<String, String> zipTheme = (Map<String, String>) extras.get("iconPack");
                    if (zipTheme != null && zipTheme.size() > 0) {
                        SerializerTools.serializeZipTheme(zipTheme, this);
                        if (RecieverService.getActivity() != null && !killedLauncher) {
                            new MainActivity.RefreshDrawer(RecieverService.getActivity()).execute();
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.processing), Toast.LENGTH_LONG)
                                    .show();
                        }
                        hideLoader();
                    }
                }

            } else if (request == BOOKMARK_MGR_REQUEST) {
                // The bookmark manager activity returns the chosen file's path in the "file"
                // extra.
                String filePath = data.getStringExtra("file");
                File selectedBookmarksFile = new File(filePath);
                importBookmarksFromFile(selectedBookmarksFile, null);
            } else if (request == CREATE_BACKUP_FILE) {
                // The copy to the chosen document runs on a worker thread. The temporary zip is
                // deleted only after a successful copy.
                if (data != null) {
                    showLoader();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Tools.copy(new FileInputStream(currentExportingBackupFile), getContentResolver().openOutputStream(data.getData()));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(),
                                                getResources().getText(R.string.complete), Toast.LENGTH_LONG)
                                                .show();

                                        hideLoader();
                                    }
                                });

                                currentExportingBackupFile.delete();
                                currentExportingBackupFile = null;

                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(),
                                                getResources().getText(R.string.failed), Toast.LENGTH_LONG)
                                                .show();

                                        hideLoader();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            } else if (request == CREATE_BOOKMARKS_FILE) {
                // Writes bookmarks from the manager loaded in bookmarkExportPopup to the document
                // just created.
                if (data != null) {
                    try {
                        writeBookmarks(getContentResolver().openOutputStream(data.getData()), data.getStringExtra(Intent.EXTRA_TITLE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (result == RESULT_CANCELED) {
            // Request 100 cancelled, or no icon-pack app found: the selector still opens, without
            // zip themes.
            if (request == 100) {
                finishStartingIconPackSelector(null);
            }
        }
    }

    static final int BOOKMARK_MGR_REQUEST = 303;


    /**
     * Last BookmarksManager loaded or created here. writeBookmarks reads it, so
     * bookmarkExportPopup must load it before the export document is created.
     */
    BookmarksManager manager;

    /**
     * Loads the saved bookmarks (or starts empty), detects the format, merges every parsed
     * bookmark via importBookmark, then saves and publishes the result.
     */
    public void importBookmarksFromFile(File file, Uri uri) {
        BookmarksManager bookmarksMgr = BookmarksManager.loadBookmarksManager(this);
        if (bookmarksMgr == null) {
            Log.d("LB", "BookmarksActivity.bookmarksMgr is null. Making new one");
            bookmarksMgr = new BookmarksManager();
        }

        int FORMAT_UNKNOWN = 0;
        int FORMAT_TAB_DELIMITED = 1;
        int FORMAT_HTML = 2;

        int format = FORMAT_UNKNOWN;
        // For a document URI, a MIME type ending in "plain" means JSON lines and one ending in
        // "html" means HTML; other types are detected from the content.
        if (uri != null) {
            String mimeType = getContentResolver().getType(uri);
            if (mimeType.endsWith("plain"))
                format = FORMAT_TAB_DELIMITED;
            else if (mimeType.endsWith("html"))
                format = FORMAT_HTML;
        }

        Scanner scan = null;

        try {
            if (file != null)
                if (file.getName().endsWith(".html"))
                    format = FORMAT_HTML;

            // If both a file and a URI are given, the URI's scanner is the one used.
            if (file != null)
                scan = new Scanner(file);
            if (uri != null)
                scan = new Scanner(getContentResolver().openInputStream(uri));

            String currentFolder = null;

            while (scan.hasNext()) {
                String current = scan.nextLine();
                // Detection from content: the first line must start with "{" and contain
                // "\"url\"", otherwise reading stops and the import is reported as failed.
                if (format == FORMAT_UNKNOWN) {
                    if (current.startsWith("{") && current.contains("\"url\""))
                        format = FORMAT_TAB_DELIMITED;
                    else {
                        format = FORMAT_UNKNOWN;
                        break;
                    }
                }

                //Format: ORDER, FOLDER, TITLE, URL
                if (format == FORMAT_TAB_DELIMITED) {
                    // The format named FORMAT_TAB_DELIMITED is parsed as one JSON object per line.
                    // A line missing "url" or "title" throws, which skips the save below and shows
                    // the failed toast.
                    JSONObject obj = new JSONObject(current);
                    String url = obj.getString("url");
                    String title = obj.getString("title");
                    String folderName = null;
                    if (obj.has("folder"))
                        folderName = obj.getString("folder");
                    Log.d("LL", obj.getString("url"));
                    importBookmark(new Bookmark(url, title), folderName, bookmarksMgr);
                } else if (format == FORMAT_HTML) {
                    // HTML is read line by line, and only lines containing <DT> count. A folder
                    // header sets the folder for every following link until the next header.
                    if (current.contains("<DT>")) {
                        // Example: <DT><H3>Work</H3> → text after "<H3" → after the first ">"
                        // gives Work</H3> → cut at "</H3" gives "Work".
                        if (current.contains("<H3")) {
                            current = current.substring(current.indexOf("<H3"));
                            current = current.substring(current.indexOf(">") + 1);
                            current = current.substring(0, current.indexOf("</H3"));
                            currentFolder = current;
                            Log.d("LL", currentFolder);

                        } else if (current.contains("<A HREF=")) {
                            // Example: <DT><A HREF="u">T</A> → text after the 9 characters of <A
                            // HREF=" is u">T</A>, so the URL ends at the first quote ("u") and the
                            // title lies between the first ">" and the first "<" ("T").
                            String bookmark = current.substring(current.indexOf("<A HREF=\"") + 9);
                            String url = bookmark.substring(0, bookmark.indexOf('"'));
                            String title = bookmark.substring(bookmark.indexOf(">") + 1, bookmark.indexOf("<"));
                            Bookmark b = new Bookmark();
                            b.setDisplayName(title);
                            b.setUrl(url);
                            importBookmark(b, currentFolder, bookmarksMgr);

                        }
                    }
                }
            }

            if (format == FORMAT_UNKNOWN) {
                Tools.toastString(R.string.failed, SettingsV2.this);
            } else {
                Tools.toastString(R.string.complete, SettingsV2.this);
            }

            // The merged manager is saved and then placed in BookmarksActivity's static field, so
            // an open bookmark list sees the imported entries.
            bookmarksMgr.saveBookmarksManager(SettingsV2.this);
            BookmarksActivity.bookmarksMgr = bookmarksMgr;
        } catch (Exception e) {
            e.printStackTrace();
            Tools.toastString(R.string.failed, SettingsV2.this);
        } finally {
            if (scan != null)
                scan.close();
        }
    }


    /**
     * Folders are matched by exact display name among the root's direct folders only, and a
     * missing one is created. A null or empty folder name targets the root.
     */
    public void importBookmark(Bookmark b, String folderName, BookmarksManager bookmarksMgr) {
        boolean duplicate = false;
        BookmarkFolder containerFolder = null;
        if (folderName != null && !folderName.equals("")) {
            List<BookmarkFolder> folders = bookmarksMgr.root.getContainedFolders();
            for (int j = 0; j < folders.size(); j++) {
                if (folders.get(j).getDisplayName().equals(folderName)) {
                    containerFolder = folders.get(j);
                    break;
                }
            }
            if (containerFolder == null) {
                containerFolder = new BookmarkFolder(folderName);
                bookmarksMgr.root.addFolder(containerFolder);
            }
        }

        // A bookmark whose URL already exists in the target container is skipped, e.g. importing
        // the same file twice adds nothing the second time.
        if (containerFolder != null) {
            List<Bookmark> bookmarks = containerFolder.getAllBookmarks();
            for (int j = 0; j < bookmarks.size(); j++) {
                if (bookmarks.get(j).getUrl().equals(b.getUrl())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                Log.d("LL", "Adding book to folder:" + b.getDisplayName());
                containerFolder.addBookmark(b);
            }
        } else {
            List<Bookmark> bookmarks = bookmarksMgr.root.getAllBookmarks();
            for (int j = 0; j < bookmarks.size(); j++) {
                if (bookmarks.get(j).getUrl().equals(b.getUrl())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                bookmarksMgr.root.addBookmark(b);
            }
        }
    }

    /**
     * Stores "shortcut" under the gesture key and the shortcut's intent, as a URI string, under
     * the extra key. A result without EXTRA_SHORTCUT_INTENT only shows a failed toast.
     */
    public void saveNewShortcut(final Intent data, String insert, String extra) {
        Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent != null) {
            globalPref.edit().putString(insert, "shortcut").putString(extra, intent.toUri(0)).apply();

        } else
            Toast.makeText(settingsActivity, R.string.failed, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, which finishes the activity, so finish
            // still reports initHome and initBrowser.
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void finish() {
        Intent intent = new Intent();
        // The result is always OK. Rebuild flags are cleared when a restart is pending, since the
        // restarted app starts fresh.
        intent.putExtra("initHome", initHomeOnFinish && !killedLauncher);
        intent.putExtra("initBrowser", initWebViewsOnFinish && !killedLauncher);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Log.d("LL", ":onPreferenceClick");
        if (preference.getKey() != null) {
            // The feedback mail subject carries the app name, version string and SDK level; a
            // missing mail app shows a toast.
            if (preference.getKey().equals("contact")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " "
                        + getResources().getString(R.string.app_version) + " SDK" + Build.VERSION.SDK_INT);
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getResources().getString(R.string.send_mail_error), Toast.LENGTH_SHORT).show();
                }
            }
            // Tries the store app's market: scheme first and falls back to the web page if no
            // activity handles it.
            if (preference.getKey().equals("rate")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
            // Clearing the showcased flags makes the tutorials show again. The app restarts 100 ms
            // later on the UI thread.
            if (preference.getKey().equals("tutorial")) {
                globalPref.edit().remove("showcasedMain").remove("showcasedBrowser").remove("showcasedDrawer")
                        .remove("showcasedHomePage").remove("showcasedOrientation").apply();
                Thread g = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                restartLauncher();
                            }
                        });
                    }
                });
                g.start();
            }
            // While homematchlayout is on, the snap options cannot be unchecked: the checkbox is
            // forced back on and a toast explains why.
            if ((preference.getKey().equals("gridsnap") || preference.getKey().equals("widgetgridsnap"))
                    && globalPref.getBoolean("homematchlayout", true)) {
                ((CheckBoxPreference) preference).setChecked(true);
                Toast.makeText(RecieverService.getActivity(), R.string.toast_snap_disabled, Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Marks the restart, starts MainActivity and then kills the current process.
     */
    public void restartLauncher() {
        killLauncher();
        Intent intent = new Intent(SettingsV2.this, MainActivity.class);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The most recent indeterminate progress dialog from showLoader, closed by hideLoader.
     */
    ProgressDialog loadingDialog;

    public void showLoader() {
        loadingDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.please_wait), true);

    }

    public void hideLoader() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Dismissed, not hidden: each showLoader makes a new dialog.
            loadingDialog.dismiss();
        }
    }


    public void setupAds() {

        // With "disableads" set, ads are never initialized and the ad view keeps its layout state.
        if (globalPref.getBoolean("disableads", false))
            return;

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("ads", "onInitializationComplete");
            }
        });


        // The banner stays GONE until an ad loads, so a failed load leaves no empty space.
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setVisibility(View.GONE);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("Ads", "onAdLoaded");
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                Log.i("Ads", "onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Log.i("Ads", "onAdClosed");
            }
        });
        mAdView.loadAd(adRequest);

    }

    public void upgradeButtonClicked(View v) {
        upgrade(this);
    }


    /**
     * Creates a backup zip and offers it through the document picker. The default name is the app
     * name without spaces + "Backup" + a timestamp in dd-MM-yyyy-hh-mm form.
     */
    public void backupPopup() {
        final EditText et = new EditText(this);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy-hh-mm");
        Date date = new Date();
        et.setHint(getApplicationContext().getString(R.string.app_name).replace(" ", "") + "Backup" + formatter.format(date));
        new AlertDialog.Builder(this)
                .setTitle(R.string.backup_title)
                .setView(et)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // An empty field falls back to the hint, so the backup always has
                                // a name.
                                String s = et.getText().toString();
                                if (et.getText().toString().length() == 0) {
                                    s = et.getHint().toString();
                                }
                                showLoader();
                                File backupFolder = new File(Tools.getAbsoluteFile("LucidLauncher",settingsActivity).getAbsolutePath() + "/Backup/");
                                File backupFile = new File(Tools.getAbsoluteFile("LucidLauncher",settingsActivity).getAbsolutePath() + "/" + s + ".zip");
                                final String asyncFileName = s;
                                Thread a = new Thread() {
                                    public void run() {
                                        try {
                                            // The data dir is staged into the Backup folder,
                                            // code_cache is removed, the staging folder is zipped
                                            // next to it as name.zip and then deleted.
                                            recursiveCopy(new File(getApplicationInfo().dataDir),
                                                    backupFolder);
                                            DeleteRecursive(new File(backupFolder.getAbsolutePath() + "/code_cache/"));

                                            File backupFile = new File(Tools.getAbsoluteFile("LucidLauncher",settingsActivity).getAbsolutePath() + "/" + asyncFileName + ".zip");
                                            ZipHelper.zipDir(backupFolder.getAbsolutePath(),
                                                    backupFile.getAbsolutePath());
                                            DeleteRecursive(backupFolder);

                                            // The zip path is saved before the document picker
                                            // starts, because the CREATE_BACKUP_FILE result copies
                                            // from this field.
                                            currentExportingBackupFile = backupFile;
                                            // The title gets exactly one .zip, e.g. typing "x.zip"
                                            // or "x" both suggest "x.zip".
                                            exportBackupToDocuments(asyncFileName.replace(".zip", "") + ".zip");


                                            // On success no toast is shown here; "complete"
                                            // appears after the document copy in onActivityResult.
                                            failedBackupOrRestore = false;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            failedBackupOrRestore = true;

                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (failedBackupOrRestore)
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            getResources().getText(
                                                                    R.string.failed),
                                                            Toast.LENGTH_LONG).show();
                                                hideLoader();
                                            }
                                        });
                                    }
                                };
                                a.start();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the Pac entries loaded for the dialogs when the screen goes away.
        if (pacs != null) {
            pacs.clear();
        }
        if (Properties.DEBUG) {
            Properties.logger.info("SettingsV2 destroyed");
        }
    }

    /**
     * Shared by backup and restore worker threads and read by the UI runnables they post.
     */
    boolean failedBackupOrRestore;


    private void openFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // Suggests Documents as the start folder for picking a backup zip; the result returns as
        // PICK_BACKUP_ZIP.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(filePickerInitialUri));
        startActivityForResult(intent, PICK_BACKUP_ZIP);
    }

    /**
     * Unzips the backup into the launcher folder, clears old data, copies the staged Backup tree
     * over the data dir, then deletes the staging. Returns true, or false for a null URI or a zip
     * with no Backup folder.
     */
    public boolean restoreBackupFileOperation(Uri uri, File file) {
        File rootDir = Tools.getAbsoluteFile("LucidLauncher", settingsActivity);

        if (file == null) {
            if (uri == null) return false;
            ZipHelper.unZipIt(uri, rootDir.getAbsolutePath(), this);
        } else
            ZipHelper.unZipIt(file.getAbsolutePath(), rootDir.getAbsolutePath());
        // A zip without the Backup folder is no backup: the launcher's data is left as it is.
        if (!new File(rootDir, "Backup").isDirectory())
            return false;

        // Before copying, the files dir and top-level data files are removed. From the staged
        // copy, top-level files, cache and the folders inside files are dropped, so those are not
        // restored.
        DeleteRecursive(new File(getApplicationInfo().dataDir + "/files/"));
        DeleteAllFiles(new File(getApplicationInfo().dataDir + "/"));
        DeleteAllFiles(new File(rootDir.getAbsolutePath() + "/Backup/"));
        DeleteRecursive(new File(rootDir.getAbsolutePath() + "/Backup/cache/"));
        DeleteAllFolders(new File(rootDir.getAbsolutePath() + "/Backup/files/"));


        // Example: staged Backup/d/f is copied to dataDir/d/f, while a staged top-level Backup/f
        // was already deleted and is not restored.
        recursiveCopy(new File(rootDir.getAbsolutePath() + "/Backup/"),
                new File(getApplicationInfo().dataDir + "/"));

        DeleteRecursive(new File(rootDir.getAbsolutePath() + "/Backup/"));
        return true;

    }


    /**
     * Builds a restore list whose first entry always opens the document picker, followed by .zip
     * files from the external LucidLauncher folder and from the app's own LucidLauncher folder.
     */
    public void restore() {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        final File backupFolder = Tools.getAbsoluteFile("LucidLauncher", settingsActivity);

        arrayAdapter.add(getResources().getString(R.string.open_file));

        File sdcardRestoreDir = new File(Environment.getExternalStorageDirectory() + "/LucidLauncher/");


        File[] rootBackups = (sdcardRestoreDir.listFiles());
        if (rootBackups != null) {
            for (File f : rootBackups) {
                if (f.isFile() && f.getName().endsWith(".zip"))
                    arrayAdapter.add(f.getName());
            }
        }
        if (backupFolder != null && backupFolder.listFiles() != null) {
            for (File f : backupFolder.listFiles()) {
                if (f.isFile() && f.getName().endsWith(".zip"))
                    arrayAdapter.add(f.getName());
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                // Position 0 is the "open file" entry; any other position names a zip to find and
                // restore.
                if (position == 0) {
                    openFile();
                } else {
                    final String fileName = arrayAdapter.getItem(position);
                    Log.d("LL", fileName);
                    showLoader();
                    noBackupFound = false;

                    Thread a = new Thread() {
                        public void run() {
                            File backupFile = null;
                            // The name is looked up in the external folder first, then in the app
                            // folder; if neither has it, "no backup" is reported.
                            if (new File(Environment.getExternalStorageDirectory().toString() + "/LucidLauncher/" + fileName).exists()) {
                                backupFile = new File(Environment.getExternalStorageDirectory().toString() + "/LucidLauncher/" + fileName);
                            } else if (new File(backupFolder.getAbsolutePath() + "/" + fileName).exists()) {
                                Log.d("lucid", "file existss");
                                backupFile = new File(backupFolder.getAbsolutePath() + "/" + fileName);
                            }
                            if (backupFile == null)
                                noBackupFound = true;

                            if (backupFile != null && backupFile.exists()) {


                                Log.d("LL", getApplicationInfo().dataDir);
                                try {
                                    // An exception during restore counts as failure, so the UI
                                    // runnable shows "failed" and does not restart.
                                    failedBackupOrRestore = !restoreBackupFileOperation(null, backupFile);
                                } catch (Exception e) {
                                    failedBackupOrRestore = true;
                                }
                            } else {
                                noBackupFound = true;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoader();
                                    if (noBackupFound)
                                        Toast.makeText(getApplicationContext(),
                                                getResources().getText(R.string.nobackup),
                                                Toast.LENGTH_LONG).show();
                                    else if (failedBackupOrRestore)
                                        Toast.makeText(getApplicationContext(),
                                                getResources().getText(R.string.failed),
                                                Toast.LENGTH_LONG).show();
                                    else {
                                        Toast.makeText(
                                                getApplicationContext(),
                                                getResources().getText(R.string.complete),
                                                Toast.LENGTH_LONG)
                                                .show();
                                        // After a successful restore, the process is killed once
                                        // MainActivity has been started, so no in-memory state
                                        // from before the restore survives.
                                        killLauncher();
                                        Intent intent = new Intent(SettingsV2.this, MainActivity.class);
                                        startActivity(intent);
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }
                            });

                        }
                    };
                    a.start();
                }


            }
        });

        listView.setDividerHeight(0);
        // Long-pressing any backup entry except "open file" asks for confirmation, deletes the
        // file found by the same lookup order, and removes the entry from the list.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View container, final int position, long id) {
                if (position != 0) {
                    new AlertDialog.Builder(SettingsV2.this)
                            .setTitle(R.string.backup_delete)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String fileName = arrayAdapter.getItem(position);
                                    File backupFile = null;
                                    if (new File(Environment.getExternalStorageDirectory().toString() + "/LucidLauncher/" + fileName).exists()) {
                                        backupFile = new File(Environment.getExternalStorageDirectory().toString() + "/LucidLauncher/" + fileName);
                                    } else if (new File(backupFolder.getAbsolutePath() + "/" + fileName).exists()) {
                                        backupFile = new File(backupFolder.getAbsolutePath() + "/" + fileName);
                                    }
                                    if (backupFile != null)
                                        backupFile.delete();
                                    arrayAdapter.remove(fileName);
                                    arrayAdapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                return true;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.backup_select);
        if (arrayAdapter.getCount() == 0) {
            builder.setMessage(R.string.nobackup);

        } else
            builder.setView(listView);
        builder.show();


    }


    public void openBookmarks() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        String[] mimeTypes = {"text/plain", "text/html"};
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary:Documents/"));
        startActivityForResult(intent, OPEN_BOOKMARKS_FILE);
    }

    /**
     * Creates the export document; writing happens in the CREATE_BOOKMARKS_FILE result.
     */
    public void exportBookmarksToDocuments(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary:Documents/"));
        startActivityForResult(intent, CREATE_BOOKMARKS_FILE);
    }

    /**
     * Creates the backup document; copying happens in the CREATE_BACKUP_FILE result.
     */
    public void exportBackupToDocuments(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary:Documents/"));
        startActivityForResult(intent, CREATE_BACKUP_FILE);
    }

    /**
     * Loads the stored bookmarks into manager, which writeBookmarks needs later, and requests a
     * document. The name always ends in one .txt, e.g. "list" and "list.txt" both become
     * "list.txt".
     */
    public void bookmarkExportPopup() {
        final EditText et = new EditText(this);
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyhhmm");
        Date date = new Date();
        et.setHint(getResources().getString(R.string.bookmarks) + formatter.format(date) + getApplicationContext().getString(R.string.app_name).replace(" ", "") + ".txt");


        new AlertDialog.Builder(this)
                .setTitle(R.string.backup_title)
                .setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                manager = BookmarksManager.loadBookmarksManager(settingsActivity);
                                if (manager != null) {
                                    try {
                                        File backupFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/LucidLauncher/");
                                        backupFolder.mkdirs();

                                        String fileNameToSave = et.getHint().toString();
                                        if (!et.getText().toString().equals(""))
                                            fileNameToSave = et.getText().toString().replace(".txt", "") + ".txt";

                                        exportBookmarksToDocuments(fileNameToSave);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                )
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Writes bookmarks straight to the external LucidLauncher folder instead of through the
     * document picker. It is reached from the bookmark-export permission result.
     */
    public void bookmarkExport() {
        final EditText et = new EditText(this);
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyhhmm");
        Date date = new Date();
        et.setHint(getResources().getString(R.string.bookmarks) + formatter.format(date).toString() + ".txt");

        new AlertDialog.Builder(this)
                .setTitle(R.string.backup_title)
                .setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                manager = BookmarksManager.loadBookmarksManager(settingsActivity);
                                if (manager != null) {
                                    try {
                                        File backupFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/LucidLauncher/");
                                        backupFolder.mkdirs();

                                        String fileNameToSave = et.getHint().toString();
                                        if (!et.getText().toString().equals(""))
                                            fileNameToSave = et.getText().toString();

                                        // The typed name is used as is, with no .txt added.
                                        PrintWriter writer = new PrintWriter(backupFolder.getPath() + "/" + fileNameToSave);
                                        for (int i = 0; i < manager.root.getContainedBookmarks().size(); i++) {
                                            JSONObject obj = new JSONObject();
                                            // "order" is the index within its own container, and
                                            // root bookmarks get an empty "folder", which
                                            // importBookmark treats as the root.
                                            obj.put("order", i);
                                            obj.put("folder", "");
                                            obj.put("title", manager.root.getContainedBookmarks().get(i).getDisplayName());
                                            obj.put("url", manager.root.getContainedBookmarks().get(i).getURL());
                                            writer.write(obj.toString() + "\n");
                                        }
                                        for (int k = 0; k < manager.root.getContainedFolders().size(); k++) {
                                            for (int i = 0; i < manager.root.getContainedFolders().get(k).getContainedBookmarks().size(); i++) {
                                                JSONObject obj = new JSONObject();
                                                obj.put("order", i);
                                                obj.put("folder", manager.root.getContainedFolders().get(k).getDisplayName());
                                                obj.put("title", manager.root.getContainedFolders().get(k).getContainedBookmarks().get(i).getDisplayName());
                                                obj.put("url", manager.root.getContainedFolders().get(k).getContainedBookmarks().get(i).getURL());
                                                writer.write(obj.toString() + "\n");
                                            }
                                        }
                                        writer.close();
                                        Tools.toastString(R.string.complete, SettingsV2.this);
                                        Tools.toastString(backupFolder.getPath() + "/" + fileNameToSave, SettingsV2.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Tools.toastString(R.string.failed, SettingsV2.this);
                                    }
                                }
                            }

                        }
                )
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Uses the same one-JSON-object-per-line format that importBookmarksFromFile detects: each
     * line starts with "{" and holds a "url" key. Only the root and its direct folders are
     * written.
     */
    public void writeBookmarks(OutputStream outputStream, String title) throws Exception {
        PrintWriter writer = new PrintWriter(outputStream);
        for (int i = 0; i < manager.root.getContainedBookmarks().size(); i++) {
            JSONObject obj = new JSONObject();
            obj.put("order", i);
            obj.put("folder", "");
            obj.put("title", manager.root.getContainedBookmarks().get(i).getDisplayName());
            obj.put("url", manager.root.getContainedBookmarks().get(i).getURL());
            writer.write(obj.toString() + "\n");
        }
        for (int k = 0; k < manager.root.getContainedFolders().size(); k++) {
            for (int i = 0; i < manager.root.getContainedFolders().get(k).getContainedBookmarks().size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("order", i);
                obj.put("folder", manager.root.getContainedFolders().get(k).getDisplayName());
                obj.put("title", manager.root.getContainedFolders().get(k).getContainedBookmarks().get(i).getDisplayName());
                obj.put("url", manager.root.getContainedFolders().get(k).getContainedBookmarks().get(i).getURL());
                writer.write(obj.toString() + "\n");
            }
        }
        // Closing the writer flushes it and closes the document's output stream.
        writer.close();
        Tools.toastString(R.string.complete, SettingsV2.this);
        Tools.toastString(title, SettingsV2.this);
    }


    public void bookmarkImport() {
        openBookmarks();
    }


    /**
     * Opens the store page for the pro package.
     */
    public static void upgrade(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.alrera.launcherpro"));
        context.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A denied contacts permission unchecks "searchcontacts". That write runs the listener
            // again, which clears the drawer's cached contacts.
            case ActivityIds.PERMISSIONS_REQUEST_READ_CONTACTS: {//contacts
                boolean denied = true;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    denied = false;
                }

                if (denied) {
                    ((CheckBoxPreference) findPreference("searchcontacts")).setChecked(false);
                }
            }
            break;
            // Each file-access case repeats its action only after a grant; a denial does nothing.
            case ActivityIds.PERMISSIONS_REQUEST_ACCESS_FILES_FOR_BACKUP: {//backup
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    backup();
                }

            }
            break;
            case ActivityIds.PERMISSIONS_REQUEST_ACCESS_FILES_FOR_RESTORE: {//restore
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restore();
                }
            }
            break;
            case ActivityIds.PERMISSIONS_REQUEST_ACCESS_FILES_FOR_BOOKMARK_EXPORT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bookmarkExport();
                }
            }
            break;
            case ActivityIds.PERMISSIONS_REQUEST_ACCESS_FILES_FOR_BOOKMARK_IMPORT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bookmarkImport();
                }
            }
            break;
            case ActivityIds.PERMISSIONS_REQUEST_ACCESS_FILES_FOR_ICON_THEME: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getIcondyIconpackList();
                }
            }
            break;
        }
    }

    /**
     * Stages the data dir into an external LucidLauncher/Backup folder, zips it as name.zip beside
     * that folder, and deletes the staging. The default name is the timestamp alone.
     */
    public void backup() {
        EditText et = new EditText(this);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy-hh-mm");
        Date date = new Date();
        et.setHint(formatter.format(date).toString());
        new AlertDialog.Builder(this)
                .setTitle(R.string.backup_title)
                .setView(et)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String s = et.getText().toString();
                                if (et.getText().toString().length() == 0) {
                                    s = et.getHint().toString();
                                }
                                showLoader();
                                final String asyncFileName = s;
                                Thread a = new Thread() {
                                    public void run() {
                                        try {
                                            File backupFolder = new File(Environment.getExternalStorageDirectory() + "/LucidLauncher/Backup/");
                                            backupFolder.mkdirs();
                                            recursiveCopy(new File(getApplicationInfo().dataDir), backupFolder);
                                            // Unlike backupPopup, this path neither removes
                                            // code_cache from the staging nor uses the document
                                            // picker.
                                            ZipHelper.zipDir(backupFolder.getAbsolutePath(), Environment.getExternalStorageDirectory() + "/LucidLauncher/" + asyncFileName + ".zip");
                                            DeleteRecursive(backupFolder);
                                            failedBackupOrRestore = false;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            failedBackupOrRestore = true;
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (failedBackupOrRestore)
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            getResources().getText(
                                                                    R.string.failed),
                                                            Toast.LENGTH_LONG).show();
                                                else
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            getResources().getText(
                                                                    R.string.complete),
                                                            Toast.LENGTH_LONG).show();
                                                hideLoader();
                                            }
                                        });


                                    }
                                };
                                a.start();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        }).show();

    }

    /**
     * Interface method only; it handles nothing and returns false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
