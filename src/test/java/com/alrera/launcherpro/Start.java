/*
 * Drives the launcher through Robolectric on a 360x640 dp xhdpi screen with native graphics, so
 * views draw real pixels into bitmaps. installApp registers fake apps with the shadow package
 * manager. startLauncher opens MainActivity from a HOME intent, and waitForLoad runs the main
 * looper until the app-loading flags clear; StartTest reuses all three helpers. The start test
 * prints what loaded. screenshot then clicks through any visible ShowcaseView tour, draws the
 * decor view to a PNG under target/screenshots and prints how many distinct colours it sampled.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import fenrafen.FavoritesSerializable;
import fenrafen.SerializerTools;

/**
 * Starts the launcher the way Android starts a home screen (README: "Start the launcher"), prints
 * what the screen shows and writes a screenshot. The tests use its helpers to do the same.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
    /** Installs a launchable app with one MAIN/LAUNCHER activity, pkg + ".Main". */
    static ComponentName installApp(String pkg, String label)
    {
        // One ApplicationInfo is shared by the package and the activity, so both report the same
        // package name, label and installed flag.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.flags = ApplicationInfo.FLAG_INSTALLED;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        // The package, the activity and the intent filter all go into the shadow of the package
        // manager that RuntimeEnvironment's application returns.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        ComponentName component = new ComponentName(pkg, activity.name);
        // Without this MAIN/LAUNCHER filter, a query for launchable activities would not match the
        // component. The returned name is pkg plus ".Main", e.g.
        // org.example.notes/org.example.notes.Main.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Starts MainActivity from a HOME intent and waits until AsyncTaskMain and AsyncTaskHome are done. */
    static MainActivity startLauncher()
    {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached before any screenshot.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The loading flags can still be set when setup returns, so without this wait the drawer
        // may be empty.
        waitForLoad();
        return activity;
    }

    /** Runs the main looper until the drawer has been (re)loaded. */
    static void waitForLoad()
    {
        // Waits at most 30 seconds of wall-clock time. Each pass runs every queued main-looper
        // task, then sleeps 5 ms. Because this is a do-while loop, at least one idle runs even
        // when both flags are already false.
        long end = System.currentTimeMillis() + 30000;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait at once and skips the final idle, so the caller may
                // see a partly loaded drawer.
                return;
            }
        }
        while ((MainActivity.gettingApps || MainActivity.updatingGrid) && System.currentTimeMillis() < end);
        // One last idle runs whatever the final pass posted. It also runs when the time limit, not
        // the flags, stopped the loop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search. It returns the first direct Button child of a shown ShowcaseView, or
     * null if there is none anywhere under v.
     */
    private static Button findTourButton(View v)
    {
        // A shown ShowcaseView with no direct Button child falls through to the general search of
        // its children below.
        if (v instanceof ShowcaseView && v.isShown())
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (((ViewGroup) v).getChildAt(i) instanceof Button)
                    return (Button) ((ViewGroup) v).getChildAt(i);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                Button b = findTourButton(((ViewGroup) v).getChildAt(i));
                if (b != null)
                    return b;
            }
        return null;
    }

    @Test
    public void start() throws Exception
    {
        installApp("org.example.notes", "Notes");
        installApp("org.example.camera", "Camera");
        installApp("org.example.maps", "Maps");
        MainActivity activity = startLauncher();

        StringBuilder drawer = new StringBuilder();
        // The separator is added only once the builder holds text, so the output reads "Notes,
        // Camera" and never starts with a comma.
        for (Pac p : MainActivity.pacs)
            drawer.append(drawer.length() == 0 ? "" : ", ").append(p.getCustomLabel());
        System.out.println("drawer: " + drawer);
        System.out.println("home pages: " + activity.homePager.getAdapter().getCount());
        FavoritesSerializable favorites = SerializerTools.loadFavoritesSerializable(activity);
        // A missing favourites result (null), or one with no app list, prints 0 instead of
        // throwing.
        System.out.println("favourites: " + (favorites == null || favorites.apps == null ? 0 : favorites.apps.size()));
        System.out.println("current page: " + activity.pager.getCurrentItem() + " (drawer " + Properties.drawerLocation
                + ", home " + Properties.homeLocation + ", browser " + Properties.browserLocation + ")");

        screenshot(activity, "start");
        // A swipe to the drawer page.
        activity.pager.setCurrentItem(Properties.drawerLocation, false);
        // Without smooth scrolling the pager jumps straight to the drawer page. The idle runs the
        // work that jump posted before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "drawer");
    }

    /** Clicks through a tour step on the screen, as a user does, and writes the window to target/screenshots. */
    private static void screenshot(MainActivity activity, String name) throws Exception
    {
        View decor = activity.getWindow().getDecorView();
        // The first run's tour is clicked through, as a user does, so the screenshot shows the page.
        for (int step = 0; step < 20; step++)
        {
            // At most 20 tour steps are clicked, so a tour that keeps showing a button cannot loop
            // forever. The loop stops as soon as no shown ShowcaseView holds a Button.
            Button ok = findTourButton(decor);
            if (ok == null)
                break;
            ok.performClick();
            // Moves the looper clock one second ahead, so tasks the click delayed by up to a
            // second run before the next search.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The bitmap takes the decor's laid-out size, which must be positive for createBitmap to
        // succeed.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out))
        {
            // The test fails if PNG encoding fails. PNG is lossless, so the quality value 100 has
            // no effect.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        // Samples every 4th pixel in each direction, so a 720-pixel-wide view gives 180 samples
        // per row. A printed count of 1 means the window was a single flat colour.
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y += 4)
            for (int x = 0; x < bitmap.getWidth(); x += 4)
                colours.add(bitmap.getPixel(x, y));
        System.out.println("screenshot: " + out + " (" + colours.size() + " colours)");
    }
}
