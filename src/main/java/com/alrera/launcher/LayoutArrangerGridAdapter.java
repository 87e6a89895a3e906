/*
 * Supplies the tiles for the screen-arranging grid, one per screen key: a scaled snapshot of the
 * matching launcher view with an icon drawn over it. A snapshot is taken from the live view's
 * drawing cache when a tile is inflated, and the result is kept in one bitmap field per key. If no
 * cache is available, a blank bitmap of tile size is used instead. Every call then sets the
 * preview and the icon for the key at that position.
 */
package com.alrera.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alrera.launcher.arrangeablegrid.BaseDynamicGridAdapter;

import java.util.List;

import tools.Tools;

public class LayoutArrangerGridAdapter extends BaseDynamicGridAdapter {
	
	/**
	 * Each item is a String key (drawer, home or browser) and is cast back to String in getView.
	 */
	List<?> items;
	/**
	 * Stay null until the first tile for their key is built; a null value forces a fresh inflate
	 * and capture.
	 */
	Bitmap homePreview;
	Bitmap DrawerPreview;
	Bitmap BrowserPreview;

	public LayoutArrangerGridAdapter(Context context, List<?> items, int columnCount, PopupWindow pw) {
		super(context, items, columnCount, pw);
		homePreview = null;
		DrawerPreview = null;
		BrowserPreview = null;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		System.out.println("LayoutArrangerAdapter pos: "+pos);
		ViewHolder viewHolder;
		LayoutInflater li = (LayoutInflater) MainActivity.ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		boolean needsInvalidation = false;
		if (((String) getItem(pos)).compareTo("drawer") == 0 && DrawerPreview == null) {
			needsInvalidation = true;
		}

		if (((String) getItem(pos)).compareTo("browser") == 0 && BrowserPreview == null) {
			needsInvalidation = true;
		}

		if (((String) getItem(pos)).compareTo("home") == 0 && homePreview == null) {
			needsInvalidation = true;
		}

		// Inflates again when there is no view to reuse or when this key still has no cached
		// preview, so that a recycled tile is never shown without a bitmap.
		if (convertView == null || needsInvalidation) {
			viewHolder = new ViewHolder();
			convertView = li.inflate(R.layout.layout_arranger_page_preview,
					null);
			
			// Each tile is a third of the pager size less 20 dp. Example: if the pager is 1080 px
			// wide and numtodp(20) returns 40, the width is 360 − 40 = 320.
			int w = (MainActivity.Pager.getWidth() / 3 - Properties.numtodp(20));
			int h = (MainActivity.Pager.getHeight() / 3 - Properties.numtodp(20));
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					w, h));

			if (((String) getItem(pos)).compareTo("drawer") == 0) {
				MainActivity.scroll.requestLayout();
				MainActivity.scroll.buildDrawingCache();
				viewHolder.preview = (ImageView) convertView
						.findViewById(R.id.layout_arranger_preview_image);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.layout_arranger_preview_icon);
				
				// Falls back to an empty ALPHA_8 bitmap when the drawer has no drawing cache, so
				// the preview is never null.
				if (MainActivity.scroll.getDrawingCache()!=null) {
					DrawerPreview = Tools.getResizedBitmap(MainActivity.scroll.getDrawingCache(), h,w);
				}
				
				if (DrawerPreview == null) {
					DrawerPreview = Bitmap.createBitmap(w,h,Bitmap.Config.ALPHA_8);
				}
				viewHolder.preview.setImageBitmap(DrawerPreview);
			}

			if (((String) getItem(pos)).compareTo("browser") == 0) {
				MainActivity.webLayout.requestLayout();
				MainActivity.webLayout.buildDrawingCache();
				Bitmap orig = MainActivity.webLayout.getDrawingCache();
				Bitmap b=null;
				if (orig!=null) {
					//crop off the action bar
					b = Bitmap.createBitmap(
							orig, 0,
							Tools.getActionBarHeight(),
							orig.getWidth(),
							orig.getHeight()
							-Tools.getActionBarHeight()
							);
				}
				viewHolder.preview = (ImageView) convertView
						.findViewById(R.id.layout_arranger_preview_image);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.layout_arranger_preview_icon);
				
				if(b!=null){
					BrowserPreview = Tools.getResizedBitmap(b, h,w);
				}
				
				if (BrowserPreview == null) {
					BrowserPreview = Bitmap.createBitmap(w,h,Bitmap.Config.ALPHA_8);
				}
				viewHolder.preview.setImageBitmap(BrowserPreview);
			}

			if (((String) getItem(pos)).compareTo("home") == 0) {
				MainActivity.homePager.requestLayout();
				MainActivity.homePager.buildDrawingCache();
				viewHolder.preview = (ImageView) convertView
						.findViewById(R.id.layout_arranger_preview_image);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.layout_arranger_preview_icon);
				
				if (MainActivity.homePager.getDrawingCache()!=null) {
					homePreview = Tools.getResizedBitmap(MainActivity.homePager.getDrawingCache(), h,w);
				}
				
				if (homePreview == null) {
					homePreview = Bitmap.createBitmap(w,h,Bitmap.Config.ALPHA_8);
				}
				viewHolder.preview.setImageBitmap(homePreview);
			}

			((View) viewHolder.preview.getParent())
			.setLayoutParams(new AbsListView.LayoutParams(
					w, h));

			convertView.setTag(viewHolder);
		}

		// Runs for both new and reused views, so a recycled tile always gets the bitmap and icon
		// of its current key.
		viewHolder = (ViewHolder) convertView.getTag();

		if (((String) getItem(pos)).compareTo("home") == 0) {
			viewHolder.preview.setImageBitmap(homePreview);
			viewHolder.icon.setImageResource(R.drawable.ic_home);
		}
		if (((String) getItem(pos)).compareTo("drawer") == 0) {
			viewHolder.preview.setImageBitmap(DrawerPreview);
			viewHolder.icon.setImageResource(R.drawable.ic_apps);
		}
		if (((String) getItem(pos)).compareTo("browser") == 0) {
			viewHolder.preview.setImageBitmap(BrowserPreview);
			viewHolder.icon.setImageResource(R.drawable.ic_web);
		}

		return convertView;
	}

	@Override
	public int getColumnCount() {
		// Returns the item count, so the number of columns follows the number of screens: three
		// screens give three columns and two screens give two.
		return getItems().size();
	}
	
	static class ViewHolder {
		ImageView preview;
		ImageView icon;
	}
}
