package com.alrera.launcherpro;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomWebView;

/**
 * The tab list in the browser sidebar: one row per tab of activity.webWindows (tap shows it, the
 * cross closes it), then a row that opens a new tab on the home page.
 */
public class BrowserTabsAdapter extends BaseAdapter
{
    private final MainActivity activity;

    public BrowserTabsAdapter(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        // The extra row past the last tab is the "new tab" row; getItem returns null for it.
        return activity.webWindows.size() + 1;
    }

    @Override
    public Object getItem(int position)
    {
        return position < activity.webWindows.size() ? activity.webWindows.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.browser_tab_item, parent, false);
        TextView title = convertView.findViewById(R.id.browser_tab_title);
        ImageView close = convertView.findViewById(R.id.browser_tab_close);
        title.setTextColor(Properties.sidebarProp.sideBarTextColor);
        close.setColorFilter(Properties.sidebarProp.sideBarTextColor);

        // Only the position just past the last tab is the new-tab row.
        if (position == activity.webWindows.size())
        {
            title.setText(R.string.browser_new_tab);
            // The row may be a recycled tab row that was bold or had a visible cross, so both are
            // reset.
            title.setTypeface(null, Typeface.NORMAL);
            // INVISIBLE rather than GONE keeps the cross's space, so this row lines up with the
            // tab rows.
            close.setVisibility(View.INVISIBLE);
            convertView.setOnClickListener(v -> {
                openTab(new CustomWebView(activity, null));
                activity.drawerLayout.closeDrawer(activity.browserListView);
            });
            return convertView;
        }

        CustomWebView tab = activity.webWindows.get(position);
        String text = tab.getTitle();
        // The label falls back from the title to the URL, then to the new-tab text for a blank
        // tab.
        if (text == null || text.isEmpty())
            text = tab.getUrl();
        if (text == null || text.isEmpty())
            text = activity.getString(R.string.browser_new_tab);
        title.setText(text);
        // The showing tab is the one attached to the page.
        title.setTypeface(null, tab.getParent() != null ? Typeface.BOLD : Typeface.NORMAL);
        close.setVisibility(View.VISIBLE);
        // The position is fixed when the row is bound; every close calls notifyDataSetChanged, so
        // rows are bound again with current positions.
        close.setOnClickListener(v -> closeTab(position));
        convertView.setOnClickListener(v -> {
            showTab(position);
            activity.drawerLayout.closeDrawer(activity.browserListView);
        });
        return convertView;
    }

    /**
     * Adds the tab at the end of the list and shows it.
     */
    public void openTab(CustomWebView tab)
    {
        activity.webWindows.add(tab);
        showTab(activity.webWindows.size() - 1);
    }

    /**
     * Puts the tab at this position on the browser page in place of whatever showed there.
     */
    public void showTab(int position)
    {
        ViewGroup holder = activity.webLayout.findViewById(R.id.webviewholder);
        // The holder keeps at most one tab, which is what lets a non-null getParent() mark the
        // showing tab.
        holder.removeAllViews();
        CustomWebView tab = activity.webWindows.get(position);
        holder.addView(tab);
        tab.updateUrlBar();
        notifyDataSetChanged();
    }

    /**
     * Closes the tab; the one next to it shows if it was showing, and closing the last tab shows
     * the no-tabs view.
     */
    public void closeTab(int position)
    {
        CustomWebView tab = activity.webWindows.remove(position);
        // The parent is read before the view is detached, since detaching is what clears it.
        boolean showing = tab.getParent() != null;
        if (showing)
            ((ViewGroup) tab.getParent()).removeView(tab);
        // The WebView is destroyed only after it is detached, and it is never used again.
        tab.destroy();
        if (activity.webWindows.isEmpty())
            activity.displayNoTabsView();
        else if (showing)
            showTab(Math.min(position, activity.webWindows.size() - 1));
        notifyDataSetChanged();
    }
}
