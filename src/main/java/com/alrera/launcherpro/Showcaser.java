/*
 * Walks the user through a fixed sequence of ShowcaseView tutorial screens over MainActivity, one
 * overlay per step. The integer field step holds the position; next() pre-increments it and builds
 * the overlay for the new value, opening or closing the activity's drawers where a step needs
 * them. Overlays built with the shared event listener call next() when hidden, so dismissing one
 * advances the tour, while the click listener restores the bar colors and hides the overlay. Steps
 * whose feature is switched off recurse straight into next(), and steps that build no overlay end
 * the chain until showcase(int) is called again.
 */
package com.alrera.launcherpro;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.alrera.launcher.R;

class Showcaser{

	/**
	 * Activity whose window, drawers and pager each step reads and changes.
	 */
	MainActivity act;
	/**
	 * Overlay of the current step; each step that builds one replaces it, and isShowcasing() reads
	 * it.
	 */
	ShowcaseView showcase;
	private View.OnClickListener showcaseClick;
	private OnShowcaseEventListener sl;

	/**
	 * Steps are visited in numeric order because next() only ever adds one, so these values fix
	 * the order of the tour; the welcome step is zero and comes before step 1.
	 */
	private static final int STEP_BASIC_ACTIONS = 1;
	private static final int STEP_FAVORITE_ACTION = 2;
	private static final int STEP_FAVORITES = 3;
	private static final int STEP_CLOSE_FAVORITES = 4;
	static final int STEP_DRAWER = 5;
	private static final int STEP_DRAWER_APP_LONG_PRESS = 6;
	static final int STEP_BROWSER = 7;
	private static final int STEP_BROWSER_SIDEBAR = 8;
	private static final int STEP_BROWSER_CLOSE_SIDEBAR = 9;
	static final int STEP_ORIENTATION = 10;
	static final int STEP_WELCOME = 0;
	int step;		//current step

	//Shows the showcase wizard starting at the given step
	Showcaser(MainActivity act, int step){
		this.act = act;
		// Shared click handler for overlays: it restores the bars first, then hides the overlay,
		// which fires onShowcaseViewHide and moves to the next step for overlays that also carry
		// sl.
		this.showcaseClick = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				uncolorBars();

				showcase.hide();
			}
		};
		this.sl = new OnShowcaseEventListener(){

			// Hiding is the trigger for advancing, so every overlay built with this listener
			// chains into next().
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				next();
				Log.d("LL","hided");
			}

			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
			}

			// Colors the bars 10 ms after showing, posted on the overlay itself, so every overlay
			// that carries sl gets the tinted bars.
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
				showcaseView.postDelayed(new Runnable(){
					@Override
					public void run(){
						colorBars();
					}
				}, 10);
			}

			@Override
			public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
			}
		};

		if(step == STEP_WELCOME)
			startShowcase();
		else{
			// Stores one less than the requested step because next() increments before switching;
			// asking for STEP_DRAWER (5) stores 4 and next() shows step 5.
			this.step = step - 1;
			next();
		}
	}

	/**
	 * Restarts the tour at any step with the same offset rule as the constructor; the welcome case
	 * also resets step to zero so the next advance goes to STEP_BASIC_ACTIONS.
	 */
	void showcase(int step){
		if(step == STEP_WELCOME){
			this.step = STEP_WELCOME;
			startShowcase();
		}else{
			this.step = step - 1;
			next();
		}
	}

	private void next(){
		// Pre-increment: the field still holds the step just finished, so leaving step 2 shows
		// step 3.
		switch(++this.step){
		case STEP_BROWSER:

			showcase = new ShowcaseView.Builder(act).setContentTitle(act.getResources().getString(R.string.step_browser_title)).setContentText(act.getResources().getString(R.string.step_browser_summary)).setShowcaseEventListener(this.sl).setStyle(R.style.CustomShowcaseTheme2).build();
			showcase.setButtonPosition(getButtonLP());
			showcase.setButtonPosition(getButtonLP());

			break;
		// Only closes the browser drawer and builds no overlay, so the tour stops after this step.
		case STEP_BROWSER_CLOSE_SIDEBAR:
			act.drawerLayout.closeDrawer(act.browserListView);
			break;
		case STEP_DRAWER:

			showcase = new ShowcaseView.Builder(act).setContentTitle(act.getResources().getString(R.string.step_drawer_title)).setContentText(act.getResources().getString(R.string.step_drawer_summary)).setShowcaseEventListener(this.sl).setStyle(R.style.CustomShowcaseTheme2).build();
			showcase.setButtonPosition(getButtonLP());

			break;
		case STEP_DRAWER_APP_LONG_PRESS:
			// Built without sl, so hiding this overlay does not call next(); its target sits at a
			// third of the display width and a quarter of its height, e.g. (360, 480) on a
			// 1080x1920 display.
			showcase = new ShowcaseView.Builder(act).setContentTitle(act.getResources().getString(R.string.step_drawer_app_long_press_title)).setContentText(act.getResources().getString(R.string.step_drawer_app_long_press_summary)).setTarget(new PointTarget((act.getWindow().getWindowManager().getDefaultDisplay().getWidth() / 3), act.getWindow().getWindowManager().getDefaultDisplay().getHeight() / 4)).setOnClickListener(showcaseClick).setStyle(R.style.CustomShowcaseTheme2).build();
			colorBars();

			showcase.setButtonPosition(getButtonLP());
			showcase.setOnClickListener(this.showcaseClick);
			break;

		case STEP_FAVORITE_ACTION:
			// When the sidebar is disabled the step is skipped by recursing; with the sidebar off,
			// steps 2, 3 and 4 pass through in one call and the tour ends at 4 without an overlay.
			if(!Properties.sidebarProp.disable){
				showcase = new ShowcaseView.Builder(act).setTarget(new PointTarget(0, Properties.numtodp(50, act))).setContentTitle(act.getResources().getString(R.string.step_favorite_title)).setContentText(act.getResources().getString(R.string.step_favorite_action_summary)).setShowcaseEventListener(this.sl).hideOnTouchOutside().setStyle(R.style.CustomShowcaseTheme2).build();
				showcase.setButtonPosition(getButtonLP());

				showcase.setOnClickListener(this.showcaseClick);

			}else
				this.next();
			break;
		case STEP_BASIC_ACTIONS:
			if(!act.actionBarControls.isSetToHide()){
				// Target sits near the top-right corner: display width minus 50, and 50 down, both
				// scaled by Properties.numtodp.
				showcase = new ShowcaseView.Builder(act).setTarget(new PointTarget((act.getWindow().getWindowManager().getDefaultDisplay().getWidth() - Properties.numtodp(50, act)), Properties.numtodp(50, act))).setContentTitle(act.getResources().getString(R.string.step_basic_actions_title)).setContentText(act.getResources().getString(R.string.step_basic_actions_summary)).setShowcaseEventListener(this.sl).setStyle(R.style.CustomShowcaseTheme2).build();
				showcase.setButtonPosition(getButtonLP());
				showcase.setOnClickListener(this.showcaseClick);
			}else
				this.next();
			break;
		case STEP_FAVORITES:
			if(!Properties.sidebarProp.disable){
				// The favorites drawer is opened before the overlay is built, and the target is
				// taken from that list's current size: half its width and a third of its height.
				this.act.drawerLayout.openDrawer(this.act.favoritesListView);

				showcase = new ShowcaseView.Builder(act).setContentTitle(act.getResources().getString(R.string.step_favorite_title)).setContentText(act.getResources().getString(R.string.step_favorites_summary)).setTarget(new PointTarget(this.act.favoritesListView.getWidth() / 2, this.act.favoritesListView.getHeight() / 3)).setShowcaseEventListener(this.sl).setOnClickListener(showcaseClick).setStyle(R.style.CustomShowcaseTheme2).build();
				showcase.setButtonPosition(getButtonLP());
				showcase.setOnClickListener(this.showcaseClick);
			}else
				this.next();
			break;
		// Closes the favorites drawer and builds no overlay, so advancing from step 3 ends here.
		case STEP_CLOSE_FAVORITES:
			if(!Properties.sidebarProp.disable)
				this.act.drawerLayout.closeDrawer(this.act.favoritesListView);
			break;
		case STEP_BROWSER_SIDEBAR:
			this.act.drawerLayout.openDrawer(this.act.browserListView);

			showcase = new ShowcaseView.Builder(act).setContentTitle(act.getResources().getString(R.string.step_browser_sidebar_title)).setContentText(act.getResources().getString(R.string.step_browser_sidebar_summary)).setShowcaseEventListener(this.sl).setOnClickListener(this.showcaseClick).setStyle(R.style.CustomShowcaseTheme2).build();
			showcase.setButtonPosition(getButtonLP());
			showcase.setOnClickListener(this.showcaseClick);

			break;	
		case STEP_ORIENTATION:

			// Runs only when the home page has no global setup and the activity and pager exist;
			// otherwise nothing is shown and the step field still reads STEP_ORIENTATION.
			if(!Properties.homePageProp.globalSetup && this.act != null && this.act.pager != null){
				// Moves the pager to the home page before opening the browser drawer.
				this.act.pager.setCurrentItem(Properties.homeLocation);
				this.act.drawerLayout.openDrawer(this.act.browserListView);

				showcase = new ShowcaseView.Builder(act).setContentTitle(act.getResources().getString(R.string.step_orientation_title)).setContentText(act.getResources().getString(R.string.step_orientation_summary)).setShowcaseEventListener(this.sl).setOnClickListener(this.showcaseClick).setStyle(R.style.CustomShowcaseTheme2).build();
				showcase.setButtonPosition(getButtonLP());
			}

			break;
		}
	}

	private void startShowcase(){

		Log.d("LL","startShowcase");
		// A homeLocation of -1 skips the welcome overlay and goes straight to step 1.
		if(Properties.homeLocation == -1)
			this.next();
		else{

			showcase = new ShowcaseView.Builder(act).setContentTitle(act.getResources().getString(R.string.step_welcome_title)).setContentText(act.getResources().getString(R.string.step_welcome_summary)).setStyle(R.style.CustomShowcaseTheme2).setShowcaseEventListener(this.sl).build();
			showcase.setButtonPosition(getButtonLP());
		}

	}

	/**
	 * Fresh params are built on every call: the button sits bottom-right with a margin of 20 on
	 * every side plus another 20 at the bottom, all scaled by Properties.numtodp.
	 */
	private RelativeLayout.LayoutParams getButtonLP(){
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int margin = Properties.numtodp(20, act);
		lps.setMargins(margin, margin, margin, margin+Properties.numtodp(20, act));
		return lps;
	}

	boolean isShowcasing(){
		// False when no showcase has been built yet, such as when every reached step was skipped.
		return this.showcase != null && this.showcase.isShowing();
	}

	/**
	 * Paints the status and navigation bars with the overlay background color; uncolorBars()
	 * undoes it.
	 */
	private void colorBars(){
		act.getWindow().setNavigationBarColor(act.getResources().getColor(R.color.sv_backgroundColor));
		act.getWindow().setStatusBarColor(act.getResources().getColor(R.color.sv_backgroundColor));
	}

	/**
	 * With a tint manager, the status bar returns to the search bar style on any page but the
	 * browser page, and to the action bar color on the browser page; the navigation bar always
	 * goes transparent.
	 */
	private void uncolorBars(){
		if(this.act.tintManager != null){

			if(this.act.pager.getCurrentItem() != Properties.browserLocation)
				this.act.tintManager.setStyle(Properties.appProp.searchbarStyle);
			else
				this.act.tintManager.setStatusBarTintColor(Properties.appProp.actionBarColor);
		}
		act.getWindow().setNavigationBarColor(Color.TRANSPARENT);
	}

}
