/*
 * Shared base for the four edge-handle listeners of a widget's resize frame. startResize snapshots
 * the static params into the static holderParams, records the frame's original right and bottom
 * edges, and locks paging and the drawer. endResize releases those locks and restarts the drag
 * listener's removal timer. saveDimens writes the holder's margins and size to the page's saved
 * state.
 */
package com.alrera.launcherpro;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

abstract class WidgetHandleTouchListener {
    /**
     * Static, so every handle listener reads and writes the same params; it must be assigned
     * before startResize, which dereferences it.
     */
    protected static RelativeLayout.LayoutParams params;
    /**
     * Shared across all handles, so it always holds the margins from the most recent startResize.
     */
    static RelativeLayout.LayoutParams holderParams;
    WidgetDragListener dragListener;
    protected MainActivity context;
    int homePageItem;
    LinearLayout widgetHolder;
    FrameLayout widgetFrame;
    protected String orientation;
    int origRight;
    int origBottom;
    int searchbarPadding;


    WidgetHandleTouchListener(int homePageItem, String orientation, LinearLayout widgetHolder, FrameLayout widgetFrame, WidgetDragListener dragListener) {
        this.homePageItem = homePageItem;
        this.orientation = orientation;
        this.widgetHolder = widgetHolder;
        this.widgetFrame = widgetFrame;
        this.dragListener = dragListener;
        context = (MainActivity) widgetFrame.getContext();
        if (Properties.appProp.shouldHideOnHome(context)) {
            searchbarPadding = 0;
        } else {
            // Offsets by the action bar height unless shouldHideOnHome holds, in which case it is
            // 0.
            searchbarPadding = Properties.ActionbarSize;
        }
    }


    protected boolean onSamePageAndOrientation() {
        return homePageItem == context.homePager.getCurrentItem() && orientation.equals(context.orientationString);
    }

    abstract void cancelResize();

    abstract void animate();

    void saveDimens() {
        HomeSerializable con = SerializerTools.loadHomeSerializable(homePageItem, context.getOrientationString(true), context);
        int id = Integer.parseInt(widgetHolder.getTag().toString().replace("widget", ""));     //serialize new position
        // Saves only when the tag's index fits the stored list and a resize has set holderParams.
        if (con != null && con.widgets != null && holderParams != null && id < con.widgets.size()) {
            con.widgets.get(id).setLocation(holderParams.leftMargin, holderParams.topMargin, context);
            con.widgets.get(id).setWidth(widgetHolder.getLayoutParams().width, context);
            con.widgets.get(id).setHeight(widgetHolder.getLayoutParams().height, context);
            SerializerTools.serializeHome(homePageItem, con, context.getOrientationString(true), context);
        }
    }

    void startResize() {
        holderParams = new RelativeLayout.LayoutParams(params.width, params.height);
        holderParams.leftMargin = params.leftMargin;
        holderParams.topMargin = params.topMargin;
        // Edges are taken from the frame's current on-screen position before the handle moves it.
        origRight = (int) (widgetFrame.getX() + widgetFrame.getWidth());
        origBottom = (int) (widgetFrame.getY() + widgetFrame.getHeight());
        dragListener.cancelCancelTimer();
        // Stops the pending timer and sets the resizing flag, so a timer already running will not
        // remove the frame mid-resize.
        dragListener.setResizing(true);
        context.homePager.setPagingEnabled(false);
        context.pager.setPagingEnabled(false);
        context.drawerLayout.closeDrawers();
        context.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    void endResize(boolean quick) {
        widgetHolder.requestLayout();
        // A quick end removes the frame after 10 ms; otherwise the frame stays for 3000 ms.
        if (quick) {
            dragListener.scheduleCancelTimer(true, (String) widgetHolder.getTag());        //timer to cancel resizing mode
        } else {
            dragListener.scheduleCancelTimer(false, (String) widgetHolder.getTag());        //timer to cancel resizing mode
        }
        dragListener.setResizing(false);
        context.homePager.setPagingEnabled(true);
        context.pager.setPagingEnabled(true);
        context.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
