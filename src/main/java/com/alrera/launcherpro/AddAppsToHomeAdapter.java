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

import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

/**
 * Lists apps with a checkbox ticked when the app is already placed on the current home page.
 */
class AddAppsToHomeAdapter extends BaseAdapter {

	private final MainActivity mContext;
	private final List<Pac> pacsForAdapter;
	HomeAppList homeApps;

	private boolean appChecked; //if the app is on the home page

	static class ViewHolder {
		ImageView icon;
		TextView text;
		
		CheckBox check;
	}
	
	AddAppsToHomeAdapter(List<Pac> pacs, MainActivity context) {
		mContext = context;
		pacsForAdapter = pacs;
		
		notifyDataSetChanged();
	}

	/**
	 * Reads the apps saved for the page shown now and the current orientation; a missing file or
	 * list becomes empty, so homeApps is never null.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		HomeSerializable saved = SerializerTools.loadHomeSerializable(mContext.homePager.getCurrentItem(), mContext
						.getOrientationString(true), mContext);
		if(saved == null){
			saved = new HomeSerializable();
		}
		if(saved.apps == null){
			saved.apps = new HomeAppList();
		}
		homeApps = saved.apps;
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

	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;
		if(convertView == null) { //if we have not yet created this view, create it
			convertView = inflater.inflate(R.layout.home_add_app_item, null);
			holder = new ViewHolder();
			
			holder.text = convertView.findViewById(R.id.fav_app_text);
			holder.icon = convertView.findViewById(R.id.fav_app_icon);
			holder.check = convertView.findViewById(R.id.fav_add_checkbox);
			
			holder.icon.getLayoutParams().width = Properties.numtodp(70, mContext);
			holder.icon.getLayoutParams().height = Properties.numtodp(70, mContext);
			
			convertView.setTag(holder);
		} else { //otherwise just grab it from the tag, much faster
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset per row because the field is shared across rows and recycled views.
		appChecked = false;
		if(this.homeApps != null){
			for(int i = 0; i < this.homeApps.size(); i++){
				// An app with a null cpName or name never matches and stays unchecked.
				if(pacsForAdapter.get(position).cpName != null && pacsForAdapter.get(position).name != null){
					if(pacsForAdapter.get(position).cpName.equals(this.homeApps.get(i).cpAppName) && 
							pacsForAdapter.get(position).name.equals(this.homeApps.get(i).appName)){
						appChecked = true;
					}
				}
			}
		}
	
		holder.text.setText(pacsForAdapter.get(position).label);
		holder.icon.setImageDrawable(pacsForAdapter.get(position).getCustomDrawerIcon(mContext));
		// The click handler reads the Pac back from this tag to know which app was toggled.
		holder.check.setTag(pacsForAdapter.get(position));
		
		holder.check.setChecked(appChecked);//check the box if the app is already on the home page
		
		return convertView;
	}
}
