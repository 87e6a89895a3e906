/*
 * Static helpers for a home-screen launcher: they act on the app picked from the drawer or the
 * home page, launch apps and intents, and place new icons, folders and widgets on the home pages.
 * The popup handlers read the picked app from MainActivity.pacPicked or an index into
 * MainActivity.pacs or searchPacks, load the page's stored layout through SerializerTools, change
 * it, write it back and then build or refresh the views. Placement runs from
 * getXYPositionToAddObject or getXYPositionToAddWidget to getAvailableSnapPlacement,
 * getnextFancyPlacement and random spots, each tested by isPositionOverlapping, which uses the
 * isTouching overloads. startScreenManager and endScreenManager are meant to be called in that
 * order around the layout arranger, and they share MainActivity.isInScreenManager and
 * wallpaperLocation[2].
 */
package com.alrera.launcherpro;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import java.util.ArrayList;

import fenrafen.FavoritesList;
import fenrafen.FavoritesSerializable;
import fenrafen.FavoritesSerializableApp;
import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeAppList;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

import tools.SortTool;
import tools.Tools;

/**
 * Every member is static and takes the activity or context it needs as a parameter, so nothing
 * here relies on an instance of this activity.
 */
@SuppressWarnings("unused")
public class LauncherHandler extends  AppCompatActivity{

    /**
     * position must index the list the drawer is showing: searchPacks when drawerMode is 1 or 2,
     * otherwise pacs. A failed start shows the "failed" toast instead of throwing.
     */
    static public void popupFloatApp(int position,Context con){

        Intent runIntent;
        if(MainActivity.drawerMode==1||MainActivity.drawerMode==2)
            runIntent=getFloatableIntent(MainActivity.searchPacks.get(position).name,MainActivity.searchPacks.get(position).cpName);
        else
            runIntent=getFloatableIntent(MainActivity.pacs.get(position).name,MainActivity.pacs.get(position).cpName);
        try{
            con.startActivity(runIntent);
        }
        catch(Exception e){
            Toast.makeText(con, R.string.failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The EditItem is created on first use and kept on the activity, so later calls reuse the same
     * popup object.
     */
    static public void popupAppEdit(MainActivity context){
        if(context.editFolder==null)
            context.editFolder=new EditItem(context);
        context.editFolder.openEditPopupForDrawer();
    }

    /**
     * Dynamic shortcuts are started only on API 25 (N_MR1) and above; on older versions the call
     * does nothing. The package comes from pacPicked, so it must be set first, and the shortcut
     * runs for the current user's profile.
     */
    static public void popupLaunchDynamicShortcut(String shortcutId,MainActivity context){
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N_MR1){
            LauncherApps launcher=(LauncherApps) context.getApplicationContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
            launcher.startShortcut(MainActivity.pacPicked.name, shortcutId, null, null, android.os.Process.myUserHandle());
        }
    }

    /**
     * Drawers are closed before launching. The favourites are reloaded from storage on every call,
     * so num indexes the stored list, and nothing happens if no favourites have been saved yet.
     */
    static public void favFloatApp(int num,MainActivity context){
        context.drawerLayout.closeDrawers();
        Intent runIntent;
        FavoritesSerializable favList=SerializerTools.loadFavoritesSerializable(context);
        if(favList==null||favList.apps==null)
            return;
        runIntent=getFloatableIntent(favList.apps.get(num).appName,favList.apps.get(num).cpAppName);
        try{
            context.startActivity(runIntent);
        }
        catch(Exception e){
            Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG).show();
        }
    }

    //make an intent with proper flags thats able to be floated
    private static Intent getFloatableIntent(String appName,String cpAppName){
        Intent intent=new Intent(Intent.ACTION_MAIN);
        ComponentName cn = new ComponentName(appName, cpAppName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        int flags=Intent.FLAG_ACTIVITY_NEW_TASK;
        flags|=Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        flags|=Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS;
        flags|=Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT;
        intent.setFlags(flags);
        intent.setComponent(cn);

        return intent;
    }

    /**
     * The package is taken from searchPacks when drawerMode is 1 or 2 and from pacs otherwise,
     * matching popupFloatApp. NEW_TASK is added because con may be a non-activity context.
     */
    static public void popupAppInfo(int position, Context con) {
        Intent startIntent = new Intent();
        startIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        startIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (MainActivity.drawerMode!=1&&MainActivity.drawerMode!=2) {
            startIntent.setData(Uri.parse("package:" + MainActivity.pacs.get(position).name));
        }
        else{
            startIntent.setData(Uri.parse("package:" + MainActivity.searchPacks.get(position).name));
        }
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            con.startActivity(startIntent);
        }
        catch(Exception e){
            Uri packageURI=Uri.parse("package:"+ (MainActivity.drawerMode!=1&&MainActivity.drawerMode!=2 ? MainActivity.pacs : MainActivity.searchPacks).get(position).name);
            con.startActivity(new Intent(Intent.ACTION_DELETE,packageURI));
        }
    }

    /**
     * A position at or past the end of the active list leaves packageURI null, and then no
     * uninstall request is sent.
     */
    static public void popupUninstall(int position,Context con){
        Uri packageURI = null;
        if(MainActivity.drawerMode!=1&&MainActivity.drawerMode!=2){
            if(position<MainActivity.pacs.size())
                packageURI=Uri.parse("package:"+ MainActivity.pacs.get(position).name);
        }
        else{
            if(position<MainActivity.searchPacks.size())
                packageURI=Uri.parse("package:"+ MainActivity.searchPacks.get(position).name);
        }

        if(packageURI!=null)
            con.startActivity(new Intent(Intent.ACTION_DELETE,packageURI));
    }

    /**
     * Loads the stored favourites or starts an empty set, then appends the picked app and saves
     * the whole set. When the pager is on the home page the plain label is stored, otherwise the
     * drawer's custom label. An icon is copied only when a custom one exists.
     */
    static public void popupAddToFavorites(MainActivity context){

        FavoritesSerializable fav=SerializerTools.loadFavoritesSerializable(context);
        if(fav==null)
            fav=new FavoritesSerializable();
        if(fav.apps==null)
            fav.apps=new FavoritesList();
        FavoritesSerializableApp app=new FavoritesSerializableApp();
        if(context.pager.getCurrentItem()==Properties.homeLocation){
            app.appLabel=MainActivity.pacPicked.label;
        }
        else
            app.appLabel=MainActivity.pacPicked.getCustomLabel();
        app.appName=MainActivity.pacPicked.name;
        app.cpAppName=MainActivity.pacPicked.cpName;
        if(MainActivity.pacPicked.isCustomIconAvailable()){
            app.setIcon(MainActivity.pacPicked.getCustomDrawerIcon(context), context);
        }
        fav.apps.add(app);
        SerializerTools.serializeFavorites(fav, context);
        // notifyDataSetChanged is called only on the main thread, because adapters must be touched
        // from the UI thread. Callers on other threads get the saved data but no refresh.
        if(context.favoritesListViewAdapter!=null&&Looper.getMainLooper().getThread()==Thread.currentThread())
            context.favoritesListViewAdapter.notifyDataSetChanged();
    }


    /**
     * Works on the current home page for the current orientation. If no stored entry matches
     * pacPicked, nothing is written and pacPicked is left set.
     */
    static public void popupRemoveFromHome(MainActivity context){
        HomeSerializable home=SerializerTools.loadHomeSerializable(context.homePager.getCurrentItem(),context.getOrientationString(true),context);
        if(home==null||home.apps==null)
            return;
        Log.d("LL","home page has "+home.apps.size()+" apps");
        HomeSerializableApp remapp=home.findHomeApp(MainActivity.pacPicked);

        if(remapp!=null){
            Log.d("LL","found app "+remapp.appLabel);
            Log.d("LL","removed: "+home.apps.remove(remapp));
            Log.d("LL","home page "+context.homePager.getCurrentItem()+" now has "+home.apps.size()+" apps");
            // The cached icon is deleted and the page saved before
            // setUpHomePagesWithNewSystem(true) rebuilds the pages, so the rebuild reads the
            // updated list.
            remapp.deleteIconCache(context);
            SerializerTools.serializeHome(context.homePager.getCurrentItem(), home, context.getOrientationString(true),context);

            context.setUpHomePagesWithNewSystem(true);

            // Clearing pacPicked ends the current selection so later popup actions can't act on
            // the removed entry.
            MainActivity.pacPicked=null;
        }
    }

    static public void popupAddToHome(MainActivity context){
        // The position is chosen first. getXYPositionToAddObject loads its own copy of this page's
        // layout, so the new entry is not part of its overlap checks.
        Point xy=getXYPositionToAddObject(context,-1);

        HomeSerializable home=SerializerTools.loadHomeSerializable(context.homePager.getCurrentItem(),context.getOrientationString(true),context);
        HomeSerializableApp app=new HomeSerializableApp();
        if(home==null)
            home=new HomeSerializable();
        if(home.apps==null)
            home.apps=new HomeAppList();
        Log.d("LL","home page has "+home.apps.size()+" apps");


        boolean foundDrawerIcon=true;
        String label=null;
        // Works out whether the picked app carries a custom icon or label worth storing. From the
        // home page, the picked pac is compared with the drawer copy from findPac. The icon test
        // compares references, so any different drawable object counts as custom, while labels are
        // compared by text.
        if(context.pager.getCurrentItem()==Properties.homeLocation){
            Pac temp=MainActivity.findPac(MainActivity.pacPicked.cpName,MainActivity.pacPicked.name);
            if(temp.getIcon(context)!=MainActivity.pacPicked.getIcon(context))
                foundDrawerIcon=false;
            if(!temp.label.equals(MainActivity.pacPicked.label))
                label=MainActivity.pacPicked.label;
        }
        else{
            if(!MainActivity.pacPicked.isCustomIconAvailable())
                foundDrawerIcon=true;
            else
                foundDrawerIcon=false;
            if(!MainActivity.pacPicked.label.equals(MainActivity.pacPicked.getCustomLabel()))
                label=MainActivity.pacPicked.getCustomLabel();
        }
        if(!foundDrawerIcon){
            app.setIcon(MainActivity.pacPicked.getCustomDrawerIcon(context), context);
        }

        if(label==null)
            label=MainActivity.pacPicked.label;

        app.cpAppName=MainActivity.pacPicked.cpName;
        app.appName=MainActivity.pacPicked.name;
        app.appLabel=label;


        app.setLocation(xy.x,xy.y, context);

        home.apps.add(app);
        SerializerTools.serializeHome(context.homePager.getCurrentItem(), home, context.getOrientationString(true), context);
        // The view index is size-1 because the app was just appended, which keeps the view in step
        // with its position in home.apps.
        app.makeAndAddAppView(null, null, (home.apps.size()-1), context.getHomePageAt(context.homePager.getCurrentItem()), context);
        MainActivity.pacPicked=null;
    }

    /**
     * Folders are stored apart from home apps, one FolderSerializable per page and orientation. A
     * missing record is created here. The new folder gets the blank-label string, an empty app
     * list and a free position, is saved, and its view is built with index size-1 so it matches
     * the entry just appended.
     */
    static public void newFolder(MainActivity context){
        Point xy=getXYPositionToAddObject(context, -1);

        FolderSerializable files=SerializerTools.loadFolderSerializable(context.homePager.getCurrentItem(), context.getOrientationString(true),context);
        if(files!=null)
            Log.d("LL","folder page data allready exists");
        else
        {
            Log.d("LL","folder page data does not yet exists");
            files=new FolderSerializable();
        }
        FolderSerializableItem folder=new FolderSerializableItem();
        folder.label=context.getResources().getString(R.string.folder_label_blank);
        folder.apps=new ArrayList<>();
        folder.setLocation(xy.x, xy.y, context);
        if(files.folders==null)
            files.folders=new ArrayList<>();
        files.folders.add(folder);
        SerializerTools.serializeFolder(context.homePager.getCurrentItem(), files, context.getOrientationString(true),context);
        files.folders.get(files.folders.size()-1).makeAndAddFolderView(files.folders.size()-1,context.homePager.getCurrentItem() , new HomePageFolderClickListener(context), new HomePageFolderLongPress(context), context);
    }

    /**
     * Finds a top-left point on the current page where a widget of widgetSize fits. It tries free
     * grid cells first, then up to eight fancy spots, then random spots, for at most 100 tries. It
     * returns (0,0) when none is accepted.
     */
    static public Point getXYPositionToAddWidget(MainActivity context, Point widgetSize){
        int pageNum=context.homePager.getCurrentItem();
        Point randLocation=null;
        Point returnLocation=new Point(0,0);

        HomeSerializable home=SerializerTools.loadHomeSerializable(pageNum, context.getOrientationString(true),context);
        FolderSerializable folders=SerializerTools.loadFolderSerializable(pageNum, context.getOrientationString(true),context);
        if(folders==null)
            folders=new FolderSerializable();
        if(home==null)
            home=new HomeSerializable();

        int tries=0;
        boolean overlap;
        boolean gridFull=false;
        do{
            overlap=false;
            // The first pass always enters because randLocation starts null. A candidate is kept
            // only when a later pass finds it free, which is why overlap stays true after a new
            // candidate is picked. After 50 tries widgets are left out of the check so a spot is
            // easier to find.
            if(randLocation==null||isPositionOverlapping(context,randLocation,widgetSize, home, folders, tries>50)){

                overlap=true;
                Log.d("LL","bad pos to add widget:"+tries);

                // "gridFull" turns true once no grid cell is free. Later tries then switch to fancy and
                // random spots.
                if(!gridFull){
                    randLocation= getAvailableSnapPlacement(context, widgetSize, home, folders);

                    if(randLocation==null)
                        gridFull=true;
                }
                else if(tries<9){
                    // Fancy and random spots whose right or bottom edge would pass the pager by
                    // more than 15dp are set to null, so the next pass picks again.
                    randLocation=getnextFancyPlacement(context);

                    if(randLocation.x+widgetSize.x>(context.homePager.getWidth()+Properties.numtodp(15, context)))
                        randLocation=null;
                    if(randLocation!=null)
                        if(randLocation.y+widgetSize.y>(context.homePager.getHeight()+Properties.numtodp(15, context)))
                            randLocation=null;
                }
                else
                {
                    // Random x lies in [0, width - iconSize) and y in [0, height - iconSize),
                    // which keeps an icon-sized box on the page but not always a whole widget,
                    // hence the edge checks below.
                    randLocation= new Point((int)(Math.random()*(context.homePager.getWidth()-Properties.homePageProp.iconSize)),(int)(Math.random()*(context.homePager.getHeight()-Properties.homePageProp.iconSize)));

                    if(randLocation.x+widgetSize.x>(context.homePager.getWidth()+Properties.numtodp(15, context)))
                        randLocation=null;
                    if(randLocation!=null)
                        if(randLocation.y+widgetSize.y>(context.homePager.getHeight()+Properties.numtodp(15, context)))
                            randLocation=null;
                }

            }
            tries++;
        }while(overlap&&tries<100);
        if(overlap)
            return returnLocation;

        return randLocation;
    }

    /**
     * A pageNum of -1 means the current page. The layout is loaded for pageNum, while the snap
     * grid comes from the page currently shown in homePager.
     */
    static public Point getXYPositionToAddObject(MainActivity context, int pageNum){
        if(pageNum==-1)
            pageNum=context.homePager.getCurrentItem();
        int tries=0;
        // Taken before the search and returned if every try fails. Each call to
        // getnextFancyPlacement also moves the stored rotation on by one.
        Point fancyLocation=getnextFancyPlacement(context);
        Point randLocation=null;
        HomeSerializable home=SerializerTools.loadHomeSerializable(pageNum, context.getOrientationString(true),context);
        FolderSerializable folders=SerializerTools.loadFolderSerializable(pageNum, context.getOrientationString(true),context);
        if(folders==null)
            folders=new FolderSerializable();
        if(home==null)
            home=new HomeSerializable();
        boolean overlap;
        boolean gridFull=false;
        do{
            overlap=false;
            if(randLocation==null||isPositionOverlapping(context,randLocation,null, home, folders, tries>50)){

                overlap=true;
                // A free grid cell ends the loop at once (overlap=false). Once the grid is full,
                // tries 1 to 8 use fancy spots and later tries use random spots. These are
                // accepted only when the next pass finds them free, with widgets ignored after 50
                // tries.
                if(!gridFull){
                    randLocation= getAvailableSnapPlacement(context, null, home, folders);
                    if(randLocation==null){
                        gridFull=true;
                        overlap=true;
                    }
                    else
                        overlap=false;
                }
                else if(tries<9){
                    randLocation=getnextFancyPlacement(context);
                }
                else
                {
                    randLocation=new Point((int)(Math.random()*(context.homePager.getWidth()-Properties.homePageProp.iconSize)),(int)(Math.random()*(context.homePager.getHeight()-Properties.homePageProp.iconSize)));
                }
            }
            tries++;
        }while(overlap&&tries<101);
        if(overlap)
            return fancyLocation;

        return randLocation;
    }


    /**
     * A widgetSize of null means an icon-sized candidate. For a widget candidate, the widget must
     * not reach more than 15dp past the pager's right or bottom edge. Then apps, shortcuts,
     * widgets and folders are checked in turn, and each group is skipped once an overlap is found.
     */
    static public boolean isPositionOverlapping(MainActivity context, Point randLocation, Point widgetSize, HomeSerializable home, FolderSerializable folders, boolean ignoreWidgets){
        boolean overlap=false;
        if(widgetSize!=null){
            if(randLocation.x+widgetSize.x>(context.homePager.getWidth()+Properties.numtodp(15, context))||randLocation.y+widgetSize.y>(context.homePager.getHeight()+Properties.numtodp(15, context)))
            {
                overlap=true;
                return overlap;
            }

        }
        if(home.apps!=null){
            for(int i=0;i<home.apps.size();i++){
                if(widgetSize!=null){
                    // Widget candidate against an icon: the candidate's rectangle, inset by the
                    // padding, is intersected with the icon's square.
                    if(isTouching(new Point(home.apps.get(i).getxLocation(context),home.apps.get(i).getyLocation(context)), randLocation,widgetSize, Properties.homePageProp.iconSize, context))
                        overlap=true;
                }
                else{
                    // Icon against icon uses the circular distance test.
                    if(isTouching(randLocation,new Point(home.apps.get(i).getxLocation(context),home.apps.get(i).getyLocation(context)),Properties.homePageProp.iconSize))
                        overlap=true;
                }
            }
        }
        if(!overlap){
            if(home.shortcuts!=null){
                for(int i=0;i<home.shortcuts.size();i++){
                    if(widgetSize!=null){
                        if(isTouching(new Point(home.shortcuts.get(i).getxLocation(context),home.shortcuts.get(i).getyLocation(context)), randLocation,widgetSize, Properties.homePageProp.iconSize, context))
                            overlap=true;
                    }
                    else{
                        if(isTouching(randLocation,new Point(home.shortcuts.get(i).getxLocation(context),home.shortcuts.get(i).getyLocation(context)),Properties.homePageProp.iconSize))
                            overlap=true;
                    }

                }
            }
        }
        // widgets are skipped when "ignoreWidgets" is set
        if(!ignoreWidgets&&!overlap){
            if(home.widgets!=null){
                for(int i=0;i<home.widgets.size();i++){
                    Point tempWH=null;
                    // A widget whose size can't be read (getWH throwing NullPointerException) is
                    // left out of the overlap check.
                    try{
                        tempWH=home.widgets.get(i).getWH(context,null);
                    }
                    catch(NullPointerException e){}

                    if(tempWH!=null){
                        if(widgetSize!=null){
                            if(isTouching(randLocation,new Point(home.widgets.get(i).getxLocation(context),home.widgets.get(i).getyLocation(context)),widgetSize,tempWH,context))
                                overlap=true;
                        }
                        else{
                            // Icon candidate against an existing widget: the widget's inset
                            // rectangle is intersected with the candidate's icon square.
                            if(isTouching(randLocation,new Point(home.widgets.get(i).getxLocation(context),home.widgets.get(i).getyLocation(context)),tempWH,Properties.homePageProp.iconSize,context))
                                overlap=true;
                        }
                    }
                }
            }
        }
        if(!overlap){
            if(folders.folders!=null){
                for(int i=0;i<folders.folders.size();i++){
                    if(widgetSize!=null){
                        if(isTouching(new Point(folders.folders.get(i).getxLocation(context),folders.folders.get(i).getyLocation(context)), randLocation,widgetSize, Properties.homePageProp.iconSize, context))
                            overlap=true;
                    }
                    else{
                        if(isTouching(randLocation,new Point(folders.folders.get(i).getxLocation(context),folders.folders.get(i).getyLocation(context)),Properties.homePageProp.iconSize))
                            overlap=true;
                    }
                }
            }
        }
        return overlap;
    }


    /**
     * calcRects must run before getGridBounds so the cell rectangles match the current page size.
     * Cells are scanned row by row, left to right, and the first free one is returned as the
     * top-left point that centres an icon in it. The second pass ignores widgets. null means no
     * cell is free.
     */
    static public Point getAvailableSnapPlacement(MainActivity context, Point widgetSize, HomeSerializable home, FolderSerializable folders){
        CustomHomeView homepage=context.getHomePageAt(context.homePager.getCurrentItem());
        homepage.calcRects();
        Rect[][] bounds=homepage.getGridBounds();
        // second pass ignores widgets when checking for overlap
        for(int p=0;p<2;p++){
            for(int row=0;row<homepage.getNumRows();row++){
                for(int column=0;column<homepage.getNumColumns();column++){
                    // The cell arrays are indexed [column][row]. For example, a cell at (0,0) of
                    // size 200x240 with iconSize 120 gives the point (40,60).
                    Point temp=new Point(bounds[column][row].left+bounds[column][row].width()/2-Properties.homePageProp.iconSize/2,bounds[column][row].top+bounds[column][row].height()/2-Properties.homePageProp.iconSize/2);
                    if(!isPositionOverlapping(context,temp,widgetSize, home, folders,p==1)){
                        return temp;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns one of nine spots in a 3x3 block near the pager's centre. The spot is chosen by the
     * "homeplacementpos" preference, which runs 1 to 9 and wraps, so successive calls walk the
     * block. For example, with a 1080x1920 pager and iconSize 150, the middle spot is (465,735).
     */
    static public Point getnextFancyPlacement(MainActivity context){
        Point temp=new Point(0,0);
        int midSpotX=context.homePager.getWidth()/2-Properties.homePageProp.iconSize/2;
        // The middle row starts one and a half icons above the vertical centre, so the three rows
        // sit around the centre of the page.
        int midSpotY=(context.homePager.getHeight()/2)-Properties.homePageProp.iconSize-(Properties.homePageProp.iconSize/2);
        // The next position is saved before the spot is computed. Every call moves the rotation
        // on, even when the caller throws the spot away.
        int pos=MainActivity.prefs.getInt("homeplacementpos", 1);
        if(pos==9)
            MainActivity.prefs.edit().putInt("homeplacementpos",1).apply();
        else
            MainActivity.prefs.edit().putInt("homeplacementpos", pos+1).apply();

        temp.x=midSpotX;
        temp.y=midSpotY;

        // Columns are at -(icon+5dp), 0 and +(icon+5dp) from the middle; rows are at 0, icon+5dp
        // and 2*icon+10dp below it.
        if(pos==1){
            temp.x=midSpotX-Properties.homePageProp.iconSize-Properties.numtodp(5, context);
            temp.y=midSpotY;
        }
        else if(pos==2){
            temp.x=midSpotX;
            temp.y=midSpotY;
        }
        else if(pos==3){
            temp.x=midSpotX+Properties.homePageProp.iconSize+Properties.numtodp(5, context);
            temp.y=midSpotY;
        }
        else if(pos==4){
            temp.x=midSpotX-Properties.homePageProp.iconSize-Properties.numtodp(5, context);
            temp.y=midSpotY+Properties.homePageProp.iconSize+Properties.numtodp(5, context);
        }
        else if(pos==5){
            temp.x=midSpotX;
            temp.y=midSpotY+Properties.homePageProp.iconSize+Properties.numtodp(5, context);
        }
        else if(pos==6){
            temp.x=midSpotX+Properties.homePageProp.iconSize+Properties.numtodp(5, context);
            temp.y=midSpotY+Properties.homePageProp.iconSize+Properties.numtodp(5, context);
        }
        else if(pos==7){
            temp.x=midSpotX-Properties.homePageProp.iconSize-Properties.numtodp(5, context);
            temp.y=midSpotY+Properties.homePageProp.iconSize*2+Properties.numtodp(10, context);
        }
        else if(pos==8){
            temp.x=midSpotX;
            temp.y=midSpotY+Properties.homePageProp.iconSize*2+Properties.numtodp(10, context);
        }
        else if(pos==9){
            temp.x=midSpotX+Properties.homePageProp.iconSize+Properties.numtodp(5, context);
            temp.y=midSpotY+Properties.homePageProp.iconSize*2+Properties.numtodp(10, context);
        }
        return temp;
    }

    /**
     * Treats both tiles as circles of the same size. The tileSize/2 terms cancel, so this compares
     * the distance between the two top-left points with tileSize/1.2. With tileSize 120 the limit
     * is 100, so points (0,0) and (60,80), at distance 100, don't count as touching.
     */
    static public boolean isTouching(Point a, Point b,int tileSize){
        double radiiSum=tileSize/1.2;
        double dist=Math.sqrt(Math.pow(a.x+tileSize/2-(b.x+tileSize/2), 2)+Math.pow(a.y+tileSize/2-(b.y+tileSize/2),2));
        return dist<radiiSum;
    }

    /**
     * Tests widget b, of size wh and shrunk on every side by max(widgetPadding, 15dp), against the
     * square of tileSize at a. For example, b=(100,200), wh=(300,150) and an inset of 40 give the
     * rectangle (140,240)-(360,310). Rect.intersect needs a real overlap, so edges that only meet
     * don't count.
     */
    static public boolean isTouching(Point a, Point b, Point wh,int tileSize, Context con){
        Rect rect1=new Rect(b.x+Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)),b.y+Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)),b.x+wh.x-Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)),b.y+wh.y-Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)));
        return rect1.intersect(new Rect(a.x,a.y,a.x+tileSize,a.y+tileSize));
    }

    /**
     * Both widgets are shrunk by the same inset before intersecting, so widgets whose padding
     * areas overlap can still sit next to each other.
     */
    static public boolean isTouching(Point a, Point b, Point aWH, Point bWH, Context con){
        Rect rect1=new Rect(b.x+Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)),b.y+Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)),b.x+bWH.x-Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)),b.y+bWH.y-Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)));
        return rect1.intersect(new Rect(a.x+Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)),a.y+Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)),a.x+aWH.x-Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con)),a.y+aWH.y-Math.max(Properties.homePageProp.widgetPadding,Properties.numtodp(15, con))));
    }


    /**
     * Starts the intent with an animation from itemView when Tools gives one. A SecurityException
     * leads to a request for the call and SMS permissions (request code 1) if they aren't all
     * held; the intent is not retried. Other failures are only logged.
     */
    static public void launchIntent(Intent intent, View itemView, Activity context){
        Log.d("LL","launchIntent");
        ActivityOptionsCompat opts=Tools.getActivityAnimation(itemView, context);

        try{
            if(opts!=null)
                androidx.core.app.ActivityCompat.startActivity(context,intent,opts.toBundle());
            else
                context.startActivity(intent);
        }
        catch (SecurityException e) {
            e.printStackTrace();
            String requestPerms[]=new String[]{Manifest.permission.CALL_PHONE,Manifest.permission.READ_SMS,Manifest.permission.SEND_SMS};
            if(!Tools.hasPermissions(context, requestPerms)){
                ActivityCompat.requestPermissions(context, requestPerms, 1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cpName of "NULL" launches the package's default entry. The SettingsV2 class name opens the
     * launcher's own settings. Any other name is launched as an explicit component, falling back
     * to the package's launch intent and then to a "failed" toast.
     */
    static public void handleApp(String appName,String cpName, View imgView, MainActivity context){
        if(cpName.compareTo("NULL")==0)
            context.startActivity(MainActivity.pm.getLaunchIntentForPackage(appName));
        else{

            ActivityOptionsCompat opts=Tools.getActivityAnimation(imgView, context);

            if(cpName.equals(SettingsV2.class.getName())){
                context.openSettings(false);
            }
            else{

                // Usage is counted only for apps findPacSpecial knows. The count is saved under
                // the key appName+cpName and also added to the in-memory counter, so usage sorting
                // agrees with the saved count.
                Pac temp=MainActivity.findPacSpecial(cpName, appName);
                if(temp!=null){
                    int count=context.mostUsedPrefs.getInt(appName+cpName, 0);
                    context.mostUsedPrefs.edit().putInt(appName+cpName,count+1).apply();
                    temp.usageCounter++;
                    // With usage sorting on and the drawer adapter present, pacs is sorted again
                    // and the adapter refreshed right away so the drawer order follows the new
                    // count.
                    if(Properties.gridProp.sortMethod==SortTool.SORT_BY_USAGE){
                        if(context.drawerAdapter!=null){
                            SortTool.sortStringExchange(MainActivity.pacs, true);
                            context.drawerAdapter.notifyDataSetChanged();
                        }
                    }
                }


                Intent intent=new Intent(Intent.ACTION_MAIN);
                ComponentName cn = new ComponentName(appName,cpName);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                int flags=Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
                flags|=Intent.FLAG_ACTIVITY_NEW_TASK;
                intent.setFlags(flags);
                intent.setComponent(cn);

                try {

                    if(opts!=null)
                        androidx.core.app.ActivityCompat.startActivity(context,intent,opts.toBundle());
                    else
                        context.startActivity(intent);

                } catch (Exception e) {
                    try{
                        Intent fallbackIntent=MainActivity.pm.getLaunchIntentForPackage(appName);

                        if(opts!=null)
                            androidx.core.app.ActivityCompat.startActivity(context,fallbackIntent,opts.toBundle());
                        else
                            context.startActivity(fallbackIntent);
                    }
                    catch(Exception fallbackError){
                        fallbackError.printStackTrace();
                        Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG).show();
                    }


                }
            }
        }
    }

    /**
     * Same launch pattern as launchIntent but waits for a result under requestCode. All failures
     * are only logged.
     */
    static public void launchIntentForResult(Intent intent,View from, Activity context,int requestCode){
        Log.d("LL","launchIntentForResult");

        ActivityOptionsCompat opts=Tools.getActivityAnimation(from, context);

        try {

            if(opts!=null)
                androidx.core.app.ActivityCompat.startActivityForResult(context,intent,requestCode,opts.toBundle());
            else
                context.startActivityForResult(intent,requestCode);

        }

        catch (Exception e) {
            e.printStackTrace();

        }


    }

    /**
     * Sets -1 in wallpaperLocation[2] as a marker before opening the layout arranger, so
     * endScreenManager can tell whether that slot was set while the arranger was open.
     */
    static public void startScreenManager(Activity context){
        Log.d("LL","startScreenManager");
        MainActivity.isInScreenManager=true;
        MainActivity.wallpaperLocation[2]=-1;
        // REQUEST_SCREEN_MANAGER identifies the result coming back from the layout arranger.
        launchIntentForResult(new Intent(context,LayoutArrangerActivity.class), null, context, ActivityIds.REQUEST_SCREEN_MANAGER);
    }
    /**
     * Restores the main screen after the layout arranger. The status bar becomes opaque when the
     * pager is on the drawer or browser page or the action bar is set to hide, unless the app runs
     * fullscreen. The browser page is redrawn, and the action bar is shown unless it is set to
     * hide.
     */
    static public void endScreenManager(MainActivity context){
        Log.d("LL","final end of screenmanager");

        if(context.tintManager!=null){
            if((context.pager.getCurrentItem()==Properties.drawerLocation
                    ||context.pager.getCurrentItem()==Properties.browserLocation
                    ||context.actionBarControls.isSetToHide()
                )&&!Properties.appProp.fullscreen){
                context.tintManager.setStatusBarAlpha(1);

            }
        }

        if(context.pager.findViewById(R.id.web_holder)!=null){
            WebView browserPage=(WebView) context.pager.findViewById(R.id.web_holder).findViewById(R.id.browser_page);
            if(browserPage!=null)
                browserPage.invalidate();
        }

        if(!context.actionBarControls.hideIfSetToHide())
            context.actionBarControls.show();
        // If nothing replaced the -1 marker, slot 2 takes the value of slot 0.
        if(MainActivity.wallpaperLocation[2]==-1){
            MainActivity.wallpaperLocation[2]=MainActivity.wallpaperLocation[0];
        }
        // Cleared last so code checking isInScreenManager sees the arranger as open until the
        // restore steps above are done.
        MainActivity.isInScreenManager=false;
    }


}
