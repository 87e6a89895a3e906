/*
 * Finishes launcher start-up once the home pages and the app list are ready. On a worker thread it
 * polls every 10 ms, first until the last home page exists and then until the app list is filled
 * and no longer being gathered. Then, on the UI thread, it rebuilds the app drawer, re-enables the
 * search bar, starts the widget host and saves a shortcut pinned through the launch intent. Views
 * are touched only while the activity is still the one RecieverService reports, so a replaced
 * activity is left alone.
 */
package com.alrera.launcherpro;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alrera.launcher.R;

class AsyncTaskHome extends AsyncTask<Void, Void, Void> {
    private MainActivity activity;

    AsyncTaskHome(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        if (Properties.DEBUG) {
            Properties.logger.info("AsyncTaskHome started " + activity);

        }

        //wait until view has been fully inflated before this task is allowed to continue
        if (Properties.homeLocation != -1) {

            // This wait is skipped when homeLocation is -1. It ends once the last page, index
            // numHomePages - 1, is non-null, or as soon as this activity is no longer
            // RecieverService's current one, so a replaced activity does not spin forever.
            do {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (areViewsNull() && activity.equals(RecieverService.getActivity()));

        }


        //wait until apps have been loaded before continuing
        if (activity.equals(RecieverService.getActivity())) {

            // Exits only when pacs exists, pacs or hiddenPacs has entries, and gettingApps is
            // false, which AsyncTaskMain clears after loading and sorting. Example: pacs empty,
            // hiddenPacs holding 2 entries and gettingApps false ends the loop.
            while (MainActivity.pacs == null || (MainActivity.pacs.size() == 0 && MainActivity.hiddenPacs.size() == 0) || MainActivity.gettingApps) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }


        return null;
    }

    private boolean areViewsNull() {
        return activity.getHomePageAt(Properties.homePageProp.numHomePages - 1) == null; //checks to see if the last page has been inflated
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        if (activity.equals(RecieverService.getActivity())) {

            // Both views must exist before removal, so a second run after the spinner is gone does
            // nothing here.
            if (activity.findViewById(R.id.app_drawer_holder) != null && activity.findViewById(R.id.loading_circle) != null) {
                ((LinearLayout) activity.findViewById(R.id.app_drawer_holder)).removeView(activity.contentView.findViewById(R.id.loading_circle));
            }

            //hard reset drawerView
            if (Properties.gridProp.style == 'g') {
                activity.drawerAdapter = new DrawerRecyclerGridAdapter(activity);
                activity.drawerView.setLayoutManager(new GridLayoutManager(activity, Properties.gridProp.numColumns));
                activity.drawerView.setAdapter(activity.drawerAdapter);
                // Added only when none exists, so repeated runs in grid style do not stack spacing
                // on the same RecyclerView.
                if (activity.drawerView.getItemDecorationCount() == 0) {
                    activity.drawerView.addItemDecoration(new GridSpacingItemDecoration(Properties.gridProp.numColumns, Properties.gridProp.verticalSpacing, true));
                }

            } else {
                activity.drawerAdapter = new DrawerRecyclerListAdapter(activity);
                activity.drawerView.setLayoutManager(new LinearLayoutManager(activity));
                activity.drawerView.setAdapter(activity.drawerAdapter);
                // List rows use no spacing decoration, so one left over from an earlier grid
                // layout is removed.
                if (activity.drawerView.getItemDecorationCount() > 0) {
                    activity.drawerView.removeItemDecorationAt(0);
                }
            }

            activity.updateDynamicCalendars(false);

            MainActivity.updatingGrid = false;

            activity.searchBar.setEnabled(true);
            MainActivity.appWidgetHost.startListening();

            activity.invalidateOptionsMenu();

            if (Properties.DEBUG) {
                Properties.logger.info("AsyncTaskHome ended");
            }
        } else if (Properties.DEBUG) {
            Properties.logger.info("AsyncTaskHome ended because activity is finishing");
        }

        //save a shortcut that was pinned through the launching intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getIntent().getAction() != null) {
            if (activity.getIntent().getAction().equals("android.content.pm.action.CONFIRM_PIN_SHORTCUT")) {
                activity.savePinnedShortcut(activity.getIntent());
            }
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Only logs under tag "LL" when the task is garbage-collected.
        Log.d("LL", "AsyncTaskHome disposed");
    }
}
