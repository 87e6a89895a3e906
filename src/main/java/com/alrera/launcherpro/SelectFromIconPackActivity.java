/*
 * Lets the user pick one icon from another installed package's drawables and hands it back as PNG
 * bytes. onCreate gets that package's Resources through MainActivity.pm, then a background
 * LoadRunner collects resource names, drops those without a drawable, posts progress to the UI
 * thread and finally attaches a SelectFromIconPackAdapter in a four-column grid. A custom search
 * bar in the action bar shows the title until search is started from the menu, and the searching
 * flag decides whether typed text reaches the adapter's filter. Tapping a cell sets RESULT_OK with
 * an "icon" extra and closes the activity.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomEditText2;
import com.alrera.launcher.view.FastScrollDelegate;
import com.alrera.launcher.view.FastScrollRecyclerView;

import java.util.LinkedHashSet;
import java.util.Vector;

import tools.Tools;

@SuppressWarnings("deprecation")
public class SelectFromIconPackActivity extends AppCompatActivity {
    FastScrollRecyclerView grid;
    /**
     * Set only between starting search from the menu and the next back press; text changes reach
     * the filter only while it is true.
     */
    boolean searching;
    /**
     * Set on the UI thread once the adapter is attached; search cannot start before then because
     * adapter is still null.
     */
    boolean loaded;
    SelectFromIconPackAdapter adapter;

    String packageName;
    Resources res;
    /**
     * Filled on the loader thread and later handed to the adapter as its unfiltered list.
     */
    Vector<String> resources;
    CustomEditText2 searchBar;

    Activity activity;
    String activityTitle;


    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_from_icon_pack);
        activity = this;


        grid = (FastScrollRecyclerView) findViewById(R.id.select_from_icon_theme_grid);
        grid.setHasFixedSize(true);

        FastScrollDelegate fastScrollDelegate = grid.getFastScrollDelegate();

        fastScrollDelegate.initIndicatorPopup(new FastScrollDelegate.IndicatorPopup.Builder(fastScrollDelegate).build());

        fastScrollDelegate.setOnFastScrollListener(new FastScrollDelegate.OnFastScrollListener() {
            @Override
            public void onFastScrollStart(View fastScrollerHandle, FastScrollDelegate delegate) {
            }

            @Override
            public void onFastScrolled(View fastScrollerHandle, FastScrollDelegate delegate, int adapterPos, int totalAdapterItemCount, float scrollFraction) {
                String result = null;
                // Maps the handle position onto a list index; for example 200 items at fraction
                // 0.5 gives index 100, whose first character becomes the indicator text.
                int i = (int) (adapter.getItemCount() * scrollFraction);


                if (adapter.getResources() != null && i < adapter.getResources().size()) {
                    Log.d("LL", adapter.getResources().get(i));
                    if (adapter.getResources().get(i).length() > 0) {
                        result = "" + adapter.getResources().get(i).charAt(0);
                    }
                } else if (adapter.getResources() != null) {

                    // When the index reaches the end, as fraction 1.0 giving 200 of 200 does, the
                    // entry before it, 199, supplies the letter instead.
                    if (i - 1 < adapter.getResources().size() && adapter.getResources().get(i - 1).length() > 0) {
                        result = "" + adapter.getResources().get(i - 1).charAt(0);
                    }
                }
                delegate.setIndicatorText(result);

            }

            @Override
            public void onFastScrollEnd(View fastScrollerHandle, FastScrollDelegate delegate) {
            }
        });


        searchBar = (CustomEditText2) getLayoutInflater().inflate(R.layout.select_from_icon_pack_search_view, null);

        Bundle b = getIntent().getExtras();
        packageName = b.getString("name");
        try {
            // If the package's resources cannot be loaded, the activity is asked to finish.
            res = MainActivity.pm.getResourcesForApplication(packageName);
        } catch (Exception e) {
            finish();
            e.printStackTrace();
        }

        // Runs off the UI thread, so every view change inside it goes through runOnUiThread.
        class LoadRunner implements Runnable {
            @Override
            public void run() {
                resources = new Vector<String>();


                // The icon-back name, when the pack defines one, goes in first; de-duplication
                // keeps first occurrences, so it stays at the head of the grid.
                String[] bk = Tools.getIconBackAndMaskResourceName(res, packageName);
                if (bk[0] != null)
                    resources.add(bk[0]);

                resources.addAll(Tools.getAllResourceNames(res, packageName));

                // Remove duplicates while keeping the original order
                LinkedHashSet hs = new LinkedHashSet<>(resources);
                resources.clear();
                resources.addAll(hs);

                // Drop purely numeric names and names without a matching drawable
                for (int i = 0; i < resources.size(); i++) {
                    if (resources.get(i) != null && packageName != null) {
                        // Removing at i shifts the next name into slot i, so i is stepped back to
                        // check that name on the next pass.
                        if (resources.get(i).matches("[0-9]+")) {
                            resources.remove(i);
                            i--;
                        } else {
                            // Progress is posted every 25th index; since removals shift indices,
                            // cur counts surviving positions and max is the current, shrinking
                            // size.
                            if (i % 25 == 0) {

                                class ProgressRunner implements Runnable {
                                    int cur;
                                    int max;

                                    ProgressRunner(int cur, int max) {
                                        this.cur = cur;
                                        this.max = max;
                                    }

                                    @Override
                                    public void run() {
                                        String dots = "";
                                        // Zero to ten dots; for cur 50 and max 200 the text reads
                                        // "25.00%  (50/200) " followed by six dots.
                                        for (int i = 0; i < cur % 11; i++) {
                                            dots += ".";
                                        }
                                        ((TextView) findViewById(R.id.icon_pack_load_text)).setText(String.format("%.02f", ((float) cur / max) * 100) + "%  (" + cur + "/" + max + ") " + dots);
                                    }
                                }

                                activity.runOnUiThread(new ProgressRunner(i, resources.size()));
                            }

                            // getIdentifier returns 0 when the package has no drawable of that
                            // name, so such names are dropped.
                            if (res.getIdentifier(resources.get(i), "drawable", packageName) == 0) {
                                resources.remove(i);
                                i--;
                            }
                        }

                    }
                }

                Log.d("LLp", "3");
                if (resources.size() == 0) {
                    activityTitle = getIntent().getExtras().getString("title") + " - " + getResources().getString(R.string.no_icons);
                } else {
                    // Built from the "title" extra, giving for example "Pack (120)".
                    activityTitle = getIntent().getExtras().getString("title") + " (" + resources.size() + ")";
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Setting the text here does not filter, because searching is still false.
                        searchBar.setText(activityTitle);


                        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                Intent output = new Intent();
                                // Position comes from the view tag set in onBindViewHolder; a null
                                // result leaves the activity open.
                                byte[] b = ((SelectFromIconPackAdapter) grid.getAdapter()).getIconAt(position);
                                if (b != null) {

                                    output.putExtra("icon", b);
                                    setResult(Activity.RESULT_OK, output);
                                    finish();
                                }
                            }

                        };


                        adapter = new SelectFromIconPackAdapter(resources, res, packageName, listener, activity);
                        adapter.setHasStableIds(true);

                        ((ViewGroup) findViewById(R.id.select_icon_rootview)).removeViewAt(0);

                        grid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));


                        grid.setAdapter(adapter);
                        loaded = true;

                    }
                });
            }

        }
        new Thread(new LoadRunner()).start();

        searchBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // adapter is non-null here, because searching can only become true after loading.
                if (searching)
                    adapter.getFilter().filter(s);

            }

        });


        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(searchBar);
        searchBar.setActivity(this);
        searchBar.setEnabled(false);

    }

    @Override
    public void onBackPressed() {
        // Back first leaves search mode; only a press outside search closes the activity.
        if (searching) {
            // Cleared before setText so restoring the title is not taken as a query.
            searching = false;
            searchBar.setText(activityTitle);
            searchBar.setEnabled(false);
            // An empty query matches every name, restoring the full list.
            adapter.getFilter().filter("");
        } else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.selectfromiconpack_menu_popup, menu);
        return true;
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.start_search) {
            // Start search
            if (loaded) {
                // searching is set only after clearing the text, so the clear does not trigger a
                // filter pass.
                searchBar.setEnabled(true);
                searchBar.setText("");
                searchBar.attachKeyboard(activity);
                searching = true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
