package com.alrera.launcherpro;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Device admin for the "lock" gesture; keeps the "admin" preference in step with the grant.
 */
public class DemoDeviceAdminReceiver extends DeviceAdminReceiver
{

    @Override
    public void onEnabled(Context context, Intent intent)
    {
        // The receiver is called when the user grants admin, so the preference follows the actual
        // grant.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("admin", true).apply();
    }

    @Override
    public void onDisabled(Context context, Intent intent)
    {
        // Revoking from system settings also lands here, so the "lock" gesture can see that admin
        // is gone.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("admin", false).apply();
    }
}
