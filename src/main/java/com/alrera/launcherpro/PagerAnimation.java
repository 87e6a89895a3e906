package com.alrera.launcherpro;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.alrera.launcher.R;

import java.util.Random;

/**
 * The Class PagerAnimation.
 */
public class PagerAnimation implements ViewPager.PageTransformer
{
	
	/** The min scale. */
	private static float MIN_SCALE = 0.85f;
	
	/** The min alpha. */
	private static float MIN_ALPHA = 0.5f;
	
	/** The width. */
	private int width;
	
	/** The point. */
	private int[] point = new int[2];
	
	/** The invalidated. */
	static boolean invalidated = false;
	
	/** The page transformation value. */
	private static int pageTransformationValue;

	/**
	 * Instantiates a new pager animation.
	 *
	 * @param transformationValue the transformation value
	 */
	public PagerAnimation(int transformationValue) 
	{
        // The field is static, so constructing any PagerAnimation switches the effect for every
        // instance, including ones already attached to a pager.
        pageTransformationValue = transformationValue;
    }
	
	/**
	 * Change type.
	 */
	public void changeType()
	{
		// This picks 0 to 10 inclusive, so effect 11 is reached only through the constructor.
		pageTransformationValue = randInt(0,10);
	}
	
	/**
	 * Rand int.
	 *
	 * @param min the min
	 * @param max the max
	 * @return the int
	 */
	public static int randInt(int min, int max) 
	{
		Random rand = new Random();
		// The bound is max - min + 1 because nextInt excludes it; randInt(0, 10) yields 0..10. A
		// new Random is built on every call.
		return rand.nextInt((max - min) + 1) + min;
	}

	@Override
	public void transformPage(View view, float position)
	{
		int pageWidth = view.getWidth();
		int pageHeight = view.getHeight();
		// Position is the page's offset in page widths: 0 is centered, -1 one page left, 1 one
		// page right. Values outside 0..11 and value 0 leave the page untouched.
		switch (pageTransformationValue)
		{
		case 0:
			break;
		case 1:
			if (position < -1){ // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// With MIN_SCALE 0.85 the factor bottoms out at 0.85 from |position| 0.15 onwards.
				// A 1000-high page then gets vertMargin 75.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
			break;
		case 2:
			if (position < -1) { // [-Infinity,-1)
				// This page is off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				// These resets matter because a page that was on the right keeps its fade, shift
				// and scale until it is transformed again.
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);

				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);

				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE
						+ (1 - MIN_SCALE) * (1 - Math.abs(position));
				// This gives 1 at position 0 and 0.85 at position 1. Translating by -position *
				// width holds the page in place while the next page slides over it.
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else { // (1,+Infinity]
				// This page is off-screen to the right.
				view.setAlpha(0);
			}
			break;
		case 3:
			if (position < -1) { // [-Infinity,-1)
				// This page is off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setRotationX(0);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);
				// The outgoing page tilts up to 50 degrees about the X axis as it fades.
				view.setRotationX(position * 50);
				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);
			 } else { // (1,+Infinity]
				// This page is off-screen to the right.
				view.setAlpha(0);
			}
			break;
		case 4:
			if (position < -1) { // [-Infinity,-1)
				// This page is off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				// Pivoting at the top makes the Y rotation swing the page from its upper edge.
				// Both branches set it so it holds whichever way the page moves.
				view.setPivotY(0);
				view.setTranslationX(0);
				view.setRotationY(0);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setPivotY(0);
				view.setAlpha(1 - position);
				view.setRotationY(position * 50);

				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);
			} else { // (1,+Infinity]
				// This page is off-screen to the right.
				view.setAlpha(0);
			}
			break;
		case 5:
			if (position < -1) { // [-Infinity,-1)
				// This page is off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setRotationY(0);
				view.setRotationX(0);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);

				view.setRotationY(position * 50);
				view.setRotationX(position * 50);
				view.setTranslationX(pageWidth * -position);
			} else { // (1,+Infinity]
				// This page is off-screen to the right.
				view.setAlpha(0);
			}
			break;
		case 6:
			if (position < -1) { // [-Infinity,-1)
				// This page is off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setRotation(0);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);
				view.setRotation(position * 50);
				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);
			 } else { // (1,+Infinity]
				// This page is off-screen to the right.
				view.setAlpha(0);
			}

			break;
		case 7:
			if (position < -1) { // [-Infinity,-1)
				// This page is off-screen to the left.
				view.setTranslationX(pageWidth * -position);
				// The vertical shift also uses pageWidth, so the page moves diagonally by equal
				// amounts.
				view.setTranslationY(pageWidth * -position);
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setTranslationY(0);
				view.setRotation(0);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);

				view.setRotation(position * 50);
				view.setTranslationX(pageWidth * -position);
				view.setTranslationY(pageWidth * -position);
			} else { // (1,+Infinity]
				// This page is off-screen to the right.
				view.setAlpha(0);
			}
			break;
		case 8:

			// Only rotation is set here. Alpha, scale and translation keep whatever an earlier
			// effect left on the view.
			view.setRotationY(position * -30);
			break;
		case 9:
			// Pages left of center are not touched. At position 0.5, scale = 1 - 0.85 * 0.5 =
			// 0.575, alpha 0.5 and translationX -0.5 * width.
			if (position >= 0) {// [0,1]
				final float scaleFactor = 1 - MIN_SCALE * position;
				final float alpha = 1 - position;

				view.setAlpha(alpha);
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
				view.setRotationY(position * -30);
				view.setTranslationX(view.getWidth() * alpha - view.getWidth());
			}
			break;
		case 10:
			view.setRotationY(position * 100);
			break;
		case 11:
			// Pages at or beyond one width are hidden. Pages in between are held in place and
			// cross-fade by distance.
			if (position <= -1 || position >= 1) {
				view.setTranslationX(view.getWidth() * position);
				view.setAlpha(0);
			} else if (position == 0) {
				view.setTranslationX(view.getWidth() * position);
				view.setAlpha(1);
			} else {
				view.setTranslationX(view.getWidth() * -position);
				view.setAlpha(1 - Math.abs(position));
		 }
			break;
		}
		// invalidated is static and nothing here clears it, so the browser page is invalidated at
		// most once while it stays true, across all instances.
		if (view.findViewById(R.id.browser_page) != null && !invalidated)
		{
			width = view.findViewById(R.id.browser_page).getWidth();
			view.findViewById(R.id.browser_page).getLocationOnScreen(point);
			// This fires when the page is to the right and its left edge is within one width of
			// the screen's left, or when the view straddles the screen's left edge.
			if ((position > 0 && point[0] < width)
					|| (point[0] + width > 0 && point[0] < 0))
			{
				view.findViewById(R.id.browser_page).invalidate();
				invalidated = true;
				System.out.println("invalidated" + point[0]);
			}
		}

	}

}
