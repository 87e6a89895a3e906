/*
 * Builds the panel for one folder and shows it in a popup. The constructor inflates the holder and
 * wires a drag-sortable grid with its adapter and its click, drop and long-press listeners, an
 * add-apps dialog and an editable label, then sizes the panel by folder mode. openFolder wraps
 * that holder in a PopupWindow stored on MainActivity, picks size, animation and gravity by the
 * same mode, hides the action bar after 400 ms and animates the launcher tint. The holder built by
 * the constructor is what openFolder shows.
 */
package com.alrera.launcherpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.alrera.launcher.R;
import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import java.util.Vector;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.Tools;

class FolderWindow {
    /**
     * The inflated folder panel, kept so openFolder can place it in a popup.
     */
    private LinearLayout folderHolder;
    private MainActivity activity;
    FolderWindow(FolderSerializableItem folder, FolderSerializable folderPage, int folderNum, MainActivity a){
        activity=a;
        LinearLayout holder = (LinearLayout) a.getLayoutInflater().inflate(R.layout.app_folder_holder, null);
        // The adapter starts from the folder's stored app list and uses the folder column setting.
        FolderGridAdapter folderAdapterForGrid = new FolderGridAdapter(a, folder.apps, Properties.folderProp.numColumns);
        DynamicGridView GV = (DynamicGridView) holder.findViewById(R.id.folder_holder_grid);
        LinearLayoutCompat titleHolder = (LinearLayoutCompat) holder.findViewById(R.id.title_holder);
        // Passing null as the folder activity makes the long-press menu use the main activity as
        // its context.
        FolderGridItemLongClickListener longClicker = new FolderGridItemLongClickListener(GV, folderNum, folderAdapterForGrid, titleHolder, a, null);
        folderAdapterForGrid.addFolderGridItemLongClickListener(longClicker);

        holder.findViewById(R.id.folder_holder_layout).setBackgroundColor(Properties.folderProp.foldercolor);
        // Drops after a drag go to FolderGridItemDropListener, which is given the adapter, grid
        // and folder page to act on.
        GV.setOnDropListener(new FolderGridItemDropListener(folderAdapterForGrid, folderNum, GV, folderPage, a));
        GV.setOnItemClickListener(new FolderGridItemClickListener(folderNum, a));
        // An empty BitmapDrawable as selector draws nothing, so pressed items show no highlight.
        GV.setSelector(new BitmapDrawable());
        GV.setNumColumns(Properties.folderProp.numColumns);
        GV.setAdapter(folderAdapterForGrid);
        GV.setOnItemLongClickListener(longClicker);
        // The add button lists the drawer's apps (AddAppsToFolderAdapter; a tick saves at once in
        // MainActivity.folderAddCheckClicked); the grid shows the saved folder when it closes.
        holder.findViewById(R.id.folder_holder_add).setVisibility(View.VISIBLE);
        holder.findViewById(R.id.folder_holder_add).setOnClickListener(v -> new AlertDialog.Builder(a)
                .setTitle(R.string.main_add_apps)
                .setAdapter(new AddAppsToFolderAdapter(new Vector<>(MainActivity.pacs), a, folderNum, false), null)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    // The grid is refilled, so an edit bar's position no longer holds.
                    longClicker.cancelEdit();
                    folderAdapterForGrid.clear();
                    // The folder is reloaded using the home pager's current page and the current
                    // orientation as the key.
                    folderAdapterForGrid.add(SerializerTools.loadFolderSerializable(a.homePager.getCurrentItem(), a.getOrientationString(true), a).folders.get(folderNum).apps);
                })
                .show());

        // Mode 0 fills the screen, mode 1 spans the width and is as tall as its content, and any
        // other mode gets a square panel.
        if (Properties.folderProp.foldermode==0) {
            holder.findViewById(R.id.folder_holder_layout).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (Properties.folderProp.foldermode==1) {
            holder.findViewById(R.id.folder_holder_layout).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            Display display = a.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            int size;
            // The square's side is the width in portrait, or the height less numtodp(30) in
            // landscape, then numtodp(70) smaller; with a 1080-wide portrait screen and
            // numtodp(70) giving 210, the side is 870.
            if(height<display.getWidth())
                size=display.getHeight()-Properties.numtodp(30,a);
            else
                size=width;
            size -= Properties.numtodp(70,a);
            holder.findViewById(R.id.folder_holder_layout).setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }

        ((EditText) holder.findViewById(R.id.folder_holder_label)).setTextColor(Color.WHITE);
        ((EditText) holder.findViewById(R.id.folder_holder_label)).setText(folderPage.folders.get(folderNum).label);
        ((EditText) holder.findViewById(R.id.folder_holder_label)).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter or Back on key down hides the keyboard and ends label editing, and is
                // consumed.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode==KeyEvent.KEYCODE_BACK))) {
                    MainActivity.imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                    return true;
                }
                // Other key events go on to the label, which edits its text with them.
                return false;
            }
        });
        folderHolder=holder;
    }
    /**
     * Logs a message when the garbage collector finalizes a FolderWindow.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("LL","FolderWindow disposed");
    }
    LinearLayout getFolderHolder(){
        return folderHolder;
    }

    void openFolder(View anchor,boolean showSettingItem){
        // Popup size follows the mode: 0 fills the screen, 2 wraps the square panel, and 1 spans
        // the width while wrapping the height.
        if(Properties.folderProp.foldermode==0){
            activity.popup = new PopupWindow(folderHolder,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else if(Properties.folderProp.foldermode==2){
            activity.popup = new PopupWindow(folderHolder,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if(Properties.folderProp.foldermode==1) {
            activity.popup = new PopupWindow(folderHolder,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Modes 0 and 1 slide the panel up from the bottom; other modes grow and fade in from the
        // bottom.
        if (Properties.folderProp.foldermode==0 || Properties.folderProp.foldermode==1) {
            folderHolder.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom));
            activity.popup.setAnimationStyle(R.style.PopupAnim1);
        } else {
            folderHolder.startAnimation(AnimationUtils.loadAnimation(activity, androidx.appcompat.R.anim.abc_grow_fade_in_from_bottom));
            activity.popup.setAnimationStyle(androidx.appcompat.R.style.Animation_AppCompat_DropDownUp);
        }
        // A focusable popup receives key input, so the label can be typed into while the folder is
        // open.
        activity.popup.setFocusable(true);
        activity.popup.setBackgroundDrawable(null);
        // The action bar is hidden after 400 ms, the same length as the tint animation below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.actionBarControls.hideNew();
            }

        }, 400);
        // The launcher tint runs from 0 to 100 over 400 ms, and is set to 100 at the end, with
        // the setting item as showSettingItem asks.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(400).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Tools.folderTintLauncher((int) animation.getAnimatedValue(),showSettingItem,activity);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Tools.folderTintLauncher(100,showSettingItem,activity);
            }
        });
        valueAnimator.start();
        // Mode 1 is shown against the bottom edge; all other modes are centred on the anchor's
        // window.
        if(Properties.folderProp.foldermode==1)
            activity.popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        else
            activity.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
