/*
 * Stores one favorite app or shortcut and manages its icon. setIcon writes the drawable as a PNG
 * file under the app data folder's customicons directory; it picks a file name on the first call
 * and reuses it afterwards. getIcon reads that file back. With no custom path, it uses a matching
 * Pac, then a cached file under appicons, then the default android icon. deleteIconCache removes
 * the custom file and clears the path, so the next setIcon picks a fresh name. badgeCount is
 * transient and is not stored.
 */
package fenrafen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alrera.launcher.R;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import tools.Tools;

public class FavoritesSerializableApp implements Serializable {
    private static final long serialVersionUID = -2926521202328322426L;
    public String appName;
    public String appLabel;
    public String cpAppName;
    public String intent;
    public String customIconLocation;
    public boolean shortcut;
    public transient int badgeCount;

    //Sets the serialized icon
    public void setIcon(Drawable icon, Activity activity) {
        if (customIconLocation == null) {
            //Icon doesn't have generic name so must set new id one and its not taken
            new File(activity.getApplicationInfo().dataDir + "/customicons/").mkdirs();
            File fileWithinMyDir;
            int count = 0;
            // Appends 0, 1, 2, … to appName plus cpAppName and takes the first name with no
            // existing file. If suffix 0 is taken and 1 is free, the path ends in 1. The loop only
            // ends once a free name is found.
            while (true) {
                fileWithinMyDir = new File(activity.getApplicationInfo().dataDir + "/customicons/" + appName + cpAppName + count);
                count++;
                if (!fileWithinMyDir.exists()) {
                    customIconLocation = fileWithinMyDir.getAbsolutePath();
                    break;
                }
            }
        }

        FileOutputStream out = null;

        try {
            // Opens the file for overwriting. If that fails, out stays null and the path is
            // cleared below, so getIcon falls back to the Pac and appicons lookup.
            out = new FileOutputStream(customIconLocation);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (out != null) {
            // The quality argument of 100 has no effect for PNG, which is lossless.
            Tools.drawableToBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, out);
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            customIconLocation = null;
        }
    }

    public Drawable getIcon(Activity activity) {
        //Get the bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = true;

        if (customIconLocation != null) {
            File file = new File(customIconLocation);
            // If a custom path is set but the file is gone, the result is the default icon; the
            // Pac lookup is not tried.
            if (file.exists())
                return new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(file.getAbsolutePath(), options));
            else
                return Tools.getDrawable(R.drawable.android_icon, activity.getResources());
        } else {
            //Icon doesn't have generic name so must pull drawabele or from cache directory
            Pac pac = MainActivity.findPacSpecial(cpAppName, appName);
            // The Pac's loaded icon is used only when the Pac has no custom icon available;
            // otherwise getBaseIcon supplies it.
            if (pac != null && pac.getLoadedIcon() != null && !pac.isCustomIconAvailable())
                return pac.getLoadedIcon();
            else if (pac != null)
                return pac.getBaseIcon(activity);
            else {
                // Uses the appicons cache name, which is appName plus cpAppName with no numeric
                // suffix.
                File file = new File(activity.getApplicationInfo().dataDir + "/appicons/" + appName + cpAppName);
                if (file.exists()) {
                    return new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(file.getAbsolutePath(), options));
                } else {
                    return Tools.getDrawable(R.drawable.android_icon, activity.getResources());
                }
            }
        }
    }

    /**
     * The path is cleared even when no file existed, so the entry always returns to the fallback
     * lookup.
     */
    public void deleteIconCache() {
        if (customIconLocation != null && new File(customIconLocation).exists()) {
            new File(customIconLocation).delete();
        }
        customIconLocation = null;
    }
}
