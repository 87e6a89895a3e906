/*
 * Shows a small edit popup for one launcher item and writes renames, new icons and resets back to
 * that item's own storage. Home apps, shortcuts and folders live in the home page's serialized
 * layout, drawer apps in their Pac, and apps inside a folder in the folder's app list. The caller
 * first sets type and tag, or uses an open method that sets them, because makePopup calls show,
 * which reads the item by type, tag and page. Every change goes through save, which edits and
 * rewrites the stored object, then refreshes the popup and, for home items, the view on the page.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import java.util.List;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.HomeSerializableShortcut;
import fenrafen.SerializerTools;

import tools.SortTool;
import tools.Tools;

/**
 * Edit popup for one item: a home app, shortcut or folder (tag = its index on the current home
 * page), a drawer app (MainActivity.pacPicked) or an app in a folder. Its buttons call the
 * activity's appEditActionClicked, which comes back through showEditMenu and setNewEditAppImage;
 * changes are saved where the item is stored.
 */
public class EditItem
{
    /**
     * Types up to TYPE_FOLDER are home page items; save relies on this order to decide whether a
     * home view needs refreshing.
     */
    static final int TYPE_APP = 1;
    private static final int TYPE_SHORTCUT = 2;
    private static final int TYPE_FOLDER = 3;
    private static final int TYPE_DRAWER = 4;
    private static final int TYPE_FOLDER_APP = 5;

    private final MainActivity activity;
    /**
     * Index of the item in the home page's apps, shortcuts or folders list, or in folderApps for
     * an app inside a folder.
     */
    private int tag;
    private int type;
    /**
     * Home page index, taken in showPopupWindow and used by later saves and reloads of home items.
     */
    private int page;
    /**
     * Label last shown in the popup; the rename dialog starts from it.
     */
    private String label;
    private PopupWindow popup;
    private View content;

    private Pac pac;
    /**
     * These three are set only for an app inside a folder.
     */
    private FolderGridAdapter gridAdapter;
    private List<FolderSerializableApp> folderApps;
    private int folderNum;

    public EditItem(MainActivity activity)
    {
        this.activity = activity;
    }

    public void setTag(int tag)
    {
        this.tag = tag;
    }

    /**
     * 1 app, 2 shortcut, 3 folder on the home page.
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Shows the popup above the item's rect, given in the current home page's coordinates (below
     * it when there is no room above).
     */
    public boolean showPopupWindow(RectF rect)
    {
        page = activity.homePager.getCurrentItem();
        CustomHomeView home = activity.getHomePageAt(page);
        if (home == null)
        {
            return false;
        }
        // Not focusable, unlike the drawer and folder popups, which take focus.
        makePopup(activity, false);
        int[] loc = new int[2];
        home.getLocationOnScreen(loc);
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Centres the popup on the item, clamped at the left edge: home at x 0, item centre 50 and
        // popup width 200 give -50, so 0.
        int x = Math.max(0, loc[0] + (int) rect.centerX() - content.getMeasuredWidth() / 2);
        // Above the item by default; if that would start above the home page's top (page top 100,
        // item top 50, popup height 120 give 30), the popup goes just below the item instead.
        int y = loc[1] + (int) rect.top - content.getMeasuredHeight();
        if (y < loc[1])
        {
            y = loc[1] + (int) rect.bottom;
        }
        popup.showAtLocation(home, Gravity.NO_GRAVITY, x, y);
        return true;
    }

    public void openEditPopupForDrawer()
    {
        type = TYPE_DRAWER;
        // The app is captured now, so later changes to pacPicked do not redirect this popup's
        // saves.
        pac = MainActivity.pacPicked;
        makePopup(activity, true);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * The popup is shown in the folder's activity when there is one, so its buttons reach
     * FolderActivity.appEditActionClicked; a folder popup on the home page has none.
     */
    public void openEditPopupForAppInFolder(FolderGridAdapter adapter, List<FolderSerializableApp> apps, int pos, int folderNum, FolderActivity folderActivity)
    {
        type = TYPE_FOLDER_APP;
        gridAdapter = adapter;
        folderApps = apps;
        tag = pos;
        this.folderNum = folderNum;
        Activity host = folderActivity != null ? folderActivity : activity;
        makePopup(host, true);
        popup.showAtLocation(host.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public boolean isShowing()
    {
        return popup != null && popup.isShowing();
    }

    public void dismissPopupWindow()
    {
        if (popup != null && popup.isShowing())
        {
            popup.dismiss();
        }
    }

    /**
     * Rename, and for apps a reset to the app's own icon and label.
     */
    public void showEditMenu(View anchor)
    {
        final Context c = anchor.getContext();
        PopupMenu menu = new PopupMenu(c, anchor);
        menu.getMenu().add(0, 0, 0, R.string.edit_rename);
        // Reset is offered for home apps, drawer apps and folder entries that are not shortcuts;
        // shortcuts and folders get only rename.
        if (type == TYPE_APP || type == TYPE_DRAWER || (type == TYPE_FOLDER_APP && !folderApps.get(tag).shortcut))
        {
            menu.getMenu().add(0, 1, 1, R.string.edit_reset);
        }
        menu.setOnMenuItemClickListener(item -> {
            // Item id 1 is the reset entry; any other id is rename.
            if (item.getItemId() == 1)
            {
                save(null, null, true);
                return true;
            }
            final EditText input = new EditText(c);
            input.setSingleLine();
            // Prefilled with the label shown in the popup and fully selected, so typing replaces
            // it.
            input.setText(label);
            input.selectAll();
            new AlertDialog.Builder(c)
                    .setTitle(R.string.edit_rename)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> save(input.getText().toString(), null, false))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        });
        menu.show();
    }

    /**
     * Saves the picked image as the item's custom icon. Folders have no icon of their own.
     */
    public void setNewEditAppImage(Bitmap image)
    {
        // A null image, or any image for a folder, is ignored.
        if (image != null && type != TYPE_FOLDER)
        {
            save(null, image, false);
        }
    }

    private void makePopup(Context c, boolean focusable)
    {
        // Closes any earlier popup of this object first, so only one is open at a time.
        dismissPopupWindow();
        content = LayoutInflater.from(c).inflate(R.layout.edit_item, null);
        // Folders get no icon button, matching setNewEditAppImage.
        content.findViewById(R.id.app_edit_icon).setEnabled(type != TYPE_FOLDER);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setFocusable(focusable);
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        // Filling the popup reads the stored item, so type, tag, page or pac must be set before
        // this call.
        show(null);
    }

    /**
     * Changes the stored item: a new label, a new icon, or with reset the app's own ones. Then the
     * popup and the item's view show the result.
     */
    private void save(String newLabel, Bitmap image, boolean reset)
    {
        Drawable icon = image != null ? new BitmapDrawable(activity.getResources(), image) : null;
        // Home layouts are read and written under the current orientation's name, so the same page
        // is edited in the layout now in use.
        String orientation = activity.getOrientationString(true);
        if (type == TYPE_APP || type == TYPE_SHORTCUT)
        {
            // The whole page is loaded, one entry is changed, and the whole page is written back
            // at the end.
            HomeSerializable home = SerializerTools.loadHomeSerializable(page, orientation, activity);
            if (type == TYPE_APP)
            {
                HomeSerializableApp app = home.apps.get(tag);
                if (reset)
                {
                    // Reset drops the cached custom icon and takes the label from the installed
                    // app if it is still found; otherwise the old label stays.
                    app.deleteIconCache(activity);
                    app.customIconLocation = null;
                    Pac p = MainActivity.findPacSpecial(app.cpAppName, app.appName);
                    if (p != null)
                    {
                        app.appLabel = p.label;
                    }
                }
                if (newLabel != null)
                {
                    app.appLabel = newLabel;
                }
                if (icon != null)
                {
                    app.setIcon(icon, activity);
                }
            }
            else
            {
                HomeSerializableShortcut shortcut = home.shortcuts.get(tag);
                if (newLabel != null)
                {
                    shortcut.label = newLabel;
                }
                if (icon != null)
                {
                    shortcut.setIcon(icon, activity);
                }
            }
            SerializerTools.serializeHome(page, home, orientation, activity);
        }
        else if (type == TYPE_FOLDER)
        {
            FolderSerializable folders = SerializerTools.loadFolderSerializable(page, orientation, activity);
            // Only rename reaches folders, so newLabel is set here.
            folders.folders.get(tag).label = newLabel;
            SerializerTools.serializeFolder(page, folders, orientation, activity);
        }
        else if (type == TYPE_DRAWER)
        {
            if (reset)
            {
                // Reset clears the custom label and icon and reloads the app's base icon into the
                // Pac.
                pac.setCustomLabel(null);
                pac.setCustomDrawerIcon(null, activity);
                pac.setLoadedIcon(pac.getBaseIcon(activity));
            }
            if (newLabel != null)
            {
                pac.setCustomLabel(newLabel);
            }
            if (icon != null)
            {
                pac.setCustomDrawerIcon(icon, activity);
                pac.setLoadedIcon(icon);
            }
            // The drawer list is re-sorted only when the label changed or was reset; a new icon
            // alone keeps the order.
            if (newLabel != null || reset)
            {
                SortTool.sortStringExchange(MainActivity.pacs);
            }
            if (activity.drawerAdapter != null)
            {
                activity.drawerAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            FolderSerializableApp app = folderApps.get(tag);
            if (reset)
            {
                // In a folder, reset just clears the stored icon; the label comes back from the
                // installed app when it is found.
                app.appIcon = null;
                Pac p = MainActivity.findPacSpecial(app.cpAppName, app.appName);
                if (p != null)
                {
                    app.appLabel = p.label;
                }
            }
            if (newLabel != null)
            {
                app.appLabel = newLabel;
            }
            if (icon != null)
            {
                app.setIcon(icon);
            }
            saveFolderApps();
        }
        // The popup is refilled from storage after the write; on reset icon is null, so the stored
        // base icon shows.
        show(icon);
        // Drawer and folder-app edits refresh their own lists above; only home items update the
        // page view.
        if (type <= TYPE_FOLDER)
        {
            updateHomeView();
        }
    }

    /**
     * Writes the folder's apps back, drawer folders under "DRAWER", and refreshes the folder's
     * grid and its icon.
     */
    private void saveFolderApps()
    {
        FolderSerializable folders = FolderSerializable.getFolder(activity);
        // The edited list replaces the folder's app list before the whole folder set is written.
        folders.folders.get(folderNum).apps = folderApps;
        gridAdapter.notifyDataSetChanged();
        // When the drawer page is showing, the folder set is saved under "DRAWER" at index 0 and
        // the drawer's folder icons are rebuilt.
        if (activity.pager.getCurrentItem() == Properties.drawerLocation)
        {
            SerializerTools.serializeFolder(0, folders, "DRAWER", activity);
            activity.loadDrawerFolderIcons();
            activity.drawerAdapter.notifyDataSetChanged();
        }
        else
        {
            // Otherwise the folder belongs to the home page shown now; its view tagged "folder"
            // plus its number is removed and built again so the preview matches.
            int current = activity.homePager.getCurrentItem();
            SerializerTools.serializeFolder(current, folders, activity.getOrientationString(true), activity);
            CustomHomeView home = activity.getHomePageAt(current);
            home.removeView(home.findViewWithTag("folder" + folderNum));
            folders.folders.get(folderNum).makeAndAddFolderView(folderNum, current, new HomePageFolderClickListener(activity), new HomePageFolderLongPress(activity), activity);
        }
    }

    /**
     * Shows the item's stored label and icon in the popup; newIcon stands in for an icon that may
     * still be being written.
     */
    private void show(Drawable newIcon)
    {
        // Set by the branch for the current type; a given newIcon is shown in its place at the
        // end.
        Drawable icon;
        String orientation = activity.getOrientationString(true);
        if (type == TYPE_APP)
        {
            // Each branch reloads the item from storage, so the popup shows what was last written.
            HomeSerializableApp app = SerializerTools.loadHomeSerializable(page, orientation, activity).apps.get(tag);
            label = app.appLabel;
            icon = app.getIcon(activity);
        }
        else if (type == TYPE_SHORTCUT)
        {
            HomeSerializableShortcut shortcut = SerializerTools.loadHomeSerializable(page, orientation, activity).shortcuts.get(tag);
            label = shortcut.label;
            Bitmap b = shortcut.getIcon(activity);
            icon = b != null ? new BitmapDrawable(activity.getResources(), b) : null;
        }
        else if (type == TYPE_FOLDER)
        {
            FolderSerializableItem folder = SerializerTools.loadFolderSerializable(page, orientation, activity).folders.get(tag);
            label = folder.label;
            // A folder shows its preview bitmap as its icon.
            icon = new BitmapDrawable(activity.getResources(), folder.getFolderPreview(activity));
        }
        else if (type == TYPE_DRAWER)
        {
            label = pac.getCustomLabel();
            icon = pac.getIcon(activity);
        }
        else
        {
            label = folderApps.get(tag).appLabel;
            icon = folderApps.get(tag).getIcon(activity);
        }
        ((TextView) content.findViewById(R.id.home_popup_title)).setText(label);
        ((ImageView) content.findViewById(R.id.app_edit_icon)).setImageBitmap(Tools.drawableToBitmap(newIcon != null ? newIcon : icon));
    }

    /**
     * Puts the popup's label and icon on the home item's view, tagged like the page tags it.
     */
    private void updateHomeView()
    {
        CustomHomeView home = activity.getHomePageAt(page);
        // Home apps are tagged with their Integer index, shortcuts and folders with a prefixed
        // string: tag 2 gives 2, "shortcut2" or "folder2".
        Object viewTag = type == TYPE_APP ? (Object) tag : (type == TYPE_SHORTCUT ? "shortcut" : "folder") + tag;
        // No page or no matching view leaves the page unchanged.
        View item = home != null ? home.findViewWithTag(viewTag) : null;
        if (item != null)
        {
            ((TextView) item.findViewById(R.id.home_item_label)).setText(label);
            ((ImageView) item.findViewById(R.id.home_item_icon)).setImageBitmap(Tools.drawableToBitmap(((ImageView) content.findViewById(R.id.app_edit_icon)).getDrawable()));
        }
    }
}
