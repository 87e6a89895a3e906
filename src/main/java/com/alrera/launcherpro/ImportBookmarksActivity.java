/*
 * Runs without a screen of its own. It loads the saved bookmarks, or starts with an empty manager,
 * and reads the browser provider's rows that are flagged as bookmarks. Each new address is
 * appended to the root folder. It then saves, hands the manager to BookmarksActivity and finishes
 * with a toast.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.alrera.launcher.R;

import bookmarkModel.Bookmark;
import bookmarkModel.BookmarksManager;
import tools.Tools;

/**
 * Copies the stock browser's bookmarks into the root folder, skipping addresses already saved.
 * The stock browser shares them only before Android 6, so SettingsV2 offers this there only.
 */
public class ImportBookmarksActivity extends Activity
{
    /**
     * The stock browser's bookmark table (android.provider.Browser.BOOKMARKS_URI).
     */
    private static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        BookmarksManager manager = BookmarksManager.loadBookmarksManager(this);
        if (manager == null)
            manager = new BookmarksManager();

        // The try closes the cursor. Any exception from the query or the loop ends in the failure
        // toast, and nothing is saved.
        try (Cursor c = getContentResolver().query(BOOKMARKS_URI, new String[]{"title", "url"}, "bookmark = ?", new String[]{"1"}, null))
        {
            while (c.moveToNext())
            {
                String title = c.getString(0);
                String url = c.getString(1);
                boolean duplicate = false;
                // Every saved bookmark is scanned for the same address, so a row whose address is
                // already saved is skipped.
                for (Bookmark b : manager.root.getAllBookmarks())
                {
                    if (b.getUrl().equals(url))
                    {
                        duplicate = true;
                        break;
                    }
                }
                // Rows without an address are skipped, and an untitled row takes its address as
                // its title.
                if (!duplicate && url != null)
                    manager.root.addBookmark(new Bookmark(url, title == null ? url : title));
            }
            manager.saveBookmarksManager(this);
            BookmarksActivity.bookmarksMgr = manager;
            Tools.toastString(R.string.complete, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Tools.toastString(R.string.failed, this);
        }
        finish();
    }
}
