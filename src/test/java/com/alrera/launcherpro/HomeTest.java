package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fenrafen.HomeSerializable;
import fenrafen.HomeSerializableApp;
import fenrafen.SerializerTools;

/** The home screen jobs: apps, drag and drop, folders and pages, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static HomeSerializable saved(MainActivity a, int page)
    {
        return SerializerTools.loadHomeSerializable(page, a.getOrientationString(true), a);
    }

    static List<String> labels(HomeSerializable home)
    {
        List<String> labels = new ArrayList<>();
        for (int i = 0; home != null && home.apps != null && i < home.apps.size(); i++)
            labels.add(home.apps.get(i).appLabel);
        return labels;
    }

    /** The row of the open add-apps dialog that shows this label. */
    static View dialogRow(String label)
    {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        idle();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            if (label.equals(((android.widget.TextView) row.findViewById(R.id.fav_app_text)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + label);
    }

    static View icon(CustomHomeView page, Object tag)
    {
        return page.findViewWithTag(tag).findViewById(R.id.home_item_icon);
    }

    @Test
    public void appsAddedFromTheDialogLaunchAreRemovedAndComeBack()
    {
        ComponentName notes = Start.installApp("org.example.notes", "Notes");
        Start.installApp("org.example.maps", "Maps");
        MainActivity a = Start.startLauncher();
        int page = a.homePager.getCurrentItem();

        shadowOf(a).clickMenuItem(R.id.menu_add_apps);
        dialogRow("Notes").performClick();
        dialogRow("Maps").performClick();
        HomeSerializable home = saved(a, page);
        assertEquals(List.of("Notes", "Maps"), labels(home));
        assertNotEquals(home.apps.get(0).getxLocation(a) + "," + home.apps.get(0).getyLocation(a),
                home.apps.get(1).getxLocation(a) + "," + home.apps.get(1).getyLocation(a));
        CustomHomeView view = a.getHomePageAt(page);
        idle();
        icon(view, 0).performClick();
        assertEquals(notes, shadowOf(a).getNextStartedActivity().getComponent());

        // Unticking Notes takes it off; the page is rebuilt from what is saved.
        dialogRow("Notes").performClick();
        assertEquals(List.of("Maps"), labels(saved(a, page)));
        idle();
        assertNull(view.findViewWithTag(1));

        MainActivity again = Start.startLauncher();
        assertEquals(List.of("Maps"), labels(saved(again, page)));
        assertNotNull(again.getHomePageAt(page).findViewWithTag(0));
    }
}
