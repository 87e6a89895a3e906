/*
 * Launches the app behind a tapped home-page icon. It reloads the saved layout of the current page
 * for the current orientation, finds the app entry by the container's tag and hands its names to
 * LauncherHandler.
 */
package com.alrera.launcherpro;

import android.view.View;
import android.view.ViewGroup;

import fenrafen.HomeSerializable;
import fenrafen.SerializerTools;

public class HomePageAppClickListener implements View.OnClickListener
{
    private MainActivity activity;
    
    public HomePageAppClickListener(MainActivity activity)
    {
        this.activity = activity;
        activity.setOrientationValues();
    }
    
    @Override
    public void onClick(View v)
    {
        // When dismissEditPopup returns true, the tap is used up closing the popup and nothing is
        // launched.
        if(!activity.dismissEditPopup())
        {
            ViewGroup parent = (ViewGroup) ((ViewGroup) v.getParent()).getParent();
            
            HomeSerializable homeSerial = SerializerTools.loadHomeSerializable(activity.homePager.getCurrentItem(), activity.getOrientationString(true), activity);
            
            // The icon's grandparent container carries the entry's index in homeSerial.apps as an
            // int tag.
            int tag = (int) parent.getTag();
            
            try
            {
                LauncherHandler.handleApp(homeSerial.apps.get(tag).appName, homeSerial.apps.get(tag).cpAppName, v, activity);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
