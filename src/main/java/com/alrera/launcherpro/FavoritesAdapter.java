/*
 * Supplies the favorites sidebar with rows built from the FavoritesList held in storage, and also
 * serves as the list's tap and drop listener. Every notifyDataSetChanged reads the list from
 * storage again, so storage is the source of truth. drop saves the new order before it notifies,
 * and other code that edits favorites saves them and then notifies this adapter. Each bind
 * restyles the row from the sidebar preferences. A tap hands an app, or a shortcut's intent URI,
 * to LauncherHandler, and then the drawers close.
 */
package com.alrera.launcherpro;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.BadgeIcon;
import com.mobeta.android.dslv.DragSortListView;

import fenrafen.FavoritesList;
import fenrafen.FavoritesSerializable;
import fenrafen.FavoritesSerializableApp;
import fenrafen.SerializerTools;

/**
 * The favorites sidebar: the saved apps and shortcuts in their order, with their unread counts.
 * A tap launches one; a drag moves it and saves the new order, and dropping it where it was
 * picked up selects it.
 */
public class FavoritesAdapter extends BaseAdapter implements DragSortListView.DropListener, AdapterView.OnItemClickListener
{
    /**
     * Gives the adapter its inflater and storage context, and receives the selection and the
     * drawer closing.
     */
    private final MainActivity activity;
    private FavoritesList favorites;

    FavoritesAdapter(MainActivity activity)
    {
        this.activity = activity;
        load();
    }

    private void load()
    {
        FavoritesSerializable saved = SerializerTools.loadFavoritesSerializable(activity);
        // A missing file, or one without an app list, leaves an empty list, so getCount returns 0
        // instead of failing.
        favorites = saved != null && saved.apps != null ? saved.apps : new FavoritesList();
    }

    /**
     * Reads the favorites from storage again, since every change is saved there.
     */
    @Override
    public void notifyDataSetChanged()
    {
        // The reload must come before the base call, because the base call tells the list to
        // rebind from the new data.
        load();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return favorites.size();
    }

    @Override
    public FavoritesSerializableApp getItem(int position)
    {
        return favorites.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is only the position, so after a drop each row's id follows its new place.
        return position;
    }

    /**
     * Icon size, padding, corners and background, and the label's look come from the sidebar
     * settings; the label shows only with showfavoriteslabels.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Every attribute below is set on every bind, so a recycled row keeps nothing of the row
        // it showed before.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.favorites_adapter, parent, false);
        FavoritesSerializableApp app = getItem(position);
        int padding = Properties.numtodp(MainActivity.globalPrefs.getInt("sidebariconpadding", 8), activity);
        convertView.setPadding(padding, padding, padding, padding);

        ImageView icon = convertView.findViewById(R.id.favorites_icon);
        icon.getLayoutParams().width = Properties.numtodp(MainActivity.globalPrefs.getInt("sidebariconsize", 48), activity);
        // The height copies the width, so the icon is a square of the sidebariconsize setting.
        icon.getLayoutParams().height = icon.getLayoutParams().width;
        icon.setImageDrawable(app.getIcon(activity));
        CardView card = convertView.findViewById(R.id.favorites_card);
        card.setRadius(Properties.numtodp(MainActivity.globalPrefs.getInt("favcornerradius", 10), activity));
        // With the icon background setting off, the card is transparent and only the icon shows.
        card.setCardBackgroundColor(Properties.sidebarProp.iconBackground ? Properties.sidebarProp.iconBackgroundColor : Color.TRANSPARENT);

        TextView label = convertView.findViewById(R.id.favorites_text);
        label.setVisibility(MainActivity.globalPrefs.getBoolean("showfavoriteslabels", false) ? View.VISIBLE : View.GONE);
        label.setText(app.appLabel);
        label.setTextColor(Properties.sidebarProp.sideBarTextColor);
        label.setTypeface(null, MainActivity.globalPrefs.getBoolean("favoritesbold", false) ? Typeface.BOLD : Typeface.NORMAL);
        String font = MainActivity.globalPrefs.getString("sidebarfont", "s");
        // The sidebarfont value is matched by its first letter: "t" gives 9sp, "m" 14sp, "l" 16sp,
        // and the default "s" or anything else 12sp.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.startsWith("t") ? 9 : font.startsWith("m") ? 14 : font.startsWith("l") ? 16 : 12);

        BadgeIcon badge = convertView.findViewById(R.id.badge);
        // Shortcuts get no badge. Apps look up the loaded Pac by activity and package.
        if (app.shortcut)
            badge.setVisibility(View.GONE);
        else
        {
            Pac pac = MainActivity.findPacSpecial(app.cpAppName, app.appName);
            // When the app is not among the loaded ones, a Pac is built from the saved package and
            // activity names, so the badge can still load.
            badge.loadBadge(pac != null ? pac : new Pac(app.appName, app.cpAppName), activity);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        FavoritesSerializableApp app = getItem(position);
        if (app.shortcut)
        {
            try
            {
                // The shortcut was saved as an intent URI. A malformed one throws here and only
                // prints its trace, and the drawers still close below.
                LauncherHandler.launchIntent(android.content.Intent.parseUri(app.intent, 0), view, activity);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
            LauncherHandler.handleApp(app.appName, app.cpAppName, view, activity);
        activity.drawerLayout.closeDrawers();
    }

    @Override
    public void drop(int from, int to)
    {
        // A drop on the same position counts as a selection, and nothing is saved.
        if (from == to)
        {
            activity.selectFavorite(from, getItem(from));
            return;
        }
        FavoritesSerializable saved = new FavoritesSerializable();
        saved.apps = favorites;
        // The list is reordered in place, and then that same list is saved. Example: [A, B, C, D]
        // with drop(0, 2) removes A to give [B, C, D], then inserts it at index 2 to give [B, C,
        // A, D].
        saved.apps.add(to, saved.apps.remove(from));
        SerializerTools.serializeFavorites(saved, activity);
        notifyDataSetChanged();
    }
}
