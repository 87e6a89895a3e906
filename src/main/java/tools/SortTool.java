package tools;

import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.Properties;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts app lists in place in the order chosen by Properties.gridProp.sortMethod.
 */
public class SortTool {
	public static final int SORT_BY_USAGE = 2;
	private static final int SORT_BY_NAME_DESCENDING = 1;
	private static final int SORT_BY_INSTALL_DATE = 3;

	public static void sortStringExchange(List<Pac> list) {
		sortStringExchange(list, false);
	}

	/**
	 * byUsage sorts by launch count whatever the sort method is; it is used right after a launch
	 * has been counted.
	 */
	public static void sortStringExchange(List<Pac> list, boolean byUsage) {
		final Collator collator = Collator.getInstance();
		// SECONDARY ignores case but not accents: "apple" equals "Apple", while "é" and "e"
		// differ.
		collator.setStrength(Collator.SECONDARY);
		final int method = byUsage ? SORT_BY_USAGE : Properties.gridProp.sortMethod;
		Collections.sort(list, new Comparator<Pac>() {
			@Override
			public int compare(Pac a, Pac b) {
				int c = 0;
				if (method == SORT_BY_USAGE)
					c = Integer.compare(b.usageCounter, a.usageCounter);
				else if (method == SORT_BY_INSTALL_DATE)
					c = Integer.compare(b.installationDate, a.installationDate);
				// Ties in count or date are ordered by label.
				if (c != 0)
					return c;
				c = collator.compare(a.getCustomLabel(), b.getCustomLabel());
				// Only the label order is reversed, and only for SORT_BY_NAME_DESCENDING.
				return method == SORT_BY_NAME_DESCENDING ? -c : c;
			}
		});
	}
}
