/*
 * Handles drag events for a home-screen widget and turns a finished in-page drop into a resize
 * frame. A drag runs through one listener instance in this order: STARTED hides the widget and
 * locks paging. LOCATION previews a grid-snapped rect. DROP places, deletes or moves the widget
 * and saves the page state. ENDED restores the UI and adds a resize border with four handle
 * listeners. A timer of the MyTimer subclass later removes that border through
 * disableResizeLayouts, unless the handles have set the resizing flag.
 */
package com.alrera.launcherpro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import fenrafen.HomeSerializable;
import fenrafen.HomeWidgetList;
import fenrafen.SerializerTools;


public class WidgetDragListener extends DragListener implements View.OnDragListener {
    /**
     * Static, so every instance shares it; each constructor call overwrites it, including the
     * trash-can listener made during STARTED.
     */
    static String orientation;

    /**
     * Home page index that the drag belongs to; also static and overwritten by every new instance.
     */
    private static int homePageItem;
    /**
     * Set only on a DROP onto the home overlay; ENDED then decides from it whether to show the
     * resize frame.
     */
    private boolean droppedInPage;
    /**
     * The dragged widget holder, taken from the event's local state.
     */
    private LinearLayout dv;
    /**
     * Pending timer that removes the resize frame; replaced on each schedule so only one is live
     * per instance.
     */
    private MyTimer cancelTimer;
    /**
     * Resize border, inflated once per instance and reused on later drops.
     */
    private FrameLayout widgetEditFrame;
    private Rect appRect;
    private boolean resizing = false;
    /**
     * Passed to the handle listeners so they can reach this instance's timer and resizing flag.
     */
    private WidgetDragListener dragListener = this;

    WidgetDragListener(int homePageItem, String orientation, MainActivity activity) {
        super(activity);
        WidgetDragListener.homePageItem = homePageItem;
        WidgetDragListener.orientation = orientation;
        appRect = new Rect();
    }

    /**
     * Null icons are ignored; otherwise a mutable ARGB_8888 copy of the icon is set on the drag's
     * home page.
     */
    void setPreview(Bitmap icon) {
        if (icon != null) {
            VG = activity.getHomePageAt(homePageItem);
            VG.setDrawable(icon.copy(Bitmap.Config.ARGB_8888, true), true);
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent evt) {
        System.out.println("EV" + evt.getAction());
        Log.d("LL", "movedToPage=" + movedToPage);
        // Events are handled only while the local state is a LinearLayout and the drag is still on
        // its own page and orientation, or once a page move is pending. Anything else cancels the
        // drag.
        if ((evt.getLocalState() != null && evt.getLocalState() instanceof LinearLayout && onSamePageAndOrientation()) || movedToPage != -1) {
            switch (evt.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:  //on start
                    droppedInPage = false;
                    movedToPage = -1;
                    // VG tracks the visible pager page here, which on drag start equals
                    // homePageItem, because onSamePageAndOrientation passed.
                    VG = activity.getHomePageAt(activity.homePager.getCurrentItem());
                    dv = (LinearLayout) evt.getLocalState();
                    // Trash and indicator targets also get STARTED but only reset state; the UI
                    // setup happens once, for the home overlay.
                    if (v.getId() == R.id.float_hold_bg) {
                        dv.setVisibility(View.INVISIBLE);  //hide original
                        SetupLayouts.setUpActionBar(3, activity);
                        activity.homePager.setPagingEnabled(false);
                        activity.pager.setPagingEnabled(false);
                        if (Properties.homePageProp.widgetGridSnap) {
                            VG.enableGrid(true);
                        }
                        // When shouldHideOnHome holds, the trash icon inside the overlay is the
                        // delete target; otherwise the action-bar trash can gets its own listener.
                        if (Properties.appProp.shouldHideOnHome(activity)) {
                            v.findViewById(R.id.trash_icon).setVisibility(View.VISIBLE); //show side bars
                        } else {
                            SetupLayouts.setUpActionBar(3, activity);
                            activity.actionBar.getCustomView().findViewById(R.id.trash_can).setOnDragListener(new WidgetDragListener(homePageItem, orientation, activity));
                        }
                        v.findViewById(R.id.move_down_icon).setVisibility(View.VISIBLE); //show side bars
                    }
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:  //while dragging
                    if (v.getId() == R.id.float_hold_bg) {
                        if (onSamePageAndOrientation()) {
                            if (dv == null) {
                                dv = (LinearLayout) evt.getLocalState();
                            }
                            // Half the size of the cell containing point (5,5); adding it aims the
                            // lookup at the centre of the cell under the widget's top-left corner.
                            int xOff = VG.touchingWhatRect(5, 5).width() / 2;
                            int yOff = VG.touchingWhatRect(5, 5).height() / 2;
                            if (Properties.homePageProp.widgetGridSnap) {
                                appRect = viewToRect(dv, appRect);
                                // Example: cell 100 wide, widget 200 wide, finger at x=400 gives
                                // 400-100+50=350 as the lookup x. The result is floored at 3 so it
                                // never leaves the page.
                                Rect rect = VG.touchingWhatRect(Math.max((int) evt.getX() - dv.getWidth() / 2 + xOff, 3), Math.max((int) evt.getY() - dv.getHeight() / 2 + yOff, 3));
                                // The snapped cell is stretched to the widget's own size so the
                                // preview outlines the whole widget.
                                rect.right = rect.left + dv.getWidth();
                                rect.bottom = rect.top + dv.getHeight();
                                // Pushes the rect back inside the page. Example: page 720 wide,
                                // left 600, width 200 gives an offset of -80, so left becomes 520.
                                if (rect.left + dv.getWidth() > VG.getWidth()) {
                                    rect.offset(VG.getWidth() - (rect.left + dv.getWidth()), 0);
                                }
                                if (rect.top + dv.getHeight() > VG.getHeight()) {
                                    rect.offset(0, VG.getHeight() - (rect.top + dv.getHeight()));
                                }
                                //show where the widget would snap to
                                VG.drawThisRect(rect);
                            }
                        } else cancelDrag();
                    }
                    break;
                case DragEvent.ACTION_DROP:  //On drop
                    if (onSamePageAndOrientation()) {
                        dv = (LinearLayout) evt.getLocalState();
                        VG = activity.getHomePageAt(homePageItem);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dv.getLayoutParams();
                        int xOff = VG.touchingWhatRect(5, 5).width() / 2;
                        int yOff = VG.touchingWhatRect(5, 5).height() / 2;
                        // Recorded before the branches so ENDED knows not to show the widget
                        // again.
                        if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) deletedItem = true;
                        if (v instanceof ImageView) {
                            if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                                trashHighlight();
                                dv.setVisibility(View.INVISIBLE);
                                deleteCurrentWidget();
                                trashUnhighlight();
                            } else {
                                // Page-indicator tags carry the page number after their first
                                // character, so "i2" moves the widget to page 2.
                                if (v.getTag() != null && v.getTag().toString().contains("i")) {
                                    int pg = Integer.valueOf(v.getTag().toString().substring(1));
                                    Log.d("LL", "indecator drop into page " + pg);
                                    movedToPage = pg;
                                    moveToPage(pg);
                                }
                            }
                        } else if (v.getId() == R.id.float_hold_bg) {
                            // A drop on the home overlay both repositions the widget and triggers
                            // the resize frame in ENDED.
                            droppedInPage = true;
                            if (Properties.homePageProp.widgetGridSnap) {
                                // Same cell lookup and clamping as the LOCATION preview, so the
                                // widget lands where the outline was drawn.
                                Rect rect = VG.touchingWhatRect(Math.max((int) evt.getX() - dv.getWidth() / 2 + xOff, 3), Math.max((int) evt.getY() - dv.getHeight() / 2 + yOff, 3));
                                //dont aim too close to the right or bottom half

                                if (rect.left + dv.getWidth() > VG.getWidth()) {
                                    rect.offset(VG.getWidth() - (rect.left + dv.getWidth()), 0);
                                }
                                if (rect.top + dv.getHeight() > VG.getHeight()) {
                                    rect.offset(0, VG.getHeight() - (rect.top + dv.getHeight()));
                                }
                                //fix going off the screen

                                params.leftMargin = rect.left;
                                params.topMargin = rect.top;
                            } else {
                                // Without grid snap the widget is centred on the finger. Example:
                                // x=50 and width 200 give -50, which the left clamp below turns
                                // into 0.
                                params.leftMargin = (int) evt.getX() - dv.getWidth() / 2;
                                params.topMargin = (int) evt.getY() - dv.getHeight() / 2;
                                if (params.leftMargin + dv.getWidth() > VG.getWidth()) {
                                    params.leftMargin = VG.getWidth() - dv.getWidth();
                                }
                                // Every edge is clamped, so a drop near the top keeps the widget
                                // on the page.
                                if (params.leftMargin < 0) {
                                    params.leftMargin = 0;
                                }
                                if (params.topMargin < 0) {
                                    params.topMargin = 0;
                                }
                                if (params.topMargin + dv.getHeight() > VG.getHeight()) {
                                    params.topMargin = VG.getHeight() - dv.getHeight();
                                }
                                //move to the drop location and keep on screen
                            }
                            // Applies the new margins before saving them, so the stored location
                            // matches the layout.
                            dv.setLayoutParams(params);
                            // Posted so the widget becomes visible after the layout change is
                            // queued, and only when it was neither deleted nor moved.
                            if (!deletedItem && movedToPage == -1) {
                                dv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dv.setVisibility(android.view.View.VISIBLE);
                                    }
                                });
                            }
                            System.out.println("drop");

                            dv = (LinearLayout) evt.getLocalState();

                            HomeSerializable cont = SerializerTools.loadHomeSerializable(homePageItem, activity.getOrientationString(true), activity);
                            // Without saved state for this page there is nothing to update, and
                            // the drop ends without saving.
                            if (cont == null || cont.widgets == null) {
                                break;
                            }
                            // The holder's tag "widgetN" is its index in the page's saved widget
                            // list.
                            int id = Integer.parseInt(dv.getTag().toString().replace("widget", ""));     //serialize new position
                            if (cont.widgets != null && id < cont.widgets.size() && dv.getTag().toString().contains("widget")) {

                                cont.widgets.get(id).setLocation(params.leftMargin, params.topMargin, activity);
                                SerializerTools.serializeHome(homePageItem, cont, activity.getOrientationString(true), activity);
                            } else {
                                // A tag out of range for the saved list cannot be saved, so the
                                // drag is cancelled instead.
                                cancelDrag();
                            }
                        }
                    } else cancelDrag();
                    break;
                case DragEvent.ACTION_DRAG_ENDED:  //on end drag
                    // Each view that took part in the drag detaches this listener, so the next
                    // drag installs fresh ones.
                    v.setOnDragListener(null);
                    // Only the indicator for the target page switches the home pager; other
                    // indicators also receive ENDED.
                    if (movedToPage != -1 && v.getTag() != null && v.getTag().toString().contains("i") && Integer.valueOf(v.getTag().toString().substring(1)) == movedToPage) {

                        activity.homePager.setCurrentItem(movedToPage);
                    }
                    if (v.getId() == R.id.float_hold_bg) {
                        System.out.println("end");
                        // The restore steps below run once, on the home overlay, and undo the
                        // locks applied in STARTED.
                        VG.enableGrid(false);
                        SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(activity.pager.getCurrentItem(), activity), activity);
                        dv = (LinearLayout) evt.getLocalState();
                        activity.pager.setPagingEnabled(true);
                        activity.homePager.setPagingEnabled(true);

                        if (!deletedItem && movedToPage == -1) {
                            dv.post(new Runnable() {
                                @Override
                                public void run() {
                                    dv.setVisibility(android.view.View.VISIBLE);
                                }
                            });
                        }
                        // Any exception while detaching, such as the overlay already being gone,
                        // is ignored so cleanup goes on.
                        try {
                            VG.findViewById(R.id.float_hold_bg).setOnDragListener(null);
                        } catch (Exception e) {
                        }
                        VG.removeView(VG.findViewById(R.id.float_hold_bg));
                        if (droppedInPage && movedToPage == -1) {
                            // The frame keeps the tag of the first widget it was made for, because
                            // it is only inflated when the field is null.
                            if (widgetEditFrame == null) {
                                widgetEditFrame = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.widget_resize_border, null);
                                widgetEditFrame.setTag(dv.getTag());
                            }
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dv.getLayoutParams();
                            // The frame gets its own params, sized to the widget and at the same
                            // margins, so it sits exactly over it.
                            RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(dv.getWidth(), dv.getHeight());
                            holderParams.leftMargin = params.leftMargin;
                            holderParams.topMargin = params.topMargin;
                            // Any resizer already on the page, and this frame, are removed first,
                            // so re-adding it never adds a second parent or a duplicate.
                            if (VG.findViewById(R.id.widget_resizer_layout) != null)
                                VG.removeView(VG.findViewById(R.id.widget_resizer_layout));
                            if (VG.indexOfChild(widgetEditFrame) > -1)
                                VG.removeView(widgetEditFrame);
                            VG.addView(widgetEditFrame, holderParams);

                            // All four handles share the same holderParams object, so a change by
                            // one is seen by the others.
                            widgetEditFrame.findViewById(R.id.widget_handel_left).setOnTouchListener(new WidgetHandleTouchListenerLeft(dragListener, widgetEditFrame, holderParams, dv, homePageItem, orientation));
                            widgetEditFrame.findViewById(R.id.widget_handel_right).setOnTouchListener(new WidgetHandleTouchListenerRight(dragListener, widgetEditFrame, holderParams, dv, homePageItem, orientation));
                            widgetEditFrame.findViewById(R.id.widget_handel_top).setOnTouchListener(new WidgetHandleTouchListenerTop(dragListener, widgetEditFrame, holderParams, dv, homePageItem, orientation));
                            widgetEditFrame.findViewById(R.id.widget_handel_bottom).setOnTouchListener(new WidgetHandleTouchListenerBottom(dragListener, widgetEditFrame, holderParams, dv, homePageItem, orientation));
                            // On Android 10+, the full-width band at the widget's height is
                            // excluded from system back gestures so edge handles can be dragged.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                ArrayList<Rect> excl = new ArrayList<>();
                                Rect r = new Rect();
                                r.left = 0;
                                r.right = VG.getWidth();
                                r.top = dv.getTop();
                                r.bottom = dv.getBottom();
                                excl.add(r);
                                VG.setSystemGestureExclusionRects(excl);
                            }

                            activity.pager.setGesturesEnabled(false);
                            // Starts the 3000 ms countdown that removes the frame if no handle is
                            // touched.
                            scheduleCancelTimer(false, (String) dv.getTag());
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:  //drag entered
                    System.out.println("entered");
                    // ENTERED highlights whichever target the finger reached; each matched case
                    // breaks out on its own.
                    if (v instanceof ImageView) {
                        if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                            trashHighlight();
                            break;
                        }
                        if (v.getTag() != null && v.getTag().toString().contains("i")) {
                            showIndicators();
                            Log.d("LL", "indecator entered");
                            // inIndicator is set while over a page indicator, and any open folder
                            // popup is dismissed so it does not cover the pages.
                            inIndicator = true;
                            ((ImageView) v).setImageResource(R.drawable.ic_pageindicator_current);
                            v.setBackgroundColor(Color.GRAY);
                            if (activity.editFolder != null) {
                                activity.editFolder.dismissPopupWindow();
                                activity.editFolder = null;
                            }
                            break;
                        }
                    } else if (v.getId() == R.id.float_hold_bg) {
                        Log.d("LL", "entered home screen");
                        // On Android 7+, the indicators are hidden when the home overlay is
                        // entered; older versions hide them when the side target is exited.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            hideIndicators();
                            break;
                        }
                    }
                    else if (v.getId() == R.id.move_down_icon) {
                        showIndicators();
                        if (activity.editFolder != null) {
                            activity.editFolder.dismissPopupWindow();
                            activity.editFolder = null;
                        }
                        break;
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (v.getId() == R.id.trash_icon || v.getId() == R.id.trash_can) {
                        Log.d("LL", "exited delete icon");
                        trashUnhighlight();
                    } else if (v.getTag() != null && v.getTag().toString().contains("i")) {

                        Log.d("LL", "indecator exited");
                        ((ImageView) v).setImageResource(R.drawable.ic_pageindicator_default);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    } else if (v.getId() == R.id.float_hold_bg) {
                        Log.d("LL", "exited home screen");
                    } else if (v.getId() == R.id.move_down_icon) {
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
                            hideIndicators();
                        Log.d("LL", "side targets exit");
                    }
                    System.out.println("exit");
                    break;
                default:
                    // Any other action value ends the drag and restores the UI.
                    cancelDrag();
                    break;
            }
        } else cancelDrag();
        // Always returns true so this view keeps getting events for the drag, even on the cancel
        // paths.
        return true;
    }

    @Override
    void moveToPage(int pg) {
        HomeSerializable con = SerializerTools.loadHomeSerializable(homePageItem, activity.getOrientationString(true), activity);
        if (activity.editFolder != null) {
            activity.editFolder.dismissPopupWindow();
            activity.editFolder = null;
        }
        HomeSerializable ret = SerializerTools.loadHomeSerializable(pg, activity.getOrientationString(true), activity);
        if (ret == null) {
            ret = new HomeSerializable();
        }
        // A target page with no saved state or widget list gets empty ones, so the add below has
        // somewhere to go.
        if (ret.widgets == null) ret.widgets = new HomeWidgetList();
        //create a new list if it doesn't exist

        if (con != null) {
            ret.widgets.add(con.widgets.get(Integer.parseInt(dv.getTag().toString().replace("widget", ""))));

            SerializerTools.serializeHome(pg, ret, activity.getOrientationString(true), activity);

            ret.widgets.get(ret.widgets.size() - 1).makeAndAddWidget(activity.getHomePageAt(pg), ret.widgets.size() - 1, activity);
            deleteCurrentWidget();

        }
    }

    /**
     * Restores action bar, paging and grid, drops resize frames on every page, and shows the
     * widget again; VG must already be set.
     */
    private void cancelDrag() {

        disableResizeLayouts(activity, null);
        SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(activity.pager.getCurrentItem(), activity), activity);
        cancelCancelTimer();
        activity.pager.setPagingEnabled(true);

        activity.homePager.setPagingEnabled(true);
        VG.enableGrid(false);
        if (dv != null) {
            dv.post(new Runnable() {
                @Override
                public void run() {
                    dv.setVisibility(android.view.View.VISIBLE);
                }
            });
        }
    }

    private boolean onSamePageAndOrientation() {
        // Both static fields must match the visible pager item and the activity's current
        // orientation string.
        return homePageItem == activity.homePager.getCurrentItem() && orientation.equals(activity.orientationString);
    }

    void setResizing(boolean set) {
        this.resizing = set;
    }

    boolean isResizing() {
        return this.resizing;
    }

    /**
     * A short wait is 10 ms and a long one 3000 ms; any earlier timer of this instance is
     * cancelled first.
     */
    void scheduleCancelTimer(boolean shortWait, String id) { //used to disable resize mode after not used for a while
        if (cancelTimer != null) cancelTimer.cancel();
        int delay = shortWait ? 10 : 3000;
        cancelTimer = new MyTimer(id);
        cancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the view work is posted to
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If a handle began resizing before the delay ran out, the frame stays;
                        // endResize schedules a new timer.
                        if (!resizing) {
                            disableResizeLayouts(activity, cancelTimer.getTag());
                        }
                    }
                });
            }

        }, delay);
    }

    /**
     * Walks every page the home adapter reports, clears gesture exclusions, and removes the resize
     * frame. A null id matches any frame; otherwise only the frame whose tag equals id is removed.
     */
    public static void disableResizeLayouts(MainActivity activity, String id) {  //disables all the CustomHomeViews from resizing
        if (activity.pager != null && activity.homePager != null && activity.homePager.getAdapter() != null) {
            for (int a = 0; a < activity.homePager.getAdapter().getCount(); a++) {
                CustomHomeView pg = activity.getHomePageAt(a);
                if (pg != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                        pg.setSystemGestureExclusionRects(new ArrayList<Rect>());
                    }
                    // Layout changes stay disabled while handles and the frame are removed, and
                    // are enabled again afterwards.
                    pg.disableLayoutChanges();
                    View widget = pg.findViewById(R.id.widget_resizer_layout);
                    if (widget != null && (id == null || widget.getTag().equals(id))) {

                        widget.setFocusable(false);
                        Log.d("LL", "disabling " + id);
                        if (widget.findViewById(R.id.widget_handel_left) != null)
                            widget.findViewById(R.id.widget_handel_left).setOnTouchListener(null);
                        if (widget.findViewById(R.id.widget_handel_right) != null)
                            widget.findViewById(R.id.widget_handel_right).setOnTouchListener(null);
                        if (widget.findViewById(R.id.widget_handel_top) != null)
                            widget.findViewById(R.id.widget_handel_top).setOnTouchListener(null);
                        if (widget.findViewById(R.id.widget_handel_bottom) != null)
                            widget.findViewById(R.id.widget_handel_bottom).setOnTouchListener(null);
                        if (pg.findViewById(R.id.widget_resizer_layout) != null)
                            pg.removeView(pg.findViewById(R.id.widget_resizer_layout));
                    }
                    pg.enableLayoutChanges();
                }
            }
            // Gestures and paging are restored once all pages are done, whether or not a frame was
            // found.
            activity.pager.setGesturesEnabled(true);
            activity.pager.setPagingEnabled(true);
            activity.homePager.setPagingEnabled(true);
        }
    }

    void cancelCancelTimer() {
        if (cancelTimer != null) cancelTimer.cancel();
    }

    /**
     * Removes the dragged widget from this page's saved list, saves it, and takes its view off the
     * page. Only tags containing "widget" with an index inside the list are handled.
     */
    private void deleteCurrentWidget() {
        HomeSerializable con = SerializerTools.loadHomeSerializable(homePageItem, activity.getOrientationString(true), activity);
        if (dv.getTag().toString().contains("widget")) {
            int id = Integer.parseInt(dv.getTag().toString().replace("widget", ""));
            if (con != null && con.widgets != null && id < con.widgets.size()) {
                if (movedToPage == -1) {
                    con.widgets.remove(id);
                } else {
                    // The two-argument remove is used when the widget was moved to another page
                    // rather than trashed.
                    con.widgets.remove(id, false);    //if deleted because moved to a page
                }
                SerializerTools.serializeHome(homePageItem, con, activity.getOrientationString(true), activity);

                // Renumbers later tags to close the gap. Example: removing widget1 from 4 leaves
                // size 3, so a runs 2..3, widget2 becomes widget1 and widget3 becomes widget2.
                for (int a = id + 1; a < con.widgets.size() + 1; a++) {
                    if (VG.findViewWithTag("widget" + a) != null) {
                        VG.findViewWithTag("widget" + a).setTag("widget" + (a - 1));
                    }
                }
                VG.removeView(dv);
            }
        }
    }

    /**
     * Timer that carries the widget tag it was scheduled for, so the delayed task removes only
     * that widget's frame.
     */
    class MyTimer extends Timer {
        String tag;

        MyTimer(String str) {
            tag = str;
        }

        public String getTag() {
            return tag;
        }
    }
}
