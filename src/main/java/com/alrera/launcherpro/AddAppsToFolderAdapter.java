/*
 * Lists each app of a given Pac list as a row with an icon, a label and a checkbox, and ticks the
 * box when the app is already in one saved folder. fromDrawer decides which file is read: the
 * drawer's file, or the file for the home page shown now in the current orientation. folderNumber
 * then picks the folder inside that file. Each refresh reads storage again.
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

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

class AddAppsToFolderAdapter extends BaseAdapter {

	private MainActivity mContext;
	private List<Pac> pacsForAdapter;
	private FolderSerializable foldersData;
	FolderSerializableItem folder;

	/**
	 * Index into foldersData.folders; it must be in range whenever data loads, because get is
	 * called with it unchecked.
	 */
	private int folderNumber;
	
	private boolean appChecked; //if the app is in the folder
	private boolean fromDrawer;//false if from home

	static class ViewHolder {
		ImageView icon;
		TextView text;
		
		CheckBox check;
	}
	
	/**
	 * folderNumber and fromDrawer are set before notifyDataSetChanged runs, because the load reads
	 * both.
	 */
	AddAppsToFolderAdapter(List<Pac> pacs, MainActivity context, int folderNumber, boolean fromDrawer) {
		this.folderNumber = folderNumber;
		mContext = context;
		pacsForAdapter = pacs;
		this.fromDrawer = fromDrawer;
		
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Drawer folders are read from page 0 under the "DRAWER" key, whatever page the home pager
		// shows.
		if(fromDrawer){
			foldersData = SerializerTools.loadFolderSerializable(0, "DRAWER", mContext);
		} else {
			foldersData = SerializerTools.loadFolderSerializable(mContext.homePager.getCurrentItem(), mContext.getOrientationString(true), mContext);
		}
		// When nothing is stored, folder keeps its previous value, which is null on the first
		// load.
		if(foldersData != null)folder = foldersData.folders.get(folderNumber);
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
			convertView = inflater.inflate(R.layout.drawer_folder_add_item, null);
			holder = new ViewHolder();
			
			holder.text = (TextView) convertView.findViewById(R.id.drawer_folder_app_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.drawer_folder_app_icon);
			holder.check = (CheckBox) convertView.findViewById(R.id.drawer_folder_add_checkbox);
			
			holder.icon.getLayoutParams().width = Properties.numtodp(70, mContext);
			holder.icon.getLayoutParams().height = Properties.numtodp(70, mContext);
			
			convertView.setTag(holder);
		} else { //otherwise just grab it from the tag, much faster
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset for each row because the flag is a field shared across calls.
		appChecked = false;
		if(this.folder != null){
			if(this.folder.apps != null){
				for(int i = 0; i < this.folder.apps.size(); i++){
					// A match needs both cpName and appName to agree. The loop does not stop at a
					// match; one match anywhere is enough to tick the box.
					if(pacsForAdapter.get(position).cpName != null && pacsForAdapter.get(position).name != null &&
							pacsForAdapter.get(position).cpName.equals(this.folder.apps.get(i).cpAppName) && 
							pacsForAdapter.get(position).name.equals(this.folder.apps.get(i).appName)){
						appChecked = true;
					}
				}
			}
		}
	
		holder.text.setText(pacsForAdapter.get(position).label);
		holder.icon.setImageDrawable(pacsForAdapter.get(position).getCustomDrawerIcon(mContext));
		holder.check.setTag(pacsForAdapter.get(position));
		// The row's id holds the folder index and the checkbox tag holds the Pac, so code handling
		// the row can get both.
		convertView.setId(folderNumber);
		
		holder.check.setChecked(appChecked);//check the box if the app is already in the folder
		
		return convertView;
	}
}
