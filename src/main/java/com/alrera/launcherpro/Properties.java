/*
 * Keeps the launcher's settings in static fields, mostly inside eight final holder objects, so any
 * class can read them without a Context. updatePreferences fills the settings fields from the
 * default SharedPreferences; until it runs they hold Java defaults such as false, 0, null and
 * '\0'. loadPages is shared by updatePreferences and initPageDefaults and derives the page count
 * and start page from the three stored screen locations. Sizes kept in dp are turned into pixels
 * through numtodp, while list settings kept as strings are parsed by listInt or cut to one
 * character by firstChar.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.alrera.launcher.R;

import java.util.logging.Logger;

/**
 * Static copy of the user's settings. updatePreferences refreshes every field from the default
 * SharedPreferences; sizes read in dp are stored in pixels.
 */
public class Properties
{
    /**
     * A compile-time constant, so code guarded by it can be dropped from the build while it is
     * false.
     */
    public static final boolean DEBUG = false;
    public static final Logger logger = Logger.getLogger("LucidLauncher");

    /** Purchase check; nothing in the app sets it. */
    public static boolean appVerified = false;

    /** Pager index of each screen, -1 when the screen is removed. */
    public static int drawerLocation;
    public static int homeLocation;
    public static int browserLocation;
    /** Number of screens present in the main pager. */
    public static int NumPages;
    /** Pager index of the start screen, and its key: 'd', 'h' or 'b'. */
    public static int primaryPage;
    /**
     * This is the raw stored character; in loadPages any character other than 'd' or 'b' selects
     * the home screen.
     */
    public static char primaryPageKey;
    /** Action bar height in px. */
    public static int ActionbarSize;

    /**
     * These are final and never replaced. updatePreferences writes into these same objects, so a
     * reference kept elsewhere sees the new values after each refresh.
     */
    public static final AppProp appProp = new AppProp();
    public static final GridProp gridProp = new GridProp();
    public static final HomePageProp homePageProp = new HomePageProp();
    public static final FolderProp folderProp = new FolderProp();
    public static final SidebarProp sidebarProp = new SidebarProp();
    public static final WebpageProp webpageProp = new WebpageProp();
    public static final Controls controls = new Controls();
    public static final Showcase showcase = new Showcase();

    public static class AppProp
    {
        public boolean hideSearchbarHome;
        public boolean hideSearchbarDrawer;
        public boolean hideSearchbarBrowser;
        public boolean hideSearchbarLandscape;
        public boolean fullscreen;
        public boolean transparentNav;
        public boolean transparentStatus;
        /**
         * An ARGB colour. With bar style 2, SystemBarTintManager.setStyle also uses it as the
         * status bar tint.
         */
        public int actionBarColor;
        public int actionBarItemColor;
        /** 0 flat, 1 floating with shadow, 2 joined to the status bar. */
        public int searchbarStyle;
        public boolean searchCorners;
        public char fontSize;
        public boolean boldSearchText;
        public String searchText;
        /** 0 unspecified, 1 portrait, 2 landscape. */
        public int orientation;
        /** PagerAnimation type; 12 is none. */
        public int pageTransformation;
        public boolean darkTheme;
        public boolean showUnread;

        /**
         * True when the search bar stays hidden on the home screen in the activity's current
         * orientation.
         */
        public boolean shouldHideOnHome(MainActivity a)
        {
            return hideSearchbarHome || (hideSearchbarLandscape && a.orientationValue == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    public static class GridProp
    {
        /** 'g' grid or 'l' list. */
        public char style;
        /**
         * A column count rather than pixels; the default is 4.
         */
        public int numColumns;
        /**
         * This field and the next two are stored in dp and converted to pixels on load.
         */
        public int verticalSpacing;
        public int iconSize;
        public int iconPadding;
        public boolean showLabel;
        public int labelColor;
        public char fontSize;
        public boolean boldLabels;
        /** 0 by name, 1 by name descending, 2 by usage, 3 newest installed first. */
        public int sortMethod;
        public boolean searchContacts;
        public boolean searchPackages;
        public boolean searchHiddenApps;
        public boolean firstLetterSearch;
        public boolean disableNewAppGlow;
        /** Apps put in a drawer folder leave the drawer list. */
        public boolean autoHide;
    }

    public static class HomePageProp
    {
        public int iconSize;
        public boolean showLabel;
        public boolean showShortcutLabel;
        public boolean gridSnap;
        public boolean widgetGridSnap;
        public int widgetPadding;
        public int numHomePages;
        /** One grid for both orientations. */
        public boolean globalSetup;
        /**
         * The global pair and both per-orientation pairs are all loaded, whatever globalSetup
         * says.
         */
        public int numColumnsGlobal;
        public int numRowsGlobal;
        public int numColumnsPort;
        public int numRowsPort;
        public int numColumnsLand;
        public int numRowsLand;
        public int pageTransformation;
        public int defaultPage;
        /** Folder styles 0..4: circle, square, triangle, circle stack, circle film. */
        public final int numFolderStyles = 5;
    }

    public static class FolderProp
    {
        public int folderStyle;
        /**
         * An ARGB colour. getFolderPreview paints it over the folder shape with SRC_IN, so the
         * shape's outline is kept.
         */
        public int foldercolor;
        public int folderlabelcolor;
        /** 0 full screen, 1 bottom sheet, 2 centred card. */
        public int foldermode;
        public int numColumns;
        public int iconSize;
        public char fontSize;
        /** Label colours follow the theme instead of folderlabelcolor. */
        public boolean autoColor;
        public boolean bold;
    }

    public static class SidebarProp
    {
        public boolean disable;
        public int sideBarColor;
        public int sideBarTextColor;
        /** Width of the favourites sidebar in px. */
        public int SidebarSize;
        public boolean iconBackground;
        public int iconBackgroundColor;
    }

    public static class WebpageProp
    {
        public int urlBarColor;
        public boolean showBackdrop;
        public boolean disablesuggestions;
        /** Start page of a new tab: the page set as home ("browserhome"), else the bundled page for the search engine. */
        public String assetHomePage;
    }

    public static class Controls
    {
        /** Blocks drags on the home screen; toggled at run time. */
        public boolean lockDesktop;
    }

    public static class Showcase
    {
        public boolean showcasedMain;
    }

    /**
     * Despite the parameter name, the result is in pixels: dp times display density, rounded to
     * the nearest integer. For example, 56 at density 2.625 gives 147.
     */
    public static int numtodp(int dp, Context c)
    {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    private static char firstChar(SharedPreferences p, String key, String def)
    {
        String s = p.getString(key, def);
        // An empty stored string falls back to the first character of def, so def must not be
        // empty or charAt throws.
        return s.length() > 0 ? s.charAt(0) : def.charAt(0);
    }

    private static int listInt(SharedPreferences p, String key, String def)
    {
        // List preferences store numbers as strings. A non-numeric stored value throws
        // NumberFormatException, which neither this method nor updatePreferences catches.
        return Integer.parseInt(p.getString(key, def));
    }

    private static void loadPages(SharedPreferences p)
    {
        drawerLocation = p.getInt("drawerLocation", 0);
        homeLocation = p.getInt("homeLocation", 1);
        browserLocation = p.getInt("browserLocation", 2);
        // Each location of -1 drops a screen. For example, drawer 0, home 1 and browser -1 give 2
        // pages.
        NumPages = (drawerLocation != -1 ? 1 : 0) + (homeLocation != -1 ? 1 : 0) + (browserLocation != -1 ? 1 : 0);
        primaryPageKey = firstChar(p, "primarypage", "h");
        primaryPage = primaryPageKey == 'd' ? drawerLocation : primaryPageKey == 'b' ? browserLocation : homeLocation;
        // A removed start screen falls back to home, or to the drawer when home is gone too.
        if (primaryPage == -1)
        {
            // If home and drawer are both -1, the result stays -1.
            primaryPage = homeLocation != -1 ? homeLocation : drawerLocation;
        }
    }

    /**
     * Reads the page layout when the launcher may not be running, and returns the name of the
     * start screen the wallpaper position is set for.
     */
    public static String initPageDefaults(Context c)
    {
        // This writes the same static page fields that updatePreferences fills, so it also
        // refreshes them for a running launcher.
        loadPages(PreferenceManager.getDefaultSharedPreferences(c));
        // The checks run drawer first, then browser, and home otherwise. When primaryPage is -1
        // and the drawer is also removed, the first test matches and the drawer's name is
        // returned.
        if (primaryPage == drawerLocation)
        {
            return c.getString(R.string.app_drawer);
        }
        if (primaryPage == browserLocation)
        {
            return c.getString(R.string.browser);
        }
        return c.getString(R.string.home_screen);
    }

    public static void updatePreferences(MainActivity a)
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        loadPages(p);
        // The dimension resource is already in pixels, so numtodp is not applied.
        ActionbarSize = a.getResources().getDimensionPixelSize(R.dimen.actionBarSize);

        appProp.hideSearchbarHome = p.getBoolean("hidesearchbarhome", false);
        appProp.hideSearchbarLandscape = p.getBoolean("hidesearchbarlandscape", false);
        appProp.hideSearchbarDrawer = p.getBoolean("hidesearchbardrawer", false);
        appProp.hideSearchbarBrowser = p.getBoolean("hidesearchbarbrowser", false);
        appProp.fullscreen = p.getBoolean("fullscreen", false);
        appProp.transparentNav = p.getBoolean("transparentnav", false);
        appProp.transparentStatus = p.getBoolean("transparentstatus", false);
        appProp.actionBarColor = p.getInt("actionbarcolor", 0xff37474f);
        appProp.actionBarItemColor = p.getInt("actionbaritemcolor", 0xffffffff);
        // The "searchshadow" key holds the search bar style index.
        appProp.searchbarStyle = listInt(p, "searchshadow", "0");
        appProp.searchCorners = p.getBoolean("searchcorners", false);
        appProp.fontSize = firstChar(p, "searchfont", "m");
        appProp.boldSearchText = p.getBoolean("boldsearch", false);
        // The default comes from a string resource, so it follows the device language until the
        // user sets a text.
        appProp.searchText = p.getString("searchtext", a.getString(R.string.pref_searchtext_default));
        appProp.orientation = listInt(p, "orientation", "0");
        appProp.pageTransformation = listInt(p, "pagetransformation", "12");
        appProp.darkTheme = p.getBoolean("holodark", false);
        appProp.showUnread = p.getBoolean("unreadsupport", false);

        // 'g' (grid) is the default when the setting is absent or empty.
        gridProp.style = firstChar(p, "drawerstyle", "g");
        gridProp.numColumns = p.getInt("numcolumns", 4);
        gridProp.verticalSpacing = numtodp(p.getInt("verticalspacing", 8), a);
        gridProp.iconSize = numtodp(p.getInt("iconsize", 56), a);
        gridProp.iconPadding = numtodp(p.getInt("iconpadding", 6), a);
        gridProp.showLabel = p.getBoolean("showlabels", true);
        gridProp.labelColor = p.getInt("drawerlabelcolor", 0xffffffff);
        gridProp.fontSize = firstChar(p, "drawerfont", "s");
        gridProp.boldLabels = p.getBoolean("drawerboldlabels", false);
        gridProp.sortMethod = listInt(p, "sortmethod", "0");
        gridProp.searchContacts = p.getBoolean("searchcontacts", false);
        gridProp.searchPackages = p.getBoolean("searchpackages", false);
        gridProp.searchHiddenApps = p.getBoolean("searchhidden", false);
        gridProp.firstLetterSearch = p.getBoolean("firstlettersearch", false);
        gridProp.disableNewAppGlow = p.getBoolean("disablenewappglow", false);
        gridProp.autoHide = p.getBoolean("autohide", false);

        // Orientation is read at call time; after a rotation, the other scale applies only once
        // this method runs again.
        boolean landscape = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int scale = landscape ? p.getInt("iconscalelandscape", 100) : p.getInt("iconscaleportrait", 100);
        // The size is converted first, then scaled with integer arithmetic. For example, 56 dp at
        // density 2 is 112 px, and a 75 percent scale gives 112*75/100 = 84.
        homePageProp.iconSize = numtodp(p.getInt("homeiconsize", 56), a) * scale / 100;
        homePageProp.showLabel = p.getBoolean("showlabelsonhome", true);
        homePageProp.showShortcutLabel = p.getBoolean("showshortcutlabelsonhome", true);
        homePageProp.gridSnap = p.getBoolean("gridsnap", true);
        homePageProp.widgetGridSnap = p.getBoolean("widgetgridsnap", true);
        homePageProp.widgetPadding = numtodp(p.getInt("widgetpadding", 8), a);
        homePageProp.numHomePages = p.getInt("homenumpages", 3);
        // Stored under "homematchlayout" and true by default, so one grid is used unless the user
        // splits the layouts.
        homePageProp.globalSetup = p.getBoolean("homematchlayout", true);
        homePageProp.numColumnsGlobal = p.getInt("homecols", 5);
        homePageProp.numRowsGlobal = p.getInt("homerows", 6);
        homePageProp.numColumnsPort = p.getInt("homeportcols", 5);
        homePageProp.numRowsPort = p.getInt("homeportrows", 6);
        homePageProp.numColumnsLand = p.getInt("homelandcols", 8);
        homePageProp.numRowsLand = p.getInt("homelandrows", 4);
        homePageProp.pageTransformation = listInt(p, "homepagetransformation", "12");
        homePageProp.defaultPage = p.getInt("defaultpage", 0);

        folderProp.folderStyle = p.getInt("folderstyle", 0);
        // The default has alpha 0xf0, so folders are slightly see-through unless the colour is
        // changed.
        folderProp.foldercolor = p.getInt("foldercolor", 0xf078909c);
        folderProp.folderlabelcolor = p.getInt("folderlabelcolor", 0xffffffff);
        folderProp.foldermode = listInt(p, "foldermode", "2");
        folderProp.numColumns = p.getInt("foldercolumns", 4);
        folderProp.iconSize = numtodp(p.getInt("foldericonsize", 64), a);
        folderProp.fontSize = firstChar(p, "folderfont", "s");
        folderProp.autoColor = p.getBoolean("folderautocolor", true);
        folderProp.bold = p.getBoolean("folderboldlabels", false);

        // Stored under "hidefavorites": true turns the sidebar off.
        sidebarProp.disable = p.getBoolean("hidefavorites", false);
        sidebarProp.sideBarColor = p.getInt("sidebarcolor", 0xe6263238);
        sidebarProp.sideBarTextColor = p.getInt("sidebartextcolor", 0xffffffff);
        // Icon size plus padding on each side, summed in dp and converted once. For example, 48 +
        // 2*8 = 64 dp, which is 128 px at density 2.
        sidebarProp.SidebarSize = numtodp(p.getInt("sidebariconsize", 48) + 2 * p.getInt("sidebariconpadding", 8), a);
        sidebarProp.iconBackground = p.getBoolean("fav_bg", false);
        sidebarProp.iconBackgroundColor = p.getInt("fav_bgcolor", 0x33ffffff);

        webpageProp.urlBarColor = p.getInt("urlbarcolor", 0xe6ffffff);
        webpageProp.showBackdrop = p.getBoolean("showbrowserbackdrop", true);
        webpageProp.disablesuggestions = p.getBoolean("disablesuggestions", false);
        // The fallback string is built on every call, so "setsearchengine" is read even when
        // "browserhome" is set. Its value becomes the engine query parameter of the bundled page.
        webpageProp.assetHomePage = p.getString("browserhome", "file:///android_asset/home.html?engine=" + p.getString("setsearchengine", "google"));

        showcase.showcasedMain = p.getBoolean("showcasedMain", false);
    }
}
