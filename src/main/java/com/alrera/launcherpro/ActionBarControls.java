package com.alrera.launcherpro;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import tools.Tools;

/**
 * Shows, hides and drags MainActivity's toolbar, which lies over the top of the pages. Shown it
 * rests where it was laid out; hidden it sits just above its parent's top edge. The browser page
 * follows it, so the page content stays right under the bar.
 */
public class ActionBarControls
{
    private static final int ANIMATION_MS = 200;

    private final MainActivity activity;
    private boolean hidden;
    private boolean locked;
    private boolean rounded;
    private int color;
    /**
     * NaN means no drag is in progress; any other value is the bar's translation when the drag
     * began.
     */
    private float dragStart = Float.NaN;
    private ValueAnimator animator;

    public ActionBarControls(MainActivity activity)
    {
        this.activity = activity;
        color = Properties.appProp.actionBarColor;
    }

    /**
     * Height the bar covers from the top of the screen: the toolbar plus the status bar.
     */
    public static int getActionBarHeight(MainActivity a)
    {
        return barHeight(a) + Tools.getStatusSize(a);
    }

    private static int barHeight(MainActivity a)
    {
        // Before the toolbar is laid out, the configured action bar size stands in.
        return a.toolbar != null && a.toolbar.getHeight() > 0 ? a.toolbar.getHeight() : Properties.ActionbarSize;
    }

    public int getActionBarHeight()
    {
        return getActionBarHeight(activity);
    }

    /**
     * Applies the bar's colour and style and puts it where its state says; a hidden bar is put
     * back out of sight after every layout.
     */
    public void init()
    {
        color = Properties.appProp.actionBarColor;
        rounded = Properties.appProp.searchCorners;
        applyBackground();
        cancelAnimation();
        // A bar already hidden is put straight out of sight, without animating.
        place(hidden ? hiddenTranslation() : 0);
        // Removed first so repeated init calls never stack listeners.
        activity.toolbar.removeOnLayoutChangeListener(relayout);
        activity.toolbar.addOnLayoutChangeListener(relayout);
    }

    private final View.OnLayoutChangeListener relayout = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
        {
            // A running animation or drag owns the position, so a layout only re-places a bar that
            // is at rest hidden.
            if (hidden && animator == null && Float.isNaN(dragStart))
                place(hiddenTranslation());
        }
    };

    public void setColor(int color)
    {
        this.color = color;
        applyBackground();
    }

    public void enableRadius(boolean enable)
    {
        rounded = enable;
        applyBackground();
    }

    /**
     * Colour and corners (searchcornerradius dp) of the bar; the floating style (1) casts a
     * shadow.
     */
    private void applyBackground()
    {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        if (rounded)
            background.setCornerRadius(Properties.numtodp(MainActivity.globalPrefs.getInt("searchcornerradius", 8), activity));
        activity.toolbar.setBackground(background);
        activity.toolbar.setElevation(Properties.appProp.searchbarStyle == 1 ? Properties.numtodp(4, activity) : 0);
    }

    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * True when the bar is set to stay hidden on the page showing.
     */
    public boolean isSetToHide()
    {
        int page = activity.pager == null ? -1 : activity.pager.getCurrentItem();
        // Any other page, or no pager yet, is never set to hide.
        return page == Properties.homeLocation ? Properties.appProp.shouldHideOnHome(activity)
                : page == Properties.drawerLocation ? Properties.appProp.hideSearchbarDrawer
                : page == Properties.browserLocation && Properties.appProp.hideSearchbarBrowser;
    }

    /**
     * Hides the bar when it is set to hide on this page, and says whether it is.
     */
    public boolean hideIfSetToHide()
    {
        if (isSetToHide())
        {
            hide();
            return true;
        }
        return false;
    }

    /**
     * While locked the bar cannot be hidden or dragged.
     */
    public void lock(boolean lock)
    {
        locked = lock;
    }

    public void show()
    {
        if (hidden)
            showNew();
    }

    public void hide()
    {
        if (!hidden)
            hideNew();
    }

    /**
     * Slides the bar fully in from wherever it is, and brings back the status bar tint that a
     * hidden bar on the home page left transparent.
     */
    public void showNew()
    {
        hidden = false;
        animateTo(0);
        // The tint is only restored when it was fully transparent.
        if (activity.tintManager != null && Properties.appProp.transparentStatus && !Properties.appProp.fullscreen
                && activity.tintManager.getStatusBarAlpha() == 0f)
            activity.tintManager.setStatusBarAlpha(1f);
    }

    /**
     * Slides the bar fully out from wherever it is, unless it is locked.
     */
    public void hideNew()
    {
        if (locked)
            return;
        hidden = true;
        animateTo(hiddenTranslation());
    }

    /**
     * Moves the bar by dy from where it was when the drag began, between shown and hidden, and
     * returns its offset, which the dragged page takes as its y.
     */
    public float move(float dy)
    {
        // A locked bar stays where it is, and its current offset is returned for the page.
        if (locked)
            return activity.toolbar.getTranslationY();
        if (Float.isNaN(dragStart))
        {
            // Stops any slide so the drag starts from where the bar really is.
            cancelAnimation();
            dragStart = activity.toolbar.getTranslationY();
        }
        // Clamped between hidden (negative) and 0. Example: top 24 and bar 56 give hidden -80; a
        // dragStart of 0 with dy -100 gives -80.
        float t = Math.max(hiddenTranslation(), Math.min(0, dragStart + dy));
        activity.toolbar.setTranslationY(t);
        return t;
    }

    /**
     * Ends a drag: the bar goes all the way to the side it is nearer to.
     */
    public void showOrHideForce()
    {
        dragStart = Float.NaN;
        // Shows if less than half hidden. Example: above -40 when hidden is -80. A locked bar
        // always goes back to shown.
        if (activity.toolbar.getTranslationY() > hiddenTranslation() / 2 || locked)
            showNew();
        else
            hideNew();
    }

    /**
     * A cancelled drag puts the bar back as it was before.
     */
    public void actionCanceled()
    {
        dragStart = Float.NaN;
        // Returns to whatever the hidden flag says, without changing it.
        if (hidden)
            animateTo(hiddenTranslation());
        else
            animateTo(0);
    }

    private float hiddenTranslation()
    {
        // Moves the bar up past its own top plus its height, so its bottom edge meets the parent's
        // top.
        return -(activity.toolbar.getTop() + barHeight(activity));
    }

    private void animateTo(float target)
    {
        cancelAnimation();
        float from = activity.toolbar.getTranslationY();
        // Even with nothing to animate, place still runs so the browser page is synced.
        if (from == target)
        {
            place(target);
            return;
        }
        animator = ValueAnimator.ofFloat(from, target).setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                place((float) animation.getAnimatedValue());
                // Clears the field on the last frame so layout changes can re-place the bar again.
                if (animation.getAnimatedFraction() == 1f)
                    animator = null;
            }
        });
        animator.start();
    }

    private void cancelAnimation()
    {
        if (animator != null)
        {
            // The field is cleared before cancel, so it never names a cancelled animator.
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    /**
     * Puts the bar at translation t and the browser page at the same offset, unless the bar is set
     * to hide there.
     */
    private void place(float t)
    {
        activity.toolbar.setTranslationY(t);
        if (activity.webLayout != null)
            activity.webLayout.setY(Properties.appProp.hideSearchbarBrowser ? 0 : t);
    }
}
