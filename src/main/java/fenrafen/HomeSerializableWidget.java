package fenrafen;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrera.launcher.view.CustomHomeView;
import com.alrera.launcherpro.AppWidgetLongPress;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import java.io.Serializable;

/**
 * A widget on a home page: its host id, top-left position and size in px. With globalSetup on,
 * position and size are stored portrait based, like the other home items.
 */
public class HomeSerializableWidget implements Serializable {
    private static final long serialVersionUID = -622379541530880216L;
    public int appWidgetId;
    private MyPoint locationXY;
    private int width;
    private int height;

    public HomeSerializableWidget(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void setLocation(int leftMargin, int topMargin, MainActivity activity) {
        locationXY = new MyPoint(HomeItem.toStoredX(leftMargin, activity), HomeItem.toStoredY(topMargin, activity));
    }

    public int getxLocation(MainActivity activity) {
        // Before a location is stored, the widget sits at 0, the page's top-left corner.
        return locationXY != null ? HomeItem.toScreenX(locationXY.x, activity) : 0;
    }

    public int getyLocation(MainActivity activity) {
        return locationXY != null ? HomeItem.toScreenY(locationXY.y, activity) : 0;
    }

    public void setWidth(int width, MainActivity activity) {
        this.width = HomeItem.toStoredX(width, activity);
    }

    public void setHeight(int height, MainActivity activity) {
        this.height = HomeItem.toStoredY(height, activity);
    }

    /**
     * Width and height in px; before a size is stored, the provider's minimum size is used, so a
     * null info then throws NullPointerException.
     */
    public Point getWH(MainActivity activity, AppWidgetProviderInfo info) {
        // Both values must be set; a stored width with a height of 0 still falls back to the
        // minimum size.
        if (width > 0 && height > 0) {
            return new Point(HomeItem.toScreenX(width, activity), HomeItem.toScreenY(height, activity));
        }
        return new Point(info.minWidth, info.minHeight);
    }

    /**
     * Adds the widget to the page in a LinearLayout holder tagged "widget" + index, whose only
     * child is the widget's host view; a long press anywhere on the widget starts a drag.
     */
    public void makeAndAddWidget(CustomHomeView page, int index, MainActivity activity) {
        // An id the manager no longer knows gives a null info, which getWH cannot handle without a
        // stored size.
        AppWidgetProviderInfo info = MainActivity.appWidgetManager.getAppWidgetInfo(appWidgetId);
        final AppWidgetHostView hostView = MainActivity.appWidgetHost.createView(activity, appWidgetId, info);
        int padding = Properties.homePageProp.widgetPadding;
        hostView.setPadding(padding, padding, padding, padding);
        Point wh = getWH(activity, info);

        final AppWidgetLongPress longPress = new AppWidgetLongPress(activity);
        // Moves within this distance still count as holding still for the long press.
        final int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // The widget's own views take the touches, so the holder watches for the long press.
        LinearLayout holder = new LinearLayout(activity) {
            private boolean dragging;
            private float downX, downY;
            private final Runnable checkLongPress = new Runnable() {
                @Override
                public void run() {
                    // A false result leaves the widget's views in charge; true makes
                    // onInterceptTouchEvent take the rest of the gesture.
                    dragging = longPress.onLongClick(hostView);
                }
            };

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Every gesture starts undragged, with a fresh long-press timer.
                    dragging = false;
                    downX = ev.getX();
                    downY = ev.getY();
                    postDelayed(checkLongPress, ViewConfiguration.getLongPressTimeout());
                } else if (ev.getActionMasked() != MotionEvent.ACTION_MOVE
                        || Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                    // Up, cancel, extra pointers, or a move beyond the slop drop the pending long
                    // press; small moves keep it.
                    removeCallbacks(checkLongPress);
                }
                // The widget still receives the events, so its own clicks and scrolls work until a
                // drag starts.
                super.dispatchTouchEvent(ev);
                // Claims the whole gesture, so the lift is seen even when no widget view took it.
                return true;
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Once the drag started, the widget's views get a cancel.
                return dragging;
            }
        };
        // "widget" + index, e.g. "widget2" for the third entry in widgets, so the tag must stay in
        // step with the list order.
        holder.setTag("widget" + index);
        holder.addView(hostView, new LinearLayout.LayoutParams(wh.x, wh.y));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wh.x, wh.y);
        // The position comes only from the left and top margins, measured from the page's top-left
        // corner.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = getxLocation(activity);
        params.topMargin = getyLocation(activity);
        page.addView(holder, params);
    }
}
