package fenrafen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.AppIconView;
import com.alrera.launcher.view.BadgeIcon;
import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcherpro.HomePageFolderClickListener;
import com.alrera.launcherpro.HomePageFolderLongPress;
import com.alrera.launcherpro.LauncherHandler;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import java.io.Serializable;
import java.util.List;

import tools.Tools;

/**
 * A folder on a home page or in the drawer; its view shows a preview of the first apps drawn on
 * the folder style's shape.
 */
public class FolderSerializableItem extends HomeItem implements Serializable {
    /**
     * Changing this makes saved folders unreadable.
     */
    private static final long serialVersionUID = 1790435262118395014L;
    public String label;
    public List<FolderSerializableApp> apps;

    /**
     * Adds the folder's view, tagged "folder" + index, to the given home page.
     */
    public void makeAndAddFolderView(int index, int page, HomePageFolderClickListener clickListener,
                                     HomePageFolderLongPress longPress, MainActivity activity) {
        CustomHomeView homePage = activity.getHomePageAt(page);
        RelativeLayout item = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.home_item_with_label, null);
        AppIconView iv = (AppIconView) item.findViewById(R.id.home_item_icon);
        ((TextView) item.findViewById(R.id.home_item_label)).setText(label);
        // The tag carries the folder's index in its page list.
        item.setTag("folder" + index);
        applyPaddings(item, activity, MainActivity.globalPrefs.getBoolean("foldershowlabel", true));
        ((BadgeIcon) item.findViewById(R.id.badge)).loadBadge(this, activity);

        // Cleared so only the preview bitmap, with its own shape, is drawn.
        iv.setBackgroundDrawable(null);
        iv.setImageBitmap(getFolderPreview(activity));
        // Relocation runs before getLayoutParams so the view is placed at the saved new position.
        relocateIfOutsideGrid(activity, index, page, homePage);
        iv.setOnClickListener(clickListener);
        iv.setOnLongClickListener(longPress);
        homePage.addView(item, getLayoutParams(activity));
    }

    /**
     * A folder whose cell is outside a grid that shrank gets a free spot, which is saved.
     */
    private void relocateIfOutsideGrid(MainActivity activity, int index, int page, CustomHomeView homePage) {
        if (outsideGrid(homePage)) {
            FolderSerializable l = SerializerTools.loadFolderSerializable(page, activity.getOrientationString(true), activity);
            // The saved list for the current orientation may be missing or shorter; then nothing
            // moves.
            if (l != null && l.folders != null && index < l.folders.size()) {
                Point p = LauncherHandler.getXYPositionToAddObject(activity, page);
                l.folders.get(index).setLocation(p.x, p.y, activity);
                SerializerTools.serializeFolder(page, l, activity.getOrientationString(true), activity);
                // Takes the saved copy's points so this object matches what was written.
                copyLocation(l.folders.get(index));
            }
        }
    }

    /**
     * Draws the folder style's shape in the folder colour (alpha from "foldertransparency") with
     * the first 3 or 4 app icons on it. Styles: 0 circle and 1 square with a 2x2 grid, 2 triangle
     * with 3, 3 circle with 3 stacked, 4 circle with 3 in a row.
     */
    public Bitmap getFolderPreview(Activity activity) {
        // One bitmap serves both places, so it takes the larger of the home and drawer icon sizes.
        int size = Math.max(Properties.homePageProp.iconSize, Properties.gridProp.iconSize);
        Bitmap preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        int style = Properties.folderProp.folderStyle;

        // Styles 3 and 4 reuse the circle.
        Drawable back = Tools.getDrawable(style == 1 ? R.drawable.folder_square : style == 2 ? R.drawable.folder_triangle
                : R.drawable.folder_circle, activity.getResources()).mutate();
        back.setColorFilter(new PorterDuffColorFilter(Properties.folderProp.foldercolor, PorterDuff.Mode.SRC_IN));
        // A transparency of 0.5 gives alpha 128; 1.0 is opaque.
        back.setAlpha(Math.round(255 * MainActivity.globalPrefs.getFloat("foldertransparency", 1.0f)));
        back.setBounds(0, 0, size, size);
        back.draw(canvas);

        float s = size;
        float[][] spots; // left, top and size of each icon, front one first
        if (style == 2) {
            spots = new float[][]{{.35f * s, .22f * s, .3f * s}, {.18f * s, .52f * s, .3f * s}, {.52f * s, .52f * s, .3f * s}};
        } else if (style == 3) {
            spots = new float[][]{{.18f * s, .38f * s, .44f * s}, {.28f * s, .28f * s, .44f * s}, {.38f * s, .18f * s, .44f * s}};
        } else if (style == 4) {
            spots = new float[][]{{.1f * s, .37f * s, .26f * s}, {.37f * s, .37f * s, .26f * s}, {.64f * s, .37f * s, .26f * s}};
        } else {
            // Fractions of the size: at 112 px the first 2x2 icon spans 20.16 to 53.76 px.
            spots = new float[][]{{.18f * s, .18f * s, .3f * s}, {.52f * s, .18f * s, .3f * s}, {.18f * s, .52f * s, .3f * s}, {.52f * s, .52f * s, .3f * s}};
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Extra apps are not drawn; an empty or null list leaves the bare shape.
        int count = apps == null ? 0 : Math.min(apps.size(), spots.length);
        // drawn back to front so the stacked style shows the first app on top
        for (int i = count - 1; i >= 0; i--) {
            Bitmap icon = Tools.drawableToBitmap(apps.get(i).getIcon(activity));
            // An icon that cannot be turned into a bitmap leaves its spot empty; the others keep
            // theirs.
            if (icon != null) {
                float[] spot = spots[i];
                canvas.drawBitmap(icon, null, new RectF(spot[0], spot[1], spot[0] + spot[2], spot[1] + spot[2]), paint);
            }
        }
        return preview;
    }

    /**
     * Sum of the unread counts of the folder's apps; shortcuts have none.
     */
    public short getFolderBadgeCount() {
        int count = 0;
        // Without a badge source the count is 0.
        if (apps != null && MainActivity.badges != null) {
            for (FolderSerializableApp app : apps) {
                if (!app.shortcut) {
                    count += MainActivity.badges.getAppBadgeCount(app.appName, app.cpAppName);
                }
            }
        }
        // Totals above 32767 wrap when cast to short.
        return (short) count;
    }
}
