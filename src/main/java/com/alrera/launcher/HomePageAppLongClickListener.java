/*
 * Starts dragging a home-page icon on long press. It always vibrates; unless the desktop is locked
 * or the page state is unusable, it stops paging, draws the snap grid when grid snapping is on,
 * and lays a full-size overlay over the page. The overlay takes drag events through
 * AppDragListener and starts a drag of the icon's parent view, which is then hidden while the
 * action bar switches to mode 3.
 */
package com.alrera.launcher;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;

import com.alrera.launcher.view.AppIconView;
import com.alrera.launcher.view.CustomHomeView;

import tools.Tools;

public class HomePageAppLongClickListener extends MainActivity implements View.OnLongClickListener
{
    private CustomHomeView VG;

    @Override
    public boolean onLongClick(View v) {

        Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibe.hasVibrator())
            vibe.vibrate(50);
        // The icon's position relative to homePager is used for the highlight rectangle and the
        // grid's load point.
        int[] relativeLoc = Tools.getRelativeLoc(homePager, v);
        VG = getHomePageAt(homePager.getCurrentItem());
        View parent = ((View) v.getParent());
        if (!Properties.controls.lockDesktop && pageStateUsable) {
            Pager.setPagingEnabled(false);
            homePager.setPagingEnabled(false);
            if (Properties.homePageProp.gridSnap) {
                VG.enableGrid(true);
                VG.invalidate();
                VG.setDrawable(((AppIconView)v.findViewById(R.id.home_item_icon)).getDrawable(), false);
                VG.drawThisRect(new Rect(relativeLoc[0], relativeLoc[1], relativeLoc[0] + v.getWidth(), relativeLoc[1] + v.getHeight()));
                // The parent's tag must be a numeric string, because it is parsed as the item's
                // index.
                VG.setLoadRect(v.getHeight(), relativeLoc[0] + v.getWidth() / 2, relativeLoc[1] + v.getHeight() / 2, Integer.parseInt(parent.getTag().toString()), 1);
            }
            LinearLayout LL = new LinearLayout(ctxt);
            LL.setLayoutParams(new LinearLayout.LayoutParams(VG.getWidth(), VG.getHeight()));
            LL.setId(R.id.float_hold_bg);
            LL.setFocusable(true);
            LL.setFocusableInTouchMode(true);
            // The overlay covers the whole page, so drop events anywhere on it reach
            // AppDragListener.
            VG.addView(LL);
            ClipData dragData = ClipData.newPlainText("", "");
            LL.setOnDragListener(new AppDragListener());
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(parent);
            // The parent view is passed as the drag's local state, so the drag listener can reach
            // the dragged item.
            LL.startDrag(dragData, shadowBuilder, parent, 0);
            // The original icon is hidden but still takes up its space while the shadow is
            // dragged.
            parent.setVisibility(View.INVISIBLE);
            SetupLayouts.setUpActionBar(3);


        }
        // The press is reported as not consumed, even when a drag has started.
        return false;
    }

}
