package bookmarkModel;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds every bookmark under one root folder, stored as a serialized file in the app's files
 * folder so backups carry it.
 */
public class BookmarksManager implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String FILE_NAME = "bookmarks";

    /**
     * This is serialized with the manager, so the whole tree is written to and read from one file.
     */
    public BookmarkFolder root = new BookmarkFolder("");

    /**
     * Returns null when nothing was saved or the file cannot be read.
     */
    public static BookmarksManager loadBookmarksManager(Context c) {
        File f = new File(c.getFilesDir(), FILE_NAME);
        // Callers get null both here and on any read failure, so they must handle null.
        if (!f.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            // A file from an incompatible class version fails here, is logged, and gives null like
            // a missing file.
            return (BookmarksManager) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveBookmarksManager(Context c) {
        // Each save overwrites the whole file. A failure is only logged and is not reported to the
        // caller.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(c.getFilesDir(), FILE_NAME)))) {
            out.writeObject(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
