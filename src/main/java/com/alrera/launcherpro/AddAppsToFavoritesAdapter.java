/*
 * Lists each app of a given Pac list as a row with an icon, a label and a checkbox, and ticks the
 * box when the app is already a saved favorite. Favorites are read from storage again on every
 * refresh, so rows show what is stored at that moment. A row matches a favorite only when the
 * Pac's cpName equals the favorite's cpAppName and its name equals the favorite's appName.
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

import fenrafen.FavoritesList;
import fenrafen.FavoritesSerializable;
import fenrafen.SerializerTools;

class AddAppsToFavoritesAdapter extends BaseAdapter {

	private MainActivity mContext;
	private List<Pac> pacsForAdapter;
	FavoritesList favorites;

	private boolean appChecked; //if the app is in favorites

	static class ViewHolder {
		ImageView icon;
		TextView text;
		
		CheckBox check;
	}
	
	/**
	 * Calls notifyDataSetChanged at once, so favorites is loaded before the list asks for any row.
	 */
	AddAppsToFavoritesAdapter(List<Pac> pacs, MainActivity context) {
		mContext = context;
		pacsForAdapter = pacs;
		
		notifyDataSetChanged();
	}

	/**
	 * Reloads favorites from storage on every refresh; a missing file or list becomes an empty
	 * list, so favorites is never null afterwards.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		FavoritesSerializable saved = SerializerTools.loadFavoritesSerializable(mContext);
		if(saved == null){
			saved = new FavoritesSerializable();
		}
		if(saved.apps == null){
			saved.apps = new FavoritesList();
		}
		if(saved != null)favorites = saved.apps;
	}

	public int getCount() {
		return pacsForAdapter.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	
	/**
	 * Reuses a recycled view and its holder when one is given, then checks the whole favorites
	 * list, so each row costs one pass over every favorite.
	 */
	public View getView(final int position, View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;
		if(convertView == null) { //if we have not yet created this view, create it
			convertView = inflater.inflate(R.layout.favorites_add_item, null);
			holder = new ViewHolder();
			
			holder.text = (TextView) convertView.findViewById(R.id.fav_app_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.fav_app_icon);
			holder.check = (CheckBox) convertView.findViewById(R.id.fav_add_checkbox);
			
			// The icon size is set only when a view is first inflated; recycled views keep it.
			holder.icon.getLayoutParams().width = Properties.numtodp(70, mContext);
			holder.icon.getLayoutParams().height = Properties.numtodp(70, mContext);
			
			convertView.setTag(holder);
		} else { //otherwise just grab it from the tag, much faster
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset for each row because the flag is a field shared across calls; without this a
		// recycled row would keep the previous row's tick.
		appChecked = false;
		if(this.favorites != null){
			for(int i = 0; i < this.favorites.size(); i++){
				// A Pac with a null cpName or name can never match, so its box stays unticked.
				if(pacsForAdapter.get(position).cpName != null && pacsForAdapter.get(position).name != null){
					if(pacsForAdapter.get(position).cpName.equals(this.favorites.get(i).cpAppName) && 
							pacsForAdapter.get(position).name.equals(this.favorites.get(i).appName)){
						appChecked = true;
					}
				}
			}
		}
	
		holder.text.setText(pacsForAdapter.get(position).label);
		holder.icon.setImageDrawable(pacsForAdapter.get(position).getCustomDrawerIcon(mContext));
		// The box carries its Pac, so code that reads the checkbox can tell which app it stands
		// for.
		holder.check.setTag(pacsForAdapter.get(position));
		
		holder.check.setChecked(appChecked);//check the box if the app is already in favorites
		
		return convertView;
	}
}
