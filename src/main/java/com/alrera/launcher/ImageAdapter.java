/*
 * Feeds a launcher-style grid with icon-and-label cells taken from MainActivity's app array, or
 * from its search result list while search mode is 1 or 2. getCount picks the source and records
 * it in mode, and getView reads mode, so a count must be taken before cells are bound for the
 * current state. The filter builds a case-insensitive match list; when it publishes, it stores
 * that list in MainActivity.searchPacks, sets searchMode to 2 and asks the grid to redraw.
 */
package com.alrera.launcher;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class ImageAdapter extends BaseAdapter implements Filterable {
	/**
	 * 0 means cells come from pacs and 1 means from searchPacks; only getCount sets it.
	 */
	private int mode;

	@Override
	public int getCount() {
		int NumberToDisplay;
		if (MainActivity.searchMode == 1 || MainActivity.searchMode == 2) {
			NumberToDisplay = MainActivity.searchPacks.size();
			// For example, searchMode 2 with three matches gives a count of 3 and mode 1.
			mode = 1;
		} else {
			NumberToDisplay = MainActivity.pacs.length;
			mode = 0;
		}
		return NumberToDisplay;
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are offered; getView looks entries up by position itself.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("boxing")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		LayoutInflater li = (LayoutInflater) MainActivity.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Child views are found and cached only for a newly inflated cell; a recycled cell reuses
		// the holder kept in its tag.
		if (convertView == null) {
			convertView = li.inflate(R.layout.grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) convertView.findViewById(R.id.icon_text);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon_image);
			viewHolder.text.setShadowLayer(1, 0, 1, Color.argb(100, 0, 0, 0));
			if (!Properties.gridProp.showLabel) {
				viewHolder.text.setVisibility(View.GONE);
			}

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Size, padding and label visibility are applied again on every bind, because a recycled
		// cell may still carry values from before a settings change. Padding is compared on the
		// left side only.
		if (viewHolder.icon.getLayoutParams().width != Properties.gridProp.iconSize) {
			viewHolder.icon.getLayoutParams().width = Properties.gridProp.iconSize;
			viewHolder.icon.getLayoutParams().height = Properties.gridProp.iconSize;
		}

		if (viewHolder.icon.getPaddingLeft()!=Properties.gridProp.iconPadding){
			viewHolder.icon.setPadding(Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding);
		}

		if (!Properties.gridProp.showLabel) {
			if (viewHolder.text.getVisibility() != View.GONE) {
				viewHolder.text.setVisibility(View.GONE);
			}
		} else if (viewHolder.text.getVisibility() != View.VISIBLE) {
			viewHolder.text.setVisibility(View.VISIBLE);
		}
		
		viewHolder.text.setTextColor(Properties.gridProp.labelColor);

		// If mode is 1 but the position is past the end of searchPacks, the cell falls back to the
		// pacs entry at that position. If the position is out of range for both, the cell keeps
		// its old icon and text.
		if (mode == 1 && position <= MainActivity.searchPacks.size() - 1) {
			viewHolder.icon.setImageDrawable(MainActivity.searchPacks.get(position).getCustomDrawerIcon());
			viewHolder.text.setText(MainActivity.searchPacks.get(position).getCustomLabel());
		} else if (position <= MainActivity.pacs.length - 1) {
			viewHolder.icon.setImageDrawable(MainActivity.pacs[position].getCustomDrawerIcon());
			viewHolder.text.setText(MainActivity.pacs[position].getCustomLabel());
		}
		return convertView;
	}



	static class ViewHolder {
		ImageView icon;
		TextView text;
	}

	
	String search;
	AppFilter filter;
	@Override
	public Filter getFilter() {
		// Created on first request and then reused.
		if (filter == null) {
			filter = new AppFilter();
		}
		return filter;
	}

	private class AppFilter extends Filter {
         
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	search = constraint.toString(); 
     
            FilterResults result = new FilterResults();
            Vector<pac> filterList=new Vector<pac>();
            for (int I=0;I<MainActivity.pacs.length;I++) {
            	// With this setting on, either the name field or the label may match. For example,
            	// "MAP" matches the label "Maps".
            	if (Properties.gridProp.searchPackages) {
                	if (MainActivity.pacs[I].name.toLowerCase().contains(search.toLowerCase()) || MainActivity.pacs[I].getCustomLabel().toLowerCase().contains(search.toLowerCase())) {
                		filterList.add(MainActivity.pacs[I]);
                    }
            	} else {
            		if (MainActivity.pacs[I].getCustomLabel().toLowerCase().contains(search.toLowerCase())) {
                		filterList.add(MainActivity.pacs[I]);
                    }
            	}
            }
            result.count = filterList.size();
            result.values = filterList;      
            return result;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	// While updatingGrid is set, the results are dropped and searchMode and searchPacks
        	// stay unchanged.
        	if (!MainActivity.updatingGrid) {
	            MainActivity.searchMode=2;
	        	MainActivity.searchPacks = (Vector<pac>) results.values;
	            notifyDataSetChanged();
        	}
        }
   }


}
