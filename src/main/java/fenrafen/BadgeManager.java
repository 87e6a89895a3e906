/*
 * Keeps an in-memory list of badge counts, one per package and class name, and fills it from
 * stored data on a background thread. loadBadgesFromFile reads a list through SerializerTools,
 * drops zero counts and duplicates, and swaps it into the shared list under its lock. It then
 * posts a refresh of the home page badges and both adapters to the UI thread. getAppBadgeCount
 * reads the same list under the same lock. The list is transient, so serializing the manager
 * stores only the updating flag.
 */
package fenrafen;

import android.util.Log;

import com.alrera.launcherpro.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class BadgeManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean updatingBadges;
    /**
     * Final, so the list object is never replaced, only cleared and refilled; every reader and
     * writer therefore locks the same object.
     */
    public final transient ArrayList<badge> badges = new ArrayList<>();

    public boolean isUpdatingBadges() {
        return updatingBadges;
    }

    public void setUpdatingBadges(boolean updating) {
        this.updatingBadges = updating;
    }

    /**
     * Scans in list order and returns the first entry whose package and class names both match,
     * else 0. Any exception inside the scan is swallowed and the result is also 0.
     */
    public int getAppBadgeCount(String cpAppName, String className) {
        try {
            synchronized (badges) {
                for (int i = 0; i < badges.size(); i++) {
                    if (badges.get(i).packageName.equals(cpAppName) && badges.get(i).className.equals(className)) {
                        return badges.get(i).count;
                    }
                }
            }
        } catch (Exception e) {
        }

        return 0;
    }

    public void loadBadgesFromFile(final MainActivity activity) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ArrayList<BadgeManager.badge> loaded = SerializerTools.loadBadgesSerializable(activity);

                // A null or empty load leaves the current badges untouched, but the UI refresh
                // below still runs.
                if (loaded != null && loaded.size() > 0) {
                    Log.d("LL", "Loaded " + loaded.size() + " badges from file");
                    // Zero counts are removed before duplicates are dropped, so a stored zero
                    // never hides a real count of the same app.
                    removeZeroCounts(loaded);
                    ArrayList<BadgeManager.badge> unique = BadgeManager.removeDuplicates(loaded);
                    // The clear and refill take the badges lock that getAppBadgeCount holds.
                    synchronized (badges) {
                        badges.clear();
                        badges.addAll(unique);
                    }
                    Log.d("LL", "adding badges");
                    for (BadgeManager.badge b : unique)
                        Log.d("LL", "BADGE for " + b.packageName);
                }

                // View and adapter updates are posted to the UI thread because this code runs on
                // the worker thread started below.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.updateHomePageBadges();
                        if (activity.favoritesListViewAdapter != null)
                            activity.favoritesListViewAdapter.notifyDataSetChanged();
                        if (activity.drawerAdapter != null)
                            activity.drawerAdapter.notifyDataSetChanged();
                    }
                });
            }
        };

        new Thread(r).start();
    }

    /**
     * Mutates the given list in place. Stepping i back after each removal re-checks the element
     * that shifted into slot i. With counts [0,0,3], both zeros are removed at index 0 in turn,
     * leaving [3].
     */
    public static void removeZeroCounts(ArrayList<badge> list) {
        // Delete all counts that are zero
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).count == 0) {
                list.remove(i);
                i--;
            }
        }
    }

    /**
     * Keeps one badge per package and class name, so each activity of a package keeps its own
     * entry. TreeSet keeps the first one added, and the result comes out sorted by package name.
     */
    private static ArrayList removeDuplicates(ArrayList<badge> list) {
        // Two badges that compare equal on package and then class count as duplicates.
        Set set = new TreeSet(new Comparator<badge>() {

            @Override
            public int compare(badge o1, badge o2) {
                int byPackage = o1.packageName.compareTo(o2.packageName);
                return byPackage != 0 ? byPackage : o1.className.compareTo(o2.className);
            }

        });
        set.addAll(list);
        // toArray returns Object[], which is wrapped in a new mutable ArrayList for the caller.
        return new ArrayList<>(Arrays.asList(set.toArray()));
    }

    /**
     * Non-static inner class, so each badge holds its enclosing BadgeManager, and serializing a
     * badge also serializes that manager.
     */
    public class badge implements Serializable {
        private static final long serialVersionUID = 8363190285805012914L;
        public String packageName;
        public String className;
        public int count;
        public String bradcastRecieveIntent;

        public badge(String packageName, String className, int count, String broadcast) {
            this.packageName = packageName;
            this.className = className;
            this.count = count;
            this.bradcastRecieveIntent = broadcast;
        }
    }

}
