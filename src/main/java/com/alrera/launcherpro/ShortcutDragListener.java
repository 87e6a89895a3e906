/*
 * Handles drag events for a home-screen shortcut icon, whose view travels as the drag's local
 * state. On start it freezes paging and shows the grid and drop targets; while moving it outlines
 * where the icon would land. On drop it saves the new position, moves the shortcut into a folder
 * or onto another page, or deletes it; on end it restores paging, the action bar and the icon's
 * visibility. Each step re-reads the page's saved home data, edits the shortcut at the index
 * parsed from the icon's tag ("shortcut3" gives 3) and writes it back, so tags and list indexes
 * must stay in step. Inherited flags (deletedItem, movedToPage, addedToFolder) carry the drop
 * outcome into the end event.
 */
package com.alrera.launcherpro;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrera.launcher.R;
import com.alrera.launcher.view.AppIconView;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableShortcut;
import fenrafen.HomeShortcutList;
import fenrafen.SerializerTools;

import tools.Tools;

public class ShortcutDragListener extends DragListener implements View.OnDragListener{


	/**
	 * The dragged icon view, re-read from the event's local state in several cases, and during
	 * LOCATION whenever it is still null.
	 */
	private View dv;
	/**
	 * Reused rectangles for the outline drawn under the drag: the snapped grid cell or an
	 * icon-sized box around the touch point.
	 */
	private Rect rectToDraw = new Rect();
	private Rect appRect = new Rect();

	ShortcutDragListener(MainActivity a){
		super(a);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onDrag(final View v, DragEvent ev) {
		switch(ev.getAction()){
		case DragEvent.ACTION_DRAG_STARTED:
			// The folder count for this drag comes from the page's folder data, or 0 when none is
			// loaded.
			if(pageFolders!=null&&pageFolders.folders!=null){
				numFolders = pageFolders.folders.size();
			}else{
				numFolders = 0; 
			}

			dv = (View) ev.getLocalState();
			VG = activity.getHomePageAt(activity.homePager.getCurrentItem());

			// Only the full-page hold area does drag setup; trash, indicator and side targets also
			// receive STARTED but just return true so they keep getting later events.
			if (v.getId() == R.id.float_hold_bg) {

				// Position relative to homePager, so the first outline sits exactly over the icon
				// before it moves.
				int[] relLoc = Tools.getRelativeLoc(activity.homePager, dv);
				activity.pager.setPagingEnabled(false);
				activity.homePager.setPagingEnabled(false);
				VG.enableGrid(true);
				VG.invalidate();

				// Set the icon bitmap used while dragging
				VG.setDrawable(((AppIconView)dv.findViewById(R.id.home_item_icon)).getDrawable(), false);
				VG.drawThisRect(new Rect(relLoc[0], relLoc[1], relLoc[0] + dv.getWidth(), relLoc[1] + dv.getHeight()));

				// Set the height and center of the dragged icon
				VG.setLoadRect(dv.getHeight(), relLoc[0]+(dv.getWidth()/2), relLoc[1]+(dv.getHeight()/2), Integer.parseInt(dv.getTag().toString().replace("shortcut", "")), 2);

				// Hiding is posted rather than done inline, so it happens after this event has
				// been dispatched.
				dv.post(new Runnable()
				{
					@Override
					public void run()
					{
						dv.setVisibility(View.INVISIBLE);
					}
				});

				// When icons are hidden on home, the in-page trash icon is shown; otherwise action
				// bar layout 3 is set and its trash can gets its own listener so drops there reach
				// the delete branch.
				if (Properties.appProp.shouldHideOnHome(activity)){
					v.findViewById(R.id.trash_icon).post(new Runnable(){
						public void run() {
							v.findViewById(R.id.trash_icon).setVisibility(View.VISIBLE);
						}});
				}else{
					SetupLayouts.setUpActionBar(3, activity);
					activity.actionBar.getCustomView().findViewById(R.id.trash_can).setOnDragListener(new ShortcutDragListener(activity));
				}

				v.findViewById(R.id.move_down_icon).post(new Runnable(){
					public void run() {
						v.findViewById(R.id.move_down_icon).setVisibility(View.VISIBLE);
					}});
			}
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			if (v.getId() == R.id.float_hold_bg) {
				if(dv==null){
					dv = (View) ev.getLocalState();
				}
				if(Properties.homePageProp.gridSnap){
					appRect = viewToRect(dv, appRect);
					rectToDraw = VG.touchingWhatRect((int)ev.getX(), (int)ev.getY());
					VG.drawThisRect(rectToDraw);
				}else{
					appRect = viewToRect(dv, appRect);
					// Free placement centers the box on the touch: an 80×80 icon at touch (300,
					// 400) is moved to left 260, top 360.
					appRect.offsetTo((int)ev.getX() - (appRect.width()/2), (int)ev.getY() - (appRect.height()/2));
					VG.drawThisRect(appRect);
				}
				folderEdgeDetect(ev);
			}
			break;
		case DragEvent.ACTION_DROP:

			System.out.println("drop");

			dv = (View) ev.getLocalState();
			VG = activity.getHomePageAt(activity.homePager.getCurrentItem());

			final RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams)dv.getLayoutParams());

			// Outcome flags are set synchronously because the work below is posted and DRAG_ENDED
			// reads them. movedToPage becomes -2 until the posted code stores the real page, so it
			// already differs from -1.
			if(v.getId() == R.id.trash_icon||v.getId() == R.id.trash_can){
				deletedItem = true;
			}
			if(v.getTag()!=null&&v.getTag().toString().contains("i")){
				movedToPage = -2;
			}

			if (v instanceof ImageView) {
				dv.post(new Runnable()
				{
					@Override
					public void run()
					{
						if(v.getId() == R.id.trash_icon||v.getId() == R.id.trash_can){
							Log.d("LL", "delete icon");
							trashHighlight();
							dv.setVisibility(View.INVISIBLE);
							trashUnhighlight();
							deleteCurrentShortcut(true);
						}else if(v.getTag()!=null&&v.getTag().toString().contains("i")){
							// Indicator tags are an i followed by a page number, so tag i2 moves
							// the shortcut to page 2.
							int page = Integer.valueOf(v.getTag().toString().substring(1));
							Log.d("LL", "indecator drop into page "+page);
							moveToPage(page);
							movedToPage = page;
						}
					}
				});
			}else if (v.getId() == R.id.float_hold_bg) {
				// A drop on a folder removes the old folder view, saves the folder data with the
				// new entry, rebuilds the view from it, and only then deletes the shortcut from
				// the page.
				if(folderEdgeDetect(ev)){
					addedToFolder = true;
					final HomeSerializableShortcut p = getCurrentAppPackageData();
					activity.getHomePageAt(activity.homePager.getCurrentItem()).removeView(activity.getHomePageAt(activity.homePager.getCurrentItem()).findViewWithTag("folder"+folderNum));
					FolderSerializableItem si = addToFolder(folderNum, p);	
					if(si!=null){			
						si.makeAndAddFolderView(folderNum, activity.homePager.getCurrentItem(), new HomePageFolderClickListener(activity), new HomePageFolderLongPress(activity), activity);
						deleteCurrentShortcut(true);
					}
				}else{
					if(Properties.homePageProp.gridSnap){
						rectToDraw = VG.touchingWhatRect((int)ev.getX(), (int)ev.getY());
						VG.drawThisRect(rectToDraw);

						// Snapped drops center the icon in the cell: a cell at left 100, 120 wide,
						// with iconSize 80 gives leftMargin 100 + 60 − 40 = 120; top is found the
						// same way.
						lp.leftMargin = rectToDraw.left+(rectToDraw.width()/2)-(Properties.homePageProp.iconSize/2);
						lp.topMargin = rectToDraw.top+(rectToDraw.height()/2)-(Properties.homePageProp.iconSize/2);
					}else{
						lp.leftMargin = (int)ev.getX() - (dv.getWidth()/2);
						lp.topMargin = (int)ev.getY() - (dv.getHeight()/2);
					}

					dv.setLayoutParams(lp);

					// The icon is shown again only for a plain reposition; deletion, page moves
					// and folder adds leave it hidden or removed.
					if(!deletedItem&&movedToPage==-1&&!addedToFolder){
						dv.post(new Runnable()
						{
							@Override
							public void run()
							{
								dv.setVisibility(View.VISIBLE);
							}
						});
					}

					dv = (View) ev.getLocalState();

					// The new margins are saved at the tag's index in the current page's list for
					// the current orientation; nothing is written when the page has no saved data.
					HomeSerializable h = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true),activity);
					int index = Integer.parseInt(dv.getTag().toString().replace("shortcut", ""));
					if(h!=null&&h.shortcuts!=null){
						h.shortcuts.get(index).setLocation(lp.leftMargin, lp.topMargin, activity);
						SerializerTools.serializeHome(activity.homePager.getCurrentItem(), h, activity.getOrientationString(true), activity);
					}
				}
			}
			break;
		case DragEvent.ACTION_DRAG_ENDED:	
			// Every view that receives ENDED drops this listener, so targets must be given a
			// listener again before the next drag.
			v.setOnDragListener(null);

			// After an indicator drop, the pager only switches when this indicator's page equals
			// the stored movedToPage.
			if(movedToPage!=-1&&v.getTag()!=null&&v.getTag().toString().contains("i")){
				if(Integer.valueOf(v.getTag().toString().substring(1))==movedToPage){
					activity.homePager.setCurrentItem(movedToPage);
				}
			}

			if (v.getId() == R.id.float_hold_bg) {
				Log.d("LL", "end main");

				VG.enableGrid(false);
				// Restores the action bar type for the main pager's current page, replacing the
				// trash layout set at start.
				SetupLayouts.setUpActionBar(SetupLayouts.getActionBarType(activity.pager.getCurrentItem(), activity), activity);

				dv = (View) ev.getLocalState();

				activity.pager.setPagingEnabled(true);
				activity.homePager.setPagingEnabled(true);

				if(!deletedItem&&movedToPage==-1&&!addedToFolder){
					dv.post(new Runnable()
					{
						@Override
						public void run()
						{
							dv.setVisibility(View.VISIBLE);
						}
					});
				}
				// The hold area is removed from the page once the drag is over.
				if(VG.findViewById(R.id.float_hold_bg)!=null){
					VG.removeView(VG.findViewById(R.id.float_hold_bg));

				}
				
				folderTempBitmap = null;
			}
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			System.out.println("entered");

			if (v instanceof ImageView) {
				if(v.getId() == R.id.trash_icon||v.getId() == R.id.trash_can){
					trashHighlight();
				}else if(v.getTag()!=null&&v.getTag().toString().contains("i")){
					showIndicators();

					Log.d("LL", "indecator entered");
					inIndicator = true;
					((ImageView) v).setImageResource(R.drawable.ic_pageindicator_current);
					v.setBackgroundColor(Color.GRAY);
					// Reaching a page indicator closes any open folder popup and clears the
					// reference.
					if(activity.editFolder!=null){
						activity.editFolder.dismissPopupWindow();
						activity.editFolder = null;
					}
				}
			}else if (v.getId() == R.id.float_hold_bg) {
				Log.d("LL", "entered home screen");
				// Indicators are hidden when entering the page area on N and later, but when
				// leaving the side target on earlier versions.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					hideIndicators();
				}
			}else if (v.getId() == R.id.move_down_icon) {
				showIndicators();
				if(activity.editFolder!=null){
					activity.editFolder.dismissPopupWindow();
					activity.editFolder = null;
				}	
			}
			break;
		case DragEvent.ACTION_DRAG_EXITED:

			if (v instanceof ImageView) {
				if(v.getId() == R.id.trash_icon||v.getId() == R.id.trash_can){
					trashUnhighlight();
				}else if(v.getTag()!=null&&v.getTag().toString().contains("i")){
					Log.d("LL", "indecator exited");
					((ImageView) v).setImageResource(R.drawable.ic_pageindicator_default);
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}else if (v.getId() == R.id.float_hold_bg) {
				Log.d("LL", "exited home screen");

				if(activity.editFolder!=null){
					activity.editFolder.dismissPopupWindow();
					activity.editFolder = null;
				}
			}else if (v.getId() == R.id.move_down_icon) {
				if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.N){
					hideIndicators();
				}
				Log.d("LL", "side targets exit");
			}

			dv = (View) ev.getLocalState();

			break;
		default:
			System.out.println("misc");
			break;
		}
		// Returning true for every action, STARTED included, keeps each target receiving the rest
		// of the drag's events.
		return true;
	}

	/**
	 * Appends the shortcut as a shortcut-type entry (cpAppName null, icon copied as Base64) to
	 * folder folderNum in the current page's folder data and saves it. Returns the updated folder,
	 * or null when the page has no saved folder data.
	 */
	private FolderSerializableItem addToFolder(int folderNum, final HomeSerializableShortcut p){

		final FolderSerializable fp = SerializerTools.loadFolderSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);

		if(fp!=null){	
			// folderNum is the folder's index on the page
			FolderSerializableItem fpItem = fp.folders.get(folderNum);

			FolderSerializableApp folderApp = new FolderSerializableApp();

			folderApp.appLabel = p.label;
			folderApp.appName = p.intent;
			folderApp.pinnedShortcutID = p.pinnedShortcutID;
			folderApp.pinnedShortcutPackageName = p.pinnedShortcutPackageName;
			folderApp.cpAppName = null;
			folderApp.shortcut = true;
			folderApp.appIcon = p.getIconBase64(activity);
			fpItem.apps.add(folderApp);

			SerializerTools.serializeFolder(activity.homePager.getCurrentItem(), fp, activity.getOrientationString(true), activity);
			return fpItem;
		}else{
			return null;
		}
	}

	@Override
	void moveToPage(int targetPage){
		if(activity.editFolder!=null){
			activity.editFolder.dismissPopupWindow();
			activity.editFolder = null;
		}
		HomeSerializableShortcut p = getCurrentAppPackageData();
		if(p!=null){	
			HomeSerializable h = SerializerTools.loadHomeSerializable(targetPage, activity.getOrientationString(true), activity);

			if(h==null){
				h = new HomeSerializable();
			}
			if(h.shortcuts==null){
				h.shortcuts = new HomeShortcutList();
			}

			Point position = LauncherHandler.getXYPositionToAddObject(activity, targetPage);

			p.setLocation(position.x, position.y, activity);
			h.shortcuts.add(p);

			SerializerTools.serializeHome(targetPage, h, activity.getOrientationString(true), activity);

			p.makeAndAddAppView(null, null, h.shortcuts.size()-1, activity.getHomePageAt(targetPage), activity);

			deleteCurrentShortcut(false);
		}
	}

	/**
	 * Removes the dragged shortcut from the current page's saved list and view; deleteIconCache
	 * chooses remove over removeDontDelete. Disappearing transitions are off meanwhile, so the
	 * icon vanishes without animating.
	 */
	private void deleteCurrentShortcut(boolean deleteIconCache){

		VG.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);

		HomeSerializable h = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);

		int index = Integer.parseInt(dv.getTag().toString().replace("shortcut", ""));

		if(h!=null){

			if(deleteIconCache){
				h.shortcuts.remove(index);
			}else{
				h.shortcuts.removeDontDelete(index);
			}

			SerializerTools.serializeHome(activity.homePager.getCurrentItem(), h, activity.getOrientationString(true), activity);

			// Later shortcuts shift down one index, so their tags are renumbered: with five
			// shortcuts and index 2 removed, size is 4 and the loop renames shortcut3 to
			// shortcut2, then shortcut4 to shortcut3.
			for(int i = index+1; i<h.shortcuts.size()+1; i++){
				VG.findViewWithTag("shortcut"+(i)).setTag("shortcut"+(i-1));
			}

			VG.removeView(dv);

		}

		VG.getLayoutTransition().enableTransitionType(LayoutTransition.DISAPPEARING);
	}

	/**
	 * Returns the saved shortcut at the dragged icon's tag index on the current page, or null when
	 * that page has no saved data.
	 */
	private HomeSerializableShortcut getCurrentAppPackageData(){

		HomeSerializable h = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);

		int index = Integer.parseInt(dv.getTag().toString().replace("shortcut", ""));

		if(h!=null){
			return h.shortcuts.get(index);
		}
		return null;
	}
}
