/*
 * Lets the user reorder, add and remove the launcher's screen types (app drawer, home, browser),
 * and pick which one is primary. Each screen appears as a live preview in a draggable grid. Screen
 * order is kept as the int preferences drawerLocation, homeLocation and browserLocation, where -1
 * means the screen is absent. Each drop, removal or addition writes them to
 * MainActivity.globalPrefs and then calls resetGrid, which reloads Properties, rebuilds the
 * launcher's pager and, when forced, rebuilds the pages list behind the LayoutArrangerGridAdapter.
 * Tapping a preview or pressing back returns a result naming the screen to show, and onStop calls
 * the launcher's initHome when anything changed.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alrera.launcher.R;
import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import java.util.ArrayList;
import java.util.List;

public class LayoutArrangerActivity extends AppCompatActivity {

    private MainActivity mainActivity;
    private Activity activity;
    /**
     * Screens in display order, refilled by setupPagesList; handed to the adapter when it is built
     * and re-added on each forced refresh.
     */
    List<Page> pages;
    /**
     * Popup holding the remove button, inflated once and shared by all long presses; each long
     * press on a removable screen only moves it and replaces its remove listener.
     */
    PopupWindow pw;
    LayoutArrangerGridAdapter adapter;
    /**
     * changedData is set by every resetGrid call and makes goHome add the notify extra and onStop
     * call initHome; requestedFinish marks an exit that went through goHome.
     */
    boolean changedData, requestedFinish;
    /**
     * Cleared when a preview is tapped; while false, back presses are ignored and onStop does not
     * end the screen manager.
     */
    boolean startActOnStop;

    /**
     * Held in a field so resetGrid can reattach it when the add button reappears after a removal.
     */
    View.OnClickListener addClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so the inflated layout uses it.
        if (Properties.appProp.darkTheme) {
            setTheme(R.style.BookmarksThemeDark);
        } else {
            setTheme(R.style.BookmarksThemeLight);
        }
        setContentView(R.layout.layout_arranger_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.la_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.manage_screens);
        }
        // The second colour call replaces the first, so the title ends up in actionBarItemColor.
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        toolbar.setTitleTextColor(Properties.appProp.actionBarItemColor);
        toolbar.setBackgroundColor(Properties.appProp.actionBarColor);

        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar background and
        // translucent status is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Properties.appProp.actionBarColor);

        activity = LayoutArrangerActivity.this;
        // Reads the launcher's main activity; without one (e.g. after the process was restored)
        // the screen closes, as the item click handler and back press do.
        mainActivity = RecieverService.getActivity();
        if (mainActivity == null) {
            finish();
            return;
        }

        changedData = false;
        startActOnStop = true;
        requestedFinish = false;

        // Pins this screen to the orientation the launcher reported, since the preview cells are
        // sized from the launcher pager's width and height.
        if (mainActivity.orientationValue == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setWobbleInEditMode(false);

        // pages must be filled before the adapter below is built from it.
        setupPagesList();

        LinearLayout popupInflateView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.arranger_screen_popup, null);
        pw = new PopupWindow(popupInflateView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 3 is the column count given to the base adapter; setColumnCount later resizes the grid
        // to the number of pages.
        adapter = new LayoutArrangerGridAdapter(this, mainActivity, pages, 3, pw);
        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setAdapter(adapter);

        AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Same guard as in onCreate; it also leaves while the launcher is in its settings
                // screen, without setting a result.
                if (mainActivity == null || mainActivity.inSettingsActivity) {
                    finish();
                    return;
                }

                // Clearing startActOnStop before goHome also keeps onStop from ending the screen
                // manager for this tap-driven exit.
                startActOnStop = false;
                goHome(pos);
            }
        };

        AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View origView, final int pos, long id) {

                // Shifts the popup left by half the difference between 105dp and the item width,
                // which centres a 105dp span under the item; e.g. an item 20px narrower than 105dp
                // gives offset 20 and a 10px shift.
                int offset = Properties.numtodp(105, activity);
                offset -= origView.getWidth();

                pw.setFocusable(true);
                pw.setBackgroundDrawable(new ColorDrawable());
                pw.setAnimationStyle(R.style.AnimationPopup);

                int[] loc = new int[2];
                origView.getLocationOnScreen(loc);

                List<Page> items = adapter.getItemsAsPages();

                // Counts drawer and home screens: the last one of these may not be removed, while
                // the browser always may. Example: pages [home, browser] give a count of 1, so
                // long-pressing home shows no popup and long-pressing browser does.
                int nonBrowserScreenCount = 0;
                boolean canRemoveCurrentScreen = true;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).type == Page.TYPE_DRAWER)//drawer
                        nonBrowserScreenCount++;
                    if (items.get(i).type == Page.TYPE_HOME)//home
                        nonBrowserScreenCount++;
                }
                if (nonBrowserScreenCount < 2) {
                    int screenType = items.get(pos).type;
                    if (screenType == Page.TYPE_DRAWER) {
                        canRemoveCurrentScreen = false;
                    }
                    if (screenType == Page.TYPE_HOME) {
                        canRemoveCurrentScreen = false;
                    }
                } else {
                    canRemoveCurrentScreen = true;
                }

                // When removal is refused the popup is not shown, but the item still enters edit
                // mode below so it can be dragged.
                if (canRemoveCurrentScreen) {
                    pw.showAtLocation((View) findViewById(R.id.layoutarrangergrid), Gravity.NO_GRAVITY, loc[0] - (offset / 2), loc[1] + origView.getHeight());
                    pw.getContentView().findViewById(R.id.arrangerRemove).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();
                            // The removed type is set to -1 first; the loop below skips pos, so
                            // that -1 is not overwritten while the kept screens are renumbered.
                            if (((Page) adapter.getItem(pos)).type == Page.TYPE_DRAWER) {
                                editor.putInt("drawerLocation", -1);
                            }
                            if (((Page) adapter.getItem(pos)).type == Page.TYPE_HOME) {
                                editor.putInt("homeLocation", -1);
                            }
                            if (((Page) adapter.getItem(pos)).type == Page.TYPE_BROWSER) {
                                editor.putInt("browserLocation", -1);
                            }

                            // i counts the kept screens so they get consecutive locations.
                            // Example: removing pos 1 from [drawer, home, browser] stores
                            // homeLocation -1, drawerLocation 0, browserLocation 1.
                            int i = 0;
                            List<Page> items = adapter.getItemsAsPages();
                            for (int j = 0; j < items.size(); j++) {
                                if (items.get(j).type == Page.TYPE_DRAWER && j != pos) {
                                    editor.putInt("drawerLocation", i);
                                    i++;
                                }
                                if (items.get(j).type == Page.TYPE_HOME && j != pos) {
                                    editor.putInt("homeLocation", i);
                                    i++;
                                }
                                if (items.get(j).type == Page.TYPE_BROWSER && j != pos) {
                                    editor.putInt("browserLocation", i);
                                    i++;
                                }
                            }
                            editor.apply();

                            pw.dismiss();
                            Properties.updatePreferences(mainActivity);
                            // Removes the removed screen's view, found in the launcher pager by
                            // its position tag, from the pager container before the grid is
                            // rebuilt.
                            if (mainActivity.pager.findViewById(R.id.pager_container) != null && mainActivity.pager.findViewWithTag(pos) != null) {
                                mainActivity.pageAdapter.destroyItem((ViewGroup) mainActivity.pager.findViewById(R.id.pager_container), pos, mainActivity.pager.findViewWithTag(pos));
                            }
                            resetGrid(true);
                        }
                    });
                }

                // Registered per long press and unset once it fires, so only the drag started by
                // this long press writes a new order. Example: dragging browser to the front of
                // [drawer, home, browser] stores browser 0, drawer 1, home 2.
                DynamicGridView.OnDropListener drop = new DynamicGridView.OnDropListener() {

                    @Override
                    public void onActionDrop() {
                        SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();

                        List<Page> items = adapter.getItemsAsPages();

                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).type == Page.TYPE_DRAWER) {
                                editor.putInt("drawerLocation", i);
                            }
                            if (items.get(i).type == Page.TYPE_HOME) {
                                editor.putInt("homeLocation", i);
                            }
                            if (items.get(i).type == Page.TYPE_BROWSER) {
                                editor.putInt("browserLocation", i);
                            }
                        }

                        editor.apply();
                        Properties.updatePreferences(mainActivity);
                        // false keeps the adapter's items, which already hold the dragged order,
                        // and only refreshes the launcher, the add button and the column count.
                        resetGrid(false);
                        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).stopEditMode();
                        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setOnDropListener(null);
                    }
                };
                ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setOnDropListener(drop);
                ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).startEditMode(pos);
                // Returning true consumes the long press so the item click does not also fire.
                return true;
            }
        };

        addClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle(getResources().getString(R.string.select_screen));
                final List<String> list = new ArrayList<>();
                // Only absent screens, those at location -1, are offered.
                if (Properties.homeLocation == -1) {
                    list.add(getResources().getString(R.string.home_screen));
                }
                if (Properties.drawerLocation == -1) {
                    list.add(getResources().getString(R.string.app_drawer));
                }
                if (Properties.browserLocation == -1) {
                    list.add(getResources().getString(R.string.browser));
                }
                ListView modeList = new ListView(activity);
                ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_list_item_1, android.R.id.text1, list);
                modeList.setAdapter(modeAdapter);
                b.setView(modeList);
                final Dialog dialog = b.create();

                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        // New screens go after the last one: with home 0, browser 1 and drawer -1,
                        // loc is 2; with all three at -1 it would be 0.
                        int loc = Math.max(Properties.homeLocation, Math.max(Properties.browserLocation, Properties.drawerLocation)) + 1;
                        SharedPreferences.Editor editor = MainActivity.globalPrefs.edit();
                        // The chosen row is matched back to its screen type by comparing the label
                        // text.
                        if (list.get(position).compareTo(getResources().getString(R.string.home_screen)) == 0) {
                            editor.putInt("homeLocation", loc);
                        }
                        if (list.get(position).compareTo(getResources().getString(R.string.app_drawer)) == 0) {
                            editor.putInt("drawerLocation", loc);
                        }
                        if (list.get(position).compareTo(getResources().getString(R.string.browser)) == 0) {
                            editor.putInt("browserLocation", loc);
                        }
                        editor.apply();
                        resetGrid(true);
                    }
                });

                dialog.show();
            }
        };
        // With all three screen types placed there is nothing left to add, so the button is hidden
        // and disabled.
        if (pages.size() == 3) {
            findViewById(R.id.layoutarrangeradd).setVisibility(View.GONE);
            findViewById(R.id.layoutarrangeradd).setEnabled(false);
        } else {
            findViewById(R.id.layoutarrangeradd).setOnClickListener(addClickListener);
        }
        // Pushes the grid down by a fifth of the launcher pager's height.
        findViewById(R.id.layoutarrangergrid).setPadding(0, mainActivity.pager.getHeight() / 5, 0, 0);
        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setOnItemLongClickListener(itemLongClick);
        ((DynamicGridView) findViewById(R.id.layoutarrangergrid)).setOnItemClickListener(itemClick);
        // The first forced refresh reloads Properties, fills the adapter and sets the column
        // count.
        resetGrid(true);
    }


    /**
     * Keeps the grid to a single row, with one column per page; e.g. two pages give two columns.
     */
    public void setColumnCount() {
        DynamicGridView grid = (DynamicGridView) activity.findViewById(R.id.layoutarrangergrid);
        if (grid.getNumColumns() != pages.size()) {
            grid.setNumColumns(pages.size());
        }
    }

    /**
     * Rebuilds pages by scanning slots 0 to NumPages-1 and adding each screen type whose stored
     * location equals the slot, so the list comes out in location order and screens at -1 are
     * skipped. If two types shared a slot, both would be added, drawer first, then home, then
     * browser. A page is primary when primaryPageKey holds its letter: d, h or b.
     */
    public void setupPagesList() {
        if (pages == null) {
            pages = new ArrayList<>();
        } else {
            pages.clear();
        }
        for (int j = 0; j < Properties.NumPages; j++) {
            boolean isPrimary = false;
            if (Properties.drawerLocation == j) {
                if (Properties.primaryPageKey == 'd') {
                    isPrimary = true;
                }
                pages.add(new Page(Page.TYPE_DRAWER, isPrimary));
            }
            if (Properties.homeLocation == j) {
                if (Properties.primaryPageKey == 'h') {
                    isPrimary = true;
                }
                pages.add(new Page(Page.TYPE_HOME, isPrimary));
            }
            if (Properties.browserLocation == j) {
                if (Properties.primaryPageKey == 'b') {
                    isPrimary = true;
                }
                pages.add(new Page(Page.TYPE_BROWSER, isPrimary));
            }
        }
    }

    /**
     * Marks the data as changed, then refreshes the launcher: reloads Properties, reruns the
     * layout setup, notifies its page adapter and keeps NumPages pages alive offscreen. Properties
     * is reloaded before setupPagesList, which reads the locations from it. With forceRefresh the
     * pages list is rebuilt and pushed into the grid adapter. The add button is then shown only
     * while fewer than three screens exist.
     */
    public void resetGrid(boolean forceRefresh) {
        Log.d("LL", "resetGrid:" + forceRefresh);
        changedData = true;
        Properties.updatePreferences(mainActivity);
        SetupLayouts.advancedSetup(RecieverService.getActivity());
        SetupLayouts.advancedSetupWeb(RecieverService.getActivity());
        mainActivity.pageAdapter.notifyDataSetChanged();
        mainActivity.pager.setOffscreenPageLimit(Properties.NumPages);
        mainActivity.pager.requestLayout();

        if (forceRefresh) {
            setupPagesList();
            adapter.clear();
            adapter.add(pages);
            adapter.notifyDataSetChanged();
        }
        if (pages.size() == 3) {
            findViewById(R.id.layoutarrangeradd).setVisibility(View.GONE);
            findViewById(R.id.layoutarrangeradd).setEnabled(false);
            findViewById(R.id.layoutarrangeradd).setOnClickListener(null);
        } else {
            findViewById(R.id.layoutarrangeradd).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutarrangeradd).setOnClickListener(addClickListener);
            findViewById(R.id.layoutarrangeradd).setEnabled(true);
        }
        setColumnCount();
    }

    /**
     * Ends this screen with RESULT_OK, passing gotoscreen (loc, or Properties.primaryPage when loc
     * is -1) and a notify flag when anything was edited. requestedFinish is set first so onStop
     * does not also end the screen manager. Example: a back press calls goHome(-1), which sends
     * the primary page index.
     */
    public void goHome(int loc) {
        requestedFinish = true;
        Intent returnIntent = new Intent();
        if (changedData) {
            returnIntent.putExtra("notify", true);
        }
        if (loc == -1) {
            returnIntent.putExtra("gotoscreen", Properties.primaryPage);
        } else {
            returnIntent.putExtra("gotoscreen", loc);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        // finish is skipped when the activity is already finishing, so the exit transition is not
        // applied twice.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Handles a tap on a preview's primary marker, whose tag holds the page type set in the
     * adapter's getView. The matching page becomes primary and its index is stored in
     * Properties.primaryPage, the other pages are cleared, and the type letter is saved as
     * primarypage.
     */
    public void setPrimaryPageIconClicked(View view) {
        int primaryPageType = (int) view.getTag();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).type == primaryPageType) {
                pages.get(i).primaryPage = true;
                Properties.primaryPage = i;
            } else {
                pages.get(i).primaryPage = false;
            }
        }
        switch (primaryPageType) {
            case Page.TYPE_BROWSER:
                Properties.primaryPageKey = 'b';
                break;
            case Page.TYPE_HOME:
                Properties.primaryPageKey = 'h';
                // Choosing home also asks which of the numHomePages home pages opens by default,
                // and saves the choice as defaultpage.
                AlertDialog.Builder b = new AlertDialog.Builder(this);

                final String[] pageLabels = new String[Properties.homePageProp.numHomePages];

                for (int z = 0; z < Properties.homePageProp.numHomePages; z++) {
                    pageLabels[z] = activity.getResources().getString(R.string.home_screen) + " " + (z + 1);
                }

                b.setTitle(R.string.defaulthomepagesummary);
                // -1 starts with no row checked; the current default is checked after show, once
                // the dialog's list view exists.
                b.setSingleChoiceItems(pageLabels, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Properties.homePageProp.defaultPage = which;
                        MainActivity.globalPrefs.edit().putInt("defaultpage", which).apply();
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = b.create();
                dialog.show();
                dialog.getListView().setItemChecked(Properties.homePageProp.defaultPage, true);

                break;
            case Page.TYPE_DRAWER:
                Properties.primaryPageKey = 'd';
                break;
        }
        // Appending the char to an empty string stores it as a one-letter string.
        MainActivity.globalPrefs.edit().putString("primarypage", Properties.primaryPageKey + "").apply();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while startActOnStop is false; otherwise it returns to the primary page
        // through goHome(-1), and super is not called.
        if (startActOnStop) {
            if (mainActivity == null || mainActivity.inSettingsActivity) {
                finish();
                return;
            }
            goHome(-1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nothing is pushed to the launcher while it is missing or in its settings screen.
        if (mainActivity == null || mainActivity.inSettingsActivity) {
            return;
        }
        if (changedData) {
            mainActivity.initHome();
        }
        // Covers a finish that did not go through goHome or a preview tap: the launcher pager is
        // moved to the primary page and the screen manager is ended here instead.
        if (startActOnStop && !requestedFinish && isFinishing()) {
            mainActivity.pager.setCurrentItem(Properties.primaryPage);
            Log.d("LL", "end sm called from act");
            LauncherHandler.endScreenManager(mainActivity);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Because finish is overridden, every call to it on this activity, including the early
        // exits in onCreate and the click handlers, gets this exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }

    /**
     * One grid entry: a screen type and whether it is the primary page. The type constants double
     * as the tag on each preview's primary marker.
     */
    public class Page {
        public int type;
        static final int TYPE_DRAWER = 1;
        static final int TYPE_HOME = 2;
        static final int TYPE_BROWSER = 3;
        boolean primaryPage;

        public Page(int type, boolean primaryPage) {
            this.type = type;
            this.primaryPage = primaryPage;
        }
    }
}
