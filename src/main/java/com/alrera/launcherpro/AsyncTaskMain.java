/*
 * Gathers and sorts the installed apps off the UI thread, and on the first run sizes the home grid
 * and seeds default home pages and favorites. doInBackground fills MainActivity.pacs and clears
 * gettingApps. While the grid_int preference is unset, it derives portrait and landscape rows and
 * columns from the display. Then, when no page 0 is saved and globalSetup is on, it groups known
 * package names into three pages and adds some apps to favorites. onPostExecute, on the UI thread,
 * applies wallpaper size and page transformers, refreshes home pages and favorites when flagged,
 * and starts AsyncTaskHome, which waits on the state set here.
 */
package com.alrera.launcherpro;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import com.alrera.launcher.R;

import java.util.ArrayList;

import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

import tools.SortTool;

class AsyncTaskMain extends AsyncTask<Void, Void, Void> {
    private MainActivity activity;

    /**
     * Set in doInBackground and read later in onPostExecute. reSetupHome is true when the main
     * showcase has not been shown yet, and invalidateFavorites when any app was added to favorites
     * during seeding.
     */
    private boolean reSetupHome = false;
    private boolean invalidateFavorites = false;

    AsyncTaskMain(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (Properties.DEBUG) {
            Properties.logger.info("AsyncTaskMain started");
        }

        // Skips all gathering when RecieverService holds a different activity. A null holder
        // counts as current, so a first start still loads apps.
        if (RecieverService.getActivity() != null && !activity.equals(RecieverService.getActivity())) {
            if (Properties.DEBUG) {
                Properties.logger.info("no apps gathered due to bad activity");
            }

        } else {

            if (!Properties.showcase.showcasedMain) {
                reSetupHome = true;
            }

            activity.getAllInstalledApplications();

            // gettingApps is cleared only after sorting, so anything waiting on that flag, as
            // AsyncTaskHome does, gets the sorted list.
            SortTool.sortStringExchange(MainActivity.pacs);

            MainActivity.gettingApps = false;

            // grid_int is written true below, so the grid sizing and default-page seeding run only
            // while the preference store lacks that flag.
            if (!MainActivity.globalPrefs.getBoolean("grid_int", false)) {

                int actionSize = activity.getResources().getDimensionPixelSize(R.dimen.actionBarSize);
                Point point = new Point();
                point.x = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                point.y = activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
                SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();

                // appSize is the row height: iconSize plus numtodp(10, activity). Column width is
                // iconSize alone.
                int appSize = Properties.homePageProp.iconSize + Properties.numtodp(10, activity);
                int iconSize = Properties.homePageProp.iconSize;

                // Axes swap with orientation, and integer division drops remainders. Example: a
                // 1080x1920 portrait display, iconSize 120, actionSize 168 and appSize 150 give 9
                // portrait columns and (1920+168)/150 = 13 rows, then 1920/120 = 16 landscape
                // columns and (1080+168)/150 = 8 rows.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //set up for portrait mode as default

                    Properties.homePageProp.numColumnsPort = point.x / iconSize;
                    Properties.homePageProp.numRowsPort = (point.y + actionSize) / appSize;


                    editor.putInt("homeportrows", Properties.homePageProp.numRowsPort);
                    editor.putInt("homeportcols", Properties.homePageProp.numColumnsPort);

                    Properties.homePageProp.numColumnsLand = point.y / iconSize;
                    Properties.homePageProp.numRowsLand = (point.x + actionSize) / appSize;

                    editor.putInt("homelandrows", Properties.homePageProp.numRowsLand);
                    editor.putInt("homelandcols", Properties.homePageProp.numColumnsLand);

                } else { //else set up default to landscape mode

                    // Same formulas as the portrait branch, but here x is the landscape width, so
                    // the landscape values come straight from x and y and the portrait ones from
                    // the swapped axes.
                    Properties.homePageProp.numColumnsLand = point.x / iconSize;
                    Properties.homePageProp.numRowsLand = (point.y + actionSize) / appSize;

                    editor.putInt("homelandrows", Properties.homePageProp.numRowsLand);
                    editor.putInt("homelandcols", Properties.homePageProp.numColumnsLand);


                    Properties.homePageProp.numColumnsPort = point.y / iconSize;
                    Properties.homePageProp.numRowsPort = (point.x + actionSize) / appSize;

                    editor.putInt("homeportrows", Properties.homePageProp.numRowsPort);
                    editor.putInt("homeportcols", Properties.homePageProp.numColumnsPort);

                }

                editor.putBoolean("grid_int", true);
                editor.apply();

                // Only page 0 in the current orientation is loaded. If it exists, no defaults are
                // written, while grid_int stays set either way, so seeding is never retried.
                HomeSerializable home = SerializerTools.loadHomeSerializable(0, activity.getOrientationString(true), activity);


                // Local list searched by appName. contains and remove scan linearly; remove drops
                // only the first match and breaks at once, which also stops the for-each loop from
                // continuing over a list it just changed.
                class HomeApps {
                    ArrayList<HomeSerializableApp> appsToAddHome = new ArrayList<>();

                    void add(HomeSerializableApp app) {
                        appsToAddHome.add(app);
                    }

                    int size() {
                        return appsToAddHome.size();
                    }

                    HomeSerializableApp get(int i) {
                        return appsToAddHome.get(i);
                    }

                    void remove(String name) {
                        for (HomeSerializableApp app : appsToAddHome) {
                            if (app.appName.equals(name)) {
                                appsToAddHome.remove(app);
                                break;
                            }
                        }
                    }

                    boolean contains(String name) {
                        for (HomeSerializableApp app : appsToAddHome) {
                            if (app.appName.equals(name)) {
                                return true;
                            }
                        }

                        return false;
                    }
                }

                HomeApps commonApps = new HomeApps();
                HomeApps mediaApps = new HomeApps();
                HomeApps toolApps = new HomeApps();


                if (home == null && Properties.homePageProp.globalSetup) {
                    int count = 0;
                    for (int i = 0; i < MainActivity.pacs.size(); i++) {
                        Pac pac = MainActivity.pacs.get(i);

                        // Because && binds tighter than ||, the cpName "photo" check applies only
                        // to the com.google.android.apps.plus name. Every other name matches on
                        // package name alone.
                        if (pac.name.equals("com.android.mms") || pac.name.equals("com.android.dialer") || pac.name.equals("com.android.vending")
                                || pac.name.equals("com.android.chrome") || pac.name.equals("com.android.email") || pac.name.equals("com.google.android.gm")
                                || pac.name.equals("com.google.android.apps.inbox") || pac.name.equals("com.google.android.talk")
                                || pac.name.equals("com.google.android.apps.plus") && !pac.cpName.toLowerCase().contains("photo")
                                || pac.name.equals("com.android.contacts") || pac.name.equals("com.android.phone")) {

                            HomeSerializableApp homeSerial = new HomeSerializableApp();
                            homeSerial.appLabel = pac.label;
                            homeSerial.appName = pac.name;
                            homeSerial.cpAppName = pac.cpName;
                            commonApps.add(homeSerial);
                        }

                        if (pac.name.equals("com.cyanogenmod.snap") || pac.name.equals("com.android.gallery3d") || pac.name.equals("com.andrew.apollo") || pac.name.equals("com.sec.android.app.camera")
                                || pac.name.equals("com.google.android.youtube") || pac.name.equals("com.google.android.apps.photos") || pac.name.equals("com.android.camera")
                                || pac.name.equals("com.gionee.gallery") || pac.name.equals("com.cyanogenmod.snap")
                                || pac.name.equals("com.google.android.music")) {

                            HomeSerializableApp homeSerial = new HomeSerializableApp();
                            homeSerial.appLabel = pac.label;
                            homeSerial.appName = pac.name;
                            homeSerial.cpAppName = pac.cpName;
                            mediaApps.add(homeSerial);
                        }

                        if (pac.name.equals("com.android.calculator2") || pac.name.equals("com.android.calendar") || pac.name.equals("com.google.android.calendar")
                                || pac.name.equals("com.android.deskclock") || pac.name.equals("com.android.settings") || pac.name.equals("com.gionee.note")
                                || pac.name.equals("com.cyanogenmod.filemanager") || pac.name.equals("com.sec.android.app.popupcalculator")
                                || pac.name.equals("com.sec.android.app.clockpackage")) {

                            HomeSerializableApp homeSerial = new HomeSerializableApp();
                            homeSerial.appLabel = pac.label;
                            homeSerial.appName = pac.name;
                            homeSerial.cpAppName = pac.cpName;
                            toolApps.add(homeSerial);
                        }

                        // pacPicked is set just before each popupAddToFavorites call. count
                        // tallies these picks so that they share the limit of seven applied in the
                        // next loop.
                        if (pac.name.equals("com.android.vending")) {
                            count++;

                            MainActivity.pacPicked = MainActivity.pacs.get(i);
                            LauncherHandler.popupAddToFavorites(activity);

                            invalidateFavorites = true;

                        }
                    }

                    // Adds to favorites each package whose name contains com.google and whose
                    // cpName lacks "settings", while count is below 7. Earlier picks count too:
                    // one earlier pick leaves room for six more.
                    for (int i = 0; i < MainActivity.pacs.size(); i++) {
                        Pac pac = MainActivity.pacs.get(i);

                        if (count < 7) {//limit of 7 google apps

                            if (pac.name.contains("com.google") && !pac.cpName.contains("settings")) {
                                count++;

                                MainActivity.pacPicked = MainActivity.pacs.get(i);
                                LauncherHandler.popupAddToFavorites(activity);

                                invalidateFavorites = true;
                            }

                        }
                    }

                    // When a generic email or calendar package sits beside an alternative one, the
                    // generic entry is dropped so that role fills one slot.
                    if (commonApps.contains("com.android.email") && (commonApps.contains("com.google.android.gm") || commonApps.contains("com.google.android.apps.inbox"))) {
                        commonApps.remove("com.android.email");
                    }

                    if (toolApps.contains("com.android.calendar") && toolApps.contains("com.google.android.calendar")) {
                        toolApps.remove("com.android.calendar");
                    }

                    //first four apps go in row 4, the next four in row 3
                    HomeSerializable commonHome = new HomeSerializable();
                    commonHome.apps = new HomeAppList();
                    // Indices 0 to 3 get setGridLocation(i, 4), indices 4 to 7 get (i - 4, 3), and
                    // the loop breaks at index 8. Example: six apps go to (0,4), (1,4), (2,4),
                    // (3,4), (0,3) and (1,3); a ninth app would be dropped.
                    for (int i = 0; i < commonApps.size(); i++) {
                        if (i < 4) {
                            commonApps.get(i).setGridLocation(i, 4);
                            commonHome.apps.add(commonApps.get(i));
                        } else if (commonApps.size() > 4 && i < 8) {
                            commonApps.get(i).setGridLocation(i - 4, 3);
                            commonHome.apps.add(commonApps.get(i));
                        } else {
                            break;
                        }
                    }

                    // Pages 0, 1 and 2 take the common, media and tool groups, each saved under
                    // the current orientation string. An empty group still saves an empty page.
                    SerializerTools.serializeHome(0, commonHome, activity.getOrientationString(true), activity);

                    HomeSerializable mediaHome = new HomeSerializable();
                    mediaHome.apps = new HomeAppList();
                    // Same placement as the common page, saved as page 1.
                    for (int i = 0; i < mediaApps.size(); i++) {
                        if (i < 4) {
                            mediaApps.get(i).setGridLocation(i, 4);
                            mediaHome.apps.add(mediaApps.get(i));
                        } else if (mediaApps.size() > 4 && i < 8) {
                            mediaApps.get(i).setGridLocation(i - 4, 3);
                            mediaHome.apps.add(mediaApps.get(i));
                        } else {
                            break;
                        }
                    }

                    SerializerTools.serializeHome(1, mediaHome, activity.getOrientationString(true), activity);

                    HomeSerializable toolsHome = new HomeSerializable();
                    toolsHome.apps = new HomeAppList();
                    // Same placement again, saved as page 2.
                    for (int i = 0; i < toolApps.size(); i++) {
                        if (i < 4) {
                            toolApps.get(i).setGridLocation(i, 4);
                            toolsHome.apps.add(toolApps.get(i));
                        } else if (toolApps.size() > 4 && i < 8) {
                            toolApps.get(i).setGridLocation(i - 4, 3);
                            toolsHome.apps.add(toolApps.get(i));
                        } else {
                            break;
                        }
                    }

                    SerializerTools.serializeHome(2, toolsHome, activity.getOrientationString(true), activity);

                    // Cleared so the last favorite pick is not left in the shared static field.
                    MainActivity.pacPicked = null;

                }

            }


        }

        if (Properties.DEBUG) {
            Properties.logger.info("AsyncTaskMain ended");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        activity.setWallpaperDimension();

        // Any value other than 12 installs a transformer built from that number. 12 leaves the
        // pager's current transformer in place, and a null pager is skipped.
        int pageAnimation = Properties.appProp.pageTransformation;
        if (pageAnimation != 12 && activity.pager != null) {
            activity.pager.setPageTransformer(true, new PagerAnimation(pageAnimation));
        }

        pageAnimation = Properties.homePageProp.pageTransformation;
        if (pageAnimation != 12 && activity.homePager != null) {
            activity.homePager.setPageTransformer(true, new HomePagerAnimation(pageAnimation));
        }

        // Each refresh is skipped when its pager or adapter is still null. Favorites are redrawn
        // whenever seeding added a favorite or the home is being set up again.
        if (reSetupHome && activity.homePager != null) {
            activity.setUpHomePagesWithNewSystem(true);
        }

        if ((reSetupHome || invalidateFavorites) && activity.favoritesListViewAdapter != null) {
            activity.favoritesListViewAdapter.notifyDataSetChanged();
        }

        // Started only for the current activity, after gettingApps was cleared, so AsyncTaskHome's
        // wait for the app list ends once pacs or hiddenPacs has entries.
        if (activity.equals(RecieverService.getActivity())) {
            new AsyncTaskHome(activity).execute();
        } else if (Properties.DEBUG) {
            Properties.logger.info("asynchome not called because activity is finishing");
        }

        if (Properties.DEBUG) {
            Properties.logger.info("AsyncTaskMain ended post execute");
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Only logs under tag "LL" when the task is garbage-collected.
        Log.d("LL", "AsyncTaskMain disposed");
    }
}
