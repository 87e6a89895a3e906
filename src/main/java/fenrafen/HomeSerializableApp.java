package fenrafen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.AppIconView;
import com.alrera.launcher.view.BadgeIcon;
import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcherpro.HomePageAppClickListener;
import com.alrera.launcherpro.HomePageAppLongClickListener;
import com.alrera.launcherpro.LauncherHandler;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.Properties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import tools.Tools;

/**
 * An app on a home page. Without a custom icon file it keeps following the app's icon.
 */
public class HomeSerializableApp extends HomeItem implements Serializable {
    private static final long serialVersionUID = 3355179870472136385L;
    public String appName;
    public String cpAppName;
    public String appLabel;
    public String customIconLocation;

    /**
     * Writes the icon as a PNG under customicons, keeping the file of an earlier call; a file that
     * cannot be written clears the path.
     */
    public void setIcon(Drawable icon, Activity activity) {
        // The path is chosen once, so later calls overwrite the same file instead of making new
        // ones.
        if (customIconLocation == null) {
            new File(activity.getApplicationInfo().dataDir + "/customicons/").mkdirs();
            File f;
            int count = 0;
            // Appends 0, 1, 2 and so on until a name is free: with appName+cpAppName+"0" taken,
            // the file ends in "1".
            do {
                f = new File(activity.getApplicationInfo().dataDir + "/customicons/" + appName + cpAppName + (count++));
            } while (f.exists());
            customIconLocation = f.getAbsolutePath();
        }
        try (FileOutputStream out = new FileOutputStream(customIconLocation)) {
            Tools.drawableToBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            // With no path, getIcon falls back to the app's own icon.
            customIconLocation = null;
        }
    }

    /**
     * Custom icon file, else the app's icon (its base icon when the drawer shows a custom one),
     * else the cached icon under appicons, else the default icon.
     */
    public Drawable getIcon(Activity activity) {
        // Rewrites a path saved by the other edition before the file is read.
        fixIconLocation(activity);
        if (customIconLocation != null) {
            Bitmap b = BitmapFactory.decodeFile(customIconLocation);
            if (b != null) {
                return new BitmapDrawable(activity.getResources(), b);
            }
        }
        Pac pac = MainActivity.findPacSpecial(cpAppName, appName);
        // When the drawer has a custom icon, the base icon is used, so a home item only differs
        // from the app's icon through its own file.
        if (pac != null && pac.getLoadedIcon() != null && !pac.isCustomIconAvailable()) {
            return pac.getLoadedIcon();
        } else if (pac != null) {
            return pac.getBaseIcon(activity);
        }
        // Used only when the app is not found; this file name has no counter suffix, unlike custom
        // icons.
        Bitmap cached = BitmapFactory.decodeFile(activity.getApplicationInfo().dataDir + "/appicons/" + appName + cpAppName);
        if (cached != null) {
            return new BitmapDrawable(activity.getResources(), cached);
        }
        return Tools.getDrawable(R.drawable.android_icon, activity.getResources());
    }

    /**
     * The custom icon as a Base64 PNG, or null when there is none.
     */
    public String getIconBase64(Activity activity) {
        fixIconLocation(activity);
        // A missing or undecodable file counts as no custom icon.
        Bitmap b = customIconLocation != null ? BitmapFactory.decodeFile(customIconLocation) : null;
        if (b == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Deletes the custom icon file but keeps the path; getIcon then falls back because the file no
     * longer decodes.
     */
    public void deleteIconCache(Context context) {
        fixIconLocation(context);
        if (customIconLocation != null) {
            new File(customIconLocation).delete();
        }
    }

    /**
     * Adds the app's view to the page; the container is tagged with the app's index in the page's
     * list. Null listeners are created here.
     */
    public void makeAndAddAppView(HomePageAppLongClickListener longPress, HomePageAppClickListener clickListener,
                                  int index, CustomHomeView homePage, final MainActivity activity) {
        if (clickListener == null) {
            clickListener = new HomePageAppClickListener(activity);
        }
        if (longPress == null) {
            longPress = new HomePageAppLongClickListener(activity);
        }
        RelativeLayout item = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.home_item_with_label, null);
        final AppIconView iv = (AppIconView) item.findViewById(R.id.home_item_icon);
        ((TextView) item.findViewById(R.id.home_item_label)).setText(appLabel);
        // Must equal the app's position in the stored apps list, which relocateIfOutsideGrid also
        // relies on.
        item.setTag(index);
        applyPaddings(item, activity, Properties.homePageProp.showLabel);

        Pac pac = MainActivity.findPacSpecial(cpAppName, appName);
        ((BadgeIcon) item.findViewById(R.id.badge)).loadBadge(pac != null ? pac : new Pac(appName, cpAppName), activity);
        // Icon files are decoded off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getIcon runs fixIconLocation, so customIconLocation can be rewritten from this
                // thread.
                iv.setBitmapOnUI(Tools.drawableToBitmap(getIcon(activity)), activity);
            }
        }).start();

        iv.setBackgroundDrawable(null);
        // Runs before getLayoutParams below, since it can change this item's location.
        relocateIfOutsideGrid(activity, index, homePage);
        iv.setOnLongClickListener(longPress);
        iv.setOnClickListener(clickListener);
        homePage.addView(item, getLayoutParams(activity));
    }

    /**
     * An app whose cell is outside a grid that shrank gets a free spot, which is saved.
     */
    private void relocateIfOutsideGrid(MainActivity activity, int index, CustomHomeView homePage) {
        // A page that is not found (-1) is never moved or saved.
        int position = activity.getHomePagePosition(homePage);
        if (position != -1 && outsideGrid(homePage)) {
            // The stored page is reloaded so the save writes the full current list, not just this
            // item.
            HomeSerializable l = SerializerTools.loadHomeSerializable(position, activity.getOrientationString(true), activity);
            // A missing file or an index past the stored list leaves the app where it is.
            if (l != null && l.apps != null && index < l.apps.size()) {
                Point p = LauncherHandler.getXYPositionToAddObject(activity, position);
                l.apps.get(index).setLocation(p.x, p.y, activity);
                SerializerTools.serializeHome(position, l, activity.getOrientationString(true), activity);
                // Copies the saved location back into this object, which is not the one just
                // stored.
                copyLocation(l.apps.get(index));
            }
        }
    }

    /**
     * Only these two package names trigger a rewrite:
     * "/data/data/com.alrera.launcher/customicons/x" becomes
     * ".../com.alrera.launcherpro/customicons/x" in the pro edition, and other paths stay as they
     * are.
     */
    private void fixIconLocation(Context context) {
        //paths saved by the other edition (free or pro) point into its data directory
        if (customIconLocation != null) {
            if (context.getPackageName().equals("com.alrera.launcherpro")) {
                customIconLocation = customIconLocation.replace("/com.alrera.launcher/", "/com.alrera.launcherpro/");
            } else if (context.getPackageName().equals("com.alrera.launcher")) {
                customIconLocation = customIconLocation.replace("/com.alrera.launcherpro/", "/com.alrera.launcher/");
            }
        }
    }
}
