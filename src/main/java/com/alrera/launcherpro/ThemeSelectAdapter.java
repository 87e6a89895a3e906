/*
 * Feeds a list of theme packages into rows of the favorites_item layout, each with the package
 * label and icon, and can add one extra row for the default theme after them. The count and the
 * row binding both treat position themes.size() as that extra row.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrera.launcher.R;

import java.util.List;

public class ThemeSelectAdapter extends BaseAdapter {
    private Context mContext;
    private List<Pac> themes;
    boolean includeDefault;

    public ThemeSelectAdapter(List<Pac> themes, Context c, boolean includeDefault) {
        mContext = c;
        this.themes = themes;
        this.includeDefault = includeDefault;
    }

    /**
     * The extra default row adds one: three themes give a count of 4, with position 3 as the
     * default.
     */
    public int getCount() {
    	if(includeDefault)
    		return themes.size() + 1;
    	else
    		return themes.size();
    }

    /**
     * Returns no item and id 0 for every row, so callers must map selections by position.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = convertView;
        // Sizes the icon to 70, scaled by Properties.numtodp, only when a row is first inflated;
        // recycled rows keep that size.
        if (v == null) {
            v = li.inflate(R.layout.favorites_item, null);

            vh = new ViewHolder();

            vh.favoritesText = (TextView) v.findViewById(R.id.favorites_text);
            vh.favoritesIcon = (ImageView) v.findViewById(R.id.favorites_icon);
            vh.favoritesIcon.getLayoutParams().width=Properties.numtodp(70,mContext);
            vh.favoritesIcon.getLayoutParams().height=Properties.numtodp(70,mContext);
            
            v.setTag(vh);
        } else
            vh = (ViewHolder) v.getTag();

        // Only reachable when includeDefault is set, since otherwise positions stop at
        // themes.size() - 1.
        if(position == themes.size()){
        	vh.favoritesText.setText(R.string.def);
        	vh.favoritesIcon.setImageResource(R.drawable.ic_settings_applications);
        	boolean holodark = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("holodark", false);
        	// Tints the default icon black unless the holodark preference is on.
        	if(!holodark)
        		vh.favoritesIcon.setColorFilter(Color.BLACK);
        }else{
        	// Resets the tint with a transparent filter, as a recycled view may last have shown
        	// the black default row.
        	vh.favoritesIcon.setColorFilter(Color.TRANSPARENT);
        	vh.favoritesText.setText(themes.get(position).label);
        	vh.favoritesIcon.setImageDrawable(themes.get(position).getIcon(mContext));
        }
        
        
        int padding = Properties.numtodp(5, mContext);
        
        vh.favoritesIcon.setPadding(padding,padding,padding,padding);
        
        return v;
    }
    
    static class ViewHolder{
    	ImageView favoritesIcon;
    	TextView favoritesText;
    }
}
