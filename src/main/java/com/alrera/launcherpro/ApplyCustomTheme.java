/*
 * Shows an icon pack chosen elsewhere and applies it when the button is pressed, writing the
 * choice to default shared preferences and, if RecieverService holds a main activity, asking it to
 * refresh its drawer. A normal pack is named by its package and applied at once. An Icondy pack is
 * given as a file path and loaded into a Pac. An outside activity then converts it, and
 * onActivityResult receives the result and saves the pack as a zip theme.
 */
package com.alrera.launcherpro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alrera.launcher.R;

import java.io.File;
import java.util.Map;

import fenrafen.SerializerTools;

import tools.IcondyUtil;

public class ApplyCustomTheme extends AppCompatActivity {
    /**
     * From the "icontheme" extra: a package name for normal packs, a file path for Icondy packs.
     */
    String packageName;
    boolean icondy;
    /**
     * Loaded only on the Icondy path; it is null when the file is missing or getPacFromFile gives
     * null, and in that case the screen closes.
     */
    Pac icondyPac;
    ProgressDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.alrera.launcher.R.layout.activity_apply_custom);

        packageName = getIntent().getExtras().getString("icontheme");
        icondy = getIntent().getExtras().getBoolean("isicondy");

        PackageManager packageManager = getPackageManager();
        // Any exception here, such as the NameNotFoundException getApplicationInfo throws for an
        // uninstalled package, is only printed, and the screen stays open with the default title
        // and no pack icon.
        try {
            if (!icondy) {
                setTitle( packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager));
                ((ImageView)findViewById(R.id.apply_custom_icon)).setImageDrawable( packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager));
            }else{
                Log.d("LL",packageName);
                File iconpackFile = new File(packageName);
                if (iconpackFile.exists()) {
                    icondyPac = IcondyUtil.getPacFromFile(iconpackFile);
                }
                if (icondyPac != null) {
                    setTitle(icondyPac.label);
                    ((ImageView) findViewById(R.id.apply_custom_icon)).setImageDrawable(icondyPac.getLoadedIcon());
                } else {
                    Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.apply_custom_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplyCustomTheme.this);
                if (packageName != null) {
                    // refreshTheme is set on both paths before the pack is applied.
                    sharedPref.edit().putBoolean("refreshTheme", true).apply();
                    if (icondy) {
                        // The pack is converted through the outside app; the result comes back in
                        // onActivityResult with request code 200, which then selects the theme.
                        processIconpackFrmGivenFilePath(icondyPac.name);
                    } else {
                        // zipTheme false marks a package theme, and icontheme stores the package
                        // name.
                        sharedPref.edit().putBoolean("zipTheme", false).apply();
                        sharedPref.edit().putString("icontheme", packageName).apply();
                        // The drawer refresh runs only when RecieverService holds a main activity;
                        // either way the choice is saved and the screen closes.
                        if (RecieverService.getActivity() != null) {
                            new MainActivity.RefreshDrawer(RecieverService.getActivity()).execute();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.processing), Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than OK or CANCELED, and OK results with another request code, change
        // nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 200) {

                Bundle bundle = intent.getExtras();
                // The "iconPack" extra is read as a String-to-String map and handed to
                // serializeZipTheme.
                Map < String, String > data = (Map<String, String>) bundle.get("iconPack");
                // An empty or missing icon map closes the loader and keeps the screen open, with the
                // theme setting unchanged.
                if (data != null && data.size() > 0) {
                    SerializerTools.serializeZipTheme(data, ApplyCustomTheme.this);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplyCustomTheme.this);
                    sharedPref.edit().putBoolean("zipTheme", true).apply();
                    // For zip themes, icontheme holds the pack label rather than a package name.
                    sharedPref.edit().putString("icontheme", icondyPac.label).apply();
                    if (RecieverService.getActivity() != null) {
                        new MainActivity.RefreshDrawer(RecieverService.getActivity()).execute();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.processing), Toast.LENGTH_LONG).show();
                    }
                    hideLoader();
                    finish();
                } else {
                    hideLoader();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Cancelling the conversion closes the loader and the screen.
            hideLoader();
            finish();
        }
    }

    /**
     * Sends the outside app an explicit intent for its conversion activity, with the given value
     * as the "filePath" extra, shows the loader and waits for the result under request code 200;
     * the caller passes icondyPac.name.
     */
    private void processIconpackFrmGivenFilePath(String filePath) {

        Intent intent = new Intent();
        intent.setAction("ind.fem.black.rayyan.blendicons.ACTION_ICONPACK");
        intent.putExtra("filePath", filePath);

        intent.setClassName("ind.fem.black.rayyan.blendicons", "ind.fem.black.rayyan.blendicons.api.IcondyActivity");
        showLoader();
        startActivityForResult(intent, 200);
    }

    public void showLoader() {
        // Indeterminate dialog with an empty title, kept in the field so hideLoader can dismiss
        // it.
        loadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true);
    }

    public void hideLoader() {
        // The null check covers the case where showLoader was never called.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Dismissed, not hidden, as the activity may finish right after.
            loadingDialog.dismiss();
        }
    }
}
