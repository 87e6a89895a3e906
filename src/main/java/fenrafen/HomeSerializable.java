package fenrafen;

import com.alrera.launcherpro.Pac;

import java.io.Serializable;

/**
 * One home page, stored as one file per page and orientation key. Each list is null until its
 * first item is added, and view tags are list indices, so list order matters.
 */
public class HomeSerializable implements Serializable {
    /**
     * Fixed so that saved pages still load; any change makes every stored page load as null.
     */
    private static final long serialVersionUID = -5470213958273186149L;
    public HomeAppList apps;
    public HomeShortcutList shortcuts;
    public HomeWidgetList widgets;

    /**
     * Returns the first app with the pac's package and activity, or null.
     */
    public HomeSerializableApp findHomeApp(Pac pac) {
        if (apps != null) {
            for (HomeSerializableApp app : apps) {
                // Matches package and activity together; an app with a null appName or cpAppName
                // throws here.
                if (app.appName.equals(pac.name) && app.cpAppName.equals(pac.cpName)) {
                    return app;
                }
            }
        }
        return null;
    }
}
