package com.alrera.launcherpro;

import android.app.Activity;
import android.view.WindowManager;

/**
 * The library's status and navigation bar tints, with an on/off switch (while off every setter
 * does nothing) and the bar style that picks the status bar colour.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager
{
    private boolean enabled = true;
    private float statusBarAlpha = 1f;

    public SystemBarTintManager(Activity activity)
    {
        // Java allows no statements before super(), so the window flags are set inside the
        // argument.
        super(drawBehindBars(activity));
    }

    /**
     * The library only tints bars the window draws behind, so the bars set to be transparent are
     * made translucent before it looks at the window.
     */
    private static Activity drawBehindBars(Activity activity)
    {
        if (Properties.appProp.transparentStatus)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Properties.appProp.transparentNav)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        return activity;
    }

    public void setEnabled(boolean enabled)
    {
        // Only gates later calls; it neither hides nor restores the current tint.
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Style 2 joins the bar to the status bar, which then takes the action bar colour; the other
     * styles keep the default dark tint.
     */
    public void setStyle(int style)
    {
        setStatusBarTintEnabled(true);
        // DEFAULT_TINT_COLOR is the library's own default tint.
        setStatusBarTintColor(style == 2 ? Properties.appProp.actionBarColor : DEFAULT_TINT_COLOR);
    }

    public float getStatusBarAlpha()
    {
        return statusBarAlpha;
    }

    @Override
    public void setStatusBarTintEnabled(boolean enabled)
    {
        // Calls made while disabled are dropped, not replayed when the manager is enabled again.
        if (this.enabled)
            super.setStatusBarTintEnabled(enabled);
    }

    @Override
    public void setNavigationBarTintEnabled(boolean enabled)
    {
        if (this.enabled)
            super.setNavigationBarTintEnabled(enabled);
    }

    @Override
    public void setStatusBarTintColor(int color)
    {
        if (enabled)
            super.setStatusBarTintColor(color);
    }

    @Override
    public void setNavigationBarTintColor(int color)
    {
        if (enabled)
            super.setNavigationBarTintColor(color);
    }

    @Override
    public void setStatusBarAlpha(float alpha)
    {
        if (enabled)
        {
            // Recorded only when applied, so getStatusBarAlpha returns the last alpha actually
            // set, 1 before any.
            statusBarAlpha = alpha;
            super.setStatusBarAlpha(alpha);
        }
    }

    @Override
    public void setNavigationBarAlpha(float alpha)
    {
        if (enabled)
            super.setNavigationBarAlpha(alpha);
    }
}
