/*
 * Keeps the adapter's own list of grid items, copied from the list passed in. add, clear, remove
 * and the package-private reorder change that list, and each one calls notifyDataSetChanged so the
 * grid redraws. Item ids follow the object rather than its position, so an item keeps its id while
 * it moves. Callers read the items back in their current order, cast either to pages or to folder
 * apps.
 */
package com.alrera.launcher.arrangeablegrid;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.alrera.launcherpro.FolderGridItemLongClickListener;
import com.alrera.launcherpro.LayoutArrangerActivity;

import java.util.ArrayList;
import java.util.List;

import fenrafen.FolderSerializableApp;

/**
 * Adapter of a DynamicGridView: it holds its own copy of the items, in the order the user drags
 * them to. A reorder dismisses the item's popup and closes the folder edit bar, whose positions
 * it makes stale.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final Context context;
    /**
     * This list is separate from the constructor's list, so drags and removals change only this
     * one.
     */
    private final List<Object> items = new ArrayList<>();
    private final int columnCount;
    private final PopupWindow popup;
    private FolderGridItemLongClickListener longClickListener;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this(context, items, columnCount, null);
    }

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount, PopupWindow popup) {
        this.context = context;
        this.columnCount = columnCount;
        this.popup = popup;
        this.items.addAll(items);
    }

    /**
     * Holds a single listener: a new one replaces the old, and null turns off the edit cancel in
     * reorder.
     */
    public void addFolderGridItemLongClickListener(FolderGridItemLongClickListener listener) {
        longClickListener = listener;
    }

    protected Context getContext() {
        return context;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public List<Object> getItems() {
        return items;
    }

    /**
     * Every item must be a Page, or the cast throws ClassCastException. The same rule holds for
     * folder apps in getItemsAsSerializableApps.
     */
    public List<LayoutArrangerActivity.Page> getItemsAsPages() {
        List<LayoutArrangerActivity.Page> pages = new ArrayList<>();
        for (Object item : items) {
            pages.add((LayoutArrangerActivity.Page) item);
        }
        return pages;
    }

    public ArrayList<FolderSerializableApp> getItemsAsSerializableApps() {
        ArrayList<FolderSerializableApp> apps = new ArrayList<>();
        for (Object item : items) {
            apps.add((FolderSerializableApp) item);
        }
        return apps;
    }

    public void add(List<?> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void remove(Object item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Moves the item at from to the place to, shifting the ones between.
     */
    void reorder(int from, int to) {
        // remove(from) shifts the later items left before the add. With items A B C D, reorder(0,
        // 2) removes A to leave B C D, then inserts it at index 2 to give B C A D.
        items.add(to, items.remove(from));
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        if (longClickListener != null) {
            longClickListener.cancelEdit();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the object's identity, not its index, which is what hasStableIds
        // promises while items move.
        return System.identityHashCode(items.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
