package fenrafen;

import com.alrera.launcherpro.RecieverService;

import java.util.ArrayList;

/**
 * The apps of a home page; remove(int) also deletes the app's custom icon file.
 */
public class HomeAppList extends ArrayList<HomeSerializableApp> {
    private static final long serialVersionUID = -3301457386817924071L;

    @Override
    public HomeSerializableApp remove(int index) {
        HomeSerializableApp app = super.remove(index);
        // With no activity from RecieverService the icon file stays on disk.
        if (RecieverService.getActivity() != null) {
            app.deleteIconCache(RecieverService.getActivity());
        }
        return app;
    }

    /**
     * Removes the app but keeps its icon file, for an app that now lives on another page.
     */
    public HomeSerializableApp removeDontDelete(int index) {
        // Only remove(int) is overridden; remove(Object), clear and removeAll keep icon files too.
        return super.remove(index);
    }
}
