/*
 * Lists nine launcher actions and, once one is picked, returns a launcher shortcut to the caller
 * as the activity result. The result is a container intent holding an action intent aimed at
 * MainActivity, a label and an icon resource. onCreate builds the labels, the nested adapter draws
 * each row with an icon chosen by position, and onListItemClick maps the same positions to action
 * strings. The home-screen row first asks which page to open and sends its result from the dialog
 * callback instead. The label array, the adapter's icon switch and the click switch must all keep
 * the same order.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrera.launcher.R;

import tools.Tools;

public class ShortcutActivity extends ListActivity {

	/**
	 * Row labels; index i here must match case i in both position switches below.
	 */
	String[] values;
	/**
	 * Starts null and is set by a click case; the result is only built when both this and
	 * iconResource are set, so a case that sets neither keeps the activity open.
	 */
	Intent shortcutIntent = null;
	ShortcutIconResource iconResource = null;
	SharedPreferences globalPref;

	/**
	 * Action strings placed in the returned shortcut intent; each click case pairs one of them
	 * with the matching drawable.
	 */
	public static String
	ACTION_OPEN_LL_BROWSER = "ACT_BROWSER",
	ACTION_OPEN_LL_DRAWER = "ACT_DRAWER",
	ACTION_OPEN_LL_FAVORITES = "ACT_FAV",
	ACTION_OPEN_NOTIFICATION_PANEL = "ACT_NOT",
	ACTION_RECENTS = "ACT_RECENTS",
	ACTION_LOCK_UNLOCK = "ACT_L_U",
	ACTION_TURN_OFF_SCREEN = "ACT_SCR_OFF",
	ACTION_SEARCH = "ACT_SEARCH",
	ACTION_HOMEPAGE = "ACT_HOMEPAGE";

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		globalPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The dark theme flag comes from MainActivity's static preferences and is skipped while
		// those are null; setTheme runs before setListAdapter, so the list view created for the
		// adapter takes the theme.
		if(MainActivity.globalPrefs!=null&&MainActivity.globalPrefs.getBoolean("holodark", false)){
			setTheme(R.style.AppBaseThemeDark);
		}
		
		values = new String[] { getResources().getString(R.string.lucidactionbrowser),
				getResources().getString(R.string.lucidactiondrawer),
				getResources().getString(R.string.lucidactionfavorites),
				getResources().getString(R.string.lucidactionlockunlock),
				getResources().getString(R.string.lucidactionrecents),
				getResources().getString(R.string.action_opennotificationpanel),
				getResources().getString(R.string.action_lock_screen),
				getResources().getString(R.string.action_start_search),
				getResources().getString(R.string.home_screen)};

		setListAdapter(new ShortcutArrayAdapter(this, values));

	}
	/**
	 * Holds a row's label and icon views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView text;
		ImageView icon;
	}

	private class ShortcutArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;

		ShortcutArrayAdapter(Context context, String[] values) {
			super(context, R.layout.lucidaction_item, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View rowView = convertView;
			// Only a freshly inflated row gets a holder; a recycled convertView already carries
			// one in its tag.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.lucidaction_item, parent, false);

				// configure view holder
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.text = (TextView) rowView.findViewById(R.id.label);
				viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
				rowView.setTag(viewHolder);
			}

			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.text.setText(values[position]);
			
			// The icon is chosen by position, so it follows the label order in values.
			switch(position){
			case 0:
				holder.icon.setImageResource(R.drawable.action_browser);
				break;
			case 1:
				holder.icon.setImageResource(R.drawable.action_drawer);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.action_favorites);
				break;
			case 3:
				holder.icon.setImageResource(R.drawable.action_lock);
				break;
			case 4:
				holder.icon.setImageResource(R.drawable.action_recents);
				break;
			case 5:
				holder.icon.setImageResource(R.drawable.action_notifications);
				break;
			case 6:
				holder.icon.setImageResource(R.drawable.action_lockscreen);
				break;
			case 7:
				holder.icon.setImageResource(R.drawable.action_search);
				break;
			case 8:
				holder.icon.setImageResource(R.drawable.action_home);
				break;
			}

			return rowView;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row label becomes the shortcut name for every case except the home-screen one, which
		// names its shortcut itself.
		String item = (String) getListAdapter().getItem(position);
		switch(position){
		case 0:
			shortcutIntent = new Intent(ACTION_OPEN_LL_BROWSER);
			iconResource = ShortcutIconResource.fromContext(this, R.drawable.action_browser);
			break;
		case 1:
			shortcutIntent = new Intent(ACTION_OPEN_LL_DRAWER);
			iconResource = ShortcutIconResource.fromContext(this, R.drawable.action_drawer);
			break;
		case 2:
			shortcutIntent = new Intent(ACTION_OPEN_LL_FAVORITES);
			iconResource = ShortcutIconResource.fromContext(this, R.drawable.action_favorites);
			break;
		case 3:
			shortcutIntent = new Intent(ACTION_LOCK_UNLOCK);
			iconResource = ShortcutIconResource.fromContext(this, R.drawable.action_lock);
			break;
		case 4:
			shortcutIntent = new Intent(ACTION_RECENTS);
			iconResource = ShortcutIconResource.fromContext(this, R.drawable.action_recents);
			break;
		case 5:
			shortcutIntent = new Intent(ACTION_OPEN_NOTIFICATION_PANEL);
			iconResource = ShortcutIconResource.fromContext(this, R.drawable.action_notifications);
			break;
		case 6:
			// The screen-off shortcut is built only when the running package name differs from
			// com.alrera.launcher; otherwise a toast is shown, no intent is set, and the check at
			// the end leaves the activity open.
			if(getPackageName().equals("com.alrera.launcher")){
				Tools.toastString(R.string.upgrade, this);
			}else{
				shortcutIntent = new Intent(ACTION_TURN_OFF_SCREEN);
				iconResource = ShortcutIconResource.fromContext(this, R.drawable.action_lockscreen);
			}
			break;
		case 7:
			shortcutIntent = new Intent(ACTION_SEARCH);
			iconResource = ShortcutIconResource.fromContext(this, R.drawable.action_search);
			break;
		case 8:
			// The page count is read fresh from preferences (default 3) into Properties; with 3
			// the dialog lists the home-screen label followed by 1, 2 and 3.
			Properties.homePageProp.numHomePages = globalPref.getInt("homenumpages", 3);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] pageNames;
			pageNames = new String[Properties.homePageProp.numHomePages];
			for(int i = 0; i < Properties.homePageProp.numHomePages; i++){
				pageNames[i] = getResources().getString(R.string.home_screen) + " " + (i+1);
			}
		    builder.setItems(pageNames, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int pos) {
		        	   // pos is zero-based and stored as the page extra, while the name is
		        	   // one-based: picking the second entry gives page 1 and a name ending in 2.
		        	   shortcutIntent = new Intent(ACTION_HOMEPAGE);
		        	   shortcutIntent.putExtra("page", pos);
		        	   iconResource = ShortcutIconResource.fromContext(ShortcutActivity.this, R.drawable.action_home);
		        	   
		        		// An explicit MainActivity target means the shortcut opens this launcher
		        		// rather than any other handler of the action string.
		        		shortcutIntent.setClass(getApplicationContext(), MainActivity.class);

		        		Intent message = new Intent();
		        		message.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		        		message.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.home_screen) + " " + (pos+1));
		        		message.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		        		setResult(Activity.RESULT_OK, message);

		        		dialog.dismiss();
		        		
		        		finish();
		           }
		    });
		    AlertDialog alert = builder.create();
		    alert.show();
			break;
		}
		// Position 8 is excluded because its result is set later from the dialog callback; for the
		// other rows a null intent or icon means nothing was chosen, so the activity stays open.
		if(position!=8&&shortcutIntent!=null&&iconResource!=null){
			shortcutIntent.setClass(getApplicationContext(), MainActivity.class);

			// Then, set up the container intent (the response to the caller)

			Intent message = new Intent();
			message.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			message.putExtra(Intent.EXTRA_SHORTCUT_NAME, item);
			message.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

			// Last, set the activity result and finish
			setResult(Activity.RESULT_OK, message);
			finish();
		}
	}
}
