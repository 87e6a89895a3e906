package com.alrera.launcherpro;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer picking one of eleven styles by number; any other value leaves pages
 * untransformed.
 */
public class HomePagerAnimation implements ViewPager.PageTransformer
{
    private static float MIN_SCALE = 0.85f;
    private static float MIN_ALPHA = 0.5f;

    private int pageTransformationValue;

    public HomePagerAnimation(int pageTransformationValue)
    {
        this.pageTransformationValue = pageTransformationValue;
    }

    @Override
    public void transformPage(View view, float position)
    {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        switch(pageTransformationValue)
        {
            // Zoom-out style: pages shrink to at least 0.85 and fade to at least 0.5 as they leave
            // the center.
            case 1:
                if(position < -1)
                { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                }
                else if(position <= 1)
                { // [-1,1]
                    // Modify the default slide transition to shrink the page as well
                    float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                    // For example at position 0.5 the scale is 0.85, so vertical margin is 7.5% of
                    // the height and horizontal 7.5% of the width.
                    float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                    float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                    // The shrunk page is pulled back toward the center so the gap between pages
                    // does not open up.
                    if(position < 0)
                    {
                        view.setTranslationX(horzMargin - vertMargin / 2);
                    }
                    else
                    {
                        view.setTranslationX(-horzMargin + vertMargin / 2);
                    }

                    // Scale the page down (between MIN_SCALE and 1)
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);

                    // Fade the page relative to its size.
                    view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
                }
                else
                { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 2:
                // Styles 2 to 7 leave the outgoing left page untouched and animate only the
                // incoming right page.
                if(position < -1)
                { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                }
                else if(position <= 0)
                { // [-1,0]
                    // Use the default slide transition when moving to the left page
                    view.setAlpha(1);
                    // Reset values set while the page was on the right, since views are reused
                    // across positions.
                    view.setTranslationY(0);
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
                else if(position <= 1)
                { // (0,1]
                    // Slide the page down
                    view.setAlpha(1 - position);
                    // Vertical shift uses the page width, not its height; at position 1 the page
                    // is moved up by one width.
                    view.setTranslationY(pageWidth * -position);
                    // Scale the page down (between MIN_SCALE and 1)
                    float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                    view.setScaleY(scaleFactor);
                    view.setScaleX(scaleFactor);
                }
                else
                { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 3:
                if(position < -1)
                { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                }
                else if(position <= 0)
                { // [-1,0]
                    // Use the default slide transition when moving to the left page
                    view.setAlpha(1);
                    view.setTranslationY(0);
                    view.setRotationY(0);
                }
                else if(position <= 1)
                { // (0,1]
                    // Slide the page down
                    view.setAlpha(1 - position);
                    // Rotation grows linearly to 50 degrees at position 1.
                    view.setRotationY(50 * position);
                    view.setTranslationY(pageWidth * -position);
                }
                else
                { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 4:
                if(position < -1)
                { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                }
                else if(position <= 0)
                { // [-1,0]
                    // Use the default slide transition when moving to the left page
                    view.setAlpha(1);
                    // Pivot at the top edge so the X rotation hinges there; it is set in both
                    // branches so it stays consistent.
                    view.setPivotY(0);
                    view.setTranslationY(0);
                    view.setRotationX(0);
                }
                else if(position <= 1)
                { // (0,1]
                    // Slide the page down
                    view.setPivotY(0);
                    view.setAlpha(1 - position);
                    view.setRotationX(50 * position);
                    view.setTranslationY(pageWidth * -position);
                }
                else
                { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 5:
                if(position < -1)
                { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                }
                else if(position <= 0)
                { // [-1,0]
                    // Use the default slide transition when moving to the left page
                    view.setAlpha(1);
                    view.setTranslationY(0);
                    view.setRotationX(0);
                    view.setRotationY(0);
                }
                else if(position <= 1)
                { // (0,1]
                    // Slide the page down
                    view.setAlpha(1 - position);
                    view.setRotationX(50 * position);
                    view.setRotationY(50 * position);
                    view.setTranslationY(pageWidth * -position);
                }
                else
                { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 6:
                if(position < -1)
                { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                }
                else if(position <= 0)
                { // [-1,0]
                    // Use the default slide transition when moving to the left page
                    view.setAlpha(1);
                    view.setTranslationY(0);
                    view.setRotation(0);
                }
                else if(position <= 1)
                { // (0,1]
                    // Slide the page down
                    view.setAlpha(1 - position);
                    view.setRotation(50 * position);
                    view.setTranslationY(pageWidth * -position);
                }
                else
                { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 7:
                if(position < -1)
                { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setTranslationY(pageWidth * -position);
                    view.setTranslationX(pageWidth * -position);
                    view.setAlpha(0);
                }
                else if(position <= 0)
                { // [-1,0]
                    // Use the default slide transition when moving to the left page
                    view.setAlpha(1);
                    view.setTranslationY(0);
                    view.setTranslationX(0);
                    view.setRotation(0);
                }
                else if(position <= 1)
                { // (0,1]
                    // Slide the page down
                    view.setAlpha(1 - position);
                    view.setRotation(50 * position);
                    view.setTranslationY(pageWidth * -position);
                    view.setTranslationX(pageWidth * -position);
                }
                else
                { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
                break;
            case 8:
                // Styles 8 and 10 only tilt; alpha and translation are never reset here.
                view.setRotationX(30.0f * position);
                break;
            case 9:
                // Only pages at or right of center are changed; pages to the left keep whatever
                // was set before.
                if(position >= 0)
                {
                    // Scale falls by 0.85 per unit, so at position 1 the page is 0.15 of its size.
                    float scale = 1 - position * MIN_SCALE;
                    float alpha = 1 - position;
                    view.setAlpha(alpha);
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    view.setRotationX(-30.0f * position);
                    // Equals -width * position, so the page slides up by its width as it reaches
                    // position 1.
                    view.setTranslationY(view.getWidth() * alpha - view.getWidth());
                }
                break;
            case 10:
                view.setRotationX(-100.0f * position);
                break;
            case 11:
                // At the edges and beyond, the page is hidden and shifted by its height times its
                // position.
                if(position <= -1 || position >= 1)
                {
                    view.setTranslationY(view.getHeight() * position);
                    view.setAlpha(0.0f);
                }
                else if(position == 0)
                {
                    view.setTranslationY(view.getHeight() * position);
                    view.setAlpha(1.0f);
                }
                else
                {
                    // In between, the shift is the opposite sign of the edge case, so it jumps
                    // direction at plus or minus 1.
                    view.setTranslationY(view.getHeight() * (-position));
                    view.setAlpha(1.0f - Math.abs(position));
                }
                break;
        }

    }

}
