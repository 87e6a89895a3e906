/*
 * List adapter for picking hidden apps: each row shows a Pac's label, its icon sized by
 * numtodp(70) on both sides, and a checkbox reflecting its hidden flag. Rows are recycled through
 * a ViewHolder stored as the view tag, and each checkbox is tagged with its app's component name
 * and name, so a handler can tell the app from the checkbox alone.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrera.launcher.R;

import java.util.List;

public class HiddenAppsAdapter extends BaseAdapter {
    private List<Pac> pacsForAdapter;
    private Context mContext;


    public HiddenAppsAdapter(List<Pac> pacsForAdapter, Context ctx) {
        this.mContext=ctx;
        this.pacsForAdapter=pacsForAdapter;
    }
    @Override
    public int getCount() {
        return pacsForAdapter.size();
    }

    /**
     * No item object or id is exposed; a row's data is reached through its view id and checkbox
     * tag.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.hidden_app_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.hidden_app_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.hidden_app_icon);
            holder.check = (CheckBox) convertView.findViewById(R.id.hidden_app_checkbox);
            holder.icon.getLayoutParams().width=Properties.numtodp(70,mContext);
            holder.icon.getLayoutParams().height=Properties.numtodp(70,mContext);
            // The icon's id is set only when the row is first inflated, so a recycled row keeps
            // the position it was made for, while the row's own id is updated on every call.
            holder.icon.setId(pos);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(pacsForAdapter.get(pos).label);
        holder.icon.setImageDrawable(pacsForAdapter.get(pos).getIcon(mContext));
        holder.check.setChecked(pacsForAdapter.get(pos).hidden);
        // Index 0 holds cpName and index 1 holds name.
        String[] value = new String[2];
        value[0]=pacsForAdapter.get(pos).cpName;
        value[1]=pacsForAdapter.get(pos).name;
        holder.check.setTag(value);
        convertView.setId(pos);
        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView icon;
        CheckBox check;
    }
}
