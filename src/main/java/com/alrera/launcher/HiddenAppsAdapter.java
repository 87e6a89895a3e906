/*
 * List adapter for the hidden-apps setting. Each row shows an app's label, a 70dp icon and a
 * checkbox set from its hidden flag. The checkbox carries the app's component and package names as
 * its tag, and its position as its id, so a checkbox handler can tell which app it belongs to.
 */
package com.alrera.launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class HiddenAppsAdapter extends BaseAdapter {
    private Context mContext;
    private SettingsV2.pac[] pacsForAdapter;
    /**
     * The row count comes from the caller rather than the array's length; getView indexes the
     * array by position, so the count must not exceed the array length.
     */
    private int numApps;

    public HiddenAppsAdapter(int count, SettingsV2.pac[] pacs, Context c)
    {
        mContext=c;
        pacsForAdapter = pacs;
        numApps = count;
    }
    @Override
    public int getCount() {
        return numApps;
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are not exposed; rows are identified through the checkbox tag and id.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = li.inflate(R.layout.hidden_app_item, null);

            viewHolder = new ViewHolder();

            viewHolder.text = (TextView) convertView.findViewById(R.id.hidden_app_text);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.hidden_app_icon);
            viewHolder.check = (CheckBox) convertView.findViewById(R.id.hidden_app_checkbox);

            viewHolder.icon.getLayoutParams().width = Properties.numtodp(70);
            viewHolder.icon.getLayoutParams().height = Properties.numtodp(70);

            // The icon id is set only when a row is inflated, so a recycled row keeps the position
            // it was created for; the checkbox id is updated on every bind below.
            viewHolder.icon.setId(position);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.text.setText(pacsForAdapter[position].label);
        viewHolder.icon.setImageDrawable(pacsForAdapter[position].icon);
        viewHolder.check.setChecked(pacsForAdapter[position].hidden);
        String[] name = {pacsForAdapter[position].cpName, pacsForAdapter[position].name};
        viewHolder.check.setTag(name);
        viewHolder.check.setId(position);

        return convertView;
    }


    static class ViewHolder {
        TextView text;
        ImageView icon;
        CheckBox check;
    }
}
