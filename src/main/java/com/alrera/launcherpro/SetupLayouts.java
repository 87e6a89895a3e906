/*
 * Applies the saved Properties to MainActivity's views: search-bar text style, browser-bar
 * backdrop, sidebar lists, system-bar tinting, the action-bar mode and the browser tabs.
 * setuplayouts resets actionBarNum, installs the action bar for the primary page and then calls
 * setupWebWindows, which reads saved tabs on a worker thread and rebuilds them on the UI thread.
 * setUpActionBar treats actionBarNum as the mode now showing and rebuilds the custom view only
 * when the requested mode differs from it. Tab setup needs advancedSetup to have run first, since
 * it creates webLayout and browserListViewAdapter. The find bar is entered through ACTIONBAR_FIND,
 * which locks the action-bar controls, and left through dismissFindBar, which unlocks them.
 */
package com.alrera.launcherpro;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.widget.TextViewCompat;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomWebView;
import com.alrera.launcher.view.WebLayoutView;

import tools.Tools;

class SetupLayouts {
    /**
     * Matches none of the real modes, so the next setUpActionBar call always sees a change and
     * rebuilds.
     */
    private static final int ACTIONBAR_INVALID = -3;
    static final int ACTIONBAR_NORMAL = 1;
    static final int ACTIONBAR_BROWSER = 2;
    static final int ACTIONBAR_TRASH = 3;
    static final int ACTIONBAR_FIND = 4;
    static final int ACTIONBAR_FAVORITE_SELECTED = 5;
    static final int ACTIONBAR_SEARCH = 6;
    static final int ACTIONBAR_FAVORITES = 7;
    /**
     * Mode last applied by setUpActionBar; it is static, so every MainActivity instance shares it.
     */
    static int actionBarNum;

    /**
     * Must run after advancedSetup when a browser page exists, because setupWebWindows does
     * nothing while webLayout is null.
     */
    static void setuplayouts(final MainActivity activity) {
        // Forces the setUpActionBar call below to rebuild the bar even if the primary page asks
        // for the same mode as before.
        actionBarNum = ACTIONBAR_INVALID;
        activity.searchBar.setHint(Properties.appProp.searchText);
        activity.searchBar.setEnabled(false);
        activity.searchBar.setText(null);
        // Any fontSize character other than 't', 's', 'm', 'l' or 'd' leaves the search bar's
        // current text appearance unchanged.
        switch (Properties.appProp.fontSize) {
            case 't':
                TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_Small);
                // The size override has to come after setTextAppearance, because the appearance
                // carries its own size and would replace it.
                activity.searchBar.setTextSize(Properties.numtodp(4, activity));
                break;
            case 's':
                TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_Small);
                break;
            case 'm':
                TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_Medium);
                break;
            case 'l':
                TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_Large);
                break;
            case 'd':
                TextViewCompat.setTextAppearance(activity.searchBar, android.R.style.TextAppearance_DeviceDefault);
                break;
            default:
                break;
        }
        // A null typeface with a style keeps the default family and changes only its weight.
        if (Properties.appProp.boldSearchText) {
            activity.searchBar.setTypeface(null, Typeface.BOLD);
        } else {
            activity.searchBar.setTypeface(null, Typeface.NORMAL);
        }

        // The backdrop is tinted with the colour's RGB at full opacity, and the colour's own alpha
        // is moved to the view instead; an alpha of 128 gives a view alpha of 128/255, about 0.5.
        if (Properties.webpageProp.showBackdrop) {
            ((ImageView) activity.browserBar.findViewById(R.id.backdrop)).setColorFilter(Color.argb(255, Color.red(Properties.webpageProp.urlBarColor),
                    Color.green(Properties.webpageProp.urlBarColor), Color.blue(Properties.webpageProp.urlBarColor)), PorterDuff.Mode.SRC_ATOP);
            // Dividing by 255.0f rather than 255 keeps the result fractional; integer division
            // would give 0 for every alpha below 255.
            activity.browserBar.findViewById(R.id.backdrop).setAlpha(Color.alpha(Properties.webpageProp.urlBarColor) / 255.0f);
        } else {
            activity.browserBar.findViewById(R.id.backdrop).setAlpha(0);
        }

        // The pager is in place before setUpActionBar, whose normal mode reads
        // pager.getCurrentItem().
        activity.contentView.addView(activity.pager);
        // Mode is derived from primaryPage: browser mode if it is the browser page, search mode if
        // a drawer or the search bar is active, otherwise normal.
        setUpActionBar(getActionBarType(Properties.primaryPage, activity), activity);

        //sidebar
        activity.browserListView.setBackgroundColor(Properties.sidebarProp.sideBarColor);
        activity.favoritesListView.setBackgroundColor(Properties.sidebarProp.sideBarColor);
        // A transparent scrim stops the page behind an open drawer from being dimmed.
        activity.drawerLayout.setScrimColor(Color.TRANSPARENT);
        // Only the favorites list takes its width from SidebarSize; the browser tab list keeps its
        // layout width.
        activity.favoritesListView.getLayoutParams().width = Properties.sidebarProp.SidebarSize;
        activity.favoritesListView.setVerticalScrollBarEnabled(false);
        activity.browserListView.setVerticalScrollBarEnabled(false);

        // Tabs are rebuilt last, after the sidebar list that shows them has been styled.
        setupWebWindows(activity);
    }

    /**
     * Runs only when a browser page exists and webLayout has been inflated; it empties the tab
     * list and the web view holder before restoring, so calling it again does not duplicate tabs.
     */
    static void setupWebWindows(final MainActivity activity) {
        //webwindows
        if (Properties.browserLocation != -1 && activity.webLayout != null) {
            if (activity.webWindows != null) {
                activity.webWindows.clear();
            }
            ((ViewGroup) activity.webLayout.findViewById(R.id.webviewholder)).removeAllViews();
            // Reading saved state runs on a worker thread; the WebViews themselves are built in
            // UIRunner on the UI thread, as Android requires.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    final Bundle saved = new BundleManager(activity).restoreFromPreferences();
                    // Carries the bundle read on the worker thread into the Runnable posted to the
                    // UI thread.
                    class UIRunner implements Runnable {
                        private Bundle mainBundle;

                        UIRunner(Bundle bundle) {
                            mainBundle = bundle;
                        }

                        @Override
                        public void run() {

                            // Three cases: -1 when there is no bundle or no "numtabs" key, 0 when
                            // a session was saved with every tab closed, and a positive count when
                            // tabs are to be restored.
                            int nTabs = -1;
                            if (mainBundle != null) {
                                nTabs = mainBundle.getInt("numtabs", -1);
                            }
                            if (nTabs > 0) {
                                //restore the saved tabs
                                Log.d("LB", "RESTORING STATE");
                                // pos is the tab that was showing when saved, 0 by default; only
                                // that tab's view is placed in the holder, while every tab goes
                                // into webWindows.
                                int pos = mainBundle.getInt("tabnumber", 0);
                                // Tab i is read from the nested bundle keyed "WV" + i, so three
                                // tabs come from "WV0", "WV1" and "WV2".
                                for (int loop = 0; loop < nTabs; loop++) {
                                    CustomWebView wV = new CustomWebView(activity, "na");
                                    wV.restoreState(mainBundle.getBundle("WV" + loop));
                                    if (wV.getUrl() != null && wV.getUrl().startsWith("file:///android_asset/") && wV.getUrl().contains("home.html") && !wV.getUrl().equals(Properties.webpageProp.assetHomePage)) {
                                        //handle the case where the home page was changed in settings and instead
                                        //load original webview
                                        wV = new CustomWebView(activity, null);
                                    }
                                    activity.webWindows.add(wV);
                                    // Notifying inside the loop makes the sidebar list follow the
                                    // tab list as each tab is added.
                                    activity.browserListViewAdapter.notifyDataSetChanged();
                                }
                                ((ViewGroup) activity.webLayout.findViewById(R.id.webviewholder)).addView(activity.webWindows.get(pos));
                            } else if (nTabs == 0) {
                                // A saved empty session shows the no-tabs view instead of opening
                                // a blank tab.
                                activity.displayNoTabsView();
                            } else {
                                //check if we were opened via url
                                if (!("android.intent.action.WEB_SEARCH".equals(activity.getIntent().getAction()) || "android.intent.action.VIEW".equals(activity.getIntent().getAction()))) {
                                    // With no saved state, one blank tab is opened, unless the
                                    // launching intent is a WEB_SEARCH or VIEW action, in which
                                    // case no tab is added here.
                                    activity.webWindows.add(new CustomWebView(activity, null));
                                    ((ViewGroup) activity.webLayout.findViewById(R.id.webviewholder)).addView(activity.webWindows.get(0));
                                    activity.browserListViewAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    // Runs the tab rebuild on the UI thread once the worker has finished reading
                    // the bundle.
                    activity.runOnUiThread(new UIRunner(saved));
                }
            };

            Thread t = new Thread(r);
            t.start();
        }
    }

    /**
     * Can run again after settings change, so it first turns off the tinting and translucent flags
     * from any earlier call and then applies the current transparency options.
     */
    static void setupWindow(MainActivity activity) {
        //fullscreen
        if (Properties.appProp.fullscreen) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // getIdentifier returns 0 when the platform has no config_enableTranslucentDecor resource;
        // that 0 decides, together with the API level, whether tinting is attempted below.
        int id = activity.getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");

        // An existing manager is switched on, has both tints turned off and is switched off again,
        // so it stops tinting but stays assigned to tintManager.
        if (activity.tintManager != null) {
            activity.tintManager.setEnabled(true);
            activity.tintManager.setStatusBarTintEnabled(false);
            activity.tintManager.setNavigationBarTintEnabled(false);
            activity.tintManager.setEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Tinting applies only if one transparency option is on and the device either has the
        // translucent-decor resource or runs API 29 or higher.
        if ((Properties.appProp.transparentNav || Properties.appProp.transparentStatus) && (id != 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            if (Properties.appProp.transparentStatus) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // A new manager replaces any earlier one each time transparent status is on,
                    // taking its style from searchbarStyle.
                    activity.tintManager = new SystemBarTintManager(activity);
                    activity.tintManager.setEnabled(true);
                    activity.tintManager.setStyle(Properties.appProp.searchbarStyle);
                    // The status tint is hidden (alpha 0) on the home page when shouldHideOnHome
                    // holds, or in fullscreen; any other page gets a solid tint.
                    if ((Properties.primaryPage == Properties.homeLocation && Properties.appProp.shouldHideOnHome(activity)) || Properties.appProp.fullscreen) {
                        activity.tintManager.setStatusBarAlpha(0.f);
                    } else {
                        activity.tintManager.setStatusBarAlpha(1.0f);
                    }
                }
            }

            if (Properties.appProp.transparentNav) {
                // Reuses the manager from the status branch, or the disabled one left from an
                // earlier call, and re-enables it.
                if (activity.tintManager == null) {
                    activity.tintManager = new SystemBarTintManager(activity);
                }
                activity.tintManager.setEnabled(true);
                activity.tintManager.setNavigationBarTintEnabled(true);
                activity.tintManager.setNavigationBarTintColor(Properties.sidebarProp.sideBarColor);
                activity.tintManager.setNavigationBarAlpha(0.f);
            } else if (activity.tintManager != null && activity.tintManager.isEnabled()) {
                activity.tintManager.setNavigationBarTintEnabled(true);
                activity.tintManager.setNavigationBarAlpha(1.0f);
                activity.tintManager.setNavigationBarTintColor(Color.BLACK);
            }
        }

        // Asks for a stable layout so content insets do not jump when system bars show or hide.
        activity.rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        Tools.fitSystemWindows(activity.rootView, true);

        //lollipop transparent navigation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Properties.appProp.transparentNav) {
                // The earlier block sets tintManager only when the translucent-decor resource
                // exists or the API level is 29 or higher; the window colour below serves without it.
                if (activity.tintManager != null)
                    activity.tintManager.setNavigationBarAlpha(0f);
                // setNavigationBarColor only takes effect while the window draws its own
                // system-bar backgrounds, so this flag is added first.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
            } else {
                // Without transparent navigation the bar is set to opaque black, replacing a
                // transparent colour left by an earlier call.
                activity.getWindow().setNavigationBarColor(Color.BLACK);
            }
        }
    }

    /**
     * Search mode has priority: drawerMode 1 or 2, or a focused search bar, beats the page
     * position. With browserLocation 2, position 2, drawerMode 0 and an unfocused search bar, the
     * result is ACTIONBAR_BROWSER.
     */
    static int getActionBarType(int position, MainActivity activity) {
        if (MainActivity.drawerMode == 2 ||
                MainActivity.drawerMode == 1 ||
                activity.searchBar.isFocused()) {
            return ACTIONBAR_SEARCH;
        } else {
            if (position == Properties.browserLocation) {
                return ACTIONBAR_BROWSER;
            } else {
                return ACTIONBAR_NORMAL;
            }
        }
    }

    /**
     * Sets up the action bar for mode; apart from the normal-mode steps at the top, nothing
     * changes when mode equals actionBarNum, except when leaving or re-entering
     * ACTIONBAR_FAVORITE_SELECTED.
     */
    static void setUpActionBar(int mode, final MainActivity activity) {
        // These normal-mode steps run on every call, even when the bar is already in normal mode.
        if (mode == ACTIONBAR_NORMAL) {
            if (!activity.searchBar.isFocused()) {
                activity.drawerToggle.setDrawerIndicatorEnabled(true);
            }
            // The controls are shown only if the search was not requested from another page,
            // hideIfSetToHide returns false and they are hidden now.
            if (!activity.searchBar.wasRequestedFromOtherPage() && !activity.actionBarControls.hideIfSetToHide() && activity.actionBarControls.isHidden()) {
                activity.actionBarControls.show();
            }
        }

        // Coming from the favorite-selected bar always rebuilds; for mode 5 with actionBarNum 5
        // the favorites label is inflated again from the current pacPicked.
        boolean forceInvalidate = false;
        if (actionBarNum == ACTIONBAR_FAVORITE_SELECTED) {
            activity.invalidateOptionsMenu();
            forceInvalidate = true;
        }
        Log.d("LL", "ABT:" + mode + ",ABN:" + actionBarNum);
        if (mode != actionBarNum || forceInvalidate) {

            switch (mode) {
                case ACTIONBAR_BROWSER:
                    // The browser bar takes over the custom view, with the home-as-up button and
                    // drawer indicator turned off.
                    activity.clearDrawerMode();

                    activity.actionBar.setDisplayHomeAsUpEnabled(false);
                    activity.drawerToggle.setDrawerIndicatorEnabled(false);
                    activity.actionBar.setCustomView(activity.browserBar);

                    if (!activity.actionBarControls.hideIfSetToHide() && activity.actionBarControls.isHidden()) {
                        activity.actionBarControls.show();
                    }
                    break;
                // The label comes from MainActivity.pacPicked, so it must be set before this mode
                // is requested.
                case ACTIONBAR_FAVORITE_SELECTED:
                    if (activity.actionBarControls.isHidden()) {
                        activity.actionBarControls.show();
                    }

                    TextView favoritesTextView;
                    favoritesTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.favorites_bar, null);
                    favoritesTextView.setText(MainActivity.pacPicked.label);
                    // actionBarNum is updated here before invalidateOptionsMenu, as well as at the
                    // end of the method.
                    actionBarNum = mode;
                    activity.invalidateOptionsMenu();
                    activity.actionBar.setCustomView(favoritesTextView);
                    // Home-as-up is shown only while the sidebar is enabled.
                    if (!Properties.sidebarProp.disable) {
                        activity.actionBar.setDisplayHomeAsUpEnabled(true);

                    } else {
                        activity.actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                    if (!activity.drawerToggle.isDrawerIndicatorEnabled()) {
                        activity.drawerToggle.setDrawerIndicatorEnabled(true);
                    }
                    break;
                // Normal and favorites pages share one search-bar setup.
                case ACTIONBAR_NORMAL:
                case ACTIONBAR_FAVORITES:
                    Log.d("LL", "FAV/norm");
                    if (!Properties.sidebarProp.disable) {
                        activity.actionBar.setDisplayHomeAsUpEnabled(true);

                    } else {
                        activity.actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                    actionBarNum = mode;
                    activity.invalidateOptionsMenu();
                    if (!activity.drawerToggle.isDrawerIndicatorEnabled()) {
                        activity.drawerToggle.setDrawerIndicatorEnabled(true);
                    }
                    // The search bar is set as the custom view only when it is not already there.
                    if (activity.actionBar.getCustomView() != activity.searchBar) {
                        activity.actionBar.setCustomView(activity.searchBar);
                    }
                    // Paging and search input are enabled only off the browser page; on the
                    // browser page the search bar stays disabled.
                    if (activity.pager.getCurrentItem() != Properties.browserLocation) {
                        activity.pager.setPagingEnabled(true);
                        activity.searchBar.setEnabled(true);
                    } else {
                        activity.searchBar.setEnabled(false);
                    }
                    // With the sidebar disabled the home-as-up button is hidden at 297, and the
                    // search bar gets left padding of Properties.numtodp(20, activity) in its
                    // place.
                    if (Properties.sidebarProp.disable) {
                        activity.searchBar.setPadding(Properties.numtodp(20, activity), 0, 0, 0);
                    } else {
                        activity.searchBar.setPadding(0, 0, 0, 0);
                    }
                    break;

                // The clear icon appears as the up indicator because the drawer indicator is
                // turned off right after it is set.
                case ACTIONBAR_SEARCH:
                    activity.actionBar.setDisplayHomeAsUpEnabled(true);
                    activity.drawerToggle.setHomeAsUpIndicator(AppCompatResources.getDrawable(activity, androidx.appcompat.R.drawable.abc_ic_clear_material));
                    activity.drawerToggle.setDrawerIndicatorEnabled(false);
                    // The padding reset is posted to run 10 ms later instead of being applied at
                    // once.
                    activity.searchBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.searchBar.setPadding(0, 0, 0, 0);
                        }
                    }, 10);
                    break;
                // setUpFindBar has to run first: it installs the find view, and the lookup of
                // find_searchbar below reads it from getCustomView().
                case ACTIONBAR_FIND:
                    setUpFindBar(activity);

                    activity.actionBar.setDisplayHomeAsUpEnabled(true);
                    activity.actionBar.setHomeAsUpIndicator(androidx.appcompat.R.drawable.abc_ic_clear_material);
                    // Listeners are attached after the find view is installed, because they belong
                    // to that new view.
                    activity.setUpFindBarListeners();
                    TextView findSearchBar;
                    findSearchBar = (TextView) activity.actionBar.getCustomView().findViewById(R.id.find_searchbar);
                    findSearchBar.requestFocus();
                    MainActivity.imm.showSoftInput(findSearchBar, InputMethodManager.SHOW_IMPLICIT);

                    break;
                // When shouldHideOnHome holds, the bar is left unchanged, yet actionBarNum still
                // becomes ACTIONBAR_TRASH at 357.
                case ACTIONBAR_TRASH:
                    if (!Properties.appProp.shouldHideOnHome(activity)) {
                        activity.actionBar.setDisplayHomeAsUpEnabled(false);

                        activity.actionBarControls.show();
                        RelativeLayout can = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.trash_bar, null);
                        ((ImageView) can.findViewById(R.id.trash_can)).setColorFilter(activity.getResources().getColor(R.color.holo_red_light));
                        activity.actionBar.setCustomView(can);

                        activity.invalidateOptionsMenu();
                    }
                    break;
            }

            // Recorded even when the switch changed nothing, for example for the trash mode
            // skipped at 344 or a mode with no case.
            actionBarNum = mode;
        }
    }

    /**
     * Each step runs only if it has not been done yet, so repeated calls add no second footer and
     * create no second adapter.
     */
    static void advancedSetup(MainActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (Properties.browserLocation != -1) {
                // webLayout is inflated once with no parent and kept for later calls.
                if (activity.webLayout == null) {
                    activity.webLayout = (WebLayoutView) activity.getLayoutInflater().inflate(R.layout.page_web, null);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The footer is added before setAdapter; on older ListView versions footers
                    // must be added before an adapter is set.
                    if (activity.browserListView.getFooterViewsCount() == 0) {
                        activity.browserListView.addFooterView(newBrowserFooter(activity));
                    }
                    if (activity.browserListViewAdapter == null) {
                        activity.browserListViewAdapter = new BrowserTabsAdapter(activity);
                    }
                    if (activity.browserListView.getAdapter() == null) {
                        activity.browserListView.setAdapter(activity.browserListViewAdapter);
                    }
                }
            }
        }
    }

    /**
     * Adds one blank tab only when a browser page exists and the tab list is empty; webLayout and
     * webWindows must already exist.
     */
    static void advancedSetupWeb(MainActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The holder is emptied before the new tab's view goes in, so it shows only that tab.
            if (Properties.browserLocation != -1 && activity.webWindows.size() == 0) {
                activity.webWindows.add(new CustomWebView(activity, null));
                ((LinearLayout) activity.webLayout.findViewById(R.id.webviewholder)).removeAllViews();
                ((LinearLayout) activity.webLayout.findViewById(R.id.webviewholder)).addView(activity.webWindows.get(0));
            }
        }
    }

    /**
     * Styles all seven footer entries. It works on any footer built from web_sidebar_footer, so it
     * can restyle one already in the list; each entry's parent is cast to CardView.
     */
    static void colorBrowserFooter(LinearLayout v) {
        int txtColor = Properties.sidebarProp.sideBarTextColor;
        ((TextView) v.findViewById(R.id.browser_open_bookmarks)).setTextColor(txtColor);
        ((TextView) v.findViewById(R.id.browser_home)).setTextColor(txtColor);
        ((TextView) v.findViewById(R.id.browser_share)).setTextColor(txtColor);
        ((TextView) v.findViewById(R.id.browser_find_on_page)).setTextColor(txtColor);
        ((TextView) v.findViewById(R.id.browser_set_home)).setTextColor(txtColor);
        ((TextView) v.findViewById(R.id.browser_lock_page)).setTextColor(txtColor);
        ((TextView) v.findViewById(R.id.browser_toggle_desktop)).setTextColor(txtColor);

        // Cards take iconBackgroundColor when icon backgrounds are on; otherwise they are made
        // transparent, clearing any colour from an earlier call.
        if (Properties.sidebarProp.iconBackground) {
            ((CardView) v.findViewById(R.id.browser_open_bookmarks).getParent()).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
            ((CardView) v.findViewById(R.id.browser_home).getParent()).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
            ((CardView) v.findViewById(R.id.browser_share).getParent()).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
            ((CardView) v.findViewById(R.id.browser_find_on_page).getParent()).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
            ((CardView) v.findViewById(R.id.browser_set_home).getParent()).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
            ((CardView) v.findViewById(R.id.browser_lock_page).getParent()).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
            ((CardView) v.findViewById(R.id.browser_toggle_desktop).getParent()).setCardBackgroundColor(Properties.sidebarProp.iconBackgroundColor);
        } else {
            ((CardView) v.findViewById(R.id.browser_open_bookmarks).getParent()).setCardBackgroundColor(Color.TRANSPARENT);
            ((CardView) v.findViewById(R.id.browser_home).getParent()).setCardBackgroundColor(Color.TRANSPARENT);
            ((CardView) v.findViewById(R.id.browser_share).getParent()).setCardBackgroundColor(Color.TRANSPARENT);
            ((CardView) v.findViewById(R.id.browser_find_on_page).getParent()).setCardBackgroundColor(Color.TRANSPARENT);
            ((CardView) v.findViewById(R.id.browser_set_home).getParent()).setCardBackgroundColor(Color.TRANSPARENT);
            ((CardView) v.findViewById(R.id.browser_lock_page).getParent()).setCardBackgroundColor(Color.TRANSPARENT);
            ((CardView) v.findViewById(R.id.browser_toggle_desktop).getParent()).setCardBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Inflates the footer with no parent; the caller adds it to browserListView.
     */
    private static LinearLayout newBrowserFooter(final MainActivity activity) {
        LinearLayout browserFooter = (LinearLayout) (activity.getLayoutInflater().inflate(R.layout.web_sidebar_footer, null));

        colorBrowserFooter(browserFooter);

        return browserFooter;
    }

    /**
     * Called only from the ACTIONBAR_FIND case, which then attaches listeners and focuses the
     * field.
     */
    private static void setUpFindBar(MainActivity activity) {
        activity.actionBarControls.showNew();
        // Locks the controls while finding; dismissFindBar unlocks them at the end.
        activity.actionBarControls.lock(true);

        View v;
        v = activity.getLayoutInflater().inflate(R.layout.browser_bar_find_mode, null);
        ImageView backdropV = (ImageView) v.findViewById(R.id.backdrop);
        RelativeLayout.LayoutParams fakeBackdropLp;
        fakeBackdropLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Properties.numtodp(3, activity));
        fakeBackdropLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // SRC mode replaces the backdrop pixels with urlBarColor, alpha included, and the find
        // field's own background is made invisible so the backdrop shows through.
        if (Properties.webpageProp.showBackdrop) {
            backdropV.setColorFilter(Properties.webpageProp.urlBarColor, PorterDuff.Mode.SRC);

            v.findViewById(R.id.find_searchbar).getBackground().setAlpha(0);
        } else {
            // Without a backdrop, CLEAR blanks the image and the field's background is made fully
            // opaque.
            backdropV.setColorFilter(0, PorterDuff.Mode.CLEAR);
            v.findViewById(R.id.find_searchbar).getBackground().setAlpha(255);
        }

        activity.actionBar.setCustomView(v);
    }

    /**
     * Reverses the find mode: clears matches, puts the page address back into the browser bar,
     * hides the keyboard and returns to browser mode.
     */
    static void dismissFindBar(MainActivity activity) {
        activity.actionBar.setHomeAsUpIndicator(null);
        // Requires webLayout to hold a CustomWebView with id browser_page.
        CustomWebView webView = (CustomWebView) activity.webLayout.findViewById(R.id.browser_page);

        webView.clearMatches();

        if (webView.getUrl() != null && webView.getUrl().startsWith("file:///android_asset/")) {
            ((TextView) activity.browserBar.findViewById(R.id.browser_searchbar)).setText("");
        } else if (webView.getUrl() != null) {
            ((EditText) activity.browserBar.findViewById(R.id.browser_searchbar)).setText(webView.getUrl().replace("http://", "").replace("https://", ""));
        } else {
            ((EditText) activity.browserBar.findViewById(R.id.browser_searchbar)).setText("");
        }
        // The suggestion adapter is attached again unless suggestions are disabled in settings.
        if (!Properties.webpageProp.disablesuggestions) {
            ((AutoCompleteTextView) activity.browserBar.findViewById(R.id.browser_searchbar)).setAdapter(new BrowserBarAdapter(activity));
        }

        // The keyboard is hidden and focus cleared while the find view is still the custom view;
        // after setUpActionBar installs browserBar, getCustomView() no longer holds
        // find_searchbar.
        MainActivity.imm.hideSoftInputFromWindow(activity.actionBar.getCustomView().findViewById(R.id.find_searchbar).getWindowToken(), 0);
        activity.actionBar.getCustomView().findViewById(R.id.find_searchbar).clearFocus();
        // actionBarNum is ACTIONBAR_FIND at this point, so browser mode counts as a change and is
        // rebuilt.
        setUpActionBar(ACTIONBAR_BROWSER, activity);

        // Releases the lock taken in setUpFindBar; it runs last, after browser mode is back in
        // place.
        activity.actionBarControls.lock(false);
    }


}
