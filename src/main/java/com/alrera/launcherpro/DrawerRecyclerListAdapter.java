/*
 * Backs the launcher's app drawer list, which lays out folders first, then apps, then contacts
 * while searching, all in one position range. getItemCount reads MainActivity.drawerMode to pick
 * normal or search mode and recomputes numFolders and numApps. getItemId and onBindViewHolder use
 * those counts to map a position to a folder, app or contact, so getItemCount must run before
 * them. Typing feeds AppFilter: its worker-thread pass fills temp vectors, and its publish step
 * clones them into searchPacks, folders and contacts, switches drawerMode to 2 and refreshes the
 * list. Folders are loaded on demand from a serialized store, and contacts are read from the phone
 * contacts provider on the first contact search.
 */
package com.alrera.launcherpro;

import android.content.ContentResolver;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.BadgeIcon;

import java.util.Locale;
import java.util.Vector;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.SortTool;

public class DrawerRecyclerListAdapter extends RecyclerView.Adapter<DrawerRecyclerListAdapter.ViewHolder> implements Filterable{
	
	MainActivity activity;
	FolderSerializable folderPage;//Folder object that has details on all folders
	Vector<FolderSerializableItem> folders;//Folders from the search
	
	/**
	 * Lowercased query from the latest filter pass. It is set on the filter's worker thread and
	 * read by onBindViewHolder to highlight matches, and stays null until the first pass.
	 */
	String search;
	
	
	/**
	 * Row count from the last getItemCount call; contacts are counted only in search mode.
	 */
	private int totalItems;
	/**
	 * Contact results published for the current search. It is a clone of tempContacts, so a later
	 * pass can clear the temp vector without touching rows on screen.
	 */
	private Vector<Contact> contacts;
	/**
	 * Every phone contact read by initContacts, one per contact id; each contact search scans it.
	 */
	private Vector<Contact> allContacts;
	/**
	 * Set after the first contacts query, even when that query returned no cursor, so the provider
	 * is read only once.
	 */
	private boolean contactsInitiated;
	/**
	 * Working result vectors, filled only inside performFiltering and cloned by publishResults.
	 */
	private Vector<Contact> tempContacts;
    private Vector<Pac> tempApps;
    private Vector<FolderSerializableItem> tempFolders;
	private View.OnClickListener onClickListener;
	private View.OnLongClickListener onLongClickListener;
	
	private final int MODE_SEARCH = 1;
	private final int MODE_NORMAL = 0;
	/**
	 * MODE_SEARCH or MODE_NORMAL, chosen by getItemCount from MainActivity.drawerMode.
	 */
	private int mode;
	/**
	 * Sizes of the folder and app blocks in position order, recomputed by getItemCount. Example:
	 * with 2 folders and 5 apps, positions 0–1 are folders, 2–6 are apps at index position − 2,
	 * and 7 onward are contacts at index position − 7.
	 */
	int numApps, numFolders;

    private AppFilter filter;
	
    /**
     * Holds the row's label, icon, badge and new-app marker views so binding doesn't look them up
     * again. Each row gets the button background and is made clickable so the shared listeners
     * fire.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
    	TextView text;
    	ImageView icon;
    	BadgeIcon badgeIcon;
    	Button newBadgeIcon;
    	View view;
    	
        public ViewHolder(View itemView) {
            super(itemView);
            text = ((TextView) itemView.findViewById(R.id.favorites_text));
            icon = ((ImageView) itemView.findViewById(R.id.favorites_icon));
            badgeIcon = (BadgeIcon) (itemView.findViewById(R.id.badge));
            newBadgeIcon = (Button) (itemView.findViewById(R.id.newappbadge));
            view = itemView;
            view.setBackgroundResource(R.drawable.button);
    		view.setClickable(true);
        }
    }
	
	DrawerRecyclerListAdapter(MainActivity activity){
		this.activity = activity;
		
		onClickListener = new DrawerClickListener(activity);
		onLongClickListener = new DrawerLongClickListener(activity);
		
		// Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId derives
		// them from item hash codes.
		setHasStableIds(true);	
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawer_list_item, parent, false);
		ViewHolder vh = new ViewHolder(v);
		
		// Label weight is applied once per holder here rather than on each bind.
		if(Properties.gridProp.boldLabels){
			vh.text.setTypeface(null, Typeface.BOLD);
        }else{
        	vh.text.setTypeface(null, Typeface.NORMAL);
        } 
        
		return vh;
	}

	@Override
	public long getItemId(int position) {
		// Maps the position through the block layout from getItemCount and returns the item's
		// hashCode as its id. In search mode the folder and app blocks come from the published
		// results. When the index lies past its list, the position itself is returned.
		if(position < numFolders){
			if(mode == MODE_SEARCH && folders != null){
				return folders.get(position).hashCode();
			}else if(folderPage != null){
		    	return folderPage.folders.get(position).hashCode();
			}
		}else if(position >= numFolders && position < numApps + numFolders){
			if(mode == MODE_SEARCH && position - numFolders < MainActivity.searchPacks.size()){
				return MainActivity.searchPacks.get(position - numFolders).hashCode();
		    }else if(position - numFolders < MainActivity.pacs.size()){
		    	return MainActivity.pacs.get(position - numFolders).hashCode();
		    }
		}else{
			// Reached only in search mode, because the normal-mode count has no contact block.
			if(position - numApps - numFolders < contacts.size()){
				return contacts.get(position - numApps - numFolders).hashCode();
			}
		}

        return position;
    }

	@Override
	public void onBindViewHolder(ViewHolder holder, int i) {
		//set tags, click listeners, label appearance, icons and labels of each item
		holder.view.setTag(i);
        holder.text.setTag(i+"");
        holder.text.setShadowLayer(1, 0, 1, Color.argb(100, 0, 0, 0));

        if(!Properties.gridProp.showLabel){
    		holder.text.setVisibility(View.GONE);
        }
        // Layout params are touched only when the size differs, so an already-sized recycled
        // holder skips a layout pass.
        if (holder.icon.getLayoutParams().width != Properties.gridProp.iconSize) {// handle icon size
            holder.icon.getLayoutParams().width = Properties.gridProp.iconSize;
            holder.icon.getLayoutParams().height = Properties.gridProp.iconSize;
            holder.icon.requestLayout();
        }
        
        // For 't', the small appearance is applied and then its size is overridden. Any other
        // value leaves the appearance from the holder's previous bind.
        switch (Properties.gridProp.fontSize){
        case 'd':
        	TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_DeviceDefault);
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
        case 't':
        	TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Small);
        	holder.text.setTextSize(Properties.numtodp(4, activity));
        	break;
        }	
        
        holder.view.setOnClickListener(onClickListener);
        holder.view.setOnLongClickListener(onLongClickListener);
        
        //set icon padding
        if (holder.icon.getPaddingLeft() != Properties.gridProp.iconPadding) {
            holder.icon.setPadding(Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding);
        }
        
        // Visibility is reapplied on each bind because holders are recycled between rows.
        if(!Properties.gridProp.showLabel) {
            if (holder.text.getVisibility() != View.GONE) {
                holder.text.setVisibility(View.GONE);
            }
        } else {
            if (holder.text.getVisibility() != View.VISIBLE) {
                holder.text.setVisibility(View.VISIBLE);
            }
        }

		// Search mode forces the label visible, so results stay identifiable even when labels are
		// hidden.
		if(mode == MODE_SEARCH){
			holder.text.setVisibility(View.VISIBLE);
		}

		holder.text.setTextColor(Properties.gridProp.labelColor);
		
		// The icon tag holds the hashCode of the item last drawn in this holder, so a folder's
		// preview bitmap is rebuilt only when a different item lands here. Folder rows never show
		// the new-app marker.
		if(i < numFolders){
			holder.newBadgeIcon.setVisibility(View.GONE);
			if(mode == MODE_SEARCH && folders != null){
				if(holder.icon.getTag() == null || (Integer)holder.icon.getTag() != folders.get(i).hashCode()){
					holder.icon.setTag(folders.get(i).hashCode());
					holder.icon.setImageBitmap(folders.get(i).getFolderPreview(activity));
					// The label is set only when the icon hash changes.
					if(holder.text.getText() != null && !holder.text.getText().toString().equals(folders.get(i).label)){
						holder.text.setText(folders.get(i).label);
					}
				}
			    holder.badgeIcon.loadBadge(folders.get(i), activity);
			}else if(folderPage != null){
		    	holder.badgeIcon.loadBadge(folderPage.folders.get(i), activity);
				if(holder.icon.getTag() == null || (Integer)holder.icon.getTag() != folderPage.folders.get(i).hashCode()){
					holder.icon.setTag(folderPage.folders.get(i).hashCode());
					holder.icon.setImageBitmap(folderPage.folders.get(i).getFolderPreview(activity));
					if(holder.text.getText() != null && !holder.text.getText().toString().equals(folderPage.folders.get(i).label)){
						holder.text.setText(folderPage.folders.get(i).label);
					}
				}
			}
		}else if(i >= numFolders && i < numApps + numFolders){
			//If Pac
			if(mode == MODE_SEARCH && i - numFolders < MainActivity.searchPacks.size()){
			    // The new-app marker shows for apps flagged newApp unless the new-app glow is
			    // disabled.
			    if(MainActivity.searchPacks.get(i - numFolders).newApp && !Properties.gridProp.disableNewAppGlow){
			        if(holder.newBadgeIcon.getVisibility() != View.VISIBLE){
			            holder.newBadgeIcon.setVisibility(View.VISIBLE);
			        }
			    }else{
			        if(holder.newBadgeIcon.getVisibility() != View.GONE) {
                        holder.newBadgeIcon.setVisibility(View.GONE);
                    }
			    }
			    holder.badgeIcon.loadBadge(MainActivity.searchPacks.get(i - numFolders), activity);
				// Besides a different item, the icon is also reset when the ImageView's drawable
				// is not the same object the Pac returns now, so a changed custom icon is picked
				// up.
				if(holder.icon.getTag() == null || ((Integer)holder.icon.getTag()) != MainActivity.searchPacks.get(i - numFolders).hashCode()
				        || holder.icon.getDrawable() != MainActivity.searchPacks.get(i - numFolders).getCustomDrawerIcon(activity)) {
					holder.icon.setTag(MainActivity.searchPacks.get(i - numFolders).hashCode());
					holder.icon.setImageDrawable(MainActivity.searchPacks.get(i - numFolders).getCustomDrawerIcon(activity));
				}
				// Unlike folder labels, app labels are compared and set on every bind.
				if(holder.text.getText() != null && !holder.text.getText().toString().equals(MainActivity.searchPacks.get(i - numFolders).getCustomLabel())){
					holder.text.setText(MainActivity.searchPacks.get(i - numFolders).getCustomLabel());
				}
			}else if(i - numFolders < MainActivity.pacs.size()){
			    if(MainActivity.pacs.get(i - numFolders).newApp && !Properties.gridProp.disableNewAppGlow){
			        if(holder.newBadgeIcon.getVisibility() != View.VISIBLE){
			            holder.newBadgeIcon.setVisibility(View.VISIBLE);
			        }
			    }else{
			        if(holder.newBadgeIcon.getVisibility() != View.GONE) {
                        holder.newBadgeIcon.setVisibility(View.GONE);
                    }
			    }
			    holder.badgeIcon.loadBadge(MainActivity.pacs.get(i - numFolders), activity);
				if(holder.icon.getTag() == null || ((Integer)holder.icon.getTag()) != MainActivity.pacs.get(i - numFolders).hashCode()
				        || holder.icon.getDrawable() != MainActivity.pacs.get(i - numFolders).getCustomDrawerIcon(activity)) {
					holder.icon.setTag(MainActivity.pacs.get(i - numFolders).hashCode());
					holder.icon.setImageDrawable(MainActivity.pacs.get(i - numFolders).getCustomDrawerIcon(activity));
				}
				if(holder.text.getText() != null && !holder.text.getText().toString().equals(MainActivity.pacs.get(i - numFolders).getCustomLabel())){
					holder.text.setText(MainActivity.pacs.get(i - numFolders).getCustomLabel());
				}
			}
		}else{
			//Contact
			if(i - numApps - numFolders < contacts.size()){
                if(holder.badgeIcon.getVisibility() != View.GONE) {
                    holder.badgeIcon.setVisibility(View.GONE);
                }
                if(holder.newBadgeIcon.getVisibility() != View.GONE) {
                    holder.newBadgeIcon.setVisibility(View.GONE);
                }
                if(holder.icon.getTag() == null || ((Integer)holder.icon.getTag()) != contacts.get(i - numApps - numFolders).hashCode()){
                        holder.icon.setTag(contacts.get(i - numApps - numFolders).hashCode());
                        if(contacts.get(i - numApps - numFolders).thumb != null){
                                holder.icon.setImageBitmap(contacts.get(i - numApps - numFolders).thumb);
                        }else{
                                holder.icon.setImageResource(R.drawable.ic_action_account_circle);
                        }
                        holder.text.setText(contacts.get(i - numApps - numFolders).name);
                }
            }
		}
		// Highlights the current search in the label of the item now bound, so it runs after a
		// recycled holder gets its new label.
		if(search != null && holder.text != null){
			setHighLightedText(holder.text, search);
		}
	}//end onBindViewHolder

    /**
     * Finds the first case-insensitive occurrence of textToHighlight in the label and gives only
     * that range a background span. With no match or an empty query, the label is reset to plain
     * text, which removes any span left from an earlier bind. Example: label "Camera" and query
     * "me" give ofe 2 and ofe2 4, so "me" is highlighted.
     */
    public void setHighLightedText(TextView tv, String textToHighlight) {
        String tvt = tv.getText().toString();
        if(textToHighlight == null || textToHighlight.isEmpty()){
        	tv.setText(tvt);
        	return;
        }
        // Lowercasing both sides makes the match case-insensitive, and the offset found is then
        // applied to the original label.
        int ofe = tvt.toLowerCase(Locale.US).indexOf(textToHighlight.toLowerCase(Locale.US));
        Spannable wordToSpan;
        int ofe2 = ofe + textToHighlight.length();

        if (ofe == -1)
            tv.setText(tvt);
        else {
            wordToSpan = new SpannableString(tvt);

            ColorStateList blueColor
                    = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.BLUE});

            wordToSpan.setSpan(new BackgroundColorSpan(activity.getResources().getColor(R.color.folder_white_transparent)), ofe, ofe2,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(wordToSpan);
        }
    }
	
	/**
	 * Returns the value cached by the last getItemCount call.
	 */
	public int getTotalItems(){
		return totalItems;
	}
	
	@Override
	public int getItemCount(){
		// Also sets mode, numApps and numFolders as side effects. Drawer modes 1 and 2 count the
		// published search results including contacts; other modes count all apps and drawer
		// folders.
		if(MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2){//drawer modes that show search results
			mode = MODE_SEARCH;
			numApps = 0;
			if(MainActivity.searchPacks != null)
				numApps = MainActivity.searchPacks.size();
			
			int contactCount = 0;
			if(contacts != null)
				contactCount = contacts.size();
			
			// When no folder results have been published, numFolders keeps its previous value.
			if(folders != null)
				numFolders = folders.size();
			
			totalItems = numApps + contactCount + numFolders;
			return totalItems;
		}else{
			numApps = 0;
			mode = MODE_NORMAL;
			if(MainActivity.pacs != null)
				numApps = MainActivity.pacs.size();
			
			// The first normal-mode count loads the folder page, and later counts reuse it.
			if(folderPage == null)
				loadFolders();
			else
				numFolders = folderPage.folders.size();//get folder count from folderPage
			
			// For example, 30 apps and 3 folders give 33 rows, with the folders at positions 0–2.
			totalItems = numApps + numFolders;
			return totalItems; 
		}
	}
	
	/**
	 * Loads the drawer folder page through SerializerTools with arguments 0 and "DRAWER", and sets
	 * numFolders to 0 when nothing is loaded.
	 */
	public void loadFolders(){
		folderPage = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
		
		if(folderPage == null)
			numFolders = 0;
		else
			numFolders = folderPage.folders.size();
	}
	
    @Override
    public Filter getFilter() {
        // One AppFilter is created lazily and reused, so its synchronized methods always share one
        // lock.
        if (filter == null)
            filter = new AppFilter();

        return filter;
    }

	/**
	 * Returns the published contact results vector itself, not a copy.
	 */
	public Vector<Contact> getContacts(){
		return contacts;
	}
	
	private void initContacts(){
		// Reads every phone-number row of the contacts provider and keeps one Contact per contact
		// id, because a contact with several numbers has several rows. A row whose id is already
		// in allContacts is skipped, and a thumbnail is loaded only when the row has a photo URI.
		ContentResolver cr = activity.getContentResolver();
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		
		if(pCur != null){
			// Positions the cursor before the first row so the moveToNext loop visits every row.
			pCur.moveToPosition(-1);
			if (pCur.getCount() > 0) { 
				while (pCur.moveToNext()) {
					String thumbUri = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
					String id = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					String name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					
					boolean newContact = true;
					if(allContacts == null){
						allContacts = new Vector<Contact>();
					}
					for(Contact con : allContacts){
						if(con.id.equals(id)){
							newContact = false;
						}
					}
					
					if(newContact){
						Contact con = new Contact(name, id);
						if(thumbUri != null)
							con.setThumb(cr, thumbUri);
						allContacts.add(con);
					}
				}
			}
			pCur.close();
		}
		contactsInitiated = true;
	}
	
		/**
		 * Empties the temp vectors and the published folder and contact vectors.
		 * MainActivity.searchPacks is a separate clone, so clearing tempApps leaves the app
		 * results in place.
		 */
		public void clearVectors(){//Clears the vectors
			if(tempContacts != null)
				tempContacts.clear();
			if(tempFolders != null)
				tempFolders.clear();
	        if(folders != null)
				folders.clear();
			if(contacts != null)
				contacts.clear();
			if(tempApps != null){
                tempApps.clear();
            }
		}
		
	/**
	 * Builds the search results into the temp vectors on the filter's worker thread.
	 * publishResults then copies them into the fields the adapter reads. Both hold the filter's
	 * lock, so a new pass never clears the vectors while a publish sorts and clones them.
	 */
	private class AppFilter extends Filter {
		@SuppressWarnings("unchecked")
		@Override
		protected synchronized FilterResults performFiltering(CharSequence constraint) {
			// Stored in the shared field so onBindViewHolder highlights the same query. This
			// lowercasing uses the default locale.
			search = constraint.toString().toLowerCase();
			
			// Vectors are reused across passes and cleared rather than reallocated.
			if(tempApps != null){
                tempApps.clear();
			}else{
                tempApps = new Vector<Pac>();
			}
			
			//<Note Search> The first section is for pacs
			if(Properties.gridProp.firstLetterSearch){				
				// Custom-label prefix matches are added first so they lead the results.
				// Package-name prefixes follow only when searchPackages is on, and apps already
				// added are skipped.
				for(int i = 0;i<MainActivity.pacs.size();i++){
					if(MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search)){
                        tempApps.add(MainActivity.pacs.get(i));
					}
				}
				
				for(int i = 0;i<MainActivity.pacs.size();i++){
					if(Properties.gridProp.searchPackages){
						if(MainActivity.pacs.get(i).name.toLowerCase().startsWith(search) || MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search)){
                            if(!tempApps.contains(MainActivity.pacs.get(i))){
                                tempApps.add(MainActivity.pacs.get(i));
							}
						}
					}
				}
			}else{
				// The order is label prefix, then label substring, then package-name substring
				// when searchPackages is on, and each later stage skips apps already present.
				// Example: query "cal" lists "Calendar" before "Local Radio".
				for(int i = 0;i<MainActivity.pacs.size();i++){
					if(MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search)){
                        tempApps.add(MainActivity.pacs.get(i));
					}
				}

				for(int i = 0;i<MainActivity.pacs.size();i++){
					if(!tempApps.contains(MainActivity.pacs.get(i))){
						if(MainActivity.pacs.get(i).getCustomLabel().toLowerCase().contains(search)){
                            tempApps.add(MainActivity.pacs.get(i));
						}
					}
				}
				
				if(Properties.gridProp.searchPackages){
					for(int i = 0;i<MainActivity.pacs.size();i++){
						if(MainActivity.pacs.get(i).name.toLowerCase().contains(search) || MainActivity.pacs.get(i).getCustomLabel().toLowerCase().contains(search)){
                            if(!tempApps.contains(MainActivity.pacs.get(i))){
                                tempApps.add(MainActivity.pacs.get(i));
							}
						}
					}
				}
			} 
			//</Note Search>
			
			
			//<Note Search> The first section is for hiddenpacs
			if(Properties.gridProp.searchHiddenApps){
				// Hidden apps are searched in the same stages and appended after the visible
				// matches, before any sorting in publishResults.
				if(Properties.gridProp.firstLetterSearch){				
					for(int i = 0;i<MainActivity.hiddenPacs.size();i++){
						if(MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search)){
                            tempApps.add(MainActivity.hiddenPacs.get(i));
						}
					}
					
					for(int i = 0;i<MainActivity.hiddenPacs.size();i++){
						if(Properties.gridProp.searchPackages){
							if(MainActivity.hiddenPacs.get(i).name.toLowerCase().startsWith(search) || MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search)){
								if(!tempApps.contains(MainActivity.hiddenPacs.get(i))){
                                    tempApps.add(MainActivity.hiddenPacs.get(i));
								}
							}
						}
					}
				}else{
					for(int i = 0;i<MainActivity.hiddenPacs.size();i++){
						if(MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search)){
                            tempApps.add(MainActivity.hiddenPacs.get(i));
						}
					}
	
					for(int i = 0;i<MainActivity.hiddenPacs.size();i++){
						if(!tempApps.contains(MainActivity.hiddenPacs.get(i))){
							if(MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search)){
                                tempApps.add(MainActivity.hiddenPacs.get(i));
							}
						}
					}
					
					for(int i = 0;i<MainActivity.hiddenPacs.size();i++){
						if(Properties.gridProp.searchPackages){
							if(!tempApps.contains(MainActivity.hiddenPacs.get(i))){
								if(MainActivity.hiddenPacs.get(i).name.toLowerCase().contains(search) || MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search)){
                                    tempApps.add(MainActivity.hiddenPacs.get(i));
								}
							}
						}else{
							if(!tempApps.contains(MainActivity.hiddenPacs.get(i))){
								if(MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search)){
                                    tempApps.add(MainActivity.hiddenPacs.get(i));
								}
							}
						}
					}
				}
			}
			//</Note Search>
			
			if(folderPage != null){
				if(tempFolders != null){
					tempFolders.clear();
				}else{
					tempFolders = new Vector<FolderSerializableItem>();
				}
				
				// As for apps and contacts, firstLetterSearch uses a prefix match, while the other
				// branch uses prefix first, then substring.
				if(Properties.gridProp.firstLetterSearch){
					for(int i = 0;i<folderPage.folders.size();i++){
						if(folderPage.folders.get(i).label.toLowerCase().startsWith(search)){
							tempFolders.add(folderPage.folders.get(i));
						}
					} 
				}else{
					for(int i = 0;i<folderPage.folders.size();i++){
						if(folderPage.folders.get(i).label.toLowerCase().startsWith(search)){
							if(!tempFolders.contains(folderPage.folders.get(i))){
								tempFolders.add(folderPage.folders.get(i));
							}
						}
					}
					for(int i = 0;i<folderPage.folders.size();i++){
						if(!tempFolders.contains(folderPage.folders.get(i))){
							if(folderPage.folders.get(i).label.toLowerCase().contains(search)){
								tempFolders.add(folderPage.folders.get(i));
							}
						}
					}
				}	
			}	
			
			if(Properties.gridProp.searchContacts){
				// The contacts provider is queried lazily, on the first pass that has contact
				// search on.
				if(!contactsInitiated){
					initContacts();
				}
				if(tempContacts != null){
					tempContacts.clear();
				}else{
					tempContacts = new Vector<Contact>();
				}
				// An empty query matches no contacts, although it matches every app and folder,
				// because every label starts with the empty string.
				if(!search.equals("") && allContacts != null){//<Note Search> The first section is for contacts
					if(Properties.gridProp.firstLetterSearch){
						for(int i = 0;i<allContacts.size();i++){
							if(allContacts.get(i).name.toLowerCase().startsWith(search)){
								tempContacts.add(allContacts.get(i));
							}
						}
					}else{
						for(int i = 0;i<allContacts.size();i++){
							if(allContacts.get(i).name.toLowerCase().startsWith(search)){
								tempContacts.add(allContacts.get(i));
							}
						}
						
						for(int i = 0;i<allContacts.size();i++){
							if(!tempContacts.contains(allContacts.get(i))){
								if(allContacts.get(i).name.toLowerCase().contains(search)){
									tempContacts.add(allContacts.get(i));
								}
							}
						}	
					}
				}//</Note Search> 
			}
			
			// Returns no FilterResults; publishResults reads the temp vectors directly.
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected synchronized void publishResults(CharSequence constraint, FilterResults results){
			// The whole publish is skipped while MainActivity.updatingGrid is set, which leaves
			// the previous results displayed.
			if(!MainActivity.updatingGrid){
			    // Switching drawerMode to 2 makes getItemCount count the search results.
			    MainActivity.drawerMode = 2;
				if(tempApps != null){
					// Sort methods 1 to 3 pass the app results through SortTool.sortStringExchange
					// before publishing; other methods keep the match order.
					if(Properties.gridProp.sortMethod == 1 || Properties.gridProp.sortMethod == 2 || Properties.gridProp.sortMethod == 3){
						SortTool.sortStringExchange(tempApps);
					}

                    // Publishing clones the vectors, so the next filtering pass can clear and
                    // refill the temp vectors without changing the lists the adapter is drawing.
                    MainActivity.searchPacks = ((Vector<Pac>) tempApps.clone());
                }
			    
			    if(tempContacts != null)
			    	contacts = (Vector<Contact>) tempContacts.clone();
			    
			    if(tempFolders != null)
			    	folders = (Vector<FolderSerializableItem>) tempFolders.clone();
			    
			    // Rebinds every row against the new results and recounts them through
			    // getItemCount.
			    notifyDataSetChanged();
			}  
		}
	}
	
}
