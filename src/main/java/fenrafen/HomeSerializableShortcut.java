/*
 * Models a serializable home-screen shortcut: its label, launch intent URI or pinned-shortcut id
 * and package, its position on a page and the path of its custom icon file. Position is kept both
 * as pixel coordinates (locationXY, or xLocation/yLocation when that is null) and as a grid cell
 * (gridXY, built from gridX/gridY when missing). getxLocation/getyLocation choose grid-centred,
 * orientation-scaled or raw coordinates from the Properties.homePageProp flags, and
 * getLayoutParams turns them into margins. setIcon writes the icon PNG on a background thread
 * while creatingIcon is true, and the loader thread started by makeAndAddAppView polls that flag
 * before reading the file through getIcon.
 */
package fenrafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.AppIconView;
import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcherpro.HomePageShortcutClickListener;
import com.alrera.launcherpro.HomePageShortcutLongPress;
import com.alrera.launcherpro.LauncherHandler;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URISyntaxException;

import tools.Tools;

public class HomeSerializableShortcut extends HomeItem implements Serializable{

    /**
     * Fixed so that saved instances keep deserializing after the class changes.
     */
    private static final long serialVersionUID = 8886979644122925574L;

    public String getPinnedShortcutID() {
        return pinnedShortcutID;
    }

    public void setPinnedShortcutID(String pinnedShortcutID) {
        this.pinnedShortcutID = pinnedShortcutID;
    }

    public String getPinnedShortcutPackageName() {
        return pinnedShortcutPackageName;
    }

    public void setPinnedShortcutPackageName(String pinnedShortcutPackageName) {
        this.pinnedShortcutPackageName = pinnedShortcutPackageName;
    }

    public String pinnedShortcutID; //this holds the pinned shortcut ID
    public String pinnedShortcutPackageName; //this holds the pinned shortcut package name

    public String label;
    public String intent;
    /**
     * xLocation and yLocation are returned by the getters only when locationXY is null.
     */
    private int xLocation;
    private int yLocation;

    /**
     * Pixel position; under globalSetup it is stored in portrait-based coordinates, and
     * setLocation converts landscape input back before storing it.
     */
    private MyPoint locationXY;

    /**
     * gridX and gridY are read only to build gridXY when globalSetup is on and gridXY is still
     * null.
     */
    private int gridX;
    private int gridY;

    /**
     * Cell with x as column and y as row, used directly as indexes into homePage.getGridBounds().
     */
    private MyPoint gridXY;

    /**
     * Transient, so it is false after deserialization; volatile, so the loader thread sees the
     * value written by the icon-writer thread.
     */
    private transient volatile boolean creatingIcon;
    /**
     * Absolute path under dataDir/customicons/; null means no custom icon, and getIcon then
     * returns null.
     */
    String customIconLocation;

    private MyPoint getRawXYLocation() {
        return locationXY;
    }

    private MyPoint getRawGridXY() {
        return gridXY;
    }

    //converts old not grid aligned icons if they exist and puts them into the grid
    private void fixLocationIfNeeded(MainActivity activity, int i, CustomHomeView homePage){
        // The reload-and-relocate branch below runs only when both the page position and the
        // shortcut index i are not -1, so getter calls passing -1 only clamp the cell.
        int position = activity.getHomePagePosition(homePage);
        homePage.calcRects();
        //if globally enabled, we need to build the gridXY
        if(Properties.homePageProp.globalSetup){
            if(gridXY == null){
                gridXY = new MyPoint(gridX, gridY);
            }
        }
        if(gridXY != null && Properties.homePageProp.gridSnap){
            // A cell outside the current grid, e.g. column 5 on a 4-column page, is given a new
            // free spot: the page's saved copy is loaded, its i-th entry is moved and re-saved,
            // and that entry's cell and pixel location are then copied into this object, because
            // the saved entry is a separate instance.
            if(position != -1 && i != -1 && ( gridXY.x > homePage.getNumColumns() - 1 || gridXY.y > homePage.getNumRows() - 1)){
                HomeSerializable l = SerializerTools.loadHomeSerializable(position, activity.getOrientationString(true),
                        activity);
                Point point = LauncherHandler.getXYPositionToAddObject(activity, position);
                if(l != null && i < l.shortcuts.size()){
                    l.shortcuts.get(i).setLocation(point.x, point.y, activity);
                    SerializerTools.serializeHome(position, l, activity.getOrientationString(true), activity);

                    gridXY = l.shortcuts.get(i).getRawGridXY();
                    locationXY = l.shortcuts.get(i).getRawXYLocation();
                }
            }
            // Clamping runs even when relocation was skipped or the reload failed, so the
            // getGridBounds lookups in the getters cannot run past the last column or row; e.g. x
            // 6 with 4 columns becomes 3.
            if(gridXY.x > homePage.getNumColumns() - 1){
                gridXY.x = homePage.getNumColumns() - 1;
            }
            if(gridXY.y > homePage.getNumRows() - 1){
                gridXY.y = homePage.getNumRows() - 1;
            }
        }
    }

    //grid: returns centered on x
    public int getxLocation(MainActivity activity) {
        // Grid snapping has priority; the portrait/landscape scaling applies only to globalSetup
        // without snapping, and otherwise the raw stored x is returned.
        if(Properties.homePageProp.globalSetup){
            if(gridXY == null){
                gridXY = new MyPoint(gridX, gridY);
            }
        }
        if(gridXY != null && Properties.homePageProp.gridSnap){
            CustomHomeView homePage = activity.getHomePageAt(activity.homePager.getCurrentItem());
            fixLocationIfNeeded(activity, -1, homePage);
            // Centres the icon in its cell: cell left plus half the cell width minus half the icon
            // size, e.g. 200 + 180/2 − 96/2 = 242.
            return homePage.getGridBounds()[gridXY.x][gridXY.y].left +
                    homePage.getGridBounds()[gridXY.x][gridXY.y].width() / 2 - Properties.homePageProp.iconSize / 2;
        }
        if(Properties.homePageProp.globalSetup && locationXY != null) {

            if (activity.getOrientationString(false).equals("PORTRAIT")) {
                return locationXY.x;
            } else {
                //stored coordinates are portrait based, scale them to landscape
                int margin = Tools.getStatusMargin(activity);
                // Portrait x is scaled by pager width over (height + status margin), e.g. 300 ×
                // 1920 / (1000 + 80) = 533.3, rounded to 533.
                return Math.round((float) locationXY.x * activity.homePager.getWidth()
                        / ((float) activity.homePager.getHeight() + margin));
            }
        }
        return locationXY != null ? locationXY.x : xLocation;
    }

    //grid: returns centered on y
    public int getyLocation(MainActivity activity) {
        if(Properties.homePageProp.globalSetup){
            if(gridXY == null){
                gridXY = new MyPoint(gridX, gridY);
            }
        }
        if(gridXY != null && Properties.homePageProp.gridSnap){
            CustomHomeView homePage = activity.getHomePageAt(activity.homePager.getCurrentItem());
            fixLocationIfNeeded(activity, -1, homePage);
            return homePage.getGridBounds()[gridXY.x][gridXY.y].top +
                    homePage.getGridBounds()[gridXY.x][gridXY.y].height() / 2 - Properties.homePageProp.iconSize / 2;
        }
        if(Properties.homePageProp.globalSetup && locationXY != null) {
            if (activity.getOrientationString(false).equals("PORTRAIT")) {
                return locationXY.y;
            } else {
                //stored coordinates are portrait based, scale them to landscape
                int margin = Tools.getStatusMargin(activity);
                // Uses the reverse ratio of the x case, height over (width − margin), matching the
                // transform in setLocation.
                return Math.round((float) locationXY.y * activity.homePager.getHeight()
                        / ((float) activity.homePager.getWidth() - margin));
            }
        }
        return locationXY != null ? locationXY.y : yLocation;
    }

    public void setLocation(int x, int y, MainActivity activity) {

        // Set before the tile lookup so the raw position is kept even when no tile is hit.
        locationXY = new MyPoint(x, y);

        //pick the tile to snap the icon to
        Point gridXY = activity.getHomePageAt(activity.homePager.getCurrentItem())
                .touchingWhatRectLoc(Math.abs(x + Properties.homePageProp.iconSize / 2),
                        Math.abs(y + Properties.homePageProp.iconSize/2));

        // With snapping on, the pixel location is replaced by the centred cell position; the
        // getters read the this.gridXY just assigned and also clamp it through
        // fixLocationIfNeeded.
        if(gridXY != null){
            this.gridXY = new MyPoint(gridXY.x, gridXY.y);
            if(Properties.homePageProp.gridSnap) {
                this.locationXY = new MyPoint(getxLocation(activity), getyLocation(activity));
            }
        }
        //if globalSetup and horizontal, we must transform the coords
        if(Properties.homePageProp.globalSetup){
            if (activity.getOrientationString(false).equals("LANDSCAPE")) {
                int margin = Tools.getStatusMargin(activity);
                locationXY.y = Math.round((float) locationXY.y * ((float) activity.homePager.getWidth() - margin)
                        / activity.homePager.getHeight());
                locationXY.x = Math.round(locationXY.x * ((float) activity.homePager.getHeight() + margin)
                        / activity.homePager.getWidth());
            }
        }
    }

    public void setIcon(Drawable icon, Activity activity){
        Log.d("SC", "setIcon");
        // Set first so a loader that is already polling waits for the new file rather than reading
        // a partial one.
        creatingIcon = true;
        if (customIconLocation == null) {
            File dir = new File(activity.getApplicationInfo().dataDir + "/customicons/");
            dir.mkdirs();
            int count = 0;
            File f;
            //increase the number until the file doesn't exist
            do {
                f = new File(activity.getApplicationInfo().
                        dataDir + "/customicons/" + this + (count++));
            } while (f.exists());

            customIconLocation = f.getAbsolutePath();
        }

        // Writing bytestream to file
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(customIconLocation);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The PNG is encoded and written off the calling thread, so setIcon returns before the
        // file is complete.
        if(out != null) {
            class IORunner implements Runnable{

                private OutputStream os;
                private Drawable icon;
                IORunner(OutputStream os, Drawable icon){
                    this.os = os;
                    this.icon = icon;
                }

                @Override
                public void run() {
                    Tools.drawableToBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, os);
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally{
                        // Cleared in finally, so a failing flush or close still releases waiting
                        // loaders.
                        creatingIcon = false;
                    }
                }
            }
            Thread thread = new Thread(new IORunner(out, icon));
            thread.start();
        }
        else{
            // If the file cannot be opened, the path is dropped and the flag is cleared, so
            // getIcon returns null instead of waiting or reading a stale file.
            customIconLocation = null;
            creatingIcon = false;
        }
    }

    public Bitmap getIcon(Activity activity){
        // The path is corrected for the running package before the file check, so a path saved
        // under the other package name still resolves.
        fixIconLocation(activity);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = true;
        if (customIconLocation != null) {
            File file = new File(customIconLocation);
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } else {
                return null;
            }
        }
        return null;
    }

    public String getIconBase64(Activity activity){
        // getIcon returns null when no path is set, and when the file is gone though the path is set.
        Bitmap icon = getIcon(activity);
        if(icon != null){
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // Base64.DEFAULT wraps the output with line breaks; the result is null whenever
            // getIcon is null.
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        }
        return null;
    }

    public void makeAndAddAppView(HomePageShortcutLongPress longPress, HomePageShortcutClickListener clickListener,
                                  int index, final CustomHomeView homePage, final MainActivity activity) {
        // Missing listeners are created per call, bound to the activity.
        if (clickListener == null) {
            clickListener = new HomePageShortcutClickListener(activity);
        }
        if (longPress == null) {
            longPress = new HomePageShortcutLongPress(activity);
        }
        RelativeLayout home_item_with_label = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.home_item_with_label, null);
        TextView tv = (TextView) home_item_with_label.findViewById(R.id.home_item_label);
        final AppIconView iv = (AppIconView) home_item_with_label.findViewById(R.id.home_item_icon);
        tv.setText(label);
        // The tag, e.g. "shortcut3" for index 3, ties the view to its position in the page's
        // shortcut list.
        home_item_with_label.setTag("shortcut" + index);

        applyPaddings(home_item_with_label, activity, Properties.homePageProp.showShortcutLabel);

        //waits until the icon file is written, then loads it into the view
        class BitmapLoader implements Runnable{

            private AppIconView iconView;
            private Activity activity;
            BitmapLoader(AppIconView iconView, Activity activity){
                this.iconView = iconView;
                this.activity = activity;
            }

            @Override
            public void run() {
                // Polls every 10 ms until no icon write is in progress; for a freshly deserialized
                // object the flag is false, so the icon is read at once.
                while(creatingIcon){
                    try {
                        Log.d("SC", "sleeping");
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Bitmap bm = getIcon(activity);
                // The bitmap may be null when there is no custom icon or its file is missing.
                iconView.setBitmapOnUI(bm, activity);
            }
        }
        Thread thread = new Thread(new BitmapLoader(iv, activity));
        thread.start();

        iv.setBackgroundDrawable(null);
        // Called with the real index so an out-of-grid shortcut is relocated and saved before
        // getLayoutParams reads its position.
        fixLocationIfNeeded(activity, index, homePage);
        iv.setOnLongClickListener(longPress);
        iv.setOnClickListener(clickListener);
        homePage.addView(home_item_with_label, getLayoutParams(activity));
    }

    public RelativeLayout.LayoutParams getLayoutParams(MainActivity activity){
        // Width is the configured icon size and height wraps the icon plus label; the position
        // comes only from the left and top margins, measured from the parent's top.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Properties.homePageProp.iconSize,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(getxLocation(activity), getyLocation(activity),
                Integer.MIN_VALUE, Integer.MIN_VALUE);
        return params;
    }

    public String getPackageName(){
        // The pinned-shortcut package is preferred; otherwise the package is read from the intent
        // URI, and null is returned when neither is set or the URI does not parse.
        if(pinnedShortcutPackageName != null){
            return pinnedShortcutPackageName;
        }
        else if(intent != null){
            try {
                return Intent.parseUri(intent, 0).getPackage();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    void deleteIconCache(Context context){
        // The path is corrected first so the delete targets the running package's data directory;
        // the field itself is left set afterwards.
        fixIconLocation(context);

        if(customIconLocation != null && new File(customIconLocation).exists()){
            new File(customIconLocation).delete();
        }
    }

    private void fixIconLocation(Context activity){
        //this fixes the package name of the custom icon paths if there are mismatches
        if(activity.getPackageName().equals("com.alrera.launcherpro")) {
            if (customIconLocation != null && customIconLocation.contains("/com.alrera.launcher/")) {
                customIconLocation = customIconLocation.replace("/com.alrera.launcher/",
                        "/com.alrera.launcherpro/");
            }
        }
        if(activity.getPackageName().equals("com.alrera.launcher")) {
            if (customIconLocation != null && customIconLocation.contains("/com.alrera.launcherpro/")) {
                customIconLocation = customIconLocation.replace("/com.alrera.launcherpro/",
                        "/com.alrera.launcher/");
            }
        }
    }
}
