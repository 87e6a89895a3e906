/*
 * Shows the launcher's drawer, home and browser screens as a reorderable grid in page order and
 * writes any change back to the global preferences. onCreate builds the list of screen keys from
 * the Properties locations and wires four actions to the grid: tap to open a page, long press to
 * drag or to remove, drop to save the new order, and an add button for screens that are absent.
 * Every edit commits the preferences and then calls resetGrid, which reloads Properties, rebuilds
 * the launcher pages and refills the grid. goHome and onStop hand control back to MainActivity,
 * and the flags decide which of them does so.
 */
package com.alrera.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import java.util.ArrayList;
import java.util.List;

public class LayoutArrangerActivity extends Activity {

	LayoutArrangerGridAdapter adapter;
	/**
	 * Static so the dialog listeners can reach it; it holds the live activity instance from
	 * onCreate onwards.
	 */
	static Context activity;
	View.OnClickListener addClickListener;
	PopupWindow pw;
	List<String> list; //<-- screen keys ("drawer", "home", "browser") shown in the grid
	/**
	 * Set by resetGrid after any edit; goHome reads it to ask the launcher to refresh.
	 */
	boolean changedData;
	/**
	 * Cleared when a grid item is tapped, so neither onBackPressed nor onStop runs its own return
	 * path after that tap has already called goHome.
	 */
	boolean startActOnStop;
	/**
	 * Set by goHome so that onStop knows the finish came through the normal return path.
	 */
	boolean requestedFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_arranger_main); //<-- main layout

		activity = LayoutArrangerActivity.this;
		changedData = false;

		startActOnStop = true;

		requestedFinish = false;
		// Orientation is locked to match the launcher so the grid sizes taken from
		// MainActivity.Pager stay valid.
		if(MainActivity.orientationValue == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}


		//fill and populate the list
		final DynamicGridView GridtoAttachAdapter = (DynamicGridView) findViewById(R.id.layoutarrangergrid);
		GridtoAttachAdapter.setWobbleInEditMode(false);
		list = new ArrayList<String>();
		// Walks the pages in order so that each key lands at the index of its page; a key whose
		// location is -1 never matches and is left out.
		for (int i = 0; i < Properties.NumPages; i++) {
			if (Properties.drawerLocation == i) {
				list.add("drawer");
			}
			if (Properties.homeLocation == i) {
				list.add("home");
			}
			if (Properties.browserLocation == i) {
				list.add("browser");
			}
		}

		//set up the popup while we're at it too
		LinearLayout menuView = (LinearLayout) MainActivity.inflater.inflate(R.layout.arranger_screen_popup, null); //<-- layout used for popup
		pw = new PopupWindow(menuView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The adapter and the grid share this list, and resetGrid refills it in place.
		adapter = new LayoutArrangerGridAdapter(LayoutArrangerActivity.this, list, 3, pw); //<--custom adapter for grid
		GridtoAttachAdapter.setAdapter(adapter); 




		//set up the click listeners for the grid
		final AdapterView.OnItemClickListener gridClickListener = new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Stops onStop from also resetting the pager and ending the screen manager while
				// goHome returns to the tapped page.
				startActOnStop = false;
				goHome(pos);
			}
		};


		//On long click, selects the item for moving, and also displays current popup
		final AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, final View v,
					final int pos, long id) {

				//sets up the popup view for the current item selected
				int padding = Properties.numtodp(150) - v.getWidth(); //<-- How much wider than the normal item the popup is
				// The popup ends up exactly numtodp(150) wide. If that value is 300 px and the
				// item is 200 px wide, padding is 100, and the popup is drawn 50 px to the left of
				// the item so that it sits centred beneath it.
				pw.setWidth(v.getWidth() + padding);
				pw.setFocusable(true);                    
				pw.setBackgroundDrawable(new ColorDrawable());

				pw.setAnimationStyle(R.style.AnimationPopup);

				int[] loc = new int[2];
				v.getLocationOnScreen(loc);
				
				
				boolean canShowPopup=true;
				// Counts how many of home and drawer are still placed; a count below two means
				// that only one of them is left.
				int numImportantScreens =0;
				//if only one of the home and drawer screens is left, it cannot be removed
				List<String> l = adapter.getItems();
				for(int i=0;i<l.size();i++){
					if (l.get(i).compareTo("drawer")==0){
						numImportantScreens++;
					}
					if (l.get(i).compareTo("home")==0){
						numImportantScreens++;
					}
				}
				// Example: for the list [home, browser] the count is 1, so a long press on home
				// shows no popup, while a long press on browser still does.
				if (numImportantScreens<2){
					if (l.get(pos).compareTo("drawer")==0){
						canShowPopup=false;
					}
					if (l.get(pos).compareTo("home")==0){
						canShowPopup=false;
					}
				}
				
				
				if (canShowPopup){
					//Show the popup
					pw.showAtLocation(findViewById(R.id.layoutarrangergrid), Gravity.NO_GRAVITY, loc[0] - padding/2 , loc[1] + v.getHeight());
					pw.getContentView().findViewById(R.id.arrangerRemove).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Marks the removed key as absent with -1 before the loop below
							// rewrites the locations of the screens that remain.
							SharedPreferences.Editor ed = MainActivity.mGlobalPrefs.edit();
							if (((String) adapter.getItem(pos)).compareTo("drawer")==0) {
								ed.putInt("drawerLocation", -1);
							}
							if (((String) adapter.getItem(pos)).compareTo("home")==0) {
								ed.putInt("homeLocation", -1);
							}
							if (((String) adapter.getItem(pos)).compareTo("browser")==0) {
								ed.putInt("browserLocation", -1);
							}

							//renumber the remaining screens
							List<String> l = adapter.getItems();
							int page=0;
							for (int I = 0; I < l.size(); I++) {
								if (l.get(I).compareTo("drawer")==0 && I != pos) {
									ed.putInt("drawerLocation", page);
									page++;
								}
								if (l.get(I).compareTo("home")==0 && I != pos) {
									ed.putInt("homeLocation", page);
									page++;
								}
								if (l.get(I).compareTo("browser")==0 && I != pos) {
									ed.putInt("browserLocation", page);
									page++;
								}
							}
							ed.commit();
							pw.dismiss();
							// Properties must be reloaded before the pager page is torn down and
							// resetGrid rebuilds the layouts.
							Properties.update_preferences();
							if (MainActivity.Pager.findViewById(R.id.pager_container) != null) {
								if (MainActivity.Pager.findViewWithTag(pos) != null) {
									MainActivity.PageAdapter.destroyItem((ViewGroup) MainActivity.Pager.findViewById(R.id.pager_container), pos, MainActivity.Pager.findViewWithTag(pos));
								}
							}


							resetGrid();
						}
					});
				}


				DynamicGridView.OnDropListener dropListener = new DynamicGridView.OnDropListener() {
					@Override
					public void onActionDrop() {
						// The adapter's item order already reflects the drag, so each key's index
						// becomes its new page location.
						SharedPreferences.Editor ed = MainActivity.mGlobalPrefs.edit();
						List<String> l = adapter.getItems();

						for (int I = 0; I < l.size(); I++) {
							if (l.get(I).compareTo("drawer")==0) {
								ed.putInt("drawerLocation", I);
							}
							if (l.get(I).compareTo("home")==0) {
								ed.putInt("homeLocation", I);
							}
							if (l.get(I).compareTo("browser")==0) {
								ed.putInt("browserLocation", I);
							}
						}
						ed.commit();
						Properties.update_preferences();
						// Edit mode ends and the listener is cleared after the save, so the next
						// long press installs a fresh drop listener.
						resetGrid();

						((DynamicGridView) findViewById(R.id.layoutarrangergrid))
						.stopEditMode();

						((DynamicGridView) findViewById(R.id.layoutarrangergrid))
						.setOnDropListener(null);
					}

				};


				((DynamicGridView) findViewById(R.id.layoutarrangergrid))
				.setOnDropListener(dropListener);

				((DynamicGridView) findViewById(R.id.layoutarrangergrid)).startEditMode();

				// Returning false leaves the long press unconsumed, so the grid can also handle it
				// for dragging.
				return false;
			}
		};

		addClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getResources().getString(R.string.select_screen));

				// Only screens whose location is -1 are offered, and they are listed by their
				// localized titles.
				final List<String> screensToAdd = new ArrayList<String>();
				if (Properties.homeLocation == -1) {
					screensToAdd.add(getResources().getString(R.string.home_screen));
				}
				if (Properties.drawerLocation == -1) {
					screensToAdd.add(getResources().getString(R.string.app_drawer));
				}
				if (Properties.browserLocation == -1) {
					screensToAdd.add(getResources().getString(R.string.browser));
				}

				//creates listview for dialog
				final ListView modeList = new ListView(activity); 
				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(activity,
						android.R.layout.simple_list_item_1, android.R.id.text1, screensToAdd);
				modeList.setAdapter(modeAdapter);
				builder.setView(modeList);

				final Dialog dialog = builder.create();

				//What happens on clicking of a item
				AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int pos,
							long id) {
						dialog.dismiss();
						
						// The added screen goes after the last placed one, and absent screens
						// count as -1. Example: home 0, drawer 1 and browser -1 give position 2;
						// if only home is placed at 0, the result is 1.
						int positionToAddScreen = Math.max(Properties.homeLocation,Math.max(Properties.browserLocation,Properties.drawerLocation))+1;
						
						SharedPreferences.Editor ed = MainActivity.mGlobalPrefs.edit();
						// The choice is matched by comparing the title string back against the
						// same resources, because the list holds only display text.
						if (screensToAdd.get(pos).compareTo(getResources().getString(R.string.home_screen)) == 0) {
							ed.putInt("homeLocation", positionToAddScreen);
							
						}
						
						if (screensToAdd.get(pos).compareTo(getResources().getString(R.string.app_drawer)) == 0) {
							ed.putInt("drawerLocation", positionToAddScreen);
	
						}
						
						if (screensToAdd.get(pos).compareTo(getResources().getString(R.string.browser)) == 0) {
							ed.putInt("browserLocation", positionToAddScreen);
	
						}
						ed.commit();
						resetGrid();

					}
				};

				modeList.setOnItemClickListener(clickListener);
				dialog.show();
			}
		};

		// With all three screens placed there is nothing left to add, so the button is hidden and
		// disabled.
		if (list.size() == 3) {
			((ImageButton) findViewById(R.id.layoutarrangeradd))
			.setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.layoutarrangeradd))
			.setEnabled(false);	


		} else {
			findViewById(R.id.layoutarrangeradd)
			.setOnClickListener(addClickListener);

		}
		
		// The grid's top padding is a fifth of the pager height in landscape and a quarter in
		// portrait.
		if (MainActivity.orientationValue== Configuration.ORIENTATION_LANDSCAPE) {
			((DynamicGridView) findViewById(R.id.layoutarrangergrid))
			.setPadding(0, MainActivity.Pager.getHeight()/5, 0, 0); //<-- Sets padding from top
		} else {
			((DynamicGridView) findViewById(R.id.layoutarrangergrid))
			.setPadding(0, MainActivity.Pager.getHeight()/4, 0, 0); //<-- Sets padding from top
		}

		((DynamicGridView) findViewById(R.id.layoutarrangergrid))
		.setOnItemLongClickListener(longClickListener); //<-- Sets listener
		((DynamicGridView) findViewById(R.id.layoutarrangergrid))
		.setOnItemClickListener(gridClickListener); //<-- Sets listener
	}

	/**
	 * Rebuilds the launcher pages from the saved preferences and then refills the grid from the
	 * new locations. It also sets changedData, so the result returned by goHome tells the launcher
	 * to refresh.
	 */
	public void resetGrid() {
		changedData = true;
		Properties.update_preferences();

		SetupLayouts.advancedSetup();
		SetupLayouts.advancedSetupWeb();
		MainActivity.PageAdapter.notifyDataSetChanged();
		// The offscreen limit is set to the number of pages, so the pager keeps every page built.
		MainActivity.Pager.setOffscreenPageLimit(Properties.NumPages);
		MainActivity.Pager.requestLayout();



		list.clear();

		for (int i = 0; i < Properties.NumPages; i++) {
			if (Properties.drawerLocation == i) {
				list.add("drawer");
			}
			if (Properties.homeLocation == i) {
				list.add("home");
			}
			if (Properties.browserLocation == i) {
				list.add("browser");
			}
		}
		
		for (int i = 0; i < list.size(); i++) {
			System.out.println(list.get(i));
		}


		// Replaces the adapter's contents with the rebuilt list and redraws the grid.
		adapter.clear();
		adapter.add(list);
		adapter.notifyDataSetChanged();


		// Shows or hides the add button again, because a removal or an add may have changed
		// whether any screen is absent.
		if (list.size() == 3) {
			((ImageButton) findViewById(R.id.layoutarrangeradd))
			.setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.layoutarrangeradd))
			.setEnabled(false);	

			findViewById(R.id.layoutarrangeradd)
			.setOnClickListener(null);
		} else {
			((ImageButton) findViewById(R.id.layoutarrangeradd))
			.setVisibility(View.VISIBLE);
			findViewById(R.id.layoutarrangeradd)
			.setOnClickListener(addClickListener);
			((ImageButton) findViewById(R.id.layoutarrangeradd))
			.setEnabled(true);
		}
	}
	
	/**
	 * Waits on a background thread until the home pager contains its container view, then runs the
	 * home page setup on the UI thread. The wait is skipped when home is not placed.
	 */
	public void initHome() {
		new AsyncTask<Integer, Void, Void>() {

			@Override
			protected Void doInBackground(Integer... params) {
				
					//wait until the home container exists
					if (Properties.homeLocation!=-1) {
						while (MainActivity.homePager.findViewById(R.id.home_container)==null){};
					}
					return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if (Properties.homeLocation!=-1) {
					try {
						MainActivity.set_up_home_page();
					} catch (Exception e) {
						Log.e("LL", "home page setup failed", e);
					}
				}

				System.out.println("HOME UPDATED");
			}
		}.execute();
	}
	
	/**
	 * pagePos -1 means return to the primary page.
	 */
	public void goHome(int pagePos) {
		// Set before finish so that onStop skips its own return path.
		requestedFinish = true;
		System.out.println("GOIN HOME");
		Intent i = new Intent();

		if (changedData) {
			i.putExtra("notify", true);
		}

		// Passing -1 sends the launcher to Properties.primaryPage; any other value opens that grid
		// position.
		if (pagePos == -1) {
			i.putExtra("gotoscreen", Properties.primaryPage);
		} else {
			i.putExtra("gotoscreen", pagePos);
		}

		setResult(RESULT_OK, i);

		//finish
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Once a grid tap has started leaving, a back press does nothing.
		if (startActOnStop) {
			goHome(-1);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Runs on every stop, whether the activity is finishing or only going into the background.
		initHome();
		// Handles only an exit that did not pass through goHome, for example pressing the home
		// button: the pager is moved to the primary page and the screen manager is closed.
		if (startActOnStop && !requestedFinish && this.isFinishing()) {
			//if the home button is pressed, this goes back to the primary screen
			MainActivity.Pager.setCurrentItem(Properties.primaryPage);

			Log.d("LL","end sm called from act");
			LauncherHandler.endScreenManager();
		}
	}
}
