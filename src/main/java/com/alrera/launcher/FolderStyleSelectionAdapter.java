/*
 * Pager adapter for the settings screen that shows one preview page per folder style. Each page
 * inflates folder_style_item and picks back and front images by position 0 to 4; any other
 * position keeps the layout's own images. The page is tagged with its position so a selected page
 * maps back to a style number. The starting transparency is applied once, to the back image of the
 * initially selected style's page.
 */
package com.alrera.launcher;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class FolderStyleSelectionAdapter extends PageAdapter {
	/**
	 * Alpha for the initial style's back image; -1 marks it as already applied.
	 */
	float initTrans;
	int initialStyle;

	public FolderStyleSelectionAdapter(float trans, int style){
		initTrans = trans;
		initialStyle = style;
	}

	@Override
	public int getCount() {
		return Properties.homePageProp.numFolderStyles;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FrameLayout FL = (FrameLayout) SettingsV2.activity.getLayoutInflater().
				inflate(R.layout.folder_style_item, null);

		if(position==0){
            ((ImageButton) FL.findViewById(R.id.folder_style_back))
                    .setImageResource(R.drawable.portal_ring_inner_holo);
			((ImageButton) FL.findViewById(R.id.folder_style_front))
					.setImageResource(R.drawable.portal_preview_items_4);
		}
        if(position==1){
            ((ImageButton) FL.findViewById(R.id.folder_style_back))
                    .setImageResource(R.drawable.portal_square_inner_holo);
            ((ImageButton) FL.findViewById(R.id.folder_style_front))
                    .setImageResource(R.drawable.portal_preview_items_4);
        }
        if(position==2){
            ((ImageButton) FL.findViewById(R.id.folder_style_back))
                    .setImageResource(R.drawable.portal_triangle_inner_holo);
            ((ImageButton) FL.findViewById(R.id.folder_style_front))
                    .setImageResource(R.drawable.portal_preview_items_3);
        }
        if(position==3){
            ((ImageButton) FL.findViewById(R.id.folder_style_back))
                    .setImageResource(R.drawable.portal_ring_inner_holo);
            ((ImageButton) FL.findViewById(R.id.folder_style_front))
                    .setImageResource(R.drawable.portal_preview_items_3_stacked);
        }
        if(position==4){
            ((ImageButton) FL.findViewById(R.id.folder_style_back))
                    .setImageResource(R.drawable.portal_ring_inner_holo);
            ((ImageButton) FL.findViewById(R.id.folder_style_front))
                    .setImageResource(R.drawable.portal_preview_items_3_film);
        }
		// Only the first build of the initial page gets the alpha. For trans 0.5 and style 2, page
		// 2's back image is drawn at 0.5 once, and a page rebuilt later keeps the default alpha.
		if(position==initialStyle&&initTrans!=-1){
			FL.findViewById(R.id.folder_style_back).setAlpha(initTrans);
			initTrans = -1;
		}

		FL.setTag(position);

		// The container's id is set again on every instantiate, so it is fixed before the first
		// page is added.
		container.setId(R.id.pager_container);
		container.addView(FL);
		return FL;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is not passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
