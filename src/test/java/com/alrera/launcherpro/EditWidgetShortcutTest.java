package com.alrera.launcherpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrera.launcher.R;
import com.alrera.launcher.view.CustomHomeView;
import com.canhub.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;
import tools.Tools;

/** Editing an icon or label, widgets and shortcuts, from the running launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditWidgetShortcutTest
{
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the drawer app with this label on the current home page, as the drawer menu does. */
    static void addToHome(MainActivity activity, String label)
    {
        for (Pac p : MainActivity.pacs)
            if (p.getCustomLabel().equals(label))
                MainActivity.pacPicked = p;
        LauncherHandler.popupAddToHome(activity);
        idle();
    }

    static CustomHomeView home(MainActivity activity)
    {
        return activity.getHomePageAt(activity.homePager.getCurrentItem());
    }

    static HomeSerializable saved(MainActivity activity)
    {
        return SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
    }

    static View editPopup()
    {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** The popup's menu, "Rename", the new text typed and OK. */
    static void rename(View popup, String text)
    {
        popup.findViewById(R.id.app_edit_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static <T extends View> T find(View v, Class<T> type)
    {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static Uri imageFile(MainActivity activity, String name, int colour) throws Exception
    {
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
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The edit popup's icon button, "Gallery", the picked image and the cropper's result. */
    static void newIconFromGallery(MainActivity activity, View popup, Uri image)
    {
        popup.findViewById(R.id.app_edit_icon).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.canhub.cropper.CropImageActivity", crop.getComponent().getClassName());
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
        Properties.controls.lockDesktop = true;

        View maps = home(activity).findViewWithTag(1);
        maps.findViewById(R.id.home_item_icon).performLongClick();
        View popup = editPopup();
        rename(popup, "My maps");
        assertEquals("My maps", ((TextView) maps.findViewById(R.id.home_item_label)).getText().toString());
        assertEquals("My maps", saved(activity).apps.get(1).appLabel);
        assertEquals("Notes", saved(activity).apps.get(0).appLabel);

        newIconFromGallery(activity, popup, imageFile(activity, "red", Color.RED));
        assertEquals(Color.RED, centre(((ImageView) maps.findViewById(R.id.home_item_icon)).getDrawable()));
        assertNotNull(saved(activity).apps.get(1).customIconLocation);
        assertNull(saved(activity).apps.get(0).customIconLocation);

        // A restart shows the new icon and label.
        activity = Start.startLauncher();
        View again = home(activity).findViewWithTag(1);
        idle();
        assertEquals("My maps", ((TextView) again.findViewById(R.id.home_item_label)).getText().toString());
        assertEquals(Color.RED, centre(saved(activity).apps.get(1).getIcon(activity)));
    }
}
