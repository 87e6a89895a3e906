/*
 * Stores one app or shortcut inside a folder, keeping its icon inline as a Base64 PNG string
 * instead of in a file. setIcon fills appIcon from a drawable, and getIcon decodes it back. When
 * appIcon is null, getIcon looks for a matching Pac, then a file under appicons, then the default
 * icon. The pinned shortcut fields are stored as set and are not read here.
 */
package fenrafen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.alrera.launcher.R;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;

import tools.Tools;

public class FolderSerializableApp implements Serializable {
    private static final long serialVersionUID = -4980543446909782743L;
    public String appIcon;
    public String appName;
    public String appLabel;
    public String cpAppName;
    public String pinnedShortcutID;
    public String pinnedShortcutPackageName;
    public boolean shortcut;

    public void setIcon(Drawable icon) {
        Bitmap b = Tools.drawableToBitmap(icon);
        // If the drawable yields no bitmap, appIcon keeps its previous value.
        if (b != null) {
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
            appIcon = Base64.encodeToString(byteArrayBitmapStream.toByteArray(), Base64.DEFAULT);
        }
    }

    public boolean isShortcut() {
        return shortcut;
    }

    public Drawable getIcon(Activity activity) {
        if (appIcon != null) {
            // Null and empty mean different things here: null falls through to the Pac lookup,
            // while an empty string forces the default icon.
            if (!appIcon.equalsIgnoreCase("")) {
                byte[] bytes = Base64.decode(appIcon, Base64.DEFAULT);
                return new BitmapDrawable(activity.getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            } else {
                return activity.getResources().getDrawable(R.drawable.android_icon);
            }
        } else {
            Pac pac = MainActivity.findPacSpecial(cpAppName, appName);
            // Same rule as for favorites: the loaded icon is used only when the Pac has no custom
            // icon; otherwise getBaseIcon supplies it.
            if (pac != null && pac.getLoadedIcon() != null && !pac.isCustomIconAvailable())
                return pac.getLoadedIcon();
            else if (pac != null)
                return pac.getBaseIcon(activity);
            else {
                //Get the bitmap
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = false;
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                o.inDither = true;

                File file = new File(activity.getApplicationInfo().dataDir + "/appicons/" + appName + cpAppName);
                if (file.exists()) {
                    return new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(file.getAbsolutePath(), o));
                } else {
                    return activity.getResources().getDrawable(R.drawable.android_icon);
                }
            }
        }
    }

}
