/*
 * Robolectric tests that drive the launcher's home screen the way a user would: through the
 * options menu, the drawer's popup menus, the add-apps and folder dialogs, and drag events built
 * by hand. Each test then checks both the views on the page and what SerializerTools stored for
 * each page and orientation. Apps are installed with Start.installApp before Start.startLauncher
 * builds the activity, and prefs is called before a launch or followed by
 * Properties.updatePreferences so the launcher reads the values. The helpers share one pattern:
 * act, drain the main looper with idle, then assert. Several checks read static state such as
 * Properties, SetupLayouts.actionBarNum and MainActivity.pacs, so the order of steps inside a test
 * matters.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

/** The home screen jobs: apps, drag and drop, folders and pages, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    /**
     * Runs all work queued on the main looper, so page rebuilds, saves and list layouts the
     * launcher posts have finished before the next assertion.
     */
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a page back from storage under the key the activity reports for its current layout;
     * the landscape test shows this can be null when nothing was saved for that key.
     */
    static HomeSerializable saved(MainActivity a, int page)
    {
        return SerializerTools.loadHomeSerializable(page, a.getOrientationString(true), a);
    }

    static List<String> labels(HomeSerializable home)
    {
        // A null home or a null app list gives an empty list, so a page that was never saved
        // compares equal to List.of().
        List<String> labels = new ArrayList<>();
        for (int i = 0; home != null && home.apps != null && i < home.apps.size(); i++)
            labels.add(home.apps.get(i).appLabel);
        return labels;
    }

    /** The row of the open add-apps dialog that shows this label. */
    static View dialogRow(String label)
    {
        return dialogRow(label, R.id.fav_app_text);
    }

    static View dialogRow(String label, int textId)
    {
        // The newest AlertDialog is used, so the add-apps or folder dialog must be the last one
        // opened.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int position = 0; position < list.getCount(); position++)
        {
            // A ListView only creates views for visible rows, so each position is selected and
            // laid out before its child is read.
            list.setSelection(position);
            idle();
            // Children are indexed from the first visible row: position 7 with row 5 first visible
            // is child 2.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (label.equals(((TextView) row.findViewById(textId)).getText().toString()))
                return row;
        }
        // Failing here names the missing label instead of throwing a NullPointerException later.
        throw new AssertionError("no row " + label);
    }

    static View icon(CustomHomeView page, Object tag)
    {
        // Apps on a page are tagged with their Integer index in the saved list, while folders,
        // shortcuts and widgets use strings such as "folder0".
        return page.findViewWithTag(tag).findViewById(R.id.home_item_icon);
    }

    /** A long press on the drawer's app with this label, then a choice from its menu. */
    static void drawerMenu(MainActivity a, String label, int item)
    {
        // Drains the looper first so the drawer's RecyclerView has bound the holder that is about
        // to be long-pressed.
        idle();
        int i = 0;
        // The adapter position is the index of the first entry in the static pacs list with this
        // custom label; an unknown label runs off the end of the list and throws.
        while (!MainActivity.pacs.get(i).getCustomLabel().equals(label))
            i++;
        assertTrue(a.drawerView.findViewHolderForAdapterPosition(i).itemView.performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow's listener is called directly with the chosen item, the same path a tap on
        // the menu entry takes.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    static void drag(View target, int action, float x, float y, View dragged)
    {
        // The dragged view travels as the event's local state, which is how the receivers find out
        // what is being moved.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(dragged).build());
        idle();
    }

    /** Long-presses the item's icon, drops it on the target at (x, y) and ends the drag. */
    static void dragTo(CustomHomeView page, View item, int targetId, Object targetTag, float x, float y)
    {
        // The long press is what adds the float_hold_bg overlay to the page, so it must come
        // before the lookup below.
        assertTrue(item.findViewById(R.id.home_item_icon).performLongClick());
        View hold = page.findViewById(R.id.float_hold_bg);
        drag(hold, DragEvent.ACTION_DRAG_STARTED, 0, 0, item);
        // A tag is looked up inside the overlay, where the page dots carry tags such as "i1"; an
        // id is looked up in the action bar, where the trash can sits during a drag.
        View target = targetTag != null ? hold.findViewWithTag(targetTag)
                : ((MainActivity) page.getContext()).actionBar.getCustomView().findViewById(targetId);
        // The overlay is the target when asked for by id or when no target is given:
        // (float_hold_bg, null) drops on the page itself, while (0, null) lets go with no drop at
        // all.
        if (targetId == R.id.float_hold_bg || targetId == 0 && targetTag == null)
            target = hold;
        else // a target shown during the drag gets its start as well
            drag(target, DragEvent.ACTION_DRAG_STARTED, 0, 0, item);
        // Only the (0, null) case skips the drop, so just start and end events arrive, as when a
        // finger is lifted outside every target.
        if (targetId != 0 || targetTag != null)
            drag(target, DragEvent.ACTION_DROP, x, y, item);
        drag(target, DragEvent.ACTION_DRAG_ENDED, 0, 0, item);
        // The overlay needs its own end event when the drop went elsewhere, or the drag would stay
        // open on the page.
        if (target != hold)
            drag(hold, DragEvent.ACTION_DRAG_ENDED, 0, 0, item);
    }

    @Test
    public void appsAddedFromTheDialogLaunchAreRemovedAndComeBack()
    {
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();
        int page = a.homePager.getCurrentItem();

        // The add-apps dialog's rows work as toggles: a first click adds the app to the current
        // page, a second click takes it off.
        shadowOf(a).clickMenuItem(R.id.menu_add_apps);
        dialogRow("Notes").performClick();
        dialogRow("Maps").performClick();
        HomeSerializable home = saved(a, page);
        assertEquals(List.of("Notes", "Maps"), labels(home));
        // Positions are compared as "x,y" strings, so the test only passes if the two apps were
        // given different places.
        assertNotEquals(home.apps.get(0).getxLocation(a) + "," + home.apps.get(0).getyLocation(a),
                home.apps.get(1).getxLocation(a) + "," + home.apps.get(1).getyLocation(a));
        CustomHomeView view = a.getHomePageAt(page);
        idle();
        // Tag 0 is the first saved app, Notes, so the click must start its component.
        icon(view, 0).performClick();
        assertEquals(notes, shadowOf(a).getNextStartedActivity().getComponent());

        // Unticking Notes takes it off; the page is rebuilt from what is saved.
        dialogRow("Notes").performClick();
        assertEquals(List.of("Maps"), labels(saved(a, page)));
        idle();
        // After the removal Maps is the only app and is tagged 0, so no view with tag 1 is left.
        assertNull(view.findViewWithTag(1));

        // A second launcher builds its pages from storage alone, which shows the removal was
        // saved.
        MainActivity again = Start.startLauncher();
        assertEquals(List.of("Maps"), labels(saved(again, page)));
        assertNotNull(again.getHomePageAt(page).findViewWithTag(0));
    }

    @Test
    public void appsDragOnThePageToAnotherPageAndBackWhenDroppedNowhere()
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();
        int page = a.homePager.getCurrentItem();
        drawerMenu(a, "Notes", R.id.drawer_add_home);
        drawerMenu(a, "Maps", R.id.drawer_add_home);
        assertEquals(List.of("Notes", "Maps"), labels(saved(a, page)));
        CustomHomeView view = a.getHomePageAt(page);

        // Dropped inside a cell, it snaps to the cell's centre.
        Rect cell = view.getGridBounds()[2][3];
        View notes = view.findViewWithTag(0);
        assertTrue(notes.findViewById(R.id.home_item_icon).performLongClick());
        View hold = view.findViewById(R.id.float_hold_bg);
        assertEquals(3, ((ViewGroup) hold.findViewById(R.id.move_down_icon)).getChildCount());
        drag(hold, DragEvent.ACTION_DRAG_STARTED, 0, 0, notes);
        // While dragging, the action bar switches to the trash layout and the outer pager stops
        // paging.
        assertEquals(SetupLayouts.ACTIONBAR_TRASH, SetupLayouts.actionBarNum);
        assertFalse(a.pager.isPagingEnabled());
        drag(hold, DragEvent.ACTION_DROP, cell.left + 5, cell.top + 5, notes);
        drag(hold, DragEvent.ACTION_DRAG_ENDED, 0, 0, notes);
        assertEquals(SetupLayouts.ACTIONBAR_NORMAL, SetupLayouts.actionBarNum);
        // Ending the drag removes the overlay and restores the normal action bar.
        assertNull(view.findViewById(R.id.float_hold_bg));
        int size = Properties.homePageProp.iconSize;
        HomeSerializableApp moved = saved(a, page).apps.get(0);
        // The saved point is the top-left of an icon centred in the cell, within 1 pixel for
        // integer division: a cell centred at x 200 with a 96-pixel icon gives x 152.
        assertEquals(cell.centerX() - size / 2, moved.getxLocation(a), 1);
        assertEquals(cell.centerY() - size / 2, moved.getyLocation(a), 1);

        // Onto the second page dot: the app moves there and the pager follows.
        dragTo(view, notes, 0, "i" + (page + 1), 0, 0);
        assertEquals(List.of("Maps"), labels(saved(a, page)));
        assertEquals(List.of("Notes"), labels(saved(a, page + 1)));
        assertEquals(page + 1, a.homePager.getCurrentItem());
        // The view stays attached to the first page, but the remaining app, Maps, now has tag 0.
        assertEquals(0, view.findViewWithTag(0).getTag());

        // Let go outside any target: nothing moves and the icon shows again.
        View maps = view.findViewWithTag(0);
        a.homePager.setCurrentItem(page);
        // Captured before the drag so the location can be shown to be unchanged afterwards.
        HomeSerializableApp before = saved(a, page).apps.get(0);
        dragTo(view, maps, 0, null, 0, 0);
        // The icon is shown again once a drag ends with no drop.
        assertEquals(View.VISIBLE, maps.getVisibility());
        assertEquals(before.getxLocation(a), saved(a, page).apps.get(0).getxLocation(a));
    }

    static List<String> folderApps(MainActivity a, int page, int folder)
    {
        // The folder at this index on the page, read back from storage; a missing index throws
        // from get.
        FolderSerializableItem item = SerializerTools.loadFolderSerializable(page, a.getOrientationString(true), a).folders.get(folder);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < item.apps.size(); i++)
            labels.add(item.apps.get(i).appLabel);
        return labels;
    }

    @Test
    public void foldersAreMadeFilledOpenedAndRenamed()
    {
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();
        int page = a.homePager.getCurrentItem();
        CustomHomeView view = a.getHomePageAt(page);
        // Each menu click adds one folder to the current page, tagged "folder0", "folder1" and so
        // on in order.
        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        FolderSerializable folders = SerializerTools.loadFolderSerializable(page, a.getOrientationString(true), a);
        assertEquals(2, folders.folders.size());
        assertNotNull(view.findViewWithTag("folder1"));

        // An app dragged onto the first folder goes into it and leaves the page.
        drawerMenu(a, "Notes", R.id.drawer_add_home);
        // Half an icon is added to the folder's saved top-left, so the drop lands on the centre of
        // the folder's icon.
        int half = Properties.homePageProp.iconSize / 2;
        dragTo(view, view.findViewWithTag(0), R.id.float_hold_bg, null,
                folders.folders.get(0).getxLocation(a) + half, folders.folders.get(0).getyLocation(a) + half);
        // Once the app is inside the folder it is removed from the page's saved apps.
        assertEquals(List.of(), labels(saved(a, page)));
        assertEquals(List.of("Notes"), folderApps(a, page, 0));

        // Centred mode opens FolderActivity; a tap there launches the app.
        icon(view, "folder0").performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), open.getComponent().getClassName());
        // The intent is replayed into a real FolderActivity, because the shadow only records it.
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, open).setup().get();
        android.widget.GridView grid = folder.findViewById(R.id.folder_holder_grid);
        idle();
        // The folder shows alone, without a window title.
        assertNull(folder.findViewById(androidx.appcompat.R.id.title));
        // The first grid item is Notes, the only app in the folder, so this click must start its
        // component.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(notes, shadowOf(a).getNextStartedActivity().getComponent());

        // Full-screen mode opens the popup: an app is added with its list and the label renamed.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("foldermode", "0").commit();
        Properties.updatePreferences(a);
        icon(view, "folder1").performClick();
        assertTrue(a.popup.isShowing());
        a.popup.getContentView().findViewById(R.id.folder_holder_add).performClick();
        dialogRow("Maps", R.id.drawer_folder_app_text).performClick();
        assertEquals(List.of("Maps"), folderApps(a, page, 1));
        EditText label = a.popup.getContentView().findViewById(R.id.folder_holder_label);
        // "Works" with the cursor after its fifth letter; the DEL key then leaves "Work".
        label.setText("Works");
        label.setSelection(5);
        label.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // The label is saved when the popup is dismissed, and the home page icon is redrawn with
        // it.
        a.popup.dismiss();
        idle();
        assertEquals("Work", SerializerTools.loadFolderSerializable(page, a.getOrientationString(true), a).folders.get(1).label);
        assertEquals("Work", ((TextView) view.findViewWithTag("folder1").findViewById(R.id.home_item_label)).getText().toString());
    }

    static void prefs(Object... keyValues)
    {
        // Values go into the default SharedPreferences, which is where the launcher reads its
        // settings.
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Arguments come as key, value pairs; an odd count runs past the end of the array, and a
        // value of any other type fails the String cast.
        for (int i = 0; i < keyValues.length; i += 2)
        {
            if (keyValues[i + 1] instanceof Integer)
                e.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
            else if (keyValues[i + 1] instanceof Boolean)
                e.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
            else
                e.putString((String) keyValues[i], (String) keyValues[i + 1]);
        }
        // commit, not apply, so the values are written before the next launch reads them.
        e.commit();
    }

    @Test
    public void pagesKeepTheirOwnItemsFollowTheTransformerAndHomeGoesToTheDefaultPage()
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        // Four home pages, page 2 as the default page, and page transformer option "1".
        prefs("homenumpages", 4, "defaultpage", 2, "homepagetransformation", "1");
        MainActivity a = Start.startLauncher();
        assertEquals(4, a.homePager.getAdapter().getCount());
        assertEquals(2, a.homePager.getCurrentItem());
        // Private fields are read by reflection: the home pager has a HomePagerAnimation and the
        // outer pager has no transformer.
        assertTrue(ReflectionHelpers.getField(a.homePager, "transformer") instanceof HomePagerAnimation);
        assertNull(ReflectionHelpers.getField(a.pager, "mPageTransformer"));

        // Notes goes to the default page, 2, which is current at launch; Maps then goes to page 3.
        drawerMenu(a, "Notes", R.id.drawer_add_home);
        a.homePager.setCurrentItem(3);
        drawerMenu(a, "Maps", R.id.drawer_add_home);
        assertEquals(List.of("Notes"), labels(saved(a, 2)));
        assertEquals(List.of("Maps"), labels(saved(a, 3)));
        MainActivity again = Start.startLauncher();
        // A fresh launcher shows each app on its own page, which shows the pages are stored
        // separately.
        assertEquals("Maps", ((TextView) again.getHomePageAt(3).findViewWithTag(0).findViewById(R.id.home_item_label)).getText().toString());
        assertNull(again.getHomePageAt(1).findViewWithTag(0));

        // HOME while in front: the primary page and the default home page; a default page past
        // the last one gives the last.
        again.pager.setCurrentItem(Properties.drawerLocation);
        again.homePager.setCurrentItem(0);
        // A HOME intent delivered while the launcher is already in front.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        again.onNewIntent(home);
        idle();
        assertEquals(Properties.primaryPage, again.pager.getCurrentItem());
        assertEquals(2, again.homePager.getCurrentItem());
        // A default page of 9 is past the last of the four pages, so the home pager stops at page
        // 3.
        prefs("defaultpage", 9);
        Properties.updatePreferences(again);
        again.onNewIntent(home);
        assertEquals(3, again.homePager.getCurrentItem());
    }

    @Test
    public void aNewItemTakesTheFirstFreeCellAndAFullPageStillPlacesIt()
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        Start.installApp("org.example.camera", "Camera");
        // Two columns and one row leave two cells in all.
        prefs("homecols", 2, "homerows", 1);
        MainActivity a = Start.startLauncher();
        int page = a.homePager.getCurrentItem();
        CustomHomeView view = a.getHomePageAt(page);
        drawerMenu(a, "Notes", R.id.drawer_add_home);
        drawerMenu(a, "Maps", R.id.drawer_add_home);
        shadowOf(a).clickMenuItem(R.id.menu_add_apps);
        // This click unticks Notes, freeing the first cell while Maps keeps the second.
        dialogRow("Notes").performClick();
        assertEquals(List.of("Maps"), labels(saved(a, page)));

        // The first cell is free again and the second is taken.
        int half = Properties.homePageProp.iconSize / 2;
        Rect first = view.getGridBounds()[0][0];
        Point free = new Point(first.centerX() - half, first.centerY() - half);
        // The position offered for a new item is the top-left of an icon centred in the first free
        // cell.
        assertEquals(free, LauncherHandler.getXYPositionToAddObject(a, -1));
        drawerMenu(a, "Camera", R.id.drawer_add_home);
        // Camera is appended to the list at index 1 but placed in the first cell, which had become
        // free.
        HomeSerializableApp camera = saved(a, page).apps.get(1);
        assertEquals(free, new Point(camera.getxLocation(a), camera.getyLocation(a)));

        // No cell is left: the app is still saved and shown.
        drawerMenu(a, "Notes", R.id.drawer_add_home);
        assertEquals(List.of("Maps", "Camera", "Notes"), labels(saved(a, page)));
        assertNotNull(view.findViewWithTag(2));
    }

    @Test
    public void aDropOnTheTrashDeletesAndReTagsTheFollowingAppsAndALockedDesktopRefusesTheDrag()
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        Start.installApp("org.example.camera", "Camera");
        MainActivity a = Start.startLauncher();
        int page = a.homePager.getCurrentItem();
        CustomHomeView view = a.getHomePageAt(page);
        for (String app : new String[] {"Notes", "Maps", "Camera"})
            drawerMenu(a, app, R.id.drawer_add_home);
        // The views are captured before the delete so their new tags can be checked afterwards.
        View maps = view.findViewWithTag(1);
        View camera = view.findViewWithTag(2);
        dragTo(view, view.findViewWithTag(0), R.id.trash_can, null, 0, 0);
        assertEquals(List.of("Maps", "Camera"), labels(saved(a, page)));
        // Deleting index 0 moves every later app down one index, and each view's tag follows its
        // index.
        assertEquals(0, maps.getTag());
        assertEquals(1, camera.getTag());
        assertEquals(SetupLayouts.ACTIONBAR_NORMAL, SetupLayouts.actionBarNum);

        // This intent switches the desktop lock on.
        a.onNewIntent(new Intent(ShortcutActivity.ACTION_LOCK_UNLOCK));
        assertTrue(Properties.controls.lockDesktop);
        // With the desktop locked, a long press opens no drag overlay; the editFolder popup shows
        // instead.
        maps.findViewById(R.id.home_item_icon).performLongClick();
        assertNull(view.findViewById(R.id.float_hold_bg));
        assertTrue(a.editFolder.isShowing());
        // A second intent switches the lock off again, so the static lockDesktop flag ends the
        // test unlocked.
        a.onNewIntent(new Intent(ShortcutActivity.ACTION_LOCK_UNLOCK));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsItsOwnPagesUnlessTheLayoutIsShared()
    {
        Start.installApp("org.example.notes", "Notes");
        // With homematchlayout off, landscape pages are stored under their own key.
        prefs("homematchlayout", false);
        MainActivity a = Start.startLauncher();
        assertEquals("LANDSCAPE", a.getOrientationString(true));
        drawerMenu(a, "Notes", R.id.drawer_add_home);
        int page = a.homePager.getCurrentItem();
        assertEquals(List.of("Notes"), labels(SerializerTools.loadHomeSerializable(page, "LANDSCAPE", a)));
        // Nothing was saved under the portrait key, so loading that page gives null.
        assertNull(SerializerTools.loadHomeSerializable(page, "PORTRAIT", a));

        prefs("homematchlayout", true);
        Properties.updatePreferences(a);
        // With homematchlayout on, the layout key reported by getOrientationString(true) is
        // "PORTRAIT", while getOrientationString(false) still gives the real orientation.
        assertEquals("PORTRAIT", a.getOrientationString(true));
        assertEquals("LANDSCAPE", a.getOrientationString(false));
    }

    @Test
    public void foldersAndShortcutsDragOnThePageToAnotherPageAndToTheTrash()
    {
        MainActivity a = Start.startLauncher();
        int page = a.homePager.getCurrentItem();
        CustomHomeView view = a.getHomePageAt(page);
        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        for (String name : new String[] {"Map", "Call"})
        {
            // Each result carries a name and a target intent, as the shortcut picker returns them;
            // they become "shortcut0" and "shortcut1".
            Intent created = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=" + name)));
            a.onActivityResult(ActivityIds.REQUEST_CREATE_SHORTCUT, android.app.Activity.RESULT_OK, created);
        }
        idle();
        Rect cell = view.getGridBounds()[3][4];
        int half = Properties.homePageProp.iconSize / 2;
        // The drop lands 2 pixels inside the cell's bottom-left corner, yet the folder still snaps
        // to the cell's centre.
        dragTo(view, view.findViewWithTag("folder1"), R.id.float_hold_bg, null, cell.left + 2, cell.bottom - 2);
        FolderSerializable folders = SerializerTools.loadFolderSerializable(page, a.getOrientationString(true), a);
        assertEquals(new Point(cell.centerX() - half, cell.centerY() - half),
                new Point(folders.folders.get(1).getxLocation(a), folders.folders.get(1).getyLocation(a)));
        dragTo(view, view.findViewWithTag("folder0"), R.id.trash_can, null, 0, 0);
        assertEquals(1, SerializerTools.loadFolderSerializable(page, a.getOrientationString(true), a).folders.size());
        // After folder0 is deleted, the remaining folder is drawn as "folder0" and no view is
        // tagged "folder1".
        assertNotNull(view.findViewWithTag("folder0"));
        assertNull(view.findViewWithTag("folder1"));

        dragTo(view, view.findViewWithTag("shortcut0"), 0, "i" + (page + 1), 0, 0);
        assertEquals("Map", saved(a, page + 1).shortcuts.get(0).label);
        // One of the two shortcuts stays on the first page.
        assertEquals(1, saved(a, page).shortcuts.size());
        // The pager followed the drop to the next page, so it is set back before the next drag.
        a.homePager.setCurrentItem(page);
        idle();
        dragTo(view, view.findViewWithTag("shortcut0"), R.id.trash_can, null, 0, 0);
        assertEquals(0, saved(a, page).shortcuts.size());
        assertEquals(SetupLayouts.ACTIONBAR_NORMAL, SetupLayouts.actionBarNum);
    }

    @Test
    public void aWidgetHeldDownMovesOnThePageAndGoesToTheTrash()
    {
        MainActivity a = Start.startLauncher();
        int page = a.homePager.getCurrentItem();
        CustomHomeView view = a.getHomePageAt(page);
        // A provider made up for the test; its initial layout is one of the launcher's own layouts
        // so the host can inflate it.
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new ComponentName("org.example.clock", "org.example.clock.Widget");
        info.minWidth = 200;
        info.minHeight = 120;
        info.initialLayout = R.layout.trash_bar;
        int id = MainActivity.appWidgetHost.allocateAppWidgetId();
        // The id is bound in the shadow manager so the launcher can read the provider info when
        // the result arrives.
        shadowOf(MainActivity.appWidgetManager).addBoundWidget(id, info);
        a.onActivityResult(ActivityIds.REQUEST_PICK_WIDGET_FROM_WIDGETPICKER, android.app.Activity.RESULT_OK,
                new Intent().putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        assertEquals(1, saved(a, page).widgets.size());

        ViewGroup widget = view.findViewWithTag("widget0");
        // A touch held for a second with no move or release is what starts a widget drag.
        widget.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View hold = view.findViewById(R.id.float_hold_bg);
        drag(hold, DragEvent.ACTION_DRAG_STARTED, 0, 0, widget);
        Rect cell = view.getGridBounds()[1][2];
        // The drop point is the widget's centre placed 2 pixels inside the cell, so the saved
        // top-left snaps to the cell's own top-left corner.
        drag(hold, DragEvent.ACTION_DROP, cell.left + widget.getWidth() / 2 + 2, cell.top + widget.getHeight() / 2 + 2, widget);
        drag(hold, DragEvent.ACTION_DRAG_ENDED, 0, 0, widget);
        assertEquals(new Point(cell.left, cell.top), new Point(saved(a, page).widgets.get(0).getxLocation(a), saved(a, page).widgets.get(0).getyLocation(a)));

        // A second hold opens a new overlay, so the hold view is looked up again.
        widget.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        hold = view.findViewById(R.id.float_hold_bg);
        drag(hold, DragEvent.ACTION_DRAG_STARTED, 0, 0, widget);
        View trash = a.actionBar.getCustomView().findViewById(R.id.trash_can);
        drag(trash, DragEvent.ACTION_DRAG_STARTED, 0, 0, widget);
        drag(trash, DragEvent.ACTION_DROP, 0, 0, widget);
        drag(trash, DragEvent.ACTION_DRAG_ENDED, 0, 0, widget);
        drag(hold, DragEvent.ACTION_DRAG_ENDED, 0, 0, widget);
        assertEquals(0, saved(a, page).widgets.size());
        assertNull(view.findViewWithTag("widget0"));
    }

    /** The app's long-press bar in the open folder popup, for the grid item at pos. */
    static View folderItemBar(MainActivity a, int pos)
    {
        // Drains the looper first so the popup's grid has created its child views.
        android.widget.GridView grid = a.popup.getContentView().findViewById(R.id.folder_holder_grid);
        idle();
        // The long-click listener is called directly on the item, which shows that app's bar with
        // its menu and delete buttons.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
        return a.popup.getContentView().findViewById(R.id.folder_bar);
    }

    @Test
    public void anAppInAFolderMovesToHomeOrIsRemovedAndTheFolderIconFollows()
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        Start.installApp("org.example.camera", "Camera");
        // Folder mode "1" opens folders in the popup, and unread support turns on badges.
        prefs("foldermode", "1", "unreadsupport", true);
        MainActivity a = Start.startLauncher();
        int page = a.homePager.getCurrentItem();
        CustomHomeView view = a.getHomePageAt(page);
        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        icon(view, "folder0").performClick();
        a.popup.getContentView().findViewById(R.id.folder_holder_add).performClick();
        for (String app : new String[] {"Notes", "Maps", "Camera"})
            dialogRow(app, R.id.drawer_folder_app_text).performClick();
        // The add-apps dialog stays open after its clicks and is closed before the popup is
        // checked.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertEquals(List.of("Notes", "Maps", "Camera"), folderApps(a, page, 0));
        // With the default colours the popup's labels stand out from its background.
        int background = ((android.graphics.drawable.ColorDrawable) a.popup.getContentView().findViewById(R.id.folder_holder_layout).getBackground()).getColor();
        TextView label = ((android.widget.GridView) a.popup.getContentView().findViewById(R.id.folder_holder_grid)).getChildAt(0).findViewById(R.id.icon_text);
        // The alpha byte is forced to opaque because calculateContrast needs an opaque background;
        // 4.5 is the WCAG minimum contrast for normal text.
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(label.getCurrentTextColor(), background | 0xff000000) >= 4.5);
        // The folder's badge adds up its apps' unread counts.
        for (String app : new String[] {"notes", "camera"})
            a.sendBroadcast(new Intent(RecieverService.BADGE_COUNT_UPDATE).putExtra("badge_count", app.length())
                    .putExtra("badge_count_package_name", "org.example." + app).putExtra("badge_count_class_name", "org.example." + app + ".Main"));
        idle();
        // The folder badge shows 5 plus 6, that is 11.
        assertEquals("11", ((TextView) view.findViewWithTag("folder0").findViewById(R.id.badge)).getText().toString());
        // Kept so the test can later show that this icon was replaced rather than changed in
        // place.
        View full = view.findViewWithTag("folder0");

        // Its sheet moves Maps to the page.
        folderItemBar(a, 1).findViewById(R.id.menu_iv).performClick();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The sheet's grid id is looked up by name in the runtime resources instead of through the
        // R class.
        android.widget.GridView items = sheet.findViewById(sheet.getContext().getResources().getIdentifier("bottom_sheet_gridview", "id", sheet.getContext().getPackageName()));
        // The sheet's items are MenuItems; only the one with the moveToHome id is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.moveToHome)
                items.performItemClick(null, i, i);
        idle();
        assertEquals(List.of("Maps"), labels(saved(a, page)));
        assertEquals(List.of("Notes", "Camera"), folderApps(a, page, 0));

        // The bar's delete takes Notes out.
        folderItemBar(a, 0).findViewById(R.id.delete_iv).performClick();
        idle();
        assertEquals(List.of("Camera"), folderApps(a, page, 0));
        a.popup.dismiss();
        idle();
        // The page shows one new folder icon, drawn from what is saved.
        assertNull(full.getParent());
        // Only Camera is left inside, so the badge falls to 6.
        assertEquals("6", ((TextView) view.findViewWithTag("folder0").findViewById(R.id.badge)).getText().toString());
    }

    static int cornerAlpha(View folder)
    {
        // The icon's bitmap is sampled one eighth of the way in from the top-left corner.
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) folder.findViewById(R.id.home_item_icon)).getDrawable()).getBitmap();
        // Alpha 0 means that corner is empty, as with a circle; anything above 0 means a shape
        // that fills the corner.
        return android.graphics.Color.alpha(b.getPixel(b.getWidth() / 8, b.getHeight() / 8));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aNewFolderStyleFromTheSettingsRedrawsTheFoldersOnTheHomePage()
    {
        MainActivity a = Start.startLauncher();
        CustomHomeView view = a.getHomePageAt(a.homePager.getCurrentItem());
        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        shadowOf(a).clickMenuItem(R.id.menu_new_folder);
        idle();
        assertEquals(0, cornerAlpha(view.findViewWithTag("folder0"))); // a circle leaves the corner empty
        View before = view.findViewWithTag("folder1");

        // The settings' folder style dialog: the square style, OK, and back to the launcher.
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        // The settings activity is built from the intent the launcher started for a result.
        SettingsV2 s = Robolectric.buildActivity(SettingsV2.class, opened.intent).setup().get();
        SettingsTest.click(s, "folderstyle");
        // Page 1 of the dialog's ViewPager is the square style, as the comment above says.
        SettingsTest.views(SettingsTest.dialog().getWindow().getDecorView(), androidx.viewpager.widget.ViewPager.class).get(0).setCurrentItem(1);
        SettingsTest.ok(SettingsTest.dialog());
        s.finish();
        // The launcher receives the settings result, which is what makes it reload the folder
        // style.
        shadowOf(a).receiveResult(opened.intent, android.app.Activity.RESULT_OK, shadowOf(s).getResultIntent());
        idle();

        assertEquals(1, Properties.folderProp.folderStyle);
        // The old folder view is gone, so the folders were redrawn as new views.
        assertNull(before.getParent());
        assertTrue(cornerAlpha(view.findViewWithTag("folder0")) > 0);
        assertTrue(cornerAlpha(view.findViewWithTag("folder1")) > 0);
    }

    @Test
    public void theHomePagesStartBelowTheBarUnlessItHidesOnHome()
    {
        MainActivity a = Start.startLauncher();
        idle();
        int[] page = new int[2];
        a.getHomePageAt(a.homePager.getCurrentItem()).getLocationOnScreen(page);
        int[] bar = new int[2];
        a.toolbar.getLocationOnScreen(bar);
        // By default the page starts exactly where the toolbar ends on screen.
        assertEquals(bar[1] + a.toolbar.getHeight(), page[1]);

        prefs("hidesearchbarhome", true);
        a = Start.startLauncher();
        idle();
        a.getHomePageAt(a.homePager.getCurrentItem()).getLocationOnScreen(page);
        assertTrue(a.actionBarControls.isHidden());
        // With the bar hidden on home, the page starts at the top and fills the outer pager's full
        // height.
        assertEquals(0, page[1]);
        assertEquals(a.pager.getHeight(), a.getHomePageAt(a.homePager.getCurrentItem()).getHeight());
    }

    @Test
    public void sidewaysSwipesFromEveryHomePageReachTheOtherScreensAndUpDownOnesTurnTheHomePages()
    {
        MainActivity a = Start.startLauncher();
        // The change happens without animation, so it takes effect at once, before the fling.
        a.homePager.setCurrentItem(0, false);
        SidebarEventsThemesTest.fling(a.pager, 300, 20);
        // From home page 0 this sideways fling reaches the browser screen.
        assertEquals(Properties.browserLocation, a.pager.getCurrentItem());

        a.pager.setCurrentItem(Properties.homeLocation, false);
        a.homePager.setCurrentItem(1, false);
        // From home page 1 the fling in the other direction reaches the drawer, so both sides work
        // from any home page.
        SidebarEventsThemesTest.fling(a.pager, 20, 300);
        assertEquals(Properties.drawerLocation, a.pager.getCurrentItem());

        a.pager.setCurrentItem(Properties.homeLocation, false);
        // The vertical fling keeps the outer pager on home and turns the home pager from page 1,
        // still current, to page 2.
        SidebarEventsThemesTest.fling(a.pager, 160, 400, 160, 100);
        assertEquals(Properties.homeLocation, a.pager.getCurrentItem());
        assertEquals(2, a.homePager.getCurrentItem());
    }
}
