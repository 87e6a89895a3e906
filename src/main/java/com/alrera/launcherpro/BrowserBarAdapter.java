/*
 * Serves URL-bar suggestions from the shared bookmark manager held in
 * BookmarksActivity.bookmarksMgr, loading it on construction if it is not loaded yet. The Filter
 * scans every bookmark on its worker thread and keeps those whose address or display name contains
 * the typed text, ignoring case. It hands the list to publishResults, which swaps it into shown
 * and redraws. getCount, getItem and getView all read shown, so the rows change only when a filter
 * pass finishes.
 */
package com.alrera.launcherpro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import bookmarkModel.Bookmark;
import bookmarkModel.BookmarksManager;

/**
 * Suggestions for the URL bar: the bookmarks, as they are when the user types, whose name or
 * address contains the typed text. Picking one puts its full address in the bar.
 */
public class BrowserBarAdapter extends BaseAdapter implements Filterable
{
    private final MainActivity activity;
    /**
     * Empty until the first filter pass publishes, so the dropdown starts with no rows.
     */
    private List<Bookmark> shown = new ArrayList<>();

    public BrowserBarAdapter(MainActivity activity)
    {
        this.activity = activity;
        // Shared with BookmarksActivity; loaded here only while that static is still null, so a
        // manager that is already loaded is reused.
        if (BookmarksActivity.bookmarksMgr == null)
            BookmarksActivity.bookmarksMgr = BookmarksManager.loadBookmarksManager(activity);
    }

    @Override
    public int getCount()
    {
        return shown.size();
    }

    @Override
    public Bookmark getItem(int position)
    {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses a recycled row when one is given; the two built-in text views hold the name and
        // the address.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getDisplayName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(getItem(position).getUrl());
        return convertView;
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                List<Bookmark> found = new ArrayList<>();
                // A null constraint, or no manager, publishes an empty list, which clears the
                // suggestions.
                if (constraint != null && BookmarksActivity.bookmarksMgr != null)
                {
                    // Both sides are lowercased with the default locale, so typing "wiki" matches
                    // a bookmark named "My Wiki".
                    String text = constraint.toString().toLowerCase(Locale.getDefault());
                    for (Bookmark b : BookmarksActivity.bookmarksMgr.root.getAllBookmarks())
                    {
                        if (b.getUrl().toLowerCase(Locale.getDefault()).contains(text)
                                || (b.getDisplayName() != null && b.getDisplayName().toLowerCase(Locale.getDefault()).contains(text)))
                            found.add(b);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Runs on the UI thread after performFiltering, so shown is replaced only there.
                shown = (List<Bookmark>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object result)
            {
                return ((Bookmark) result).getUrl();
            }
        };
    }
}
