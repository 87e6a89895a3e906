package fenrafen;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the model as Java-serialized files in the app's files directory, one file per
 * home page ("home" + orientation + page), folder set ("folder" + orientation + page; the drawer is
 * "folderDRAWER0"), and one each for favorites, badges and the zip theme. Loads return a fresh
 * copy, or null when nothing was saved or the file cannot be read.
 */
public class SerializerTools {

    /**
     * All methods lock the class, so within this process a load never reads a file while another
     * thread is saving it.
     */
    public static synchronized HomeSerializable loadHomeSerializable(int page, String orientation, Context context) {
        return (HomeSerializable) load("home" + orientation + page, context);
    }

    public static synchronized void serializeHome(int page, HomeSerializable home, String orientation, Context context) {
        save("home" + orientation + page, home, context);
    }

    public static synchronized FolderSerializable loadFolderSerializable(int page, String orientation, Context context) {
        return (FolderSerializable) load("folder" + orientation + page, context);
    }

    public static synchronized void serializeFolder(int page, FolderSerializable folders, String orientation, Context context) {
        save("folder" + orientation + page, folders, context);
    }

    public static synchronized FavoritesSerializable loadFavoritesSerializable(Context context) {
        return (FavoritesSerializable) load("favorites", context);
    }

    public static synchronized void serializeFavorites(FavoritesSerializable favorites, Context context) {
        save("favorites", favorites, context);
    }

    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<BadgeManager.badge> loadBadgesSerializable(Context context) {
        return (ArrayList<BadgeManager.badge>) load("badges", context);
    }

    public static synchronized void serializeBadges(ArrayList<BadgeManager.badge> badges, Context context) {
        save("badges", badges, context);
    }

    /**
     * The icon map of the zip theme: "package/activity" to the path of a PNG.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, String> loadZipTheme(Context context) {
        return (Map<String, String>) load("ziptheme", context);
    }

    public static synchronized void serializeZipTheme(Map<String, String> zipTheme, Context context) {
        // Saves a HashMap copy, so any Map the caller passes is written in a serializable form.
        save("ziptheme", new HashMap<>(zipTheme), context);
    }

    private static Object load(String fileName, Context context) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A missing file, a changed serialVersionUID or a class that no longer exists all come
            // back as null, just like no save.
            return null;
        }
    }

    private static void save(String fileName, Serializable object, Context context) {
        // MODE_PRIVATE replaces any earlier file of this name instead of appending.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (IOException e) {
            // Failures are only logged; the caller is never told that nothing was saved.
            e.printStackTrace();
        }
    }
}
