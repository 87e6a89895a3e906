/*
 * Moves home-screen widgets by drag and drop, and deletes a widget when it is dropped over the top
 * trash area. Drag events arrive in order. Start hides the dragged holder and locks both pagers.
 * Location updates the trash highlight and the snap outline. Drop writes the new margins to shared
 * preferences. End restores the bars and then either deletes the widget or puts a resize border
 * with four handle listeners around it. The page, holder and trash flag are fields shared across
 * these events. The resize handles call back through setResizing, cancelCancelTimer and
 * scheduleCancelTimer so the border stays up while they work.
 */
package com.alrera.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.CustomHomeView;

import java.util.Timer;
import java.util.TimerTask;

import tools.Tools;

public class WidgetDragListener implements View.OnDragListener {

    /**
     * Reused for each preference write; every block that fills it ends with commit(), which writes
     * synchronously.
     */
    private SharedPreferences.Editor editor;
    /**
     * Suffix that keeps preference keys separate per home page: empty for page 0 and "pageN" for
     * page N, so page 2 gives keys ending in "page2".
     */
    private String homePageNumExtension = "";
    /**
     * Receives the holder's parent-relative bounds from viewtorect on each location event while
     * snapping is on.
     */
    private Rect appRect = new Rect();
    /**
     * Snapped target rect, resized to the widget's own width and height; it is drawn as an outline
     * during the drag and becomes the margins on drop.
     */
    private Rect rectToDraw = new Rect();
    private int lastY;
    /**
     * Half the width and height of the rect the page returns for point (5,5); added to the lookup
     * point when snapping.
     */
    private int blockW, blockH;
    private CustomHomeView homePage;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Set when the widget's top nears the screen top or the drag leaves this view; if it is still
     * set when the drag ends, the widget is deleted.
     */
    private boolean trashHighlighted;
    /**
     * Holder passed as the drag's local state; its child 0 is cast to AppWidgetHostView when
     * deleting.
     */
    private LinearLayout widgetHolder;
    /**
     * Pending timer that takes down the resize border after 3 seconds; replaced on each schedule.
     */
    Timer cancelTimer;
    /**
     * Inflated on the first drag end and reused for every later one, so it has to be detached from
     * its old parent before being added again.
     */
    private FrameLayout widgetEditFrame;
    /**
     * True while a resize handle is being dragged; the cancel timer leaves the border in place
     * while it is set.
     */
    private boolean resizing = false;
    /**
     * Reference handed to the four handle listeners so they can reach the resize flag and the
     * timer.
     */
    WidgetDragListener dragListener = this;

    /**
     * Shows a mutable ARGB_8888 copy of the bitmap on the current home page; a null bitmap is
     * ignored.
     */
    public void setPreview(Bitmap bmap) {
        if (bmap != null) {
            homePage = MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem());
            homePage.setDrawable(bmap.copy(Bitmap.Config.ARGB_8888, true), true);
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        System.out.println("EV" + event.getAction());

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The current page is captured here and used by the later location and end events.
                homePage = MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem());
                widgetHolder = (LinearLayout) event.getLocalState();
                // Hidden so only the drag shadow shows; made visible again on drop or drag end.
                widgetHolder.setVisibility(View.INVISIBLE);
                SetupLayouts.setUpActionBar(3);
                // Both pagers stay locked for the whole drag and are unlocked at drag end.
                MainActivity.homePager.setPagingEnabled(false);
                MainActivity.Pager.setPagingEnabled(false);
                if (Properties.homePageProp.WidgetGridSnap) {
                    homePage.enableGrid(true);
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                lastY = (int) event.getY();
                // Reads the local state if no start event has filled the field yet.
                if (widgetHolder == null) {
                    widgetHolder = (LinearLayout) event.getLocalState();
                }
                blockW = homePage.touchingWhatRect(5, 5).width() / 2;
                blockH = homePage.touchingWhatRect(5, 5).height() / 2;
                // Trash test on the widget's top edge: with a child 300 px tall and numtodp(10) at
                // 30 px, any y below 120 highlights the trash.
                if (lastY - widgetHolder.getChildAt(0).getHeight() / 2 + Properties.numtodp(10) < 0) {
                    if (!trashHighlighted) {
                        trashHighlighted = true;
                        // With the search bar hidden, the status tint is made half opaque so the
                        // red shows; leaving the area sets it back to 0.
                        if (Properties.homePageProp.hideSearchbar) {
                            if (MainActivity.tintManager != null) MainActivity.tintManager.setTintAlpha(0.5f);
                        }
                        Tools.getBar().setBackgroundColor(Color.RED);
                        if (MainActivity.tintManager != null) MainActivity.tintManager.setStatusBarTintColor(Color.RED);
                    }

                } else {
                    // Changes colors only on the transition out of the trash area, not on every
                    // location event.
                    if (trashHighlighted) {
                        trashHighlighted = false;
                        if (Properties.homePageProp.hideSearchbar) {
                            if (MainActivity.tintManager != null) MainActivity.tintManager.setTintAlpha(0.f);
                        }
                        Tools.getBar().setBackgroundColor(Properties.appProp.actionBarColor);
                        if (MainActivity.tintManager != null) MainActivity.tintManager.setStatusBarTintColor(Properties.appProp.actionBarColor);
                    }
                }
                if (Properties.homePageProp.WidgetGridSnap) {


                    appRect = viewtorect(widgetHolder, appRect);
                    // The point looked up is the widget's top-left corner shifted by blockW and
                    // blockH, with x held at 3 or more. For a 200 px wide widget at x 260 with
                    // blockW 50, the lookup x is 260 - 100 + 50 = 210.
                    rectToDraw = homePage.touchingWhatRect(Math.max((int) event.getX() - widgetHolder.getWidth() / 2 + blockW, 3), (int) event.getY() - widgetHolder.getHeight() / 2 + blockH);

                    // The rect returned by the page is only used for its top-left corner; its size
                    // is replaced by the widget's size.
                    rectToDraw.right = rectToDraw.left + widgetHolder.getWidth();
                    rectToDraw.bottom = rectToDraw.top + widgetHolder.getHeight();

                    // Pushes the rect back inside the right edge: on a 1080 px page, left 1000
                    // with width 200 is offset by -120, giving left 880.
                    if (rectToDraw.left + widgetHolder.getWidth() > homePage.getWidth()) {
                        rectToDraw.offset(homePage.getWidth() - (rectToDraw.left + widgetHolder.getWidth()), 0);
                    }
                    // Same clamp for the bottom edge.
                    if (rectToDraw.top + widgetHolder.getHeight() > homePage.getHeight()) {
                        rectToDraw.offset(0, homePage.getHeight() - (rectToDraw.top + widgetHolder.getHeight()));
                    }
                    if (!trashHighlighted) { //we dont want to draw the square if we have trashHighlighted
                        homePage.drawThisRect(rectToDraw);
                    }
                }
                break;
            case DragEvent.ACTION_DROP:
                // The page and holder are re-read here, so the drop does not depend on fields set
                // by earlier events.
                widgetHolder = (LinearLayout) event.getLocalState();
                homePage = MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem());
                // The margins below are written into the holder's own RelativeLayout params and
                // applied with setLayoutParams.
                layoutParams = (RelativeLayout.LayoutParams) widgetHolder.getLayoutParams();
                blockW = homePage.touchingWhatRect(5, 5).width() / 2;
                blockH = homePage.touchingWhatRect(5, 5).height() / 2;

                if (Properties.homePageProp.WidgetGridSnap) {
                    // Same snapped lookup and edge clamps as during the drag, so the widget lands
                    // where the outline was drawn.
                    rectToDraw = homePage.touchingWhatRect(Math.max((int) event.getX() - widgetHolder.getWidth() / 2 + blockW, 3), (int) event.getY() - widgetHolder.getHeight() / 2 + blockH);

                    if (rectToDraw.left + widgetHolder.getWidth() > homePage.getWidth())
                        rectToDraw.offset(homePage.getWidth() - (rectToDraw.left + widgetHolder.getWidth()), 0);
                    if (rectToDraw.top + widgetHolder.getHeight() > homePage.getHeight())
                        rectToDraw.offset(0, homePage.getHeight() - (rectToDraw.top + widgetHolder.getHeight()));

                    layoutParams.leftMargin = rectToDraw.left;
                    layoutParams.topMargin = rectToDraw.top;

                } else {
                    // Without snapping, the widget is centered on the drop point: x 500 with width
                    // 200 gives leftMargin 400.
                    layoutParams.leftMargin = (int) event.getX() - widgetHolder.getWidth() / 2;
                    layoutParams.topMargin = (int) event.getY() - widgetHolder.getHeight() / 2;
                    if (layoutParams.leftMargin + widgetHolder.getWidth() > homePage.getWidth())
                        layoutParams.leftMargin = homePage.getWidth() - widgetHolder.getWidth();
                    // The left margin is clamped at 0, while the top margin is clamped only at the
                    // bottom edge.
                    if (layoutParams.leftMargin < 0)
                        layoutParams.leftMargin = 0;
                    if (layoutParams.topMargin + widgetHolder.getHeight() > homePage.getHeight())
                        layoutParams.topMargin = homePage.getHeight() - widgetHolder.getHeight();
                }

                widgetHolder.setLayoutParams(layoutParams);
                widgetHolder.setVisibility(View.VISIBLE);
                System.out.println("drop");

                // A drop over the trash keeps the holder hidden; the deletion itself happens at
                // drag end.
                if (trashHighlighted) {
                    widgetHolder.setVisibility(View.INVISIBLE);
                }
                //find which view/widget was moved
                widgetHolder = (LinearLayout) event.getLocalState();

                /*
                 * save new location to shared preferences
                 */
                if (MainActivity.homePager.getCurrentItem() == 0) {
                    homePageNumExtension = "";
                } else {
                    homePageNumExtension = "page" + MainActivity.homePager.getCurrentItem();
                }
                editor = MainActivity.mPrefs.edit();
                // Tags are the widget's slot index plus 500, so tag 503 on page 2 stores its X
                // under "homewidgetX" + orientationString + "3" + "page2".
                editor.putInt("homewidgetX" + MainActivity.orientationString + (Integer.parseInt(widgetHolder.getTag().toString()) - 500) + homePageNumExtension, layoutParams.leftMargin);
                editor.putInt("homewidgetY" + MainActivity.orientationString + (Integer.parseInt(widgetHolder.getTag().toString()) - 500) + homePageNumExtension, layoutParams.topMargin);
                editor.commit();
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                System.out.println("end");
                // Drag end arrives after every drag, whether or not a drop happened, so cleanup
                // and deletion run here.
                homePage.enableGrid(false);
                SetupLayouts.setUpActionBar(MainActivity.Pager.getCurrentItem());
                widgetHolder = (LinearLayout) event.getLocalState();

                MainActivity.Pager.setPagingEnabled(true);
                MainActivity.homePager.setPagingEnabled(true);

                // The holder is made visible again through post, so this runs on a later pass of
                // the UI thread's queue.
                widgetHolder.post(new Runnable() {
                    public void run() {
                        widgetHolder.setVisibility(View.VISIBLE);
                    }
                });

                if (trashHighlighted) {//deleting widget
                    if (Properties.homePageProp.hideSearchbar) {
                        if (MainActivity.tintManager != null) MainActivity.tintManager.setTintAlpha(0.f);
                    }
                    Tools.getBar().setBackgroundColor(Properties.appProp.actionBarColor);
                    if (MainActivity.tintManager != null) MainActivity.tintManager.setStatusBarTintColor(Properties.appProp.actionBarColor);

                    /**
                     * Delete data stored for the widget being deleted.
                     */
                    if (MainActivity.homePager.getCurrentItem() == 0) {
                        homePageNumExtension = "";
                    } else {
                        homePageNumExtension = "page" + MainActivity.homePager.getCurrentItem();
                    }
                    editor = MainActivity.mPrefs.edit();

                    //move the last widget into the deleted widget's slot so the numbering stays contiguous
                    editor = MainActivity.mPrefs.edit();
                    // Deletion keeps slots contiguous. With 5 widgets and tag 501 (slot 1)
                    // deleted, slot 4's data is copied into slot 1, slot 4's keys are removed and
                    // the count becomes 4.
                    int intToDelete = Integer.parseInt(widgetHolder.getTag().toString());
                    int homewidgetnum = MainActivity.mPrefs.getInt("homenumwidgets" + MainActivity.orientationString + homePageNumExtension, 0);
                    // When the last slot is deleted (tag 504 with 5 widgets, since 5 == 4 + 1),
                    // nothing is copied and only that slot's keys are removed.
                    if (homewidgetnum != intToDelete - 500 + 1) {
                        homePage = MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem());

                        try {
                            // The view in the last slot is retagged to the freed slot; if no view
                            // has that tag, the exception is swallowed and only the preferences
                            // move.
                            homePage.findViewWithTag(homewidgetnum - 1 + 500).setTag(intToDelete);
                        } catch (Exception e) {
                        }
                        editor.putInt("homewidgetid" + MainActivity.orientationString + (intToDelete - 500) + homePageNumExtension, MainActivity.mPrefs.getInt("homewidgetid" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension, 0));
                        editor.putInt("homewidgetX" + MainActivity.orientationString + (intToDelete - 500) + homePageNumExtension, MainActivity.mPrefs.getInt("homewidgetX" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension, 0));
                        editor.putInt("homewidgetY" + MainActivity.orientationString + (intToDelete - 500) + homePageNumExtension, MainActivity.mPrefs.getInt("homewidgetY" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension, 0));
                        editor.putInt("homewidgetWidth" + MainActivity.orientationString + (intToDelete - 500) + homePageNumExtension, MainActivity.mPrefs.getInt("homewidgetWidth" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension, 0));
                        editor.putInt("homewidgetHeight" + MainActivity.orientationString + (intToDelete - 500) + homePageNumExtension, MainActivity.mPrefs.getInt("homewidgetHeight" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension, 0));
                    }
                    // The last slot's keys are removed in every case, because its data now lives
                    // in the freed slot or belonged to the deleted widget.
                    editor.remove("homewidgetid" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension);
                    editor.remove("homewidgetX" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension);
                    editor.remove("homewidgetY" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension);
                    editor.remove("homewidgetWidth" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension);
                    editor.remove("homewidgetHeight" + MainActivity.orientationString + (homewidgetnum - 1) + homePageNumExtension);
                    editor.putInt("homenumwidgets" + MainActivity.orientationString + homePageNumExtension, homewidgetnum - 1);
                    editor.commit();

                    // Releases the widget id with the app-widget host before the view is taken off
                    // the page.
                    int appWidgetId = ((AppWidgetHostView) widgetHolder.getChildAt(0)).getAppWidgetId();
                    MainActivity.mAppWidgetHost.deleteAppWidgetId(appWidgetId);

                    // Remove the widget from the screen.
                    homePage.removeView(widgetHolder);
                    homePage.widgetsCount = homePage.widgetsCount - 1;
                }
                try {

                    // Clears the drag listener of float_hold_bg before removing it; any exception,
                    // such as the view being absent, is ignored.
                    homePage.findViewById(R.id.float_hold_bg).setOnDragListener(null);
                } catch (Exception e) {
                }

                //get rid of outlines and such.
                homePage.removeView(homePage.findViewById(R.id.float_hold_bg));


                if (widgetEditFrame == null) {
                    widgetEditFrame = (FrameLayout) MainActivity.inflater.inflate(R.layout.widget_resize_border, null);
                }

                // Re-read after any drop, so the border uses the margins just saved.
                layoutParams = (RelativeLayout.LayoutParams) widgetHolder.getLayoutParams();


                if (!trashHighlighted) {
                    // The border frame takes the holder's current size and margins; these params
                    // are shared with all four handle listeners.
                    RelativeLayout.LayoutParams resLayoutParams = new RelativeLayout.LayoutParams(widgetHolder.getWidth(), widgetHolder.getHeight());
                    resLayoutParams.leftMargin = layoutParams.leftMargin;
                    resLayoutParams.topMargin = layoutParams.topMargin;

                    // Only one resizer layout is kept on the page, so any existing one is removed
                    // first.
                    if (homePage.findViewById(R.id.widget_resizer_layout) != null) {
                        homePage.removeView(homePage.findViewById(R.id.widget_resizer_layout));
                    }
                    // The reused frame may still sit on the page of an earlier drop.
                    if (widgetEditFrame.getParent() != null) {
                        ((ViewGroup) widgetEditFrame.getParent()).removeView(widgetEditFrame);
                    }

                    homePage.addView(widgetEditFrame, resLayoutParams); //make a new one

                    // Each handle edits the same resLayoutParams and widgetHolder, so a resize by
                    // one handle is seen by the others.
                    widgetEditFrame.findViewById(R.id.widget_handel_left).setOnTouchListener(new WidgetHandleTouchListenerLeft(dragListener, widgetEditFrame, resLayoutParams, widgetHolder));
                    widgetEditFrame.findViewById(R.id.widget_handel_right).setOnTouchListener(new WidgetHandleTouchListenerRight(dragListener, widgetEditFrame, resLayoutParams, widgetHolder));
                    widgetEditFrame.findViewById(R.id.widget_handel_top).setOnTouchListener(new WidgetHandleTouchListenerTop(dragListener, widgetEditFrame, resLayoutParams, widgetHolder));
                    widgetEditFrame.findViewById(R.id.widget_handel_bottom).setOnTouchListener(new WidgetHandleTouchListenerBottom(dragListener, widgetEditFrame, resLayoutParams, widgetHolder));


                    // Gestures stay off until the cancel timer fires with no resize in progress.
                    MainActivity.Pager.setGesturesEnabled(false);

                    // Starts the 3-second countdown after which the border is removed if no handle
                    // is being dragged.
                    scheduleCancelTimer();

                }//if not highlighted
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                System.out.println("entered");
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                System.out.println("exit");
                // Leaving this view's bounds counts as being over the trash, so the widget is
                // deleted at drag end unless a later location event clears the flag.
                if (!trashHighlighted) {
                    trashHighlighted = true;
                    if (Properties.homePageProp.hideSearchbar) {
                        if (MainActivity.tintManager != null) MainActivity.tintManager.setTintAlpha(0.5f);
                    }
                    Tools.getBar().setBackgroundColor(Color.RED);
                    if (MainActivity.tintManager != null) MainActivity.tintManager.setStatusBarTintColor(Color.RED);
                }
                break;
            default:
                System.out.println("misc");
                break;
        }
        // Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving the rest of
        // the drag's events.
        return true;
    }

    public void setResizing(boolean bool) {
        resizing = bool;
    }

    public boolean isResizing() {
        return resizing;
    }

    /**
     * Any earlier timer is cancelled first, so only the newest 3-second countdown can take down
     * the border.
     */
    public void scheduleCancelTimer() {
        if (cancelTimer != null) cancelTimer.cancel();
        cancelTimer = new Timer();
        cancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view and pager changes are
                // forwarded to the UI thread.
                MainActivity.activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Checked when the timer fires, so a resize started after scheduling keeps
                        // the border and the locks.
                        if (!resizing) {
                            if (homePage.findViewById(R.id.widget_resizer_layout) != null) {
                                homePage.removeView(homePage.findViewById(R.id.widget_resizer_layout));
                            }
                            MainActivity.Pager.setGesturesEnabled(true);
                            MainActivity.Pager.setPagingEnabled(true);
                            MainActivity.homePager.setPagingEnabled(true);
                        }
                    }
                });
            }
        }, 3000);
    }

    /**
     * Needs a timer created by scheduleCancelTimer beforehand, or cancelTimer is null.
     */
    public void cancelCancelTimer() {
        cancelTimer.cancel();
    }

    /**
     * Fills the given rect with the view's parent-relative bounds and returns that same rect, so
     * no new Rect is allocated.
     */
    public Rect viewtorect(View v, Rect r) {
        r.left = v.getLeft();
        r.right = v.getRight();
        r.top = v.getTop();
        r.bottom = v.getBottom();
        return r;
    }

}
