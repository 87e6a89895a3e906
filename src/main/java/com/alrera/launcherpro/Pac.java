package com.alrera.launcherpro;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alrera.launcher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tools.Tools;

/**
 * An app of the drawer: name is the package, cpName the activity class. The user's custom label
 * and drawer icon are kept in the global preferences ("customlabel"/"customicon" + name + cpName),
 * the icon itself as a PNG under dataDir/customicons/.
 */
public class Pac
{
    /**
     * Preference keys and icon file names join a prefix, name and cpName with no separator between
     * them.
     */
    public String name;
    public String cpName;
    public String label;
    public boolean hidden;
    public boolean newApp;
    public boolean zipTheme;
    public int usageCounter;
    /**
     * First install time in seconds.
     */
    public int installationDate;
    public int notificationCount;
    private Drawable loadedIcon;

    public Pac()
    {
    }

    public Pac(String name, String cpName)
    {
        this.name = name;
        this.cpName = cpName;
    }

    public Pac(Drawable loadedIcon, String name, String label, String cpName)
    {
        this.loadedIcon = loadedIcon;
        this.name = name;
        this.label = label;
        this.cpName = cpName;
    }

    public Drawable getLoadedIcon()
    {
        return loadedIcon;
    }

    public void setLoadedIcon(Drawable icon)
    {
        loadedIcon = icon;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public void setNotificationCount(int count)
    {
        notificationCount = count;
    }

    /**
     * The loaded icon; when there is none yet, the drawer icon is loaded once and kept, so two
     * calls give the same object.
     */
    public Drawable getIcon(Context c)
    {
        if (loadedIcon == null)
        {
            // Once an icon is loaded, a newly set custom icon is not picked up until
            // setLoadedIcon(null) clears it.
            loadedIcon = getCustomDrawerIcon(c);
        }
        return loadedIcon;
    }

    /**
     * The icon the drawer shows: the loaded icon (which already is the custom one for a loaded
     * app), else the user's custom icon, else the base icon.
     */
    public Drawable getCustomDrawerIcon(Context c)
    {
        if (loadedIcon != null)
        {
            return loadedIcon;
        }
        if (isCustomIconAvailable())
        {
            // The preference holds only a file name inside customicons; a missing or unreadable
            // file falls back to the base icon.
            Bitmap b = BitmapFactory.decodeFile(c.getApplicationInfo().dataDir + "/customicons/"
                    + MainActivity.globalPrefs.getString("customicon" + name + cpName, ""));
            if (b != null)
            {
                return new BitmapDrawable(c.getResources(), b);
            }
        }
        return getBaseIcon(c);
    }

    /**
     * The icon without the user's custom one: the cached generated icon under appicons, else the
     * activity's own icon, else the default icon.
     */
    public Drawable getBaseIcon(Context c)
    {
        File cached = new File(c.getApplicationInfo().dataDir + "/appicons/" + name + cpName);
        if (cached.exists())
        {
            Bitmap b = BitmapFactory.decodeFile(cached.getAbsolutePath());
            // A cached file that fails to decode is skipped, not shown blank.
            if (b != null)
            {
                return new BitmapDrawable(c.getResources(), b);
            }
        }
        try
        {
            return c.getPackageManager().getActivityIcon(new ComponentName(name, cpName));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Reached when the package or activity no longer exists, so an uninstalled app still
            // gets an icon.
            return Tools.getDrawable(R.drawable.android_icon, c.getResources());
        }
    }

    public boolean isCustomIconAvailable()
    {
        // False before MainActivity.globalPrefs is set, so icons then come from getBaseIcon.
        return MainActivity.globalPrefs != null && MainActivity.globalPrefs.contains("customicon" + name + cpName);
    }

    /**
     * The label the user gave the app, else its own label.
     */
    public String getCustomLabel()
    {
        String custom = MainActivity.globalPrefs != null ? MainActivity.globalPrefs.getString("customlabel" + name + cpName, null) : null;
        return custom != null ? custom : label;
    }

    /**
     * Stores a custom label; null or the app's own label removes it.
     */
    public void setCustomLabel(String customLabel)
    {
        // Unlike the getters, this needs MainActivity.globalPrefs to be set.
        if (customLabel == null || customLabel.equals(label))
        {
            MainActivity.globalPrefs.edit().remove("customlabel" + name + cpName).apply();
        }
        else
        {
            MainActivity.globalPrefs.edit().putString("customlabel" + name + cpName, customLabel).apply();
        }
    }

    /**
     * Stores a custom drawer icon as a PNG; null removes it and its file.
     */
    public void setCustomDrawerIcon(Drawable icon, Context c)
    {
        File dir = new File(c.getApplicationInfo().dataDir + "/customicons/");
        // The preference stores this bare file name, which getCustomDrawerIcon resolves under
        // customicons.
        String fileName = "drawer" + name + cpName;
        if (icon == null)
        {
            // The key is removed whether or not the file existed.
            new File(dir, fileName).delete();
            MainActivity.globalPrefs.edit().remove("customicon" + name + cpName).apply();
            return;
        }
        dir.mkdirs();
        // If the file cannot be opened, the stored preference is left as it was.
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName)))
        {
            Tools.drawableToBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, out);
            MainActivity.globalPrefs.edit().putString("customicon" + name + cpName, fileName).apply();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
