/*
 * Shows one bookmark folder at a time, keeping the chain of opened folders in path so back leaves
 * one level before it leaves the screen. The adapter always lists the last folder in path; tapping
 * a folder pushes it and refreshes, and tapping a bookmark finishes with its address. The add
 * button saves a named bookmark into the open folder and writes the shared manager out.
 */
package com.alrera.launcherpro;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alrera.launcher.R;

import java.util.ArrayList;

import bookmarkModel.Bookmark;
import bookmarkModel.BookmarkFolder;
import bookmarkModel.BookmarksManager;
import tools.Tools;

/**
 * Lists the bookmark folders and bookmarks; a tapped bookmark returns its address as the extra
 * "url". Started with the current page's "url" and "title", it can bookmark that page into the
 * open folder.
 */
public class BookmarksActivity extends AppCompatActivity
{
    /**
     * Key for the page address in the starting intent and for the chosen address in the result.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    /**
     * Loaded on first use and shared; SettingsV2 replaces it after imports and deletes.
     */
    public static BookmarksManager bookmarksMgr;

    /**
     * The open folders, root first; the last one is listed.
     */
    private final ArrayList<BookmarkFolder> path = new ArrayList<>();
    private FolderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the chosen theme applies to the views inflated next.
        setTheme(Properties.appProp.darkTheme ? R.style.BookmarksThemeDark : R.style.BookmarksThemeLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        setTitle(R.string.bookmarks);

        // A load that returns null falls back to an empty manager, so bookmarksMgr is never null
        // past this point.
        if (bookmarksMgr == null)
        {
            bookmarksMgr = BookmarksManager.loadBookmarksManager(this);
            if (bookmarksMgr == null)
                bookmarksMgr = new BookmarksManager();
        }
        // Root goes first, so path never starts empty and folder() always has an entry.
        path.add(bookmarksMgr.root);

        ListView list = findViewById(R.id.bookmarks_list);
        list.setEmptyView(findViewById(R.id.bookmarks_empty));
        adapter = new FolderAdapter();
        list.setAdapter(adapter);
        // Folders open in place; a bookmark ends the activity with RESULT_OK.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Object item = adapter.getItem(position);
            if (item instanceof BookmarkFolder)
            {
                path.add((BookmarkFolder) item);
                adapter.notifyDataSetChanged();
            }
            else
            {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_URL, ((Bookmark) item).getUrl()));
                finish();
            }
        });

        // Without a url extra there is no page to add, so the add button is hidden.
        final String url = getIntent().getStringExtra(EXTRA_URL);
        View add = findViewById(R.id.bookmarks_add);
        // Bundled pages such as the home page are not worth a bookmark.
        if (url == null || url.startsWith("file:///android_asset/"))
            add.setVisibility(View.GONE);
        else
            add.setOnClickListener(v -> addPage(url, getIntent().getStringExtra(EXTRA_TITLE)));
    }

    /**
     * Asks for a name, then adds the page to the open folder unless that folder already holds
     * the address.
     */
    private void addPage(final String url, String title)
    {
        final EditText name = new EditText(this);
        name.setText(title);
        new AlertDialog.Builder(this)
                .setTitle(R.string.bookmarks_add_page)
                .setView(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The folder is read when OK is pressed, which is the folder open at that
                    // moment.
                    BookmarkFolder folder = path.get(path.size() - 1);
                    // Any bookmark in the folder with an equal address stops the add with a toast.
                    for (Bookmark b : folder.getAllBookmarks())
                    {
                        if (b.getUrl().equals(url))
                        {
                            Tools.toastString(R.string.bookmarks_exists, this);
                            return;
                        }
                    }
                    String text = name.getText().toString();
                    // An empty name falls back to the address as the title.
                    folder.addBookmark(new Bookmark(url, text.isEmpty() ? url : text));
                    // Saved to storage before the list is refreshed.
                    bookmarksMgr.saveBookmarksManager(this);
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onBackPressed()
    {
        // Pops one folder while deeper than root; at root, back leaves the activity.
        if (path.size() > 1)
        {
            path.remove(path.size() - 1);
            adapter.notifyDataSetChanged();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * The open folder's sub-folders, then its bookmarks.
     */
    private class FolderAdapter extends BaseAdapter
    {
        private BookmarkFolder folder()
        {
            return path.get(path.size() - 1);
        }

        @Override
        public int getCount()
        {
            // Sub-folders and bookmarks share one index space, folders first.
            return folder().getContainedFolders().size() + folder().getContainedBookmarks().size();
        }

        @Override
        public Object getItem(int position)
        {
            // With 3 folders, position 2 is the third folder and position 5 is bookmark 2.
            int folders = folder().getContainedFolders().size();
            if (position < folders)
                return folder().getContainedFolders().get(position);
            return folder().getContainedBookmarks().get(position - folders);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are just positions; they change whenever the folder changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused, so every field is set again below for the current item.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.bookmarks_item, parent, false);
            Object item = getItem(position);
            TextView title = convertView.findViewById(R.id.bookmarks_item_title);
            TextView url = convertView.findViewById(R.id.bookmarks_item_url);
            ImageView icon = convertView.findViewById(R.id.bookmarks_item_icon);
            if (item instanceof BookmarkFolder)
            {
                title.setText(((BookmarkFolder) item).getDisplayName());
                url.setText(R.string.bookmarks_folder);
                icon.setImageResource(R.drawable.bookmarks_folder);
            }
            else
            {
                title.setText(((Bookmark) item).getDisplayName());
                url.setText(((Bookmark) item).getUrl());
                icon.setImageResource(R.drawable.btn_omnibox_bookmark_normal);
            }
            return convertView;
        }
    }
}
