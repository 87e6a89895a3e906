package fenrafen;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import java.io.Serializable;

import tools.Tools;

/**
 * Base of the icon-sized home items: a free pixel position (locationXY) and a grid cell (gridXY).
 * With globalSetup on, positions are stored portrait based and scaled in landscape.
 */
public abstract class HomeItem implements Serializable {
    private static final long serialVersionUID = -7102583641265270931L;

    /**
     * With globalSetup on, locationXY is kept in portrait coordinates; toScreenX/Y convert it for
     * reading.
     */
    private MyPoint locationXY;
    private MyPoint gridXY;

    /**
     * Sizes the icon to iconSize and styles the label from the home label settings; showLabel
     * false (or hidelabellandscape in landscape) hides the label.
     */
    public void applyPaddings(RelativeLayout itemView, MainActivity activity, boolean showLabel) {
        SharedPreferences prefs = MainActivity.globalPrefs;
        View icon = itemView.findViewById(R.id.home_item_icon);
        icon.getLayoutParams().width = Properties.homePageProp.iconSize;
        icon.getLayoutParams().height = Properties.homePageProp.iconSize;
        // Padding is a sixteenth of the icon: 112 px gives 7 px.
        int padding = Properties.homePageProp.iconSize / 16;
        icon.setPadding(padding, padding, padding, padding);
        icon.requestLayout();

        TextView label = (TextView) itemView.findViewById(R.id.home_item_label);
        boolean hideLandscape = prefs.getBoolean("hidelabellandscape", false)
                && activity.getOrientationString(false).equals("LANDSCAPE");
        label.setVisibility(showLabel && !hideLandscape ? View.VISIBLE : View.GONE);
        label.setTextColor(prefs.getInt("homelabelcolor", Color.WHITE));
        // White shadow behind dark text, black behind light text.
        label.setShadowLayer(1.0f, 0, 1.0f, Tools.isColorDark(label.getCurrentTextColor()) ? Color.WHITE : Color.BLACK);
        label.setTypeface(null, prefs.getBoolean("homeboldlabels", false) ? Typeface.BOLD : Typeface.NORMAL);
        // An empty stored value throws StringIndexOutOfBoundsException; 's' and unknown letters
        // fall to 13 sp.
        switch (prefs.getString("homefont", "s").charAt(0)) {
            case 't':
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                break;
            case 'm':
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                break;
            case 'l':
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                break;
            default:
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }
    }

    /**
     * Seeds the grid cell before any view exists; the position follows from the cell.
     */
    public void setGridLocation(int column, int row) {
        gridXY = new MyPoint(column, row);
    }

    /**
     * Stores the drop point and the cell under the icon's centre; with grid snap the point becomes
     * the centred cell position.
     */
    public void setLocation(int x, int y, MainActivity activity) {
        locationXY = new MyPoint(x, y);
        // The cell is found at the icon's centre; if none, gridXY keeps its old value.
        android.graphics.Point cell = currentPage(activity).touchingWhatRectLoc(Math.abs(x + Properties.homePageProp.iconSize / 2),
                Math.abs(y + Properties.homePageProp.iconSize / 2));
        if (cell != null) {
            gridXY = new MyPoint(cell.x, cell.y);
            if (Properties.homePageProp.gridSnap) {
                // Snapped positions come back in screen coordinates, like unsnapped ones.
                locationXY = new MyPoint(getxLocation(activity), getyLocation(activity));
            }
        }
        // Converted to the stored basis last, so snapped and free positions are stored alike.
        locationXY.x = toStoredX(locationXY.x, activity);
        locationXY.y = toStoredY(locationXY.y, activity);
    }

    //grid: returns centered on x
    public int getxLocation(MainActivity activity) {
        if (useGrid()) {
            CustomHomeView page = currentPage(activity);
            // Clamping changes gridXY in place, so a cell cut off by a smaller grid stays moved in
            // memory.
            clampToGrid(page);
            return page.getGridBounds()[gridXY.x][gridXY.y].centerX() - Properties.homePageProp.iconSize / 2;
        }
        return locationXY != null ? toScreenX(locationXY.x, activity) : 0;
    }

    //grid: returns centered on y
    public int getyLocation(MainActivity activity) {
        if (useGrid()) {
            CustomHomeView page = currentPage(activity);
            clampToGrid(page);
            return page.getGridBounds()[gridXY.x][gridXY.y].centerY() - Properties.homePageProp.iconSize / 2;
        }
        return locationXY != null ? toScreenY(locationXY.y, activity) : 0;
    }

    RelativeLayout.LayoutParams getLayoutParams(MainActivity activity) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Properties.homePageProp.iconSize,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(getxLocation(activity), getyLocation(activity), Integer.MIN_VALUE, Integer.MIN_VALUE);
        return params;
    }

    /**
     * True when grid snap is on and the stored cell lies outside the page's current grid, i.e. the
     * grid shrank after the item was saved.
     */
    boolean outsideGrid(CustomHomeView page) {
        page.calcRects();
        // A null gridXY makes useGrid false before the cell is read.
        return useGrid() && (gridXY.x > page.getNumColumns() - 1 || gridXY.y > page.getNumRows() - 1);
    }

    /**
     * Takes over the stored location of another copy of this item, e.g. one just saved to disk.
     */
    void copyLocation(HomeItem other) {
        // Shares the point objects rather than copying them, so later clamping of one shows in
        // both.
        locationXY = other.locationXY;
        gridXY = other.gridXY;
    }

    /**
     * A seeded item without a pixel position uses its cell even when grid snap is off.
     */
    private boolean useGrid() {
        return gridXY != null && (Properties.homePageProp.gridSnap || locationXY == null);
    }

    private void clampToGrid(CustomHomeView page) {
        page.calcRects();
        gridXY.x = Math.max(0, Math.min(gridXY.x, page.getNumColumns() - 1));
        gridXY.y = Math.max(0, Math.min(gridXY.y, page.getNumRows() - 1));
    }

    private static CustomHomeView currentPage(MainActivity activity) {
        return activity.getHomePageAt(activity.homePager.getCurrentItem());
    }

    /**
     * True when stored positions are portrait based and the screen is in landscape.
     */
    private static boolean scaled(MainActivity activity) {
        return Properties.homePageProp.globalSetup && activity.getOrientationString(false).equals("LANDSCAPE");
    }

    // Portrait width maps to landscape width over the portrait height (landscape height plus the
    // status margin); portrait height maps to landscape height over landscape width minus it.
    static int toScreenX(int x, MainActivity a) {
        // Example: a landscape pager of 1920 × 1000 with an 80 px status margin maps stored x 540
        // to 540 × 1920 / 1080 = 960.
        return !scaled(a) ? x : Math.round((float) x * a.homePager.getWidth()
                / ((float) a.homePager.getHeight() + Tools.getStatusMargin(a)));
    }

    static int toScreenY(int y, MainActivity a) {
        // Same pager: stored y 920 becomes 920 × 1000 / 1840 = 500.
        return !scaled(a) ? y : Math.round((float) y * a.homePager.getHeight()
                / ((float) a.homePager.getWidth() - Tools.getStatusMargin(a)));
    }

    static int toStoredX(int x, MainActivity a) {
        // Inverse of toScreenX: 960 maps back to 540; rounding can leave a round trip a pixel off.
        return !scaled(a) ? x : Math.round(x * ((float) a.homePager.getHeight() + Tools.getStatusMargin(a))
                / a.homePager.getWidth());
    }

    static int toStoredY(int y, MainActivity a) {
        return !scaled(a) ? y : Math.round((float) y * ((float) a.homePager.getWidth() - Tools.getStatusMargin(a))
                / a.homePager.getHeight());
    }
}
