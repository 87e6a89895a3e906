/*
 * Shows one saved folder's apps as a rearrangeable grid in its own window, and lets the user
 * rename the folder, add apps and change an app's icon. onCreate reads the page, orientation,
 * folder index and drawer mode from the intent, loads that page's folders through SerializerTools,
 * and wires the grid to its adapter and listeners. An icon change runs either from the gallery
 * through onActivityResult to the cropper, or from an icon pack through onActivityResult, and ends
 * in activity.editFolder.setNewEditAppImage. Unless doNotSave is set, finish reloads the folders,
 * writes the edited label back and refreshes the drawer or the home page.
 */
package com.alrera.launcherpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.alrera.launcher.R;
import com.alrera.launcher.arrangeablegrid.DynamicGridView;
import com.alrera.launcher.view.CustomHomeView;

import java.util.List;
import java.util.Vector;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

import tools.Tools;

public class FolderActivity extends AppCompatActivity {
    /**
     * Home page index whose folder data is loaded; -1 when the "page" extra is missing.
     */
    int currentPage;
    /**
     * Index into the loaded page's folders list; -1 when the "foldernum" extra is missing.
     */
    int folderNum;
    /**
     * Launcher activity taken from RecieverService. It can be null, and onPostResume fetches it
     * again.
     */
    MainActivity activity;
    /**
     * Together with currentPage, selects which saved folder data is loaded and written back.
     */
    String orientation;
    /**
     * Kept in a field so that the list click handler inside the dialog can dismiss the dialog that
     * holds it.
     */
    AlertDialog editIconPopup;
    /**
     * Registered in onCreate so that openImageCrop can launch the cropper later; AndroidX requires
     * registration before the activity starts.
     */
    ActivityResultLauncher<CropImageContractOptions> cropImage;
    /**
     * When true, finish closes the folder without reloading or writing the label.
     */
    boolean doNotSave;
    /**
     * True when the folder belongs to the app drawer rather than a home page. This changes what
     * finish refreshes, and a configuration change does not close the folder in this mode.
     */
    boolean drawerMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // foldermode 2 uses the centered CardView layout; any other value uses the plain holder
        // layout sized further below.
        if (Properties.folderProp.foldermode == 2) {
            setContentView(R.layout.app_folder_holder_centered);
        } else {
            setContentView(R.layout.app_folder_holder);
        }


        activity = RecieverService.getActivity();
        if (activity == null) {
            // super.finish bypasses this class's finish, so nothing is saved here; the null check
            // below still stops the rest of onCreate.
            super.finish();
        }
        if (!Properties.appProp.darkTheme) {
            setTheme(com.canhub.cropper.R.style.Theme_AppCompat_Light);
        }

        currentPage = getIntent().getIntExtra("page", -1);
        orientation = getIntent().getStringExtra("orientation");
        folderNum = getIntent().getIntExtra("foldernum", -1);
        drawerMode = getIntent().getBooleanExtra("drawermode", false);
        // A missing extra is read as -1 or null, and any of these means there is no folder to
        // show. Returning here skips all view setup, and finish saves nothing.
        if (activity == null || currentPage == -1 || orientation == null || folderNum == -1) {
            doNotSave = true;
            finish();
            return;
        }
        // Loads every folder on this page and orientation; the same object is handed to the drop
        // listener further down.
        final FolderSerializable tempFolder = SerializerTools.loadFolderSerializable(currentPage, orientation, activity);

        // Guards the index: for example, folderNum 3 with only three folders (indices 0–2) closes
        // the window without saving.
        if (tempFolder == null || tempFolder.folders == null || folderNum >= tempFolder.folders.size()) {
            doNotSave = true;
            finish();
            return;
        }

        // This item's apps list feeds the adapter, and its label fills the title field.
        final FolderSerializableItem folder = tempFolder.folders.get(folderNum);

        final FolderGridAdapter adapter = new FolderGridAdapter(activity, folder.apps, Properties.folderProp.numColumns);
        final DynamicGridView grid = (DynamicGridView) findViewById(R.id.folder_holder_grid);
        final LinearLayoutCompat titleHolder = (LinearLayoutCompat) findViewById(R.id.title_holder);
        // One long-click listener is shared by the adapter, the grid and the add dialog, which
        // cancels its edit bar.
        final FolderGridItemLongClickListener longListener = new FolderGridItemLongClickListener(grid, folderNum, adapter, titleHolder, activity, FolderActivity.this);
        adapter.addFolderGridItemLongClickListener(longListener);
        // With autoColor on, the background follows the theme: popup_bg with white text when dark,
        // google_white with black text when light. Otherwise the user's folder color and label
        // color apply. In every case the divider takes the label's color.
        if (Properties.folderProp.autoColor) {
            if (Properties.appProp.darkTheme) {
                if (Properties.folderProp.foldermode == 2) {
                    ((CardView) findViewById(R.id.folder_holder_cv)).setCardBackgroundColor(getResources().getColor(R.color.popup_bg));
                } else {
                    findViewById(R.id.folder_holder_layout).setBackgroundColor(getResources().getColor(R.color.popup_bg));
                }

                findViewById(R.id.folder_holder_divider).setBackgroundColor(Color.WHITE);
                ((EditText) findViewById(R.id.folder_holder_label)).setTextColor(Color.WHITE);
            } else {
                if (Properties.folderProp.foldermode == 2) {
                    ((CardView) findViewById(R.id.folder_holder_cv)).setCardBackgroundColor(getResources().getColor(R.color.google_white));
                } else {
                    findViewById(R.id.folder_holder_layout).setBackgroundColor(getResources().getColor(R.color.google_white));
                }

                findViewById(R.id.folder_holder_divider).setBackgroundColor(Color.BLACK);
                ((EditText) findViewById(R.id.folder_holder_label)).setTextColor(Color.BLACK);
            }
        } else {
            if (Properties.folderProp.foldermode == 2) {
                ((CardView) findViewById(R.id.folder_holder_cv)).setCardBackgroundColor(Properties.folderProp.foldercolor);
            } else {
                findViewById(R.id.folder_holder_layout).setBackgroundColor(Properties.folderProp.foldercolor);
            }
            findViewById(R.id.folder_holder_divider).setBackgroundColor(Properties.folderProp.folderlabelcolor);
            ((EditText) findViewById(R.id.folder_holder_label)).setTextColor(Properties.folderProp.folderlabelcolor);
        }


        // The drop listener receives the folder data loaded above along with the grid and adapter
        // it reorders.
        grid.setOnDropListener(new FolderGridItemDropListener(adapter, folderNum, grid, tempFolder, activity));
        grid.setOnItemClickListener(new FolderGridItemClickListener(folderNum, activity));
        // An empty BitmapDrawable draws nothing, so pressed cells show no selector highlight.
        grid.setSelector(new BitmapDrawable());
        grid.setNumColumns(Properties.folderProp.numColumns);
        grid.setAdapter(adapter);
        grid.setOnItemLongClickListener(longListener);
        // The add button lists the drawer's apps (AddAppsToFolderAdapter; a tick saves at once in
        // MainActivity.folderAddCheckClicked); the grid shows the saved folder when it closes.
        findViewById(R.id.folder_holder_add).setVisibility(View.VISIBLE);
        // The dialog lists a new Vector copy of MainActivity.pacs. Its click listener is null
        // because the adapter handles the ticks itself.
        findViewById(R.id.folder_holder_add).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.main_add_apps)
                .setAdapter(new AddAppsToFolderAdapter(new Vector<>(MainActivity.pacs), activity, folderNum, drawerMode), null)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    // The grid is refilled, so an edit bar's position no longer holds.
                    longListener.cancelEdit();
                    // The list is reloaded from storage rather than from folder.apps, because
                    // ticked apps were written there and not into this in-memory list.
                    adapter.clear();
                    adapter.add(SerializerTools.loadFolderSerializable(currentPage, orientation, activity).folders.get(folderNum).apps);
                })
                .show());

        // Mode 0 fills the screen: both the window and the holder layout are set to MATCH_PARENT.
        if (Properties.folderProp.foldermode == 0) {
            //fullscreen
            final WindowManager.LayoutParams params = getWindow()
                    .getAttributes();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;

            findViewById(R.id.folder_holder_layout).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            this.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        } else if (Properties.folderProp.foldermode == 1) {
            // Mode 1 is a full-width window that wraps its content height, sits at the bottom edge
            // and uses the slide-in-bottom animation.
            final WindowManager.LayoutParams params = getWindow()
                    .getAttributes();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;

            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        }

        ((EditText) findViewById(R.id.folder_holder_label)).setText(tempFolder.folders.get(folderNum).label);
        // Enter or Back ends label editing. The typed text is saved only later, in finish.
        findViewById(R.id.folder_holder_label).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" or "back" button
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK)) {
                    // Uses MainActivity's shared input manager to hide the keyboard for this
                    // field.
                    MainActivity.imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                    return true;
                }
                // Other keys go on to the label, which edits its text with them.
                return false;
            }
        });
        // Decodes the cropped PNG from its file path and passes it to the icon editor. A cancelled
        // or failed crop is ignored without a message.
        cropImage = registerForActivityResult(new CropImageContract(),
                result -> {
                    if (result.isSuccessful()) {
                        Bitmap bit = BitmapFactory.decodeFile(result.getUriFilePath(getApplicationContext(), true));
                        activity.editFolder.setNewEditAppImage(bit);
                    }
                });
    }

    /**
     * Handles the edit bar's buttons: the menu button opens editFolder's menu anchored at the
     * sibling title view, and the icon button offers gallery or icon theme.
     */
    public void appEditActionClicked(View view) {
        Log.d("LL", "appEditActionClicked from inside folder");
        switch (view.getId()) {
            case R.id.app_edit_menu: {
                if (activity.editFolder != null)
                    activity.editFolder.showEditMenu(((View) view.getParent()).findViewById(R.id.home_popup_title));
                break;
            }
            case R.id.app_edit_icon: {
                // Setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.wallpaper_instructions));

                // add a list
                ListView lv = new ListView(this);
                // The item positions 0 and 1 match the cases in the click switch below.
                String[] choices = {getResources().getString(R.string.gallery), getResources().getString(R.string.icon_theme)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, choices);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int choice, long id) {
                        // The chooser is closed before the next screen or dialog opens.
                        editIconPopup.dismiss();
                        switch (choice) {
                            case 0: {
                                Intent chooseFile;
                                chooseFile = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                try {
                                    // Picks an image from the gallery; onActivityResult hands
                                    // the chosen URI to the cropper.
                                    startActivityForResult(chooseFile, ActivityIds.REQUEST_PICK_PHOTO);
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                            case 1: {
                                // The same list backs the adapter, so `which` indexes the pack the
                                // user tapped.
                                final List<Pac> themes = Tools.getAllThemes();
                                AlertDialog.Builder builderTheme = new AlertDialog.Builder(FolderActivity.this);
                                builderTheme.setTitle(getResources().getString(R.string.icon_theme));

                                ThemeSelectAdapter themeAdapter = new ThemeSelectAdapter(themes, FolderActivity.this, false);
                                builderTheme.setAdapter(themeAdapter,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                final Intent intent = new Intent(FolderActivity.this, SelectFromIconPackActivity.class);
                                                intent.putExtra("title", themes.get(which).label);
                                                intent.putExtra("name", themes.get(which).name);
                                                // Picks an icon from the chosen pack. The icon
                                                // comes back as PNG-style bytes in the "icon"
                                                // extra.
                                                startActivityForResult(intent, ActivityIds.REQUEST_PICK_THEME_ICON);
                                            }
                                        });

                                AlertDialog alert = builderTheme.create();
                                alert.show();
                                break;
                            }
                        }
                    }
                });

                builder.setView(lv);
                editIconPopup = builder.create();
                editIconPopup.show();
                break;
            }
        }
    }

    /**
     * Sends the picked image to the cropper with PNG output and guidelines shown; the result
     * arrives in the callback registered in onCreate.
     */
    public void openImageCrop(Uri source) {
        CropImageOptions opts = new CropImageOptions();
        opts.imageSourceIncludeGallery = true;
        opts.imageSourceIncludeCamera = true;
        opts.outputCompressFormat = Bitmap.CompressFormat.PNG;
        opts.guidelines = CropImageView.Guidelines.ON;
        opts.activityBackgroundColor = getResources().getColor(R.color.material_darker_blue);
        CropImageContractOptions contract = new CropImageContractOptions(source, opts);
        cropImage.launch(contract);
    }

    /**
     * Routes the two picker results: a gallery photo goes on to cropping, while an icon-pack icon
     * is applied directly.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ActivityIds.REQUEST_PICK_PHOTO:
                // A null intent or URI means nothing was picked, so a failure toast is shown
                // instead.
                if (data != null && data.getData() != null) {
                    Log.d("LL", "FROM CAM DATA");
                    openImageCrop(data.getData());
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case ActivityIds.REQUEST_PICK_THEME_ICON:
                // Either a missing extra or bytes that BitmapFactory cannot decode leave icon
                // null, which leads to the failure toast.
                final byte[] iconBy = data != null ? data.getByteArrayExtra("icon") : null;
                final Bitmap icon = iconBy != null ? BitmapFactory.decodeByteArray(iconBy, 0, iconBy.length) : null;
                if (icon != null) {
                    // If no app is being edited, the decoded icon is dropped without notice.
                    if (activity.editFolder != null)
                        activity.editFolder.setNewEditAppImage(icon);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed),
                            Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("LL", "onconfigChanged ");
        // Outside global setup, a rotation or other configuration change closes a home-page folder
        // without saving its label; drawer folders stay open.
        if (Properties.homePageProp.globalSetup == false && !drawerMode) {
            doNotSave = true;
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Fetches the activity again in case the stored reference went stale while this window was
        // paused.
        activity = RecieverService.getActivity();
    }

    @Override
    public void finish() {
        Log.d("LL", "finish");
        // doNotSave is set by onConfigurationChanged and when onCreate finds no such folder or
        // extras, so those finishes skip reloading and writing the label.
        if (!doNotSave) {
            String label = ((EditText) findViewById(R.id.folder_holder_label)).getText().toString();
            // Reloads from storage so that changes other listeners saved, such as app order, are
            // kept; only the label is overwritten. For example, folder 1 renamed to "Games" is
            // written back to page currentPage.
            FolderSerializable tempFolder = SerializerTools.loadFolderSerializable(currentPage, orientation, activity);
            if (tempFolder != null) {
                tempFolder.folders.get(folderNum).label = label;
                SerializerTools.serializeFolder(currentPage, tempFolder, orientation, activity);
            }
            // Drawer folders rebuild their icons before the drawer adapter redraws.
            if (drawerMode) {
                if (activity != null && activity.drawerAdapter != null) {
                    activity.loadDrawerFolderIcons();
                    activity.drawerAdapter.notifyDataSetChanged();
                }
            } else {

                if (activity != null) {
                    // The home folder view is found by its tag, such as "folder2" for folderNum 2,
                    // and only its label text is updated in place.
                    CustomHomeView home = activity.getHomePageAt(currentPage);

                    if(home != null) {
                        if(home.findViewWithTag("folder" + folderNum) != null) {
                            if(home.findViewWithTag("folder" + folderNum).findViewById(R.id.home_item_label) != null) {
                                ((TextView) home.findViewWithTag("folder" + folderNum).findViewById(R.id.home_item_label)).setText(label);
                            }
                        }
                    }
                }
            }
        }
        // Listeners are detached before the window closes.
        findViewById(R.id.folder_holder_label).setOnKeyListener(null);
        findViewById(R.id.folder_holder_label).setOnClickListener(null);
        ((DynamicGridView) findViewById(R.id.folder_holder_grid)).setOnItemClickListener(null);
        ((DynamicGridView) findViewById(R.id.folder_holder_grid)).setOnItemLongClickListener(null);
        if (activity != null) {
            // Closes any app edit popup still open from inside this folder.
            activity.dismissEditPopup();
        }

        super.finish();
    }
}
