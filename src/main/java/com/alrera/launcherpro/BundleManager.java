package com.alrera.launcherpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.alrera.launcher.R;

/**
 * Keeps the browser tabs across restarts: a Bundle with "numtabs", "tabnumber" (the showing tab)
 * and "WV0".."WVn" (each tab's saved state), stored in preferences as Base64 text.
 */
public class BundleManager
{
    private static final String PREFS = "browsertabs";
    private static final String KEY = "tabs";

    private final MainActivity activity;

    public BundleManager(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Saves every tab of activity.webWindows; no tabs saves a count of 0, which restores as the
     * no-tabs view. Without a browser page the last saved tabs stay.
     */
    public void saveToPreferences()
    {
        // With no browser page there is nothing to read, and the earlier save stays as it is.
        if (activity.webLayout == null)
            return;
        Bundle b = new Bundle();
        b.putInt("numtabs", activity.webWindows.size());
        // indexOf gives -1 when no tab is attached as the page; that is stored as 0.
        int showing = activity.webWindows.indexOf(activity.webLayout.findViewById(R.id.browser_page));
        b.putInt("tabnumber", Math.max(showing, 0));
        for (int i = 0; i < activity.webWindows.size(); i++)
        {
            Bundle tab = new Bundle();
            activity.webWindows.get(i).saveState(tab);
            b.putBundle("WV" + i, tab);
        }
        Parcel p = Parcel.obtain();
        p.writeBundle(b);
        // NO_WRAP keeps the Base64 text on one line, and decoding below uses the same flag.
        String data = Base64.encodeToString(p.marshall(), Base64.NO_WRAP);
        // recycle returns the Parcel to its pool, so it must not be touched afterwards.
        p.recycle();
        prefs().edit().putString(KEY, data).apply();
    }

    /**
     * Returns the saved Bundle, or null when nothing was saved. Safe off the UI thread.
     */
    public Bundle restoreFromPreferences()
    {
        String data = prefs().getString(KEY, null);
        if (data == null)
            return null;
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end; reading starts only after rewinding to 0.
        p.setDataPosition(0);
        // The class loader is given for reading the values stored inside the Bundle.
        Bundle b = p.readBundle(getClass().getClassLoader());
        p.recycle();
        return b;
    }

    private SharedPreferences prefs()
    {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
