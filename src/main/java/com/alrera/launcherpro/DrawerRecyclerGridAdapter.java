/*
 * Feeds the launcher drawer's RecyclerView grid and filters it by a typed query. Positions fall
 * into three consecutive bands: folders first, then apps, then contacts. getItemCount recomputes
 * the band sizes on every call from MainActivity.drawerMode. In normal mode it reads
 * MainActivity.pacs and the saved drawer folder page; in search mode it reads
 * MainActivity.searchPacks and the folders and contacts the filter published. AppFilter gathers
 * matches into temp vectors off the UI thread, then publishes copies, sets drawerMode to 2 and
 * notifies the adapter, so the next count and binds show the results.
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

/**
 * Implements Filterable so a text field can drive AppFilter through getFilter; the filter and the
 * adapter share the search, temp and published vectors below.
 */
public class DrawerRecyclerGridAdapter extends RecyclerView.Adapter<DrawerRecyclerGridAdapter.ViewHolder> implements Filterable {
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    /**
     * Size of the folder band, which starts at position 0; set by getItemCount and loadFolders and
     * read by every position lookup.
     */
    int numFolders;
    /**
     * Size of the app band, which runs from numFolders to numFolders + numApps - 1; reset and
     * recounted on each getItemCount call.
     */
    int numApps;
    //0: normal, 1: search results
    private final int MODE_SEARCH = 1;
    private final int MODE_NORMAL = 0;
    /**
     * Chosen in getItemCount from MainActivity.drawerMode, then read by getItemId and
     * onBindViewHolder to decide which lists the bands come from.
     */
    private int mode;
    /**
     * Total from the last getItemCount call, kept so getTotalItems can return it without
     * recounting.
     */
    private int totalItems;
    /**
     * Scratch vectors filled by AppFilter.performFiltering and copied into the published lists by
     * publishResults; reused across passes by clearing.
     */
    private Vector<FolderSerializableItem> tempFolders;
    private Vector<Contact> tempContacts;
    /**
     * Contacts published by the last filter pass; the contact band indexes into it from numApps +
     * numFolders.
     */
    private Vector<Contact> contacts;
    Vector<FolderSerializableItem> folders;
    private Vector<Pac> tempApps;
    /**
     * Every contact read from the phone provider, deduplicated by contact id; built once by
     * initContacts and searched on each pass.
     */
    private Vector<Contact> allContacts;
    /**
     * Set after the first initContacts run, so the provider is queried only once per adapter.
     */
    private boolean contactsInitiated;
    /**
     * Lower-cased query of the last filter pass; null until the first pass, and used again at bind
     * time to highlight matching label text.
     */
    String search;
    private AppFilter filter;
    /**
     * Drawer folder page 0, loaded lazily by loadFolders; supplies the folder band in normal mode
     * and the folders that searches scan.
     */
    FolderSerializable folderPage;
    MainActivity activity;

    /**
     * Both listeners are built once here and shared by every bound view. Stable ids tie each view
     * to getItemId, which returns the item's hashCode rather than its position.
     */
    DrawerRecyclerGridAdapter(MainActivity activity) {
        this.activity = activity;
        this.onClickListener = new DrawerClickListener(activity);
        this.onLongClickListener = new DrawerLongClickListener(activity);
        setHasStableIds(true);
    }

    /**
     * Resolves the position to its band the same way onBindViewHolder does and returns the
     * hashCode of the item there. Positions that fall outside the backing list fall back to the
     * position itself.
     */
    @Override
    public long getItemId(int position) {
        if (position < numFolders) {
            if (mode == MODE_SEARCH && folders != null) {
                return folders.get(position).hashCode();
            } else if (folderPage != null) {
                return folderPage.folders.get(position).hashCode();
            }
        } else if (position >= numFolders && position < numApps + numFolders) {
            // searchPacks is used only in search mode and while the offset fits inside it;
            // otherwise the id comes from pacs.
            if (mode == MODE_SEARCH && position - numFolders < MainActivity.searchPacks.size()) {
                return MainActivity.searchPacks.get(position - numFolders).hashCode();
            }
            if (position - numFolders < MainActivity.pacs.size())
                return MainActivity.pacs.get(position - numFolders).hashCode();
        } else {
            // Contact offset example: with 2 folders and 5 apps, position 8 maps to contacts index
            // 8 - 5 - 2 = 1.
            if (position - numApps - numFolders < contacts.size())
                return contacts.get(position - numApps - numFolders).hashCode();
        }

        return position;
    }

    /**
     * Every position uses the same grid_item layout, since the adapter declares no view types;
     * folder, app or contact content is decided at bind time.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.grid_item, parent, false);


        return new ViewHolder(view);
    }

    /**
     * Caches the label, icon, badge and new-app badge views of one grid cell. The icon's tag later
     * records the hashCode of the item whose image it shows.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView icon;
        BadgeIcon badgeIcon;
        Button newBadgeIcon;
        View view;


        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.icon_text);

            icon = (ImageView) itemView.findViewById(R.id.icon_image);
            badgeIcon = (BadgeIcon) itemView.findViewById(R.id.badge);
            newBadgeIcon = (Button) itemView.findViewById(R.id.newappbadge);


            this.view = itemView;
            // The circular background and clickability are set once per inflated view, so binds
            // don't need to redo them.
            icon.setBackgroundResource(R.drawable.circle_button);
            this.view.setClickable(true);
        }

    }

    /**
     * Restyles the recycled view from Properties.gridProp on each bind, then fills it from the
     * band the position falls in. Images are reloaded only when the icon tag shows a different
     * item.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {


        // The bound position travels with the view as its tag, and the label carries the same
        // number as a String.
        holder.view.setTag(i);

        holder.text.setTag(i + "");

        // Only the characters d, l, m, s and t change the appearance; any other value leaves the
        // label as the recycled view last had it. For t, the Small appearance is applied first so
        // that setTextSize can then override only the size.
        switch (Properties.gridProp.fontSize) {
            case 'd':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_DeviceDefault);
                break;
            case 'l':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Large);
                break;
            case 'm':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Medium);
                break;
            case 's':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Small);
                break;
            case 't':
                TextViewCompat.setTextAppearance(holder.text, android.R.style.TextAppearance_Small);
                holder.text.setTextSize(Properties.numtodp(4, activity));
                break;
        }

        // Both branches set the typeface, so a recycled view that was bold before loses it when
        // boldLabels is off.
        if (Properties.gridProp.boldLabels == true) {
            holder.text.setTypeface(null, Typeface.BOLD);
        } else {
            holder.text.setTypeface(null, Typeface.NORMAL);
        }

        //Set text shadow
        holder.text.setShadowLayer(1, 0, 1, Color.argb(100, 0, 0, 0));

        if (!Properties.gridProp.showLabel) {
            holder.text.setVisibility(View.GONE);
        }

        // Set icon size
        if (holder.icon.getLayoutParams().width != Properties.gridProp.iconSize) {
            // Width and height are set together to iconSize, but only when the width differs, so
            // requestLayout runs only when the size actually changes.
            holder.icon.getLayoutParams().width = Properties.gridProp.iconSize;
            holder.icon.getLayoutParams().height = Properties.gridProp.iconSize;
            holder.icon.requestLayout();
        }

        holder.view.setOnClickListener(onClickListener);
        holder.view.setOnLongClickListener(onLongClickListener);


        //Set icon padding within normal button
        if (holder.icon.getPaddingLeft() != Properties.gridProp.iconPadding) {
            // Padding is compared through the left side only, because all four sides are always
            // set to the same iconPadding.
            holder.icon.setPadding(Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding, Properties.gridProp.iconPadding);
        }

        // Visibility is set in both directions because a recycled view may carry the opposite
        // state from its previous item.
        if (!Properties.gridProp.showLabel) {
            if (holder.text.getVisibility() != View.GONE) {
                holder.text.setVisibility(View.GONE);
            }
        } else {
            if (holder.text.getVisibility() != View.VISIBLE) {
                holder.text.setVisibility(View.VISIBLE);
            }
        }

        // In search mode the label is shown even when showLabel is off.
        if (mode == MODE_SEARCH) {
            holder.text.setVisibility(View.VISIBLE);
        }


        holder.text.setTextColor(Properties.gridProp.labelColor);

        // Band example: with numFolders 2, numApps 5 and 3 contacts, positions 0-1 are folders,
        // 2-6 are apps at pacs or searchPacks index i - 2, and 7-9 are contacts at index i - 7.
        if (i < numFolders) {

            //Hide new app badge for folders
            holder.newBadgeIcon.setVisibility(View.GONE);


            //Set text in Search mode
            if (mode == MODE_SEARCH && folders != null) {
                // The folder preview bitmap and label are rebuilt only when the icon tag holds no
                // hashCode or the hashCode of another folder.
                if (holder.icon.getTag() == null || ((Integer) holder.icon.getTag()).intValue() != folders.get(i).hashCode()) {

                    holder.icon.setTag(folders.get(i).hashCode());

                    holder.icon.setImageBitmap(folders.get(i).getFolderPreview(activity));

                    if (holder.text.getText() != null && !holder.text.getText().toString().equals(folders.get(i).label)) {
                        holder.text.setText(folders.get(i).label);
                    }


                }
                // The badge is reloaded on every bind, outside the tag check, so counts stay
                // current even when the same folder stays bound.
                holder.badgeIcon.loadBadge(folders.get(i), activity);
            } else if (folderPage != null) {


                // Normal mode reads folders straight from the saved page, at the same index as the
                // position.
                holder.badgeIcon.loadBadge(folderPage.folders.get(i), activity);

                if (holder.icon.getTag() == null || ((Integer) holder.icon.getTag()).intValue() != folderPage.folders.get(i).hashCode()) {

                    holder.icon.setTag(folderPage.folders.get(i).hashCode());

                    holder.icon.setImageBitmap(folderPage.folders.get(i).getFolderPreview(activity));

                    if (holder.text.getText() != null && !holder.text.getText().toString().equals(folderPage.folders.get(i).label)) {
                        holder.text.setText(folderPage.folders.get(i).label);
                    }

                }


            }
        } else {//Covers icons except folders as they are always first

            if (i >= numFolders && i < numApps + numFolders) {

                if (mode == MODE_SEARCH && i - numFolders < MainActivity.searchPacks.size()) {
                    // The new-app badge shows only for Pacs flagged newApp while disableNewAppGlow
                    // is off, and it is hidden otherwise so a recycled view does not keep it.
                    if (MainActivity.searchPacks.get(i - numFolders).newApp && !Properties.gridProp.disableNewAppGlow) {

                        if (holder.newBadgeIcon.getVisibility() != View.VISIBLE) {
                            holder.newBadgeIcon.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (holder.newBadgeIcon.getVisibility() != View.GONE) {
                            holder.newBadgeIcon.setVisibility(View.GONE);
                        }
                    }

                    holder.badgeIcon.loadBadge(MainActivity.searchPacks.get(i - numFolders), activity);

                    // The check also compares the current drawable by reference with
                    // getCustomDrawerIcon, so a changed custom icon for the same app is applied
                    // even though the tag matches.
                    if (holder.icon.getTag() == null || ((Integer) holder.icon.getTag()).intValue() != MainActivity.searchPacks.get(i - numFolders).hashCode()
                            || holder.icon.getDrawable() != MainActivity.searchPacks.get(i - numFolders).getCustomDrawerIcon(activity)) {

                        holder.icon.setTag(MainActivity.searchPacks.get(i - numFolders).hashCode());
                        holder.icon.setImageDrawable(MainActivity.searchPacks.get(i - numFolders).getCustomDrawerIcon(activity));

                    }
                    // The label is checked on every bind, apart from the icon check, so a renamed
                    // custom label shows without a new icon.
                    if (holder.text.getText() != null && !holder.text.getText().toString().equals((MainActivity.searchPacks.get(i - numFolders).getCustomLabel()))) {
                        holder.text.setText(MainActivity.searchPacks.get(i - numFolders).getCustomLabel());
                    }
                } else {
                    // An offset beyond pacs binds nothing, and the recycled view keeps its
                    // previous content.
                    if (i - numFolders < MainActivity.pacs.size()) {
                        if (MainActivity.pacs.get(i - numFolders).newApp && !Properties.gridProp.disableNewAppGlow) {
                            if (holder.newBadgeIcon.getVisibility() != View.VISIBLE) {
                                holder.newBadgeIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (holder.newBadgeIcon.getVisibility() != View.GONE) {
                                holder.newBadgeIcon.setVisibility(View.GONE);
                            }
                        }

                        holder.badgeIcon.loadBadge(MainActivity.pacs.get(i - numFolders), activity);

                        if (holder.icon.getTag() == null || ((Integer) holder.icon.getTag()).intValue() != MainActivity.pacs.get(i - numFolders).hashCode()
                                || holder.icon.getDrawable() != MainActivity.pacs.get(i - numFolders).getCustomDrawerIcon(activity)) {

                            holder.icon.setTag(MainActivity.pacs.get(i - numFolders).hashCode());
                            holder.icon.setImageDrawable(MainActivity.pacs.get(i - numFolders).getCustomDrawerIcon(activity));

                        }
                        if (holder.text.getText() != null && !holder.text.getText().toString().equals(MainActivity.pacs.get(i - numFolders).getCustomLabel())) {
                            holder.text.setText(MainActivity.pacs.get(i - numFolders).getCustomLabel());
                        }
                    }
                }
            } else {
                // Contacts carry no badges, so both are hidden in case the recycled view showed an
                // app before.
                if (i - numApps - numFolders < contacts.size()) {

                    //Hide badges
                    if (holder.badgeIcon.getVisibility() != View.GONE) {
                        holder.badgeIcon.setVisibility(View.GONE);
                    }
                    if (holder.newBadgeIcon.getVisibility() != View.GONE) {
                        holder.newBadgeIcon.setVisibility(View.GONE);
                    }


                    // The contact's name and image are set only when a different contact is bound.
                    // A contact without a thumb gets the generic account icon.
                    if (holder.icon.getTag() == null || ((Integer) holder.icon.getTag()).intValue() != contacts.get(i - numApps - numFolders).hashCode()) {

                        holder.icon.setTag(contacts.get(i - numApps - numFolders).hashCode());

                        if (contacts.get(i - numApps - numFolders).thumb != null) {
                            holder.icon.setImageBitmap(contacts.get(i - numApps - numFolders).thumb);
                        } else {
                            holder.icon.setImageResource(R.drawable.ic_action_account_circle);
                        }


                        holder.text.setText(contacts.get(i - numApps - numFolders).name);


                    }

                }
            }
        }

        //HIGHLIGHTTEXT
        if (search != null && holder.text != null) {
            // Highlighting runs last, on the label of the item now bound, since a recycled view
            // gets its new label above.
            setHighLightedText(holder.text, search);
        }
    }

    /**
     * Has side effects: besides counting, it sets mode, numApps and numFolders, and in normal mode
     * may load the folder page. drawerMode 1 or 2 selects search mode. In normal mode numContacts
     * stays 0, so contacts appear only in search mode.
     */
    @Override
    public int getItemCount() {
        int numContacts = 0;


        numApps = 0;


        if (MainActivity.drawerMode == 1 || MainActivity.drawerMode == 2) {
            mode = MODE_SEARCH;
            if (MainActivity.searchPacks != null) {
                numApps = MainActivity.searchPacks.size();
            }
            if (contacts != null) {
                numContacts = contacts.size();
            }

            // When no filter pass has published folders yet, numFolders keeps whatever value it
            // last had.
            if (folders != null) {
                //folders.size() is only the number of folders to display then
                numFolders = folders.size();
            }
        } else {
            if (MainActivity.pacs != null) {
                numApps = MainActivity.pacs.size();
            }
            mode = MODE_NORMAL;

            // The folder page is read from storage only on the first normal-mode count; later
            // counts reuse it until loadFolders is called again.
            if (folderPage == null) {
                loadFolders();
            } else {
                numFolders = folderPage.folders.size();
            }
        }
        totalItems = numApps + numFolders + numContacts;

        return totalItems;

    }

    /**
     * Returns the count from the last getItemCount call without recounting.
     */
    public int getTotalItems() {
        return totalItems;
    }

    /**
     * Loads folder page 0 stored under DRAWER and replaces folderPage; a null result yields an
     * empty folder band.
     */
    public void loadFolders() {
        folderPage = SerializerTools.loadFolderSerializable(0, "DRAWER", activity);
        if (folderPage == null) {
            numFolders = 0;
        } else {
            numFolders = folderPage.folders.size();
        }
    }

    /**
     * Matches case-insensitively by lower-casing both strings with Locale.US, and marks only the
     * first match with a background span. Example: label Calendar and query len give offset 2, so
     * characters 2 to 5 are marked. Without a match, or with an empty query, the label is reset to
     * plain text, which drops spans from an earlier bind.
     */
    public void setHighLightedText(TextView tv, String textToHighlight) {

        String tvt = tv.getText().toString();

        if (textToHighlight != null && !textToHighlight.isEmpty()) {
            int ofs = tvt.toLowerCase(Locale.US).indexOf(textToHighlight.toLowerCase(Locale.US));
            if (ofs != -1) {
                // Highlight the first occurrence
                Spannable spn = new SpannableString(tvt);
                ColorStateList csl = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.BLUE});
                spn.setSpan(new BackgroundColorSpan(activity.getResources().getColor(R.color.folder_white_transparent)), ofs, ofs + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spn);
            } else {
                tv.setText(tvt);
            }
        } else {
            tv.setText(tvt);
        }
    }

    /**
     * Creates the one AppFilter lazily and returns the same instance afterwards, so every pass
     * shares its lock and the adapter's vectors.
     */
    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new AppFilter();
        return filter;
    }

    /**
     * Returns the published contacts vector itself, so clearVectors and later publishes change
     * what the caller holds.
     */
    public Vector<Contact> getContacts() {
        return contacts;
    }

    /**
     * Reads every row of the phone data table into allContacts, keeping one Contact per contact
     * id. Runs on the filter's worker thread on the first contact search.
     */
    private void initContacts() {


        ContentResolver cr = activity.getContentResolver();
        // A null projection asks for all columns; only the thumbnail URI, contact id and display
        // name are read below.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, //phones uri is actually (phone + contact) which give phone, id and name
                null, null, null, null); //not specifying any query requirement

        //The cursor retrieved must lie at position before the first entry
        if (phones != null) {

            // Positioning before the first row lets the moveToNext loop visit row 0 too.
            phones.moveToPosition(-1);
            if (phones.getCount() > 0) {
                while (phones.moveToNext()) //moving cursor one step forward
                {

                    //get the thumb photo address
                    String thumb = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                    //get the user identifier (helps get the user photo)
                    String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    //user name
                    String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));


                    if (allContacts == null) {
                        allContacts = new Vector<Contact>();
                    }

                    //check if the contact has existed already.
                    boolean notexi = true;
                    // The phone table has a row per number, so a contact with two numbers appears
                    // twice. The linear scan keeps the first row, and its name and thumb win.
                    for (Contact contact : allContacts) {
                        if (contact.id.equals(id)) {
                            notexi = false;
                        }
                    }

                    if (notexi) {
                        Contact newcontact = new Contact(name, id);


                        // The thumbnail is set only when the row has a URI; contacts without one
                        // show the default icon at bind time.
                        if (thumb != null) {
                            newcontact.setThumb(cr, thumb);
                        }


                        allContacts.add(newcontact); //adds the new contacts into the list


                    }

                }
            }
            phones.close();
        }
        // Set even when the query returned null, so a missing provider is not queried again on
        // later passes.
        contactsInitiated = true;
    }

    /**
     * Builds the match lists for one query. Each kind is ordered with label prefix matches before
     * the weaker matches, and hidden apps come after all visible ones.
     */
    private class AppFilter extends Filter {
        /**
         * Returns no FilterResults; the matches are left in the shared temp fields for
         * publishResults to read. The query is lower-cased with the default locale. An empty query
         * matches every app and folder, because every label starts with an empty string.
         */
        @Override
        protected synchronized FilterResults performFiltering(CharSequence constraint) {
            // performFiltering runs on the Filter's worker thread, yet it writes search and the
            // temp vectors that the UI thread reads; publishResults clones them so the bound lists
            // stay stable until the next publish. Both hold the filter's lock, so a new pass never
            // clears the vectors while a publish sorts and clones them.
            search = constraint.toString().toLowerCase();
            if (tempApps != null) {
                tempApps.clear();
            } else {
                tempApps = new Vector<Pac>();
            }

            // First-letter mode keeps only prefix matches: label prefixes first, then, when
            // searchPackages is on, items whose name field starts with the query.
            if (Properties.gridProp.firstLetterSearch) {


                //loop through all apps, taking in startswiths
                for (int i = 0; i < MainActivity.pacs.size(); i++) {
                    if (MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search))
                        tempApps.add(MainActivity.pacs.get(i));
                }

                //loop through all apps, taking in package name startswiths
                for (int i = 0; i < MainActivity.pacs.size(); i++) {

                    // The contains check stops an app whose label already matched in the first
                    // loop from being added a second time.
                    if (Properties.gridProp.searchPackages && ((MainActivity.pacs.get(i).name.toLowerCase().startsWith(search)) || (MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search))) && (!tempApps.contains(MainActivity.pacs.get(i)))) {
                        tempApps.add(MainActivity.pacs.get(i));
                    }
                }


            } else {//Containing Search

                //loop through all apps, taking in startswiths first
                for (int i = 0; i < MainActivity.pacs.size(); i++) {
                    // Containing mode ranks prefix matches ahead of inner matches. Example: for
                    // cal, Calculator is added here, and Local News is added by the next loop.
                    if (MainActivity.pacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
                        tempApps.add(MainActivity.pacs.get(i));
                    }
                }

                //loop through all apps, taking in the remaining contains
                for (int i = 0; i < MainActivity.pacs.size(); i++) {
                    if (!tempApps.contains(MainActivity.pacs.get(i)) && MainActivity.pacs.get(i).getCustomLabel().toLowerCase().contains(search)) {
                        tempApps.add(MainActivity.pacs.get(i));
                    }
                }

                //Package Name search
                if (Properties.gridProp.searchPackages) {

                    for (int i = 0; i < MainActivity.pacs.size(); i++) {

                        // When searchPackages is on, a final pass adds apps whose name field
                        // contains the query.
                        if ((MainActivity.pacs.get(i).name.toLowerCase().contains(search) || (MainActivity.pacs.get(i).getCustomLabel().toLowerCase().contains(search))) && (!tempApps.contains(MainActivity.pacs.get(i)))) {
                            tempApps.add(MainActivity.pacs.get(i));
                        }
                    }
                }
            }

            // Hidden apps are searched only when searchHiddenApps is on, and are appended after
            // every visible match, so they always rank lower.
            if (Properties.gridProp.searchHiddenApps) {
                if (Properties.gridProp.firstLetterSearch) {


                    //loop through all hidden apps, taking in startswiths
                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {
                        if (MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search))
                            tempApps.add(MainActivity.hiddenPacs.get(i));
                    }

                    //loop through all hidden apps, taking in package name startswiths
                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {

                        if (Properties.gridProp.searchPackages && ((MainActivity.hiddenPacs.get(i).name.toLowerCase().startsWith(search)) || (MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search))) && (!tempApps.contains(MainActivity.hiddenPacs.get(i)))) {
                            tempApps.add(MainActivity.hiddenPacs.get(i));
                        }
                    }


                } else {//Containing Search

                    //loop through all hidden apps, taking in startswiths first
                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {
                        if (MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().startsWith(search)) {
                            tempApps.add(MainActivity.hiddenPacs.get(i));
                        }
                    }

                    //loop through all hidden apps, taking in the remaining contains
                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {
                        if (!tempApps.contains(MainActivity.hiddenPacs.get(i)) && MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search)) {
                            tempApps.add(MainActivity.hiddenPacs.get(i));
                        }
                    }

                    //Package Name search
                    for (int i = 0; i < MainActivity.hiddenPacs.size(); i++) {
                        // searchPackages is tested per item; when it is off, the pass applies the
                        // label contains test again.
                        if (Properties.gridProp.searchPackages) {
                            if (!tempApps.contains(MainActivity.hiddenPacs.get(i)) && (MainActivity.hiddenPacs.get(i).name.toLowerCase().contains(search) || MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search))) {
                                tempApps.add(MainActivity.hiddenPacs.get(i));
                            }
                        } else {
                            if (!tempApps.contains(MainActivity.hiddenPacs.get(i)) && MainActivity.hiddenPacs.get(i).getCustomLabel().toLowerCase().contains(search)) {
                                tempApps.add(MainActivity.hiddenPacs.get(i));
                            }
                        }
                    }
                }
            }


            // Folders are filtered only once folderPage has been loaded by a normal-mode count;
            // before that, tempFolders stays as the last pass left it.
            if (folderPage != null) {
                if (tempFolders != null) {
                    tempFolders.clear();
                } else {
                    tempFolders = new Vector<FolderSerializableItem>();
                }

                // In first-letter mode folders are matched with startsWith, like apps and contacts.
                if (Properties.gridProp.firstLetterSearch) {
                    //loop through all folders, taking in labels that start with the search
                    for (int i = 0; i < folderPage.folders.size(); i++) {
                        // Each folder is visited once here, so no duplicate check is needed in
                        // this branch.
                        if ((folderPage.folders.get(i).label.toLowerCase().startsWith(search)))
                            tempFolders.add(folderPage.folders.get(i));
                    }
                } else {
                    //loop through all folders, taking in startswiths
                    for (int i = 0; i < folderPage.folders.size(); i++) {
                        if (folderPage.folders.get(i).label.toLowerCase().startsWith(search) && (!tempFolders.contains(folderPage.folders.get(i)))) {
                            tempFolders.add(folderPage.folders.get(i));
                        }
                    }

                    //loop through all folders, taking in the remaining contains
                    // a folder cannot be added twice, this will cause missing folders on the launcher
                    for (int i = 0; i < folderPage.folders.size(); i++) {
                        // The contains pass skips folders the prefix pass already added.
                        if (!tempFolders.contains(folderPage.folders.get(i)) && folderPage.folders.get(i).label.toLowerCase().contains(search)) {
                            tempFolders.add(folderPage.folders.get(i));
                        }
                    }
                }
            }

            // Contacts are searched only when searchContacts is on; the provider is read on the
            // first such pass.
            if (Properties.gridProp.searchContacts) {

                if (contactsInitiated == false) {
                    initContacts();
                }

                if (tempContacts != null) {
                    tempContacts.clear();
                } else {
                    tempContacts = new Vector<Contact>();
                }

                // An empty query yields no contacts, even though it matches every app and folder.
                // allContacts stays null when the provider returned no rows.
                if (!search.equals("") && allContacts != null) {

                    if (Properties.gridProp.firstLetterSearch) {
                        for (int i = 0; i < allContacts.size(); i++) {
                            if (allContacts.get(i).name.toLowerCase().startsWith(search))
                                tempContacts.add(allContacts.get(i));
                        }
                    } else {//Containing Search
                        //take in startswiths first
                        for (int i = 0; i < allContacts.size(); i++) {
                            if (allContacts.get(i).name.toLowerCase().startsWith(search)) {
                                tempContacts.add(allContacts.get(i));
                            }
                        }
                        //loop through the remaining contacts, taking in non startswiths
                        for (int i = 0; i < allContacts.size(); i++) {
                            if (!tempContacts.contains(allContacts.get(i)) && allContacts.get(i).name.toLowerCase().contains(search)) {
                                tempContacts.add(allContacts.get(i));
                            }
                        }
                    }

                }
            }

            return null;
        }

        /**
         * Filter runs this on the UI thread. Nothing is published while MainActivity.updatingGrid
         * is set, so the grid keeps the previous results.
         */
        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
            if (!MainActivity.updatingGrid) {

                // Mode 2 makes the next getItemCount switch to search mode and read the published
                // lists.
                MainActivity.drawerMode = 2;

                if (tempApps != null) {
                    // Sort methods 1 to 3 pass tempApps to SortTool.sortStringExchange before the
                    // copy, so whatever order it leaves is what searchPacks gets. Other methods
                    // keep the match-rank order.
                    if (Properties.gridProp.sortMethod == 1 || Properties.gridProp.sortMethod == 2 || Properties.gridProp.sortMethod == 3) {
                        SortTool.sortStringExchange(tempApps);
                    }
                    // Vector.clone is shallow: the Pac objects are shared, and only the vector is
                    // copied.
                    MainActivity.searchPacks = (Vector<Pac>) tempApps.clone();
                }
                if (tempContacts != null) {
                    contacts = (Vector<Contact>) tempContacts.clone();
                }
                if (tempFolders != null) {
                    folders = (Vector<FolderSerializableItem>) tempFolders.clone();
                }

                // Triggers getItemCount, which recomputes the bands from the lists just published.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties the scratch vectors and the published folder and contact lists in place. searchPacks
     * and search are left as they are. Because folders is now empty rather than null, a
     * search-mode count afterwards gives an empty folder band.
     */
    public void clearVectors() {
        if (tempContacts != null) {
            tempContacts.clear();
        }
        if (tempFolders != null) {
            tempFolders.clear();
        }
        if (folders != null) {
            folders.clear();
        }
        if (contacts != null) {
            contacts.clear();
        }
        if (tempApps != null) {
            tempApps.clear();
        }
    }
}
