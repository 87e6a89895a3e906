/*
 * Handles a long press on an app inside a folder's grid. It shows an options popup under the
 * pressed item, puts the grid into edit mode, and wires the popup's remove, move and edit buttons
 * to the pressed index. Removing drops the item from the adapter, re-saves every remaining item's
 * preferences under its current index, and rebuilds the folder view on the home page. Moving adds
 * the app or shortcut to the home page first and then removes it from the folder. Every folder key
 * joins a field name, folder number, item index, orientation string and current pager page, so all
 * reads and writes assume the pager stays on one page.
 */
package com.alrera.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.alrera.launcher.arrangeablegrid.DynamicGridView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import tools.Tools;

public class FolderGridItemLongClickListener implements AdapterView.OnItemLongClickListener {
    PopupWindow pw;
    int folderNum;
    DynamicGridView GV;
    FolderGridAdapter gridAdapter;
    /**
     * Set from the adapter on each long press and read by the remove and move paths, so it is null
     * until the first long press.
     */
    List<pac> packages;

    public FolderGridItemLongClickListener(DynamicGridView theGrid, PopupWindow popupOptions, int folder, FolderGridAdapter adapter){
        GV = theGrid;
        GV.setWobbleInEditMode(false);
        pw = popupOptions;
        folderNum = folder;
        gridAdapter = adapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
        // Taken again on every press so that pos indexes the adapter's current contents.
        packages = gridAdapter.getItems();

        // The popup is 40dp wider than the item and is shifted 20dp left when shown, so it sits
        // centred under the pressed item.
        pw.setWidth(v.getWidth()+Properties.numtodp(40));
        pw.setFocusable(true);
        // An empty ColorDrawable background, together with setFocusable(true), lets the popup
        // close on an outside touch or the back key.
        pw.setBackgroundDrawable(new ColorDrawable());
        pw.setAnimationStyle(R.style.AnimationPopup);

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // With NO_GRAVITY the x and y are absolute screen coordinates; for an item at x=300 the
        // popup starts at 300 minus 20dp, just below the item's bottom edge.
        pw.showAtLocation(Tools.getBar(), Gravity.NO_GRAVITY, loc[0]-Properties.numtodp(20), loc[1]+v.getHeight());
        // Each listener captures pos from this press, so a button acts on the item that was
        // long-pressed, even if the adapter has changed since.
        View.OnClickListener removeClick = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                System.out.println("REMOVING POS"+pos);
                removeCurrentApp(pos);
            }
        };
        // The add runs before the removal so that packages.get(pos) still refers to the chosen app
        // when it is copied to the home page.
        View.OnClickListener moveClick = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                addAppToHome(pos);
                removeCurrentApp(pos);
            }
        };
        View.OnClickListener editClick = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pw.dismiss();
                MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).openEditPopupForAppInFolder(gridAdapter, packages, pos, folderNum);
            }
        };
        pw.getContentView().findViewById(R.id.folderRemove).setOnClickListener(removeClick);
        pw.getContentView().findViewById(R.id.folderMove).setOnClickListener(moveClick);
        pw.getContentView().findViewById(R.id.folderEdit).setOnClickListener(editClick);
        GV.startEditMode();
        // The long press is reported as not consumed.
        return false;
    }
    public void removeCurrentApp(int pos){
        // The count is read before the removal and stored as one less, so 4 apps become 3.
        int numApps = MainActivity.mPrefs.getInt("numfolderapps" + folderNum + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), 0);

        gridAdapter.remove(gridAdapter.getItem(pos));
        // The edits queued in imageEd are written only by the imageEd.commit() inside the loop
        // below.
        SharedPreferences.Editor imageEd = MainActivity.activity.getSharedPreferences("customicons", Activity.MODE_PRIVATE).edit();

        // Clears the stored fields at the removed index; the loop below then re-saves each
        // remaining item under its current index.
        MainActivity.mPrefs.edit().
                remove("folder" + folderNum + "appname" + pos + MainActivity.orientationString + MainActivity.homePager.getCurrentItem()).
                remove("folder" + folderNum + "cpappname" + pos + MainActivity.orientationString + MainActivity.homePager.getCurrentItem()).
                remove("folder" + folderNum + "applabel" + pos + MainActivity.orientationString + MainActivity.homePager.getCurrentItem()).
                remove("folder" + folderNum + "shortcut" + pos + MainActivity.orientationString + MainActivity.homePager.getCurrentItem()).
                putInt("numfolderapps" + folderNum + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), numApps - 1).
                commit();


        imageEd.remove("folder" + folderNum + "appicon" + pos + MainActivity.orientationString + MainActivity.homePager.getCurrentItem());

        SharedPreferences shortcutImagePrefs = MainActivity.ctxt.getSharedPreferences("shortcutimages", Context.MODE_PRIVATE);
        shortcutImagePrefs.edit().remove("folder" + folderNum + "image" + pos + MainActivity.orientationString + MainActivity.homePager.getCurrentItem()).commit();

        // Each remaining item is saved under its current position, so items after the removed one
        // move down a slot: removing index 1 of A,B,C,D saves C at 1 and D at 2.
        for(int I = 0; I < packages.size(); I++){
            // A shortcut is stored differently from an app: its label goes in the appname key, its
            // intent string in cpappname, applabel is nulled, the shortcut flag is set, and its
            // icon goes into shortcutimages.
            if(packages.get(I).name.compareTo("shortcut")==0){
                SharedPreferences.Editor ed = MainActivity.mPrefs.edit();
                ed.putString("folder" + folderNum + "applabel" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), null);
                ed.putString("folder" + folderNum + "appname" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), packages.get(I).label);
                ed.putString("folder" + folderNum + "cpappname" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), packages.get(I).cpName);
                ed.putBoolean("folder" + folderNum + "shortcut" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), true);
                ed.commit();

                Bitmap icon = Tools.drawableToBitmap(packages.get(I).icon);
                if(icon != null){
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] b = baos.toByteArray();
                    String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

                    shortcutImagePrefs.edit().putString("folder" + folderNum + "image" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), encodedImage).commit();
                }
            }
            else {
                // This compares references: if the item still holds the same Drawable object as
                // the installed app, no custom icon is kept; otherwise the icon is stored as
                // Base64 PNG.
                if (MainActivity.findPac(packages.get(I).cpName, packages.get(I).name).icon == packages.get(I).icon) {
                    imageEd.remove("folder" + folderNum + "appicon" + I + MainActivity.orientationString +
                            MainActivity.homePager.getCurrentItem());
                } else {
                    Bitmap icon = Tools.drawableToBitmap(packages.get(I).icon);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] b = baos.toByteArray();
                    String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                    imageEd.putString("folder" + folderNum + "appicon" + I + MainActivity.orientationString +
                            MainActivity.homePager.getCurrentItem(), encodedImage);
                }
                imageEd.commit();

                MainActivity.mPrefs.edit().
                        putString("folder" + folderNum + "appname" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), packages.get(I).name).
                        putString("folder" + folderNum + "cpappname" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), packages.get(I).cpName).
                        putString("folder" + folderNum + "applabel" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), packages.get(I).label).
                        remove("folder" + folderNum + "shortcut" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem()).
                        commit();

                // Clears any shortcut image left at this index by a shortcut that used to sit
                // there.
                shortcutImagePrefs.edit().remove("folder" + folderNum + "image" + I + MainActivity.orientationString + MainActivity.homePager.getCurrentItem()).commit();

            }
        }

        pw.dismiss();
        // The old folder view, found by its tag "folder"+folderNum, is removed and addFolder
        // creates a new one with fresh click and long-press listeners.
        MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).removeView(MainActivity.getHomePageAt(MainActivity.homePager.getCurrentItem()).findViewWithTag("folder" + folderNum));
        MainActivity.addFolder(folderNum, MainActivity.homePager.getCurrentItem(), new HomePageFolderClickListener(), new HomePageFolderLongPress());
    }

    /**
     * Shortcuts are written straight to the home page; apps go through MainActivity.pacPicked and
     * the "popupAddToHome" message to LauncherHandler.
     */
    public void addAppToHome(int pos){
        if(packages.get(pos).name.compareTo("shortcut")==0){
            saveNewShortcut(pos);
        }
        else {
            MainActivity.pacPicked = packages.get(pos);
            LauncherHandler.handle("popupAddToHome", 0);
        }
    }
    /**
     * Appends a home shortcut at index numShortcuts for the current orientation and page. For
     * example, with numshortcuts at 2 the fields go to index 2 and the count becomes 3.
     */
    void saveNewShortcut(int pos){
        SharedPreferences imagePrefs = MainActivity.ctxt.getSharedPreferences("shortcutimages", Context.MODE_PRIVATE);
        int numShortcuts = MainActivity.mPrefs.getInt("numshortcuts" + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), 0);

        Bitmap icon = Tools.drawableToBitmap(packages.get(pos).icon);
        // The image is stored only when the icon converts to a bitmap; the label, intent and
        // position are stored either way.
        if(icon != null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

            imagePrefs.edit().putString("shortcutimage" + numShortcuts + MainActivity.orientationString + MainActivity.homePager.getCurrentItem(), encodedImage).commit();
        }

        Point xyLocation = LauncherHandler.getXYPositionToAddObject();

        MainActivity.mPrefs.edit()
                .putString("shortcutlabel"+numShortcuts+MainActivity.orientationString+MainActivity.homePager.getCurrentItem(), packages.get(pos).label)
                .putString("shortcutintent"+numShortcuts+MainActivity.orientationString+MainActivity.homePager.getCurrentItem(), packages.get(pos).cpName)
                .putInt("shortcutX"+numShortcuts+MainActivity.orientationString+MainActivity.homePager.getCurrentItem(), xyLocation.x)
                .putInt("shortcutY"+numShortcuts+MainActivity.orientationString+MainActivity.homePager.getCurrentItem(), xyLocation.y)
                .putInt("numshortcuts"+MainActivity.orientationString+MainActivity.homePager.getCurrentItem(), numShortcuts+1)
                .commit();

        // The view is added only after the commit, so the new index's preferences are already in
        // place.
        MainActivity.addShortcut(numShortcuts, MainActivity.homePager.getCurrentItem(), new HomePageShortcutClickListener(), new HomePageShortcutLongPress());

    }
}
