/*
 * Drives the running launcher as a user would, under Robolectric. Each test registers fake apps,
 * widget providers, shortcut creators or an icon pack with the shadow package and widget managers,
 * then starts MainActivity through Start.startLauncher. It then clicks menus, dialog items and
 * popups, and sends drags and touches. Activities the launcher starts for a result are taken from
 * the shadow activity and answered through receiveResult or callOnActivityResult, and the main
 * looper is idled so posted work runs before each check. Checks read both the live views, found by
 * tags such as "widget0", and the page reloaded from storage, and several tests start the launcher
 * again to see the state come back.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;
import com.canhub.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;
import tools.Tools;

/** Editing an icon or label, widgets and shortcuts, from the running launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditWidgetShortcutTest
{
    /** Runtime state that a new MainActivity keeps from an earlier test's launcher. */
    @Before
    public void resetRuntimeState()
    {
        // These are static fields, so without this reset a value set by an earlier test (for
        // example the locked desktop left by the locked long-press test) would carry into the next
        // launcher.
        MainActivity.horizontalPagerIdle = true;
        Properties.controls.lockDesktop = false;
    }

    static void idle()
    {
        // Runs every task already due on the main looper without moving its clock; work posted
        // with a delay needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowActivity.IntentForResult next(Activity activity)
    {
        // Takes the oldest activity started for a result off the shadow's queue, or null when
        // there is none; the quick-actions test relies on that null.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Delivers what the started activity answered to the activity that started it. */
    static void returnResult(Activity activity, Intent request, Activity started)
    {
        // The started activity must already have called setResult or finish, and request must be
        // the same Intent the shadow recorded, or the launcher never sees the answer.
        shadowOf(activity).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    static void idleFor(long ms)
    {
        // Moves the looper clock forward by ms and runs what falls due in that span, such as
        // long-press timeouts and delayed layout work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View up(View v, Predicate<View> match)
    {
        // match must hold for v or one of its ancestors; otherwise the walk runs past the root and
        // throws, which ends the test.
        while (!match.test(v))
            v = (View) v.getParent();
        return v;
    }

    static View drawerRow(MainActivity activity, String label)
    {
        // A drawer row is the nearest ancestor of the label's TextView whose tag is an Integer; if
        // the label is not shown, withText gives null and the walk throws.
        return up(withText(activity.drawerView, label), v -> v.getTag() instanceof Integer);
    }

    static void clickDialogItem(int item)
    {
        // Picks by position in the latest AlertDialog's list, so item 0 is whatever the launcher
        // puts first, for example the gallery choice in newIconFromGallery.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
    }

    static void clickMenuItem(MenuItem item)
    {
        // Calls the latest popup menu's listener directly with the item, so the item should come
        // from that same menu through popupMenu().
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    static Menu popupMenu()
    {
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    static int hostedId(MainActivity activity, int index)
    {
        // The view tagged for a widget wraps the AppWidgetHostView as its first child; the id read
        // here is the one the host bound.
        return ((AppWidgetHostView) ((ViewGroup) widgetView(activity, index)).getChildAt(0)).getAppWidgetId();
    }

    /** Puts the drawer app with this label on the current home page, as the drawer menu does. */
    static void addToHome(MainActivity activity, String label)
    {
        // There is no break, so with two apps of the same label the last one wins; with none,
        // pacPicked keeps whatever an earlier call left.
        for (Pac p : MainActivity.pacs)
            if (p.getCustomLabel().equals(label))
                MainActivity.pacPicked = p;
        // The add acts on the launcher's picked app set just above; idle runs what it posted
        // before callers read the page.
        LauncherHandler.popupAddToHome(activity);
        idle();
    }

    static CustomHomeView home(MainActivity activity)
    {
        // Adds, drops and reads all go to the page the home pager shows now, so a test that pages
        // away must come back first.
        return activity.getHomePageAt(activity.homePager.getCurrentItem());
    }

    static HomeSerializable saved(MainActivity activity)
    {
        // Reads the stored page for the current page and orientation rather than the views;
        // widgetCount treats a null result as a page with no widgets.
        return SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
    }

    static View editPopup()
    {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails at once when the expected edit popup did not open, rather than later on a null
        // content view.
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** The popup's menu, "Rename", the new text typed and OK. */
    static void rename(View popup, String text)
    {
        // The menu's item 0 is taken as rename; the dialog's EditText is found by searching its
        // window rather than by id.
        popup.findViewById(R.id.app_edit_menu).performClick();
        clickMenuItem(popupMenu().getItem(0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        input.setText(text);
        // The positive button applies the text, and idle lets the label change and the save finish
        // before callers assert.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void waitFor(BooleanSupplier done)
    {
        // Polls for at most 20 seconds of real time; each pass moves the looper 20 ms and sleeps
        // 10 ms so work on other threads, such as the widget list loading, can post back. Running
        // out of time or an interrupt both end in the assertion below, which fails unless the
        // condition now holds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            idleFor(20);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
        assertTrue(done.getAsBoolean());
    }

    static View withText(View v, String text)
    {
        // Depth-first search for the first TextView whose whole text equals text; a partial match
        // does not count, and the result is null when none is found.
        return find(v, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString()));
    }

    /** A widget provider of an installed app; with a configure activity when asked. */
    static AppWidgetProviderInfo provider(String pkg, String label, int width, int height, boolean configure)
    {
        // The widget's owning package must be installed, since the launcher shows and binds
        // widgets of installed apps.
        Start.installApp(pkg, label);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".Widget");
        // The label gets " widget" added, which gives the row text pickWidget looks for, such as
        // "Clock widget"; minWidth 200 comes back as the placed view's width.
        info.label = label + " widget";
        info.minWidth = width;
        info.minHeight = height;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.applicationInfo = new ApplicationInfo();
        // Only a provider with a configure component makes the launcher wait for
        // REQUEST_CREATE_APPWIDGET before placing it, as the Weather widget does while the Clock
        // widget is placed at once.
        if (configure)
            info.configure = new ComponentName(pkg, pkg + ".Configure");
        // Registering with the shadow manager makes the provider appear among the installed
        // providers that the widget list shows.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(info);
        return info;
    }

    /** A host that records the ids the launcher frees. */
    static List<Integer> recordFreedIds()
    {
        List<Integer> freed = new ArrayList<>();
        // Replacing the static host means pickWidget's id allocation and the launcher's frees go
        // through this object; super still runs, so the host frees the id as usual.
        MainActivity.appWidgetHost = new AppWidgetHost(RecieverService.getActivity(), ActivityIds.APPWIDGET_HOST_ID)
        {
            @Override
            public void deleteAppWidgetId(int id)
            {
                freed.add(id);
                super.deleteAppWidgetId(id);
            }
        };
        return freed;
    }

    /** The options menu's "Add widget", then the row with this label in WidgetSelectActivity (null: back). */
    static WidgetSelectActivity pickWidget(MainActivity activity, String label, int id)
    {
        // The next allocateAppWidgetId returns id, so each test knows the id the picked widget
        // gets, for example 11 for the clock.
        shadowOf(MainActivity.appWidgetHost).setAppWidgetIdToAllocate(id);
        shadowOf(activity).clickMenuItem(R.id.menu_add_widget);
        ShadowActivity.IntentForResult request = next(activity);
        assertEquals(ActivityIds.REQUEST_PICK_WIDGET_FROM_WIDGETPICKER, request.requestCode);
        Intent start = request.intent;
        // The launcher's own start intent opens the list, and setup runs it through create, start
        // and resume.
        WidgetSelectActivity select = Robolectric.buildActivity(WidgetSelectActivity.class, start).setup().get();
        // The list may fill after setup, so this waits until the RecyclerView is attached and has
        // laid out at least one row.
        waitFor(() -> select.widgetListView.getParent() != null && select.widgetListView.getChildCount() > 0);
        if (label != null)
        {
            View row = withText(select.widgetListView, label);
            // A RecyclerView only inflates rows on screen, so each position is scrolled to until
            // the label shows, at most once per item; a label never found leaves row null and up
            // throws.
            for (int i = 0; row == null && i < select.adapter.getItemCount(); i++)
            {
                select.widgetListView.scrollToPosition(i);
                idleFor(50);
                row = withText(select.widgetListView, label);
            }
            // A widget row is tagged with its AppWidgetProviderInfo and a shortcut-creator row
            // with a ResolveInfo, which is how "Launcher actions" is picked in the shortcuts test.
            up(row, v -> v.getTag() instanceof AppWidgetProviderInfo || v.getTag() instanceof ResolveInfo).performClick();
        }
        else
            select.finish();
        // The answer goes back under the launcher's original start intent so it reaches the
        // matching request.
        returnResult(activity, start, select);
        idle();
        return select;
    }

    /** An icon pack's resources: drawable.xml names two framework icons, a number and a missing one. */
    static class PackResources extends Resources
    {
        PackResources(Resources base)
        {
            // Built on the app's own assets, metrics and configuration, so names resolved below
            // come from the framework's resources.
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String type, String pkg)
        {
            // Only the xml resource named "drawable" has an id; any other xml name gives 0,
            // meaning not found. Every other type is looked up in the "android" package whatever
            // pkg was asked, so an entry resolves only when the framework has a resource of that
            // name.
            if (type.equals("xml"))
                return name.equals("drawable") ? 0x7f7f0001 : 0;
            return super.getIdentifier(name, type, "android");
        }

        @Override
        public XmlResourceParser getXml(int id)
        {
            try
            {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // Four entries are listed; the icon pack test expects the pack's title to count
                // only two of them.
                parser.setInput(new StringReader("<resources><item drawable=\"ic_menu_search\"/><item drawable=\"ic_menu_camera\"/>"
                        + "<item drawable=\"123\"/><item drawable=\"no_such_icon\"/></resources>"));
                // Wraps the plain pull parser as an XmlResourceParser: each call is forwarded by
                // method to the parser, except close, which does nothing and returns null.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmlResourceParser.class},
                        (proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(parser, args));
            }
            catch (Exception e)
            {
                // The parser factory throws checked exceptions, which getXml cannot declare, so
                // they are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    static void installIconPack(String pkg, String label)
    {
        ComponentName main = Start.installApp(pkg, label);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // An activity that answers ACTION_MAIN with this category is what marks the package as an
        // icon pack to queries for it.
        filter.addCategory("com.anddoes.launcher.THEME");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        // The shadow package manager hands out PackResources when resources for pkg are asked for,
        // so the pack's drawable.xml and icons come from it.
        ShadowPackageManager.resources.put(pkg, new PackResources(RuntimeEnvironment.getApplication().getResources()));
    }

    /** A long press on the drawer app with this label and "Edit" in its menu; returns the edit popup. */
    static View editFromDrawer(MainActivity activity, String label)
    {
        // The drawer page is shown and given 100 ms so its rows are laid out before drawerRow
        // searches them.
        activity.pager.setCurrentItem(Properties.drawerLocation);
        idleFor(100);
        drawerRow(activity, label).performLongClick();
        clickMenuItem(popupMenu().findItem(R.id.drawer_edit));
        return editPopup();
    }

    static Pac pac(String name)
    {
        // Matches the package name, not the label, so it still finds an app after a rename; null
        // when the package is not in the list.
        for (Pac p : MainActivity.pacs)
            if (p.name.equals(name))
                return p;
        return null;
    }

    /** An installed app with an activity that creates shortcuts. */
    static ComponentName shortcutCreator(String pkg, String label)
    {
        Start.installApp(pkg, label);
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Create";
        // The creator is listed under this label, for example "Contacts shortcut".
        info.nonLocalizedLabel = label + " shortcut";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Exported, and with an ACTION_CREATE_SHORTCUT filter below, so it is found as a shortcut
        // creator and the launcher may start it.
        info.exported = true;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addOrUpdateActivity(info);
        ComponentName component = new ComponentName(pkg, info.name);
        packages.addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        return component;
    }

    static Intent created(Intent target, String name, int colour)
    {
        // A 48 by 48 bitmap filled with one colour, so centre() on the shown icon tells which
        // shortcut it came from.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(colour);
        // Holds the target intent, name and bitmap icon that a creator returns; the shortcuts test
        // also sends the same extras as an install broadcast.
        return new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
    }

    static View shortcutView(MainActivity activity, int index)
    {
        // Shortcuts are tagged "shortcut" plus their index in the order added, so the first one
        // added is "shortcut0".
        return home(activity).findViewWithTag("shortcut" + index);
    }

    static String label(View item)
    {
        // Any home item's label sits in the TextView with id home_item_label.
        return ((TextView) item.findViewById(R.id.home_item_label)).getText().toString();
    }

    /** Holds a finger on the view until the long press fires. */
    static void longPress(View v)
    {
        // Only ACTION_DOWN is sent, so the finger stays down; a second of looper time is past the
        // platform's long-press timeout, so the view's long press fires.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(1000);
    }

    static void drag(View target, int action, float x, float y, View dragged)
    {
        // The dragged view rides as the event's local state, as it would from startDragAndDrop, so
        // the target can tell what is being moved.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(dragged).build());
        idle();
    }

    static void touch(View handle, int action, float rawX, float rawY)
    {
        // MotionEvent.obtain sets x and y; with no offset applied, getRawX and getRawY return the
        // same values.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rawX, rawY, 0));
    }

    static int widgetCount(MainActivity activity)
    {
        HomeSerializable page = saved(activity);
        // Gives 0 both when the page was never saved and when it has no widget list.
        return page == null || page.widgets == null ? 0 : page.widgets.size();
    }

    static View widgetView(MainActivity activity, int index)
    {
        // Widgets are tagged by index, so after a delete the next widget moves down to the freed
        // index, as the move test checks.
        return home(activity).findViewWithTag("widget" + index);
    }

    static View find(View v, Predicate<View> match)
    {
        // Pre-order depth-first search: v itself is tested first, then each child subtree in
        // order, and the first match wins.
        if (match.test(v))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null)
                return found;
        }
        return null;
    }

    static Uri imageFile(MainActivity activity, String name, int colour) throws Exception
    {
        // A 64 by 64 square of one colour saved as PNG in the cache; a second call with the same
        // name writes over the file.
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        File f = new File(activity.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(f))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    static int centre(Drawable d)
    {
        Bitmap b = Tools.drawableToBitmap(d);
        // Samples the middle pixel of the drawable drawn to a bitmap, at (32, 32) for a 64 by 64
        // icon, so a solid test colour is read back exactly.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The edit popup's icon button, "Gallery", the picked image and the cropper's result. */
    static void newIconFromGallery(MainActivity activity, View popup, Uri image)
    {
        popup.findViewById(R.id.app_edit_icon).performClick();
        // Item 0 of the icon dialog is the gallery, which must start an ACTION_PICK.
        clickDialogItem(0);
        Intent pick = next(activity).intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // After a picked image the launcher starts the cropper, so the second started activity
        // must be its activity.
        Intent crop = next(activity).intent;
        assertEquals("com.canhub.cropper.CropImageActivity", crop.getComponent().getClassName());
        // Both image Uris point at the picked file and the rectangles cover the whole 64 by 64
        // image, so the icon the launcher keeps is the same solid square.
        CropImage.ActivityResult result = new CropImage.ActivityResult(image, image, null, new float[8], new Rect(0, 0, 64, 64), 0, new Rect(0, 0, 64, 64), 1);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        idle();
    }

    @Test
    public void aLockedLongPressEditsAHomeAppsLabelAndIcon() throws Exception
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        MainActivity activity = Start.startLauncher();
        addToHome(activity, "Notes");
        addToHome(activity, "Maps");
        // From here on the desktop is locked; the long press below must still open the edit popup.
        Properties.controls.lockDesktop = true;

        // Apps added to a page are tagged 0, 1 and so on in the order added, so tag 1 is Maps.
        View maps = home(activity).findViewWithTag(1);
        maps.findViewById(R.id.home_item_icon).performLongClick();
        View popup = editPopup();
        rename(popup, "My maps");
        assertEquals("My maps", ((TextView) maps.findViewById(R.id.home_item_label)).getText().toString());
        assertEquals("My maps", saved(activity).apps.get(1).appLabel);
        // Only the item that was renamed changes; Notes at index 0 keeps its label.
        assertEquals("Notes", saved(activity).apps.get(0).appLabel);

        // A gallery left without a pick leaves the icon as it was.
        popup.findViewById(R.id.app_edit_icon).performClick();
        clickDialogItem(0);
        // A cancelled gallery pick with no data only shows the failure toast; nothing is saved for
        // the icon.
        shadowOf(activity).receiveResult(next(activity).intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertNull(saved(activity).apps.get(1).customIconLocation);

        newIconFromGallery(activity, popup, imageFile(activity, "red", Color.RED));
        assertEquals(Color.RED, centre(((ImageView) maps.findViewById(R.id.home_item_icon)).getDrawable()));
        assertNotNull(saved(activity).apps.get(1).customIconLocation);
        // The new icon is stored for Maps alone; Notes still has no custom icon file.
        assertNull(saved(activity).apps.get(0).customIconLocation);

        // A restart shows the new icon and label.
        activity = Start.startLauncher();
        View again = home(activity).findViewWithTag(1);
        idle();
        assertEquals("My maps", ((TextView) again.findViewById(R.id.home_item_label)).getText().toString());
        // The icon is read back through the saved item, so the stored file itself must hold the
        // red square.
        assertEquals(Color.RED, centre(saved(activity).apps.get(1).getIcon(activity)));
    }

    @Test
    public void widgetsArePickedBoundConfiguredPlacedAndComeBackAfterARestart()
    {
        provider("org.example.clock", "Clock", 200, 100, false);
        provider("org.example.weather", "Weather", 150, 150, true);
        MainActivity activity = Start.startLauncher();
        // With binding allowed, the launcher binds the picked widget without asking the user,
        // unlike the refused-bind test.
        shadowOf(AppWidgetManager.getInstance(activity)).setAllowedToBindAppWidgets(true);

        // Back out of the list: the page stays as it was.
        int children = home(activity).getChildCount();
        // Id 7 is handed out but the list is left; no view is added and the page stores no widget.
        pickWidget(activity, null, 7);
        assertEquals(children, home(activity).getChildCount());
        assertEquals(0, widgetCount(activity));

        pickWidget(activity, "Clock widget", 11);
        HomeSerializable page = saved(activity);
        assertEquals(1, page.widgets.size());
        // The same id handed to pickWidget above; the weather widget then gets 12, that is clock +
        // 1.
        int clock = 11;
        assertEquals(clock, page.widgets.get(0).appWidgetId);
        assertEquals(clock, hostedId(activity, 0));
        // Without snapping the placed width is the provider's minWidth of 200 px.
        assertEquals(200, widgetView(activity, 0).getLayoutParams().width);

        // The weather widget waits for its configure screen, then takes a free spot.
        pickWidget(activity, "Weather widget", 12);
        // The weather widget has a configure component, so nothing is added until the configure
        // result comes in.
        assertEquals(1, widgetCount(activity));
        // Stands for the configure screen returning OK; its extra names the id allocated for the
        // weather widget, 12.
        shadowOf(activity).callOnActivityResult(ActivityIds.REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, clock + 1));
        idle();
        page = saved(activity);
        assertEquals(2, page.widgets.size());
        assertEquals(clock + 1, page.widgets.get(1).appWidgetId);
        assertNotNull(widgetView(activity, 1));
        // The two widgets must not share the same top-left position on the page.
        assertFalse(page.widgets.get(0).getxLocation(activity) == page.widgets.get(1).getxLocation(activity)
                && page.widgets.get(0).getyLocation(activity) == page.widgets.get(1).getyLocation(activity));

        // After a restart each saved widget is hosted again with its own id, in the saved order.
        activity = Start.startLauncher();
        assertEquals(clock, hostedId(activity, 0));
        assertEquals(clock + 1, hostedId(activity, 1));
    }

    @Test
    public void aWidgetIsMovedResizedWithItsHandleAndDeletedWhichFreesItsId()
    {
        provider("org.example.clock", "Clock", 200, 100, false);
        provider("org.example.weather", "Weather", 150, 150, false);
        MainActivity activity = Start.startLauncher();
        shadowOf(AppWidgetManager.getInstance(activity)).setAllowedToBindAppWidgets(true);
        pickWidget(activity, "Clock widget", 11);
        pickWidget(activity, "Weather widget", 12);
        // Recording starts after both widgets are placed, so only the delete below can add to the
        // list.
        List<Integer> freed = recordFreedIds();
        idleFor(100);

        // Move: a long press, then a drop near the bottom of the page.
        View clock = widgetView(activity, 0);
        // The position before the move, to show the drop changed it.
        int x = saved(activity).widgets.get(0).getxLocation(activity), y = saved(activity).widgets.get(0).getyLocation(activity);
        longPress(clock);
        // After the long press the page shows a hold layer that takes the drag events.
        View hold = home(activity).findViewById(R.id.float_hold_bg);
        drag(hold, DragEvent.ACTION_DRAG_STARTED, 0, 0, clock);
        // While dragged, the widget's own view is hidden.
        assertEquals(View.INVISIBLE, clock.getVisibility());
        // Dropped at the middle of the layer's width, 60 px above its bottom edge.
        drag(hold, DragEvent.ACTION_DROP, hold.getWidth() / 2f, hold.getHeight() - 60, clock);
        drag(hold, DragEvent.ACTION_DRAG_ENDED, 0, 0, clock);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clock.getLayoutParams();
        // The view's margins and the stored position must agree after the drop.
        assertEquals(params.leftMargin, saved(activity).widgets.get(0).getxLocation(activity));
        assertEquals(params.topMargin, saved(activity).widgets.get(0).getyLocation(activity));
        assertTrue(params.leftMargin != x || params.topMargin != y);
        assertEquals(View.VISIBLE, clock.getVisibility());
        // The hold layer is gone once the drag ends.
        assertNull(home(activity).findViewById(R.id.float_hold_bg));

        // Resize: the frame's right handle pulled to the right.
        idleFor(100);
        // After the move the resize frame with its handles is shown around the widget.
        View frame = home(activity).findViewById(R.id.widget_resizer_layout);
        View right = frame.findViewById(R.id.widget_handel_right);
        int width = clock.getLayoutParams().width;
        // The finger goes down at the frame's right edge (left plus the widget's width) and lifts
        // 60 px further right.
        touch(right, MotionEvent.ACTION_DOWN, frame.getX() + width, frame.getY());
        touch(right, MotionEvent.ACTION_MOVE, frame.getX() + width + 60, frame.getY());
        touch(right, MotionEvent.ACTION_UP, frame.getX() + width + 60, frame.getY());
        idle();
        assertTrue(clock.getLayoutParams().width > width);
        // The stored width follows the new view width.
        assertEquals(clock.getLayoutParams().width, saved(activity).widgets.get(0).getWH(activity, null).x);

        // Delete: a drop on the trash frees the id; the other widget takes index 0.
        longPress(clock);
        hold = home(activity).findViewById(R.id.float_hold_bg);
        drag(hold, DragEvent.ACTION_DRAG_STARTED, 0, 0, clock);
        // The trash is inside the hold layer when it has one there, and otherwise in the action
        // bar's custom view.
        View trash = hold.findViewById(R.id.trash_icon) != null ? hold.findViewById(R.id.trash_icon)
                : activity.actionBar.getCustomView().findViewById(R.id.trash_can);
        drag(trash, DragEvent.ACTION_DROP, 1, 1, clock);
        drag(hold, DragEvent.ACTION_DRAG_ENDED, 0, 0, clock);
        assertEquals(1, widgetCount(activity));
        assertEquals(12, saved(activity).widgets.get(0).appWidgetId);
        // Only the deleted widget's id, 11, is freed, and only once.
        assertEquals(java.util.Collections.singletonList(11), freed);
        assertNull(clock.getParent());
        // The weather widget, id 12, now sits at index 0.
        assertEquals(12, hostedId(activity, 0));
    }

    @Test
    public void shortcutsComeFromACreatorTheLaunchersActionsTheInstallBroadcastAndAPinRequestAndATapRunsThem()
    {
        ComponentName creator = shortcutCreator("org.example.contacts", "Contacts");
        MainActivity activity = Start.startLauncher();

        // Another app's creator, chosen in the system's activity picker.
        shadowOf(activity).clickMenuItem(R.id.menu_add_shortcut);
        ShadowActivity.IntentForResult pick = next(activity);
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(creator));
        // The launcher then starts that creator for REQUEST_CREATE_SHORTCUT.
        ShadowActivity.IntentForResult create = next(activity);
        assertEquals(creator, create.intent.getComponent());
        assertEquals(ActivityIds.REQUEST_CREATE_SHORTCUT, create.requestCode);

        // A result without the shortcut's intent adds nothing.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Broken"));
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertNull(shortcutView(activity, 0));

        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1"));
        // The same request answered again, this time with a full result.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, created(call, "Mum", Color.BLUE));
        idle();
        assertEquals("Mum", label(shortcutView(activity, 0)));
        assertEquals("Mum", saved(activity).shortcuts.get(0).label);
        ImageView icon = shortcutView(activity, 0).findViewById(R.id.home_item_icon);
        // The icon is set some time after the label, so it is waited for.
        waitFor(() -> icon.getDrawable() != null);
        assertEquals(Color.BLUE, centre(icon.getDrawable()));

        // The launcher's own actions, from the shortcut row of the widget list.
        pickWidget(activity, "Launcher actions", 0);
        ShadowActivity.IntentForResult actions = next(activity);
        assertEquals(ShortcutActivity.class.getName(), actions.intent.getComponent().getClassName());
        ShortcutActivity list = Robolectric.buildActivity(ShortcutActivity.class, actions.intent).setup().get();
        // Row 1 of the actions list makes the drawer shortcut, labelled with the lucidactiondrawer
        // string.
        shadowOf(list.getListView()).performItemClick(1);
        returnResult(activity, actions.intent, list);
        idle();
        assertEquals(activity.getString(R.string.lucidactiondrawer), label(shortcutView(activity, 1)));

        // Another app asks to install one.
        activity.sendBroadcast(created(new Intent(Intent.ACTION_DIAL), "Dial", Color.GREEN).setAction("com.android.launcher.action.INSTALL_SHORTCUT"));
        idle();
        assertEquals("Dial", label(shortcutView(activity, 2)));
        // Three shortcuts are stored now: the creator's, the action and the broadcast's.
        assertEquals(3, saved(activity).shortcuts.size());

        // An app pins one of its shortcuts; the launcher accepts it.
        ShortcutInfo info = new ShortcutInfo.Builder(activity, "compose").setShortLabel("Compose")
                .setIntent(new Intent(Intent.ACTION_SENDTO)).build();
        boolean[] accepted = {false};
        // The request wraps a stub binder: it reports itself valid, records that accept was called
        // and hands over the shortcut.
        LauncherApps.PinItemRequest request = new LauncherApps.PinItemRequest(new IPinItemRequest.Stub()
        {
            public boolean isValid() { return true; }
            public boolean accept(Bundle options) { return accepted[0] = true; }
            public ShortcutInfo getShortcutInfo() { return info; }
            public AppWidgetProviderInfo getAppWidgetProviderInfo() { return null; }
            public Bundle getExtras() { return null; }
        }, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT);
        // The launcher receives the pin request as a new intent, as the system delivers it.
        activity.onNewIntent(new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request));
        idle();
        assertTrue(accepted[0]);
        assertEquals("Compose", label(shortcutView(activity, 3)));
        // The pinned shortcut keeps its id, and its package is the one of the context it was built
        // with, this app's package.
        assertEquals("compose", saved(activity).shortcuts.get(3).pinnedShortcutID);
        assertEquals(activity.getPackageName(), saved(activity).shortcuts.get(3).pinnedShortcutPackageName);

        // Taps run them: the contact, and the drawer action back in the launcher.
        shortcutView(activity, 0).findViewById(R.id.home_item_icon).performClick();
        // A tap starts the stored target intent, here the contact's Uri.
        assertEquals(call.getData(), shadowOf(activity).getNextStartedActivity().getData());
        shortcutView(activity, 1).findViewById(R.id.home_item_icon).performClick();
        Intent drawer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShortcutActivity.ACTION_OPEN_LL_DRAWER, drawer.getAction());
        // The drawer action's intent goes back into the launcher, which turns the pager to the
        // drawer.
        activity.onNewIntent(drawer);
        idle();
        assertEquals(Properties.drawerLocation, activity.pager.getCurrentItem());

        // A shortcut whose icon file is gone still goes into the folder it is dropped on.
        activity.pager.setCurrentItem(Properties.homeLocation);
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        // Every stored custom icon file is removed, including the shortcut's; the assertion stops
        // if any cannot be deleted.
        for (File file : new File(activity.getApplicationInfo().dataDir, "customicons").listFiles())
            assertTrue(file.delete());
        // Adding half the icon size aims the drop at the folder icon's centre; with an icon size
        // of 96 the drop lands 48 px right of and below its top-left corner.
        int half = Properties.homePageProp.iconSize / 2, page = activity.homePager.getCurrentItem();
        fenrafen.FolderSerializableItem folder = SerializerTools.loadFolderSerializable(page, activity.getOrientationString(true), activity).folders.get(0);
        HomeTest.dragTo(home(activity), shortcutView(activity, 0), R.id.float_hold_bg, null,
                folder.getxLocation(activity) + half, folder.getyLocation(activity) + half);
        // The shortcut goes into the folder under its label even without its icon file.
        assertEquals(List.of("Mum"), HomeTest.folderApps(activity, page, 0));
    }

    @Test
    public void aDrawerAppTakesAnIconFromAnIconPackAndResetBringsBackItsOwn()
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        installIconPack("org.example.editpack", "Pack");
        MainActivity activity = Start.startLauncher();
        // The app's own icon, taken before any change, for the check after the reset.
        Drawable own = pac("org.example.notes").getIcon(activity);

        View popup = editFromDrawer(activity, "Notes");
        popup.findViewById(R.id.app_edit_icon).performClick();
        // Item 1 of the icon dialog and then item 0 of the dialog after it lead to the icon-pack
        // pick, as the request code shows.
        clickDialogItem(1);
        clickDialogItem(0);
        ShadowActivity.IntentForResult request = next(activity);
        assertEquals(ActivityIds.REQUEST_PICK_THEME_ICON, request.requestCode);

        // Going back without a pick leaves the icon as it was.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick sets no custom icon.
        assertFalse(pac("org.example.notes").isCustomIconAvailable());

        // The pack lists only its icons that exist; a search narrows them; a tap returns one.
        SelectFromIconPackActivity select = Robolectric.buildActivity(SelectFromIconPackActivity.class, request.intent).setup().get();
        waitFor(() -> select.loaded);
        // The title counts two icons: only two of drawable.xml's four entries are listed.
        assertEquals("Pack (2)", select.searchBar.getText().toString());
        shadowOf(select).clickMenuItem(R.id.start_search);
        select.searchBar.setText("camera");
        // Searching "camera" narrows the grid to one icon; the extra idle lets the grid lay out
        // its cell before the tap.
        waitFor(() -> select.adapter.getItemCount() == 1);
        idleFor(100);
        select.grid.getChildAt(0).performClick();
        assertTrue(select.isFinishing());
        returnResult(activity, request.intent, select);
        idle();
        Bitmap camera = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_menu_camera);
        assertTrue(pac("org.example.notes").isCustomIconAvailable());
        // Compared by width against the framework's camera icon, since the launcher may turn it
        // into a new drawable.
        assertEquals(camera.getWidth(), Tools.drawableToBitmap(pac("org.example.notes").getIcon(activity)).getWidth());
        // Only the edited app takes the pack icon.
        assertFalse(pac("org.example.maps").isCustomIconAvailable());
        idleFor(100);
        // assertEquals on Drawables compares identity, so the drawer row must show the very
        // drawable the app returns.
        assertEquals(pac("org.example.notes").getIcon(activity), ((ImageView) drawerRow(activity, "Notes").findViewById(R.id.icon_image)).getDrawable());

        // After a restart the drawer still shows it; the reset brings back the app's own icon.
        activity = Start.startLauncher();
        // The pack icon is stored, so it survives the restart.
        assertEquals(camera.getWidth(), Tools.drawableToBitmap(pac("org.example.notes").getIcon(activity)).getWidth());
        popup = editFromDrawer(activity, "Notes");
        popup.findViewById(R.id.app_edit_menu).performClick();
        // Item 1 of the edit menu resets the icon.
        clickMenuItem(popupMenu().getItem(1));
        assertFalse(pac("org.example.notes").isCustomIconAvailable());
        // The middle pixel matches the app's own icon taken at the start.
        assertEquals(centre(own), centre(pac("org.example.notes").getIcon(activity)));
    }

    @Test
    public void aRenamedDrawerAppIsSortedByItsNewLabelAndTakesItHome()
    {
        Start.installApp("org.example.alpha", "Alpha");
        Start.installApp("org.example.beta", "Beta");
        MainActivity activity = Start.startLauncher();
        // Apps are sorted by label, so Alpha comes first.
        assertEquals("org.example.alpha", MainActivity.pacs.get(0).name);

        rename(editFromDrawer(activity, "Alpha"), "Zulu");
        assertEquals("Zulu", pac("org.example.alpha").getCustomLabel());
        // Renamed to Zulu, the app moves to the end of the sorted list, after Beta.
        assertEquals("org.example.alpha", MainActivity.pacs.get(MainActivity.pacs.size() - 1).name);
        idleFor(100);
        assertNotNull(withText(activity.drawerView, "Zulu"));
        assertNull(withText(activity.drawerView, "Alpha"));

        drawerRow(activity, "Zulu").performLongClick();
        // Adding the renamed app from the drawer takes the new label to the home page too.
        clickMenuItem(popupMenu().findItem(R.id.drawer_add_home));
        idle();
        assertEquals("Zulu", saved(activity).apps.get(0).appLabel);
        assertEquals("Zulu", label(home(activity).findViewWithTag(0)));
    }

    @Test
    public void aRefusedBindAsksTheUserAndARefusalOrACancelledConfigureFreesTheId()
    {
        provider("org.example.clock", "Clock", 200, 100, false);
        AppWidgetProviderInfo weather = provider("org.example.weather", "Weather", 150, 150, true);
        MainActivity activity = Start.startLauncher();
        // Recording starts before any pick, so every freed id in this test is seen.
        List<Integer> freed = recordFreedIds();

        // Bind refused: the user is asked (8); a yes places the widget.
        pickWidget(activity, "Clock widget", 21);
        ShadowActivity.IntentForResult ask = next(activity);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.intent.getAction());
        assertEquals(ActivityIds.REQUEST_BIND_APPWIDGET, ask.requestCode);
        assertEquals(0, widgetCount(activity));
        // The bind is done here, as the system's screen would, with the provider named in the
        // request, before the OK comes back with id 21.
        shadowOf(MainActivity.appWidgetManager).bindAppWidgetId(21, ask.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21));
        idle();
        assertEquals(21, saved(activity).widgets.get(0).appWidgetId);

        // A no frees the id.
        pickWidget(activity, "Weather widget", 22);
        ask = next(activity);
        // A cancelled ask frees the waiting id, 22.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(java.util.Arrays.asList(22), freed);

        // Bound, but its configure screen cancelled without data: the waiting id is freed.
        shadowOf(AppWidgetManager.getInstance(activity)).setAllowedToBindAppWidgets(true);
        pickWidget(activity, "Weather widget", 23);
        assertEquals(weather.provider, MainActivity.appWidgetManager.getAppWidgetInfo(23).provider);
        // A cancelled configure with no data frees id 23 and places nothing, so the page keeps one
        // widget.
        shadowOf(activity).callOnActivityResult(ActivityIds.REQUEST_CREATE_APPWIDGET, Activity.RESULT_CANCELED, null);
        assertEquals(java.util.Arrays.asList(22, 23), freed);
        assertEquals(1, widgetCount(activity));
        assertNull(widgetView(activity, 1));
    }

    @Test
    public void aResizeWithoutSnapFollowsTheFingerAndIsHeldAtSeventyDp()
    {
        // The snap preference is written before the launcher starts, so the launcher reads the off
        // value from the start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("widgetgridsnap", false).commit();
        provider("org.example.clock", "Clock", 200, 160, false);
        MainActivity activity = Start.startLauncher();
        shadowOf(AppWidgetManager.getInstance(activity)).setAllowedToBindAppWidgets(true);
        pickWidget(activity, "Clock widget", 31);
        idleFor(100);
        View clock = widgetView(activity, 0);
        longPress(clock);
        View hold = home(activity).findViewById(R.id.float_hold_bg);
        drag(hold, DragEvent.ACTION_DRAG_STARTED, 0, 0, clock);
        drag(hold, DragEvent.ACTION_DROP, 150, 250, clock);
        drag(hold, DragEvent.ACTION_DRAG_ENDED, 0, 0, clock);
        idleFor(100);
        View frame = home(activity).findViewById(R.id.widget_resizer_layout);
        // 70 dp in pixels: 70 at a density of 1, 140 at a density of 2.
        int min = Properties.numtodp(70, activity);

        // The bottom handle, held at the widget's bottom edge on screen and pulled 40 px down, ends where the finger lifts.
        int[] at = new int[2];
        // Screen coordinates, as the touches below use raw positions.
        clock.getLocationOnScreen(at);
        float lift = at[1] + clock.getHeight() + 40;
        View bottomHandle = frame.findViewById(R.id.widget_handel_bottom);
        // Down on the widget's bottom edge, then moved and lifted 40 px lower; the new bottom edge
        // must sit at the lift point, within 1 px.
        touch(bottomHandle, MotionEvent.ACTION_DOWN, at[0], at[1] + clock.getHeight());
        touch(bottomHandle, MotionEvent.ACTION_MOVE, at[0], lift);
        touch(bottomHandle, MotionEvent.ACTION_UP, at[0], lift);
        idleFor(300);
        assertEquals(lift, at[1] + clock.getLayoutParams().height, 1);

        // The right handle pulled past the left edge, the top handle below the bottom.
        View right = frame.findViewById(R.id.widget_handel_right);
        // The right handle goes down at the frame's left edge and lifts 100 px further left,
        // asking for a negative width; the width is held at 70 dp instead.
        touch(right, MotionEvent.ACTION_DOWN, frame.getX(), frame.getY());
        idleFor(50);
        touch(right, MotionEvent.ACTION_UP, frame.getX() - 100, frame.getY());
        idleFor(300);
        assertEquals(min, clock.getLayoutParams().width);
        assertEquals(min, saved(activity).widgets.get(0).getWH(activity, null).x);
        View top = frame.findViewById(R.id.widget_handel_top);
        // The top handle lifts 300 px below the frame's bottom edge; the height is held at 70 dp
        // too.
        float bottom = frame.getY() + frame.getHeight();
        touch(top, MotionEvent.ACTION_DOWN, frame.getX(), bottom + 300);
        idleFor(50);
        touch(top, MotionEvent.ACTION_UP, frame.getX(), bottom + 300);
        idle();
        assertEquals(min, clock.getLayoutParams().width);
        assertEquals(min, clock.getLayoutParams().height);
        assertEquals(min, saved(activity).widgets.get(0).getWH(activity, null).x);
        assertEquals(min, saved(activity).widgets.get(0).getWH(activity, null).y);
        // The top moves to bottom minus min, so the bottom edge stays put: with bottom 500 and min
        // 70, the stored y is 430.
        assertEquals((int) bottom - min, saved(activity).widgets.get(0).getyLocation(activity));
    }

    @Test
    public void theLaunchersQuickActionsReachTheRunningLauncher()
    {
        MainActivity activity = Start.startLauncher();
        // Each action turns the launcher to its page: browser, home page 2, then the drawer with
        // the search bar focused.
        activity.onNewIntent(new Intent(ShortcutActivity.ACTION_OPEN_LL_BROWSER));
        assertEquals(Properties.browserLocation, activity.pager.getCurrentItem());
        activity.onNewIntent(new Intent(ShortcutActivity.ACTION_HOMEPAGE).putExtra("page", 2));
        assertEquals(Properties.homeLocation, activity.pager.getCurrentItem());
        assertEquals(2, activity.homePager.getCurrentItem());
        activity.onNewIntent(new Intent(ShortcutActivity.ACTION_SEARCH));
        assertEquals(Properties.drawerLocation, activity.pager.getCurrentItem());
        assertTrue(activity.searchBar.isFocused());

        // The lock action toggles the desktop lock; locking shows a toast.
        activity.onNewIntent(new Intent(ShortcutActivity.ACTION_LOCK_UNLOCK));
        assertTrue(Properties.controls.lockDesktop);
        assertEquals(activity.getString(R.string.main_desktop_locked), ShadowToast.getTextOfLatestToast());
        activity.onNewIntent(new Intent(ShortcutActivity.ACTION_LOCK_UNLOCK));
        assertFalse(Properties.controls.lockDesktop);

        // The free edition only says to upgrade, both in the list and for an old screen-off shortcut.
        activity.onNewIntent(new Intent(ShortcutActivity.ACTION_TURN_OFF_SCREEN));
        assertEquals(activity.getString(R.string.upgrade), ShadowToast.getTextOfLatestToast());
        assertNull(next(activity));
        ShortcutActivity list = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        // Row 6 does not finish the list with a result.
        shadowOf(list.getListView()).performItemClick(6);
        assertFalse(list.isFinishing());

        // A home page is chosen in a dialog; its number is named from one.
        shadowOf(list.getListView()).performItemClick(8);
        shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(activity.getString(R.string.home_screen) + " 2", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent page = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(1, page.getIntExtra("page", -1));
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void anAppInAHomeFolderIsRenamedFromItsSheetInTheFolderScreen()
    {
        Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        MainActivity activity = Start.startLauncher();
        int page = activity.homePager.getCurrentItem();
        // The new folder is tagged "folder0"; a tap on its icon starts FolderActivity, built here
        // from that started intent.
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        home(activity).findViewWithTag("folder0").findViewById(R.id.home_item_icon).performClick();
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        folder.findViewById(R.id.folder_holder_add).performClick();
        // Each app row in the dialog is clicked to add it, Notes first, so Maps is at position 1.
        HomeTest.dialogRow("Notes", R.id.drawer_folder_app_text).performClick();
        HomeTest.dialogRow("Maps", R.id.drawer_folder_app_text).performClick();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();

        // A long press on Maps, the bar's menu, "Edit" in the sheet, then "Rename" in the popup.
        android.widget.GridView grid = folder.findViewById(R.id.folder_holder_grid);
        // Calls the grid's long-click listener directly for the cell at position 1, Maps.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        folder.findViewById(R.id.folder_bar).findViewById(R.id.menu_iv).performClick();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The bottom sheet's grid is found by its resource name; the loop clicks the item whose id
        // is appEdit.
        android.widget.GridView items = sheet.findViewById(activity.getResources().getIdentifier("bottom_sheet_gridview", "id", activity.getPackageName()));
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.appEdit)
                items.performItemClick(null, i, i);
        idle();
        // Choosing Edit closes the folder bar and opens the edit popup.
        assertNull(folder.findViewById(R.id.folder_bar));
        View popup = editPopup();
        assertEquals("Maps", ((TextView) popup.findViewById(R.id.home_popup_title)).getText().toString());
        rename(popup, "Atlas");

        // The folder's stored order is kept, and only Maps changes label.
        fenrafen.FolderSerializableItem saved = SerializerTools.loadFolderSerializable(page, activity.getOrientationString(true), activity).folders.get(0);
        assertEquals("Notes", saved.apps.get(0).appLabel);
        assertEquals("Atlas", saved.apps.get(1).appLabel);
        assertEquals("Atlas", ((TextView) popup.findViewById(R.id.home_popup_title)).getText().toString());
        idle();
        // After idling, the folder's grid shows the new label and not the old one.
        assertNotNull(withText(grid, "Atlas"));
        assertNotNull(withText(grid, "Notes"));
        assertNull(withText(grid, "Maps"));
    }

    /** Lets the sidebar's slide run: frames drawn while the clock moves on. */
    static void slide(MainActivity activity)
    {
        // Draws the whole window into a bitmap 40 times, 20 ms apart, 800 ms in all; views step
        // scroll-driven movement while they draw, so moving the clock alone may not move the
        // sidebar.
        View window = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++)
        {
            idleFor(20);
            window.draw(new Canvas(frame));
        }
    }

    @Test
    public void theFavouritesActionOpensTheSidebarUnlessItIsHidden()
    {
        MainActivity activity = Start.startLauncher();
        // The favourites row of the actions list gives the shortcut's intent; the launcher receives it.
        ShortcutActivity list = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        // Row 2 of the actions list makes the favourites shortcut; its intent is handed to the
        // launcher as a new intent.
        shadowOf(list.getListView()).performItemClick(2);
        Intent fav = shadowOf(list).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutActivity.ACTION_OPEN_LL_FAVORITES, fav.getAction());
        activity.onNewIntent(fav);
        slide(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(activity.favoritesListView));
        // A plain ACTION_MAIN intent closes the sidebar again.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN));
        slide(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(activity.favoritesListView));

        // With the sidebar hidden in the settings, the action leaves it closed.
        MainActivity.globalPrefs.edit().putBoolean("hidefavorites", true).commit();
        Properties.updatePreferences(activity);
        activity.onNewIntent(fav);
        slide(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(activity.favoritesListView));
    }
}
