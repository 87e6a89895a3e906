/*
 * A serializable holder for a list of badge entries. It looks up the count for a package and class
 * name pair, returning the first match in list order. It returns 0 when the list is null or
 * nothing matches.
 */
package fenrafen;

import java.io.Serializable;
import java.util.ArrayList;

public class BadgeSerializable implements Serializable {

    private static final long serialVersionUID = 1L;

    public ArrayList<badge> badges;

    public int getAppBadgeCount(String cpAppName, String className) {
        if (badges != null)
            for (int i = 0; i < badges.size(); i++) {
                if (badges.get(i).packageName.equals(cpAppName) && badges.get(i).className.equals(className)) {
                    return badges.get(i).count;
                }
            }
        return 0;
    }

    /**
     * Non-static inner class, so a serialized badge carries its enclosing BadgeSerializable. It
     * uses the same serialVersionUID value as BadgeManager's badge class.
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
