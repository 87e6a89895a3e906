/*
 * Shows a given list of Pac entries as rows of label and drawer icon, one row per element in list
 * order, reusing recycled rows through a ViewHolder.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrera.launcher.R;

import java.util.List;

public class ListOfAppsAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, not copied, so changes to the caller's list appear after
     * notifyDataSetChanged.
     */
    private List<Pac> pacsForAdapter;

    public ListOfAppsAdapter(List<Pac> listOfPacs, Context context) {
        mContext = context;
        this.pacsForAdapter = listOfPacs;
    }

    @Override
    public int getCount() {
        return pacsForAdapter.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_of_apps_item,
                    null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.hidden_app_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.hidden_app_icon);

            // Icon size is fixed at 70 converted by Properties.numtodp, set only when a row is
            // first inflated.
            holder.icon.getLayoutParams().width = Properties.numtodp(70, mContext);

            holder.icon.getLayoutParams().height = Properties.numtodp(70, mContext);

            // The icon id is the position the row was inflated for; a recycled row keeps that id
            // while showing other positions.
            holder.icon.setId(position);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.text.setText(pacsForAdapter.get(position).label);
        holder.icon.setImageDrawable(pacsForAdapter.get(position).getCustomDrawerIcon(mContext));

        return convertView;
    }

    /**
     * Child views of one row, stored as its tag.
     */
    static class ViewHolder {
        TextView text;
        ImageView icon;
    }

}
