/*
 * Lets the user pick an installed app widget or a shortcut-creating activity. onCreate builds a
 * fast-scroll list whose adapter holds both the widget providers and the activities that answer
 * ACTION_CREATE_SHORTCUT, wires the fast-scroll indicator to the first letter of group labels, and
 * sets a centered progress bar as the content view. widgetClicked dispatches on the clicked view's
 * tag: a widget gets a new host id bound directly or a bind request returned as the result, and a
 * shortcut is handed to MainActivity.processShortcut. The activity finishes after either choice,
 * and onDestroy detaches the adapter before it frees the adapter's resources.
 */
package com.alrera.launcherpro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alrera.launcher.view.FastScrollDelegate;
import com.alrera.launcher.view.FastScrollRecyclerView;

import java.util.List;

public class WidgetSelectActivity extends AppCompatActivity
{
    FastScrollRecyclerView widgetListView;
    WidgetSelectAdapter adapter;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        System.gc();

        widgetListView = new FastScrollRecyclerView(this);

        // Providers come from the app widget manager shared through MainActivity.
        List<AppWidgetProviderInfo> appWidgetList = MainActivity.appWidgetManager.getInstalledProviders();

        Intent ShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // Every activity that answers ACTION_CREATE_SHORTCUT becomes a shortcut entry; the loop
        // below only logs each one.
        List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(ShortcutIntent, 0);
        for (ResolveInfo res : activityList) {
            Log.d("SC", "" + res.activityInfo.applicationInfo.loadLabel(getPackageManager()));
            Log.d("SC", res.activityInfo.packageName);
            Log.d("SC", "" + res.loadLabel(getPackageManager()));
        }

        adapter = new WidgetSelectAdapter(this, appWidgetList, activityList, MainActivity.pm);
        widgetListView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        widgetListView.setAdapter(adapter);

        widgetListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Sets the shared FastScrollDelegate.extraYpadding to numtodp(50) while the scroll
                // offset is under numtodp(700), and to 0 past it; returning false leaves the touch
                // to the list's own handling.
                if (widgetListView.computeVerticalScrollOffset() < Properties.numtodp(700, WidgetSelectActivity.this))
                    FastScrollDelegate.extraYpadding = Properties.numtodp(50, WidgetSelectActivity.this);
                else
                    FastScrollDelegate.extraYpadding = 0;
                return false;
            }
        });


        //fast scroll
        FastScrollDelegate.extraYpadding = Properties.numtodp(30, this);
        // Before any touch the padding starts at numtodp(30), and the indicator popup is built
        // from this list's delegate.
        FastScrollDelegate FastScroll = widgetListView.getFastScrollDelegate();
        FastScroll.initIndicatorPopup(new FastScrollDelegate.IndicatorPopup.Builder(FastScroll).build());
        FastScroll.setOnFastScrollListener(new FastScrollDelegate.OnFastScrollListener() {
            @Override
            public void onFastScrolled(View v, FastScrollDelegate fastScrollDelegate, int offset, int range, float percent) {
                String displayText = null;
                // Maps the thumb's fraction onto item positions: at 0.5 with 40 items the index is
                // 20.
                int sectionIndex = (int) (percent * adapter.getItemCount());
                if (adapter.getWidgetGroups() != null && sectionIndex < adapter.getWidgetGroups().size()) {
                    if (adapter.getWidgetGroups().get(sectionIndex).getLabel().length() > 0)
                        displayText = "" + adapter.getWidgetGroups().get(sectionIndex).getLabel().charAt(0);
                } else if (adapter.getWidgetGroups() != null) {
                    // Past the last group the preceding group is used, e.g. index 12 with 12
                    // groups reads group 11.
                    int i = sectionIndex - 1;
                    if (i < adapter.getWidgetGroups().size()) {
                        if (adapter.getWidgetGroups().get(i).getLabel().length() > 0)
                            displayText = "" + adapter.getWidgetGroups().get(i).getLabel().charAt(0);
                    }
                }
                // displayText stays null when the label is empty, the groups are null or the index
                // is out of range.
                fastScrollDelegate.setIndicatorText(displayText);
            }

            @Override
            public void onFastScrollStart(View view, FastScrollDelegate fastScrollDelegate) {

            }

            @Override
            public void onFastScrollEnd(View view, FastScrollDelegate fastScrollDelegate) {

            }
        });
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(this);
        int padding = Properties.numtodp(20, this);
        progressBar.setPadding(padding, padding, padding, padding);
        linearLayout.addView(progressBar);
        setContentView(linearLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is detached from the list before destroyResources runs on it.
        widgetListView.setAdapter(null);
        adapter.destroyResources();
    }

    public void widgetClicked(View v) {
        if (v.getTag() instanceof AppWidgetProviderInfo) {
            AppWidgetProviderInfo widgetInfo = (AppWidgetProviderInfo) v.getTag();
            // A new widget id is taken from the shared host before binding is tried.
            int id = MainActivity.appWidgetHost.allocateAppWidgetId();

            // When binding is allowed, RESULT_OK returns the id under EXTRA_APPWIDGET_ID.
            if (MainActivity.appWidgetManager.bindAppWidgetIdIfAllowed(id, widgetInfo.provider)) {
                Log.d("LL", "SUC");
                Intent intent = new Intent();
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                setResult(RESULT_OK, intent);

            } else {
                Log.d("LL", "FAIL");
                // Otherwise request the AppWidget bind
                // permission
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                // The id is sent under both a "widgetid" key and EXTRA_APPWIDGET_ID, with the
                // provider, so the receiver of the cancelled result can request the bind.
                intent.putExtra("widgetid", id);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widgetInfo.provider);

                setResult(RESULT_CANCELED, intent);
            }
        } else if (v.getTag() instanceof ResolveInfo) {

            // The intent is made explicit by the chosen activity's package and class name.
            Intent newIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            newIntent.setClassName(((ResolveInfo) v.getTag()).activityInfo.applicationInfo.packageName, ((ResolveInfo) v.getTag()).activityInfo.name);

            // A shortcut pick sends an explicit ACTION_CREATE_SHORTCUT intent through MainActivity
            // with request code REQUEST_CREATE_SHORTCUT. No activity result is set here.
            MainActivity.processShortcut(newIntent, RecieverService.getActivity(), ActivityIds.REQUEST_CREATE_SHORTCUT);

        }

        // Reached for both tag types, and for a tag of neither type.
        finish();
    }
}
