/*
 * A serializable list of folder items. getFolder loads the set for the page the activity is
 * showing: page 0 under "DRAWER" when the main pager is on the drawer, otherwise the home pager's
 * current page under the orientation string.
 */
package fenrafen;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import java.io.Serializable;
import java.util.List;

public class FolderSerializable implements Serializable {
    private static final long serialVersionUID = 5407342080128730642L;
    public List<FolderSerializableItem> folders;

    public static FolderSerializable getFolder(MainActivity a) {
        if (a.pager.getCurrentItem() == Properties.drawerLocation) {
            return SerializerTools.loadFolderSerializable(0, "DRAWER", a);
        } else {
            return SerializerTools.loadFolderSerializable(a.homePager.getCurrentItem(), a.getOrientationString(true), a);
        }
    }
}
