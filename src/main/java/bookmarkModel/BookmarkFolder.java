package bookmarkModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named folder of bookmarks and sub-folders; the manager's root is one too.
 */
public class BookmarkFolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String displayName;
    private final ArrayList<BookmarkFolder> folders = new ArrayList<>();
    private final ArrayList<Bookmark> bookmarks = new ArrayList<>();

    public BookmarkFolder(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this folder.
     */
    public List<BookmarkFolder> getContainedFolders() {
        return folders;
    }

    /**
     * The bookmarks directly in this folder.
     */
    public List<Bookmark> getContainedBookmarks() {
        return bookmarks;
    }

    /**
     * The bookmarks in this folder and in every folder below it.
     */
    public List<Bookmark> getAllBookmarks() {
        // This folder's own bookmarks come first, then each sub-folder's in order. The folders
        // must form a tree, because a folder placed inside its own subtree would recurse without
        // end.
        List<Bookmark> all = new ArrayList<>(bookmarks);
        for (BookmarkFolder f : folders) {
            all.addAll(f.getAllBookmarks());
        }
        return all;
    }

    public void addFolder(BookmarkFolder folder) {
        folders.add(folder);
    }

    public void addBookmark(Bookmark bookmark) {
        bookmarks.add(bookmark);
    }
}
