package fenrafen;

import com.alrera.launcherpro.RecieverService;

import java.util.ArrayList;

/**
 * The shortcuts of a home page; remove(int) also deletes the shortcut's icon file.
 */
public class HomeShortcutList extends ArrayList<HomeSerializableShortcut> {
    private static final long serialVersionUID = 2716359044873316958L;

    @Override
    public HomeSerializableShortcut remove(int index) {
        // Without an activity from RecieverService, the shortcut is removed but its icon file
        // stays on disk.
        HomeSerializableShortcut shortcut = super.remove(index);
        if (RecieverService.getActivity() != null) {
            shortcut.deleteIconCache(RecieverService.getActivity());
        }
        return shortcut;
    }

    /**
     * Removes the shortcut but keeps its icon file, for a shortcut that now lives on another page.
     */
    public HomeSerializableShortcut removeDontDelete(int index) {
        // Only this method skips deleting the file; remove(int) always tries to delete it.
        return super.remove(index);
    }
}
