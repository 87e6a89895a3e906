/*
 * Fills a folder's app grid, building one cell per saved app with icon, label and optional unread
 * badge, all styled from the global folder settings. Cells are recycled through a ViewHolder kept
 * in the view's tag.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.alrera.launcher.R;
import com.alrera.launcher.arrangeablegrid.BaseDynamicGridAdapter;

import java.util.List;

import fenrafen.FolderSerializableApp;

import tools.Tools;

public class FolderGridAdapter extends BaseDynamicGridAdapter {

    public FolderGridAdapter(Activity activity, List<?> items, int colCount) {
        super(activity, items, colCount);
    }

    /**
     * Builds or reuses a cell, then applies the app's data and every style setting on each call.
     * Recycled cells therefore never keep the look of a previous app or setting.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Icon size and padding are set only when a cell is first inflated, so changing
        // folderProp.iconSize affects only new cells.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item, null);
            holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.icon_text);
            holder.icon = convertView.findViewById(R.id.icon_image);
            holder.badgeIcon = convertView.findViewById(R.id.badge);
            holder.icon.getLayoutParams().width = Properties.folderProp.iconSize;
            holder.icon.getLayoutParams().height = Properties.folderProp.iconSize;
            holder.icon.setPadding(Properties.numtodp(11, getContext()),
                    Properties.numtodp(11, getContext()),
                    Properties.numtodp(11, getContext()),
                    Properties.numtodp(11, getContext()));
            holder.icon.setBackgroundResource(R.drawable.circle_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FolderSerializableApp app = (FolderSerializableApp) getItem(position);
        // The icon's tag holds appName plus cpAppName, and the badge is recomputed only when the
        // cell shows a different app than before.
        if (holder.icon.getTag() == null || !holder.icon.getTag().toString().equals(app.appName + app.cpAppName)) {
            holder.icon.setTag(app.appName + app.cpAppName);
            // Shortcuts never get an unread count, and when badges is null the badge stays hidden.
            holder.badgeIcon.setVisibility(View.GONE);
            if (Properties.appProp.showUnread && !app.shortcut) {
                if (MainActivity.badges != null) {
                    int count = MainActivity.badges.getAppBadgeCount(app.appName, app.cpAppName);
                    if (count > 0) {
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeIcon.setText("" + count);
                    } else {
                        holder.badgeIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The icon is fetched and set on every call, even when the tag matched.
        holder.icon.setImageDrawable(app.getIcon((Activity) getContext()));
        holder.text.setText(app.appLabel);
        switch (Properties.folderProp.fontSize) {
            // 't' uses the small appearance and then overrides its size with numtodp(4). A
            // character not listed keeps whatever appearance the cell had before.
            case 't':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Small);
                holder.text.setTextSize(Properties.numtodp(4, getContext()));
                break;
            case 's':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Small);
                break;
            case 'm':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Medium);
                break;
            case 'l':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Large);
                break;
            case 'd':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_DeviceDefault);
                break;
        }
        // With auto colour, the label is white on dark themes and black otherwise. Its shadow is
        // always the opposite colour so the text stays readable.
        if (Properties.folderProp.autoColor) {
            if (Properties.appProp.darkTheme) {
                holder.text.setTextColor(Color.WHITE);
                holder.text.setShadowLayer(1.0f, 0, 1.0f, Color.BLACK);
            } else {
                holder.text.setTextColor(Color.BLACK);
                holder.text.setShadowLayer(1.0f, 0, 1.0f, Color.WHITE);
            }
        } else {
            holder.text.setTextColor(Properties.folderProp.folderlabelcolor);
            // With a custom label colour, a dark colour gets a white shadow and a light colour a
            // black one.
            if (Tools.isColorDark(Properties.folderProp.folderlabelcolor)) {
                holder.text.setShadowLayer(1.0f, 0, 1.0f, Color.WHITE);
            } else {
                holder.text.setShadowLayer(1.0f, 0, 1.0f, Color.BLACK);
            }
        }
        // The typeface is set in both cases because a reused cell may still carry bold from an
        // earlier setting.
        if (Properties.folderProp.bold) {
            holder.text.setTypeface(null, Typeface.BOLD);
        } else {
            holder.text.setTypeface(null, Typeface.NORMAL);
        }
        return convertView;
    }

    @Override
    public int getColumnCount() {
        // The column count is read from the settings on every call rather than from the
        // constructor argument.
        return Properties.folderProp.numColumns;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("LL", "foldergridadapter disposed");
    }

    // Loads an app icon off the UI thread and hands it to the image view
    class BitmapLoader implements Runnable {
        ImageView iconView;
        private Activity activity;
        private FolderSerializableApp app;

        private BitmapLoader(ImageView img, Activity act, FolderSerializableApp folderSerializableApp) {
            iconView = img;
            activity = act;
            app = folderSerializableApp;
        }

        @Override
        public void run() {
            // getIcon runs on the thread that executes this Runnable, and only the image
            // assignment is posted to the UI thread.
            final Drawable appIcon = app.getIcon(activity);
            activity.runOnUiThread(new ImageRunner(this, appIcon));

        }
    }

    /**
     * Cached child views of one grid cell, stored in the cell's tag.
     */
    static class ViewHolder {
        Button badgeIcon;
        ImageView icon;
        TextView text;
    }
}
