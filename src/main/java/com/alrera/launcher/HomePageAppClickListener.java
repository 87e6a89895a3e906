/*
 * Launches the home-page app that was clicked. The app's names are read from preferences keyed by
 * orientation, the tag of the icon's parent view, and a page suffix. Inherits homePager, mPrefs
 * and orientationString from MainActivity.
 */
package com.alrera.launcher;

import android.view.View;

public class HomePageAppClickListener extends MainActivity implements View.OnClickListener {

    public HomePageAppClickListener(){
        // Orientation values are set at construction so that orientationString is ready for the
        // keys built in onClick.
        setOrientationValues();
    }

    @Override
    public void onClick(View v) {
        String homePageNumExtension;
        // Page 0 uses no suffix and page N uses "pageN". For a parent tag of 5 on page 2 the key
        // is "homeappname" + orientationString + "5page2". Missing entries default to "" and
        // "NULL".
        if(homePager.getCurrentItem()==0){
            homePageNumExtension = "";
        }
        else {
            homePageNumExtension = "page" + homePager.getCurrentItem();
        }
        // If the lookup or launch throws, the exception is logged and the click does nothing.
        try {
            LauncherHandler.handleApp("launch",
                    mPrefs.getString("homeappname" + orientationString
                            + ((View) v.getParent()).getTag()
                            +homePageNumExtension, ""), mPrefs.getString("homeappcpname"
                            + orientationString + ((View) v.getParent()).getTag()
                            +homePageNumExtension, "NULL"), 0, 0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
