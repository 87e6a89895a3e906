/*
 * A top bar that slides itself out of or into view and keeps the favorites and browser lists in
 * MainActivity placed beneath it. hide plays a slide-out animation; only when it ends does the bar
 * become GONE and the lists move. The lists go to the top when the home page hides its search bar
 * and the pager shows the home page, otherwise to one bar height down. show makes the bar visible,
 * slides it in, puts the lists one bar height down, and may make the status bar opaque again.
 * Every method relies on MainActivity's static views being set before it is called.
 */
package com.alrera.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.alrera.launcher.MainActivity;
import com.alrera.launcher.Properties;
import com.alrera.launcher.R;

import tools.Tools;

public class ActionBarView extends LinearLayout {
    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarView(Context context) {
        super(context);
    }

    public void hide() {
        System.out.println("REQUESTED HIDE ACTIONBAR");
        // Visibility stays VISIBLE until the slide ends, so the bar is still drawn while it
        // animates out.
        if (getVisibility() != View.GONE) {
            Animation slide = AnimationUtils.loadAnimation(MainActivity.activity, R.anim.slide_out_top);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);

                    // Lists reach the screen top only in this case; every other page keeps them
                    // below the bar's height.
                    if (Properties.homePageProp.hideSearchbar
                            && MainActivity.Pager.getCurrentItem() == Properties.homeLocation) {
                        // Positions are changed only when either list is off target, which avoids
                        // redundant layout passes.
                        if (MainActivity.favoritesListView.getY() != 0
                                || MainActivity.browserListView.getY() != 0) {
                            MainActivity.favoritesListView.setY(0);
                            MainActivity.browserListView.setY(0);
                            MainActivity.favoritesListView.setPadding(0, 0, 0, 0);
                            MainActivity.browserListView.setPadding(0, 0, 0, 0);
                        }
                    } else {
                        if (MainActivity.favoritesListView.getY() != Tools.getActionBarHeight()
                                || MainActivity.browserListView.getY() != Tools.getActionBarHeight()) {
                            MainActivity.favoritesListView.setY(Tools.getActionBarHeight());
                            MainActivity.browserListView.setY(Tools.getActionBarHeight());
                            // Bottom padding matches the downward shift, so with a 56px bar the
                            // last 56px of rows stay scrollable into view.
                            MainActivity.favoritesListView.setPadding(0, 0, 0, Tools.getActionBarHeight());
                            MainActivity.browserListView.setPadding(0, 0, 0, Tools.getActionBarHeight());
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            startAnimation(slide);
        }
    }

    public void show() {
        System.out.println("REQUESTED SHOW ACTIONBAR");
        if (getVisibility() != View.VISIBLE) {
            // Made visible before the animation starts, otherwise the slide-in would not be drawn.
            setVisibility(View.VISIBLE);
            Animation slide = AnimationUtils.loadAnimation(MainActivity.activity, R.anim.slide_in_top);
            startAnimation(slide);
        }

        // Runs even when the bar was already visible, realigning lists that a previous hide moved.
        if (MainActivity.favoritesListView.getY() != Tools.getActionBarHeight()
                || MainActivity.browserListView.getY() != Tools.getActionBarHeight()) {
            MainActivity.favoritesListView.setY(Tools.getActionBarHeight());
            MainActivity.favoritesListView.setPadding(0, 0, 0, Tools.getActionBarHeight());
            MainActivity.browserListView.setY(Tools.getActionBarHeight());
            MainActivity.browserListView.setPadding(0, 0, 0, Tools.getActionBarHeight());
        }

        // The status bar becomes opaque only if it is fully transparent, transparent status is
        // enabled and the app is not fullscreen.
        if (MainActivity.tintManager != null && Properties.appProp.TransparentStatus
                && MainActivity.tintManager.getStatusBarAlpha() == 0.0f && !Properties.appProp.fullscreen) {
            MainActivity.tintManager.setStatusBarAlpha(1.0f);
        }
    }

    /**
     * INVISIBLE counts as not showing, while a bar still sliding out during hide reports true.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }
}
