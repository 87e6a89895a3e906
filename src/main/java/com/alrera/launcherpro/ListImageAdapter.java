/*
 * Backs the app drawer list with one flat run of rows: folders first, then apps, then contacts,
 * each row's index found by subtracting the sizes of the groups before it. getCount chooses the
 * sources from MainActivity.drawerMode: modes 1 and 2 count the search results (searchPacks,
 * folders, contacts), other modes count all of MainActivity.pacs plus a folder page loaded from
 * storage. AppFilter matches the query on a worker thread into temp vectors, and publishResults
 * copies them into the shown vectors, sets drawerMode to 2 and redraws. getView relies on the
 * group sizes left by the latest getCount call.
 */
package com.alrera.launcherpro;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrera.launcher.R;

import java.util.Vector;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.SortTool;

public class ListImageAdapter extends BaseAdapter implements Filterable {

	private MainActivity activity;

	/**
	 * Group sizes set by getCount and read by getView to split a position; with 2 folders and 5
	 * apps, position 4 is app index 2 and position 8 is contact index 1.
	 */
	int numFolders;
	int numApps;
	int numContacts;

	private final int MODE_SEARCH = 1;
	private final int MODE_NORMAL = 0;

	/**
	 * Set by initContacts, so performFiltering queries the contacts provider only on its first
	 * pass with contact search on.
	 */
	boolean contactsInitiated;

	/**
	 * Set by getCount; in search mode labels are always shown and folder rows come from the
	 * filtered folders vector.
	 */
	private int mode;

	/**
	 * Folder page 0 of "DRAWER" as loaded by loadFolders; null until loaded or when loading
	 * returns null.
	 */
	FolderSerializable folderPage;
	/**
	 * folders and contacts hold the shown search results; the temp vectors are refilled by each
	 * filter pass and cloned by publishResults, so getView reads copies rather than vectors the
	 * next pass clears.
	 */
	Vector<FolderSerializableItem> folders;
	Vector<FolderSerializableItem> tempFolders;

	AppFilter filter;

	Vector<Contact> contacts;
	/**
	 * One entry per contact id read by initContacts; the source that contact search scans.
	 */
	Vector<Contact> allContacts;
	Vector<Contact> tempContacts;
	Vector<Pac> tempApps;

	/**
	 * Lower-cased query of the latest filter pass.
	 */
	String search;

	public ListImageAdapter(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Recomputes the group sizes on every call, since getView maps positions with them.
	 */
	@Override
	public int getCount() {
		numContacts = 0;
		numApps = 0;

		// drawer modes 1 and 2 show search results
		if (MainActivity.drawerMode != 1
				&& MainActivity.drawerMode != 2) {
			if (MainActivity.pacs != null)
				numApps = MainActivity.pacs.size();

			mode = MODE_NORMAL;

			// The first normal-mode call with no folder page loads it; loadFolders sets numFolders
			// itself.
			if (folderPage != null)
				numFolders = folderPage.folders.size();
			else loadFolders();

		} else {
			if (MainActivity.searchPacks != null) {
				numApps = MainActivity.searchPacks.size();
			}
			mode = MODE_SEARCH;

			if (contacts != null)
				numContacts = contacts.size();
			if (folders != null)
				numFolders = folders.size();
		}

		return numApps + numFolders + numContacts;
	}

	/**
	 * Reads folder page 0 of "DRAWER" and sets numFolders to its size, or 0 when nothing loads.
	 */
	public void loadFolders() {
		folderPage = SerializerTools.loadFolderSerializable(0, "DRAWER",
				activity);
		if (folderPage == null)
			numFolders = 0;
		else
			numFolders = folderPage.folders.size();
	}

	/**
	 * Rows carry no item objects or ids; callers tell rows apart by position alone.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Reuses a recycled row through its ViewHolder, reapplies the current grid settings on each
	 * bind, then fills the row from whichever group the position falls in.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated once and its child views cached in the holder, so later binds skip
		// findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawer_list_item, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.favorites_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.favorites_icon);
			holder.badgeIcon = (Button) convertView.findViewById(R.id.badge);
			holder.text.setShadowLayer(1.0f, 0.0f, 1.0f, Color.argb(100, 0, 0, 0));
			if (!Properties.gridProp.showLabel)holder.text.setVisibility(View.GONE);
			holder.text.setLines(1);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		int normalWidth = Properties.gridProp.iconSize;

		// A recycled row may hold sizes from an older setting, so each bind compares and updates
		// icon width, height and padding.
		if (holder.icon.getLayoutParams().width != normalWidth) {
			holder.icon.getLayoutParams().width = normalWidth;
			holder.icon.getLayoutParams().height = normalWidth;
		}
		if (holder.icon.getPaddingLeft() != Properties.gridProp.iconPadding)
			holder.icon.setPadding(Properties.gridProp.iconPadding,
					Properties.gridProp.iconPadding,
					Properties.gridProp.iconPadding,
					Properties.gridProp.iconPadding);

		if (!Properties.gridProp.showLabel) {
			if (holder.text.getVisibility() != View.GONE)
				holder.text.setVisibility(View.GONE);
		} else if (holder.text.getVisibility() != View.VISIBLE) {
			holder.text.setVisibility(View.VISIBLE);
		}
		// Search results always show labels, overriding showLabel.
		if (mode == MODE_SEARCH)
			holder.text.setVisibility(View.VISIBLE);
		holder.text.setTextColor(Properties.gridProp.labelColor);

		// Folders come first and are indexed by position directly, from the filtered vector in
		// search mode, otherwise from the stored folder page.
		if (position < numFolders) {//is folder
			convertView.setBackgroundResource(0);

			if (mode == MODE_SEARCH && folders != null) {
				holder.icon.setImageBitmap(folders.get(position).getFolderPreview(activity));
				holder.text.setText(folders.get(position).label);
				// A badge count above zero is shown as text on the badge button; zero hides it.
				if (Properties.appProp.showUnread) {

					short badgeCount = folders.get(position).getFolderBadgeCount();
					if (badgeCount > 0) {
						holder.badgeIcon.setVisibility(View.VISIBLE);
						holder.badgeIcon.setText("" + badgeCount);
					} else {
						holder.badgeIcon.setVisibility(View.GONE);
					}

				}
			} else if (folderPage != null) {
				holder.icon.setImageBitmap(folderPage.folders.get(position).getFolderPreview(activity));
				holder.text.setText(folderPage.folders.get(position).label);
				if (Properties.appProp.showUnread) {

					short badgeCount = folderPage.folders.get(position).getFolderBadgeCount();
					if (badgeCount > 0) {
						holder.badgeIcon.setVisibility(View.VISIBLE);
						holder.badgeIcon.setText("" + badgeCount);
					} else {
						holder.badgeIcon.setVisibility(View.GONE);
					}

				}
			}
		} else if (position >= numFolders && position < numApps + numFolders) {//is app
			// App index is position minus numFolders; the size check keeps it inside the list
			// being read.
			if (mode == MODE_SEARCH && position - numFolders < MainActivity.searchPacks.size()) {
				// The glow only plays for new apps while the drawer is the pager's current page
				// and the activity is not paused; otherwise the background is cleared, as a
				// recycled row may still carry the animation.
				if (MainActivity.searchPacks.get(position - numFolders).newApp
						&& !Properties.gridProp.disableNewAppGlow && activity.pager.getCurrentItem() == Properties.drawerLocation && !activity.isActivityPaused) {
					addGlow(convertView);
				} else {
					convertView.setBackgroundResource(0);
				}
				if (Properties.appProp.showUnread && MainActivity.badges != null) {

					// The badge count is fetched from MainActivity.badges at bind time and stored
					// back on the Pac.
					MainActivity.searchPacks.get(position - numFolders).notificationCount =
							MainActivity.badges.getAppBadgeCount(MainActivity.searchPacks.get(position - numFolders).name, MainActivity.searchPacks.get(position - numFolders).cpName);
					if (MainActivity.searchPacks.get(position - numFolders).notificationCount > 0) {
						holder.badgeIcon.setVisibility(View.VISIBLE);
						holder.badgeIcon.setText("" + MainActivity.searchPacks.get(position - numFolders).notificationCount);
					} else {
						holder.badgeIcon.setVisibility(View.GONE);
					}

				}
				holder.icon.setImageDrawable(MainActivity.searchPacks.get(position - numFolders).getCustomDrawerIcon(activity));
				holder.text.setText(MainActivity.searchPacks.get(position - numFolders).getCustomLabel());

			} else if (position - numFolders < MainActivity.pacs.size()) {
				if (MainActivity.pacs.get(position - numFolders).newApp
						&& !Properties.gridProp.disableNewAppGlow && activity.pager.getCurrentItem() == Properties.drawerLocation && !activity.isActivityPaused) {
					addGlow(convertView);
				} else {
					convertView.setBackgroundResource(0);
				}
				if (Properties.appProp.showUnread && MainActivity.badges != null) {

					MainActivity.pacs.get(position - numFolders).notificationCount =
							MainActivity.badges.getAppBadgeCount(MainActivity.pacs.get(position - numFolders).name, MainActivity.pacs.get(position - numFolders).cpName);
					if (MainActivity.pacs.get(position - numFolders).notificationCount > 0) {
						holder.badgeIcon.setVisibility(View.VISIBLE);
						holder.badgeIcon.setText("" + MainActivity.pacs.get(position - numFolders).notificationCount);
					} else {
						holder.badgeIcon.setVisibility(View.GONE);
					}

				}
				holder.icon.setImageDrawable(MainActivity.pacs.get(position - numFolders).getCustomDrawerIcon(activity));
				holder.text.setText(MainActivity.pacs.get(position - numFolders).getCustomLabel());
			}
		} else if (position - numApps - numFolders < contacts.size()) {//is contact
			convertView.setBackgroundResource(0);

			if (contacts.get(position - numApps - numFolders).thumb != null)
				holder.icon.setImageBitmap(contacts.get(position - numApps - numFolders).thumb);
			else holder.icon.setImageResource(R.drawable.ic_action_account_circle);

			holder.badgeIcon.setVisibility(View.GONE);
			holder.text.setText(contacts.get(position - numApps - numFolders).name);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// One AppFilter is created lazily and reused, so every pass shares its lock and the
		// adapter's temp vectors.
		if (filter == null)
			filter = new AppFilter();
		return filter;
	}

	/**
	 * Matches app labels (and package names when searchPackages is set), hidden apps when
	 * searchHiddenApps is set, folder labels, and contact names when searchContacts is set.
	 * firstLetterSearch picks prefix matching over substring matching: query "ma" matches "Maps"
	 * either way but "Gmail" only as a substring.
	 */
	private class AppFilter extends Filter {
		@Override
		protected synchronized FilterResults performFiltering(CharSequence constraint) {
			// The search fields are written here and read in publishResults. This fills the shared
			// temp vectors, which publishResults then clones; both hold the filter's lock, so the
			// next pass waits for the previous publish.
			search = constraint.toString().toLowerCase();

			if (tempApps != null)
				tempApps.clear();
			else tempApps = new Vector<Pac>();

			if (Properties.gridProp.firstLetterSearch) {//first letter search

				for (int i = 0; i < MainActivity.pacs.size(); i++) {

					if (Properties.gridProp.searchPackages) {
						if (MainActivity.pacs.get(i).name.toLowerCase()
								.startsWith(search)
								|| MainActivity.pacs.get(i).getCustomLabel()
								.toLowerCase().startsWith(search))
							tempApps.add(MainActivity.pacs.get(i));

					} else {
						if (MainActivity
								.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search))
							tempApps.add(MainActivity.pacs.get(i));
					}
				}

			} else {//not only first letter search
				for (int i = 0; i < MainActivity.pacs.size(); i++) {

					if (Properties.gridProp.searchPackages) {
						if (MainActivity.pacs.get(i).name.toLowerCase()
								.contains(search)
								|| MainActivity.pacs.get(i).getCustomLabel()
								.toLowerCase().contains(search))
							tempApps.add(MainActivity.pacs.get(i));

					} else {
						if (MainActivity
								.pacs.get(i).getCustomLabel().toLowerCase().contains(search))
							tempApps.add(MainActivity.pacs.get(i));
					}
				}

			}

			// Hidden-app matches are appended after the visible ones, so unsorted results list
			// visible apps first.
			if (Properties.gridProp.searchHiddenApps) {
				if (Properties.gridProp.firstLetterSearch) {//first letter search

					for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {

						if (Properties.gridProp.searchPackages) {
							if (MainActivity.hiddenPacs.get(i).name
									.toLowerCase().startsWith(search)
									|| MainActivity.hiddenPacs.get(i)
									.getCustomLabel().toLowerCase()
									.startsWith(search))
								tempApps.add(MainActivity.hiddenPacs.get(i));

						} else {
							if (MainActivity
									.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search))
								tempApps.add(MainActivity.hiddenPacs.get(i));
						}
					}

				} else {//not only first letter search
					for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {

						if (Properties.gridProp.searchPackages) {
							if (MainActivity.hiddenPacs.get(i).name
									.toLowerCase().contains(search)
									|| MainActivity.hiddenPacs.get(i)
									.getCustomLabel().toLowerCase()
									.contains(search))
								tempApps.add(MainActivity.hiddenPacs.get(i));

						} else {
							if (MainActivity
									.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search))
								tempApps.add(MainActivity.hiddenPacs.get(i));
						}
					}

				}
			}

			// Folders are searched only once a folder page has been loaded.
			if (folderPage != null) {
				if (tempFolders != null)
					tempFolders.clear();
				else tempFolders = new Vector<FolderSerializableItem>();

				if (Properties.gridProp.firstLetterSearch) {//first letter search

					for (int i = 0; i < folderPage.folders.size(); i++) {

						if (folderPage.folders.get(i).label.toLowerCase()
								.startsWith(search))
							tempFolders.add(folderPage.folders.get(i));
					}

				} else {//not only first letter search

					for (int i = 0; i < folderPage.folders.size(); i++) {

						if (folderPage.folders.get(i).label.toLowerCase().contains(search))
							tempFolders.add(folderPage.folders.get(i));

					}
				}
			}

			if (Properties.gridProp.searchContacts) {

				// The contacts provider is queried only on the first pass that needs contacts.
				if (!contactsInitiated)
					initContacts();

				if (tempContacts != null)
					tempContacts.clear();
				else tempContacts = new Vector<Contact>();

				// An empty query matches no contacts, although startsWith and contains would
				// accept every name; apps and folders all match an empty query.
				if (!search.equals("") && allContacts != null) {
					if (Properties.gridProp.firstLetterSearch) {//first letter search

						for (int i = 0; i < allContacts.size(); i++) {

							if (allContacts.get(i).name.toLowerCase()
									.startsWith(search))
								tempContacts.add(allContacts.get(i));
						}

					} else {//not only first letter search

						for (int i = 0; i < allContacts.size(); i++) {

							if (allContacts.get(i).name.toLowerCase().contains(search))
								tempContacts.add(allContacts.get(i));

						}
					}
				}
			}

			// Returns no FilterResults; the matches travel through the temp vectors, and
			// publishResults ignores its results argument.
			return null;
		}

		@Override
		protected synchronized void publishResults(CharSequence constraint,
									  FilterResults results) {

			// While MainActivity.updatingGrid is set the pass is dropped, leaving the shown
			// results and drawerMode unchanged.
			if (!MainActivity.updatingGrid) {

				// switch the drawer to search mode
				MainActivity.drawerMode = 2;

				if (tempApps != null) {

					// Sort methods 2 and 3 re-sort the matches with SortTool.sortStringExchange;
					// other methods keep scan order.
					if (Properties.gridProp.sortMethod == 2 || Properties.gridProp.sortMethod == 3)
						SortTool.sortStringExchange(tempApps);
					// Vector.clone is shallow: the shown vector gets its own list of the same Pac
					// objects, unaffected when the next pass clears tempApps.
					MainActivity.searchPacks = (Vector<Pac>) tempApps.clone();
				}

				if (tempContacts != null)
					contacts = (Vector<Contact>) tempContacts.clone();

				if (tempFolders != null)
					folders = (Vector<FolderSerializableItem>) tempFolders.clone();

				// update the UI
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Child views of one drawer row, stored as the row's tag.
	 */
	static class ViewHolder {
		TextView text;
		ImageView icon;
		Button badgeIcon;
	}

	/**
	 * Reads every phone-number row from the contacts provider and keeps one Contact per
	 * CONTACT_ID, since a contact with several numbers yields several rows; the first row seen
	 * supplies the name and thumbnail. Each row scans allContacts for its id, so the cost grows
	 * with the square of the contact count.
	 */
	public void initContacts() {
		ContentResolver cr = activity.getContentResolver();
		Cursor cur = cr
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

		// A null cursor reads no contacts.
		if (cur != null) {
			// Rewinds before the loop so the first moveToNext lands on row 0.
			cur.moveToPosition(-1);
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {

					String thumbUri = cur
							.getString(cur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
					String id = cur
							.getString(cur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					String name = cur
							.getString(cur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

					if (allContacts == null)
						allContacts = new Vector<Contact>();

					boolean add = true;
					for (Contact contact : allContacts)
						if (contact.id.equals(id))
							add = false;

					if (add) {
						Contact contact = new Contact(name, id);
						// A thumbnail is loaded only for rows with a photo URI; getView falls back
						// to a default icon.
						if (thumbUri != null) {
							contact.setThumb(cr, thumbUri);
						}
						allContacts.add(contact);
					}
				}

			}
			cur.close();
		}
		// Set even when the query returned no rows or no cursor, so an empty contact list is not
		// queried again.
		contactsInitiated = true;
	}

	/**
	 * Empties the search and temp vectors in place, but not searchPacks, allContacts or the folder
	 * page; the next search-mode getCount then counts no folders or contacts.
	 */
	public void clearVectors() {
		if (tempContacts != null)
			tempContacts.clear();
		if (tempFolders != null)
			tempFolders.clear();
		if (folders != null)
			folders.clear();
		if (contacts != null)
			contacts.clear();
		if (tempApps != null)
			tempApps.clear();
	}

	/**
	 * Sets the glow animation as the row background and starts it with one-second fades between
	 * frames; the cast expects list_glow_animation to inflate as an AnimationDrawable.
	 */
	public void addGlow(View v) {
		v.setBackgroundResource(R.drawable.list_glow_animation);

		AnimationDrawable glowAnimation = (AnimationDrawable) v
				.getBackground();
		glowAnimation.setEnterFadeDuration(1000);
		glowAnimation.setExitFadeDuration(1000);
		glowAnimation.start();
	}

}
