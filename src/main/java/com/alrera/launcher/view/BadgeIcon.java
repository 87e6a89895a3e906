package com.alrera.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.Properties;

import fenrafen.FolderSerializableItem;

/**
 * Unread count bubble of a drawer item; shown only with unread support on and a count above 0.
 */
public class BadgeIcon extends AppCompatButton {

    public BadgeIcon(Context context) {
        super(context);
    }

    public BadgeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the app's count, which is also kept in the Pac.
     */
    public void loadBadge(Pac pac, MainActivity activity) {
        int count = 0;
        // If badges is null, the bubble shows nothing and pac.notificationCount keeps its previous
        // value.
        if (Properties.appProp.showUnread && MainActivity.badges != null) {
            // Written back to the Pac as a side effect of showing the bubble.
            pac.notificationCount = MainActivity.badges.getAppBadgeCount(pac.name, pac.cpName);
            count = pac.notificationCount;
        }
        showCount(count);
    }

    /**
     * Shows the sum of the counts of the folder's apps.
     */
    public void loadBadge(FolderSerializableItem folder, MainActivity activity) {
        // The folder's own sum is used as is. Only the unread setting is checked here.
        showCount(Properties.appProp.showUnread ? folder.getFolderBadgeCount() : 0);
    }

    private void showCount(int count) {
        // A count of 0 or below hides the bubble as GONE, so it takes no space.
        if (count > 0) {
            setText("" + count);
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
        } else if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
        }
    }
}
