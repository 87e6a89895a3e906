package fenrafen;

import com.alrera.launcherpro.MainActivity;

import java.util.ArrayList;

/**
 * The widgets of a home page; remove(int) also frees the widget's id on the host.
 */
public class HomeWidgetList extends ArrayList<HomeSerializableWidget> {
    private static final long serialVersionUID = -8129416460871950348L;

    @Override
    public HomeSerializableWidget remove(int index) {
        return remove(index, true);
    }

    /**
     * deleteWidget false keeps the id, for a widget that now lives on another page.
     */
    public HomeSerializableWidget remove(int index, boolean deleteWidget) {
        HomeSerializableWidget widget = super.remove(index);
        // Without a host the entry is still removed, but its id is not freed.
        if (deleteWidget && MainActivity.appWidgetHost != null) {
            MainActivity.appWidgetHost.deleteAppWidgetId(widget.appWidgetId);
        }
        return widget;
    }
}
