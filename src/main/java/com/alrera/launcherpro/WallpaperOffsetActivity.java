/*
 * Lets the user drag across a touch area to shift the wallpaper sideways, previewing each move
 * through WallpaperManager and storing the result in default shared preferences under
 * "wallpaperoffsetx" only when OK is pressed. The applied x offset is the page base
 * wallpaperLocation plus the saved actualOffset plus the live drag distance divided by 1000; y
 * stays at 0.5. Touch down records a start point, moves preview the drag, and lifting the finger
 * folds the drag into actualOffset.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrera.launcher.R;

public class WallpaperOffsetActivity extends Activity {

	SharedPreferences globalPrefs;
	Button okButton;
	Button cancelButton;
	ImageButton resetButton;
	
	RelativeLayout touchView;
	
	PointF firstPoint;
	PointF currentPoint;
	float actualOffset;
	/**
	 * Static fields, set in onCreate and readable from other classes without an instance.
	 */
	public static float wallpaperLocation;
	public static WallpaperManager wpm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper_offset);

		this.globalPrefs = PreferenceManager.getDefaultSharedPreferences(this);	
		
		WallpaperOffsetActivity.wallpaperLocation = 0.5f;	
		wpm = (WallpaperManager)getSystemService(Context.WALLPAPER_SERVICE);


		// Starts from the last saved offset, or 0 if none was saved.
		this.actualOffset = this.globalPrefs.getFloat("wallpaperoffsetx", 0);
		
		this.okButton = (Button)findViewById(R.id.ok_wallpaper_offset);
		this.cancelButton = (Button)findViewById(R.id.cancel_wallpaper_offset);
		this.resetButton = (ImageButton)findViewById(R.id.reset_wallpaper_offset);
		this.touchView = (RelativeLayout)findViewById(R.id.wallpaper_offset_touch);

		TextView tv = (TextView)findViewById(R.id.wallpaper_offset_title);
		tv.setText(getResources().getString(R.string.wallpaper_offset) + " " + Properties.initPageDefaults(this));

		// One page centers the wallpaper at 0.5; otherwise the base is half the primary page
		// index, e.g. page 2 gives 1.0.
		if(Properties.NumPages == 1)
			WallpaperOffsetActivity.wallpaperLocation = 0.5f;
		else
			WallpaperOffsetActivity.wallpaperLocation = Properties.primaryPage * 0.5f;

		// The window token is only available once the view is attached, so the first preview waits
		// for the first layout and then removes its listener to run once.
		this.touchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){
				wpm.setWallpaperOffsets(touchView.getWindowToken(), WallpaperOffsetActivity.wallpaperLocation + WallpaperOffsetActivity.this.actualOffset, 0.5f);		
				touchView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		// Cancel leaves without saving, so the stored offset is unchanged.
		this.cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				WallpaperOffsetActivity.this.finish();
			}
		});
		
		this.okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				WallpaperOffsetActivity.this.saveOffset();
				WallpaperOffsetActivity.this.finish();
			}
		});
		
		// Zeroes the working offset and previews the bare page position; nothing is stored until
		// OK.
		this.resetButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				WallpaperOffsetActivity.this.actualOffset = 0;
				WallpaperOffsetActivity.this.adjustWallpaper(new PointF(0,0));
			}
		});
		
		this.touchView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent me){
            	if(me.getAction() == MotionEvent.ACTION_DOWN){
            		WallpaperOffsetActivity.this.firstPoint = new PointF(me.getX(), me.getY());
            	}
                // MOVE is ignored without a recorded DOWN. The preview gets the drag from the
                // start point, e.g. moving the finger 200 px left gives 200 and adds 0.2 to the
                // offset; the y part is passed but unused.
                if(me.getAction() == MotionEvent.ACTION_MOVE && WallpaperOffsetActivity.this.firstPoint != null){
                	WallpaperOffsetActivity.this.currentPoint = new PointF(me.getX(), me.getY());
                    
                	if(WallpaperOffsetActivity.this.currentPoint != null && WallpaperOffsetActivity.this.firstPoint != null)
                		WallpaperOffsetActivity.this.adjustWallpaper(new PointF(WallpaperOffsetActivity.this.firstPoint.x - WallpaperOffsetActivity.this.currentPoint.x, WallpaperOffsetActivity.this.firstPoint.y - WallpaperOffsetActivity.this.currentPoint.y));
                }
                
                if(me.getAction() == MotionEvent.ACTION_UP){
                	// A tap without movement leaves currentPoint null and the offset unchanged;
                	// both points are then cleared so the next drag starts fresh.
                	if(WallpaperOffsetActivity.this.firstPoint != null && WallpaperOffsetActivity.this.currentPoint != null)
                		WallpaperOffsetActivity.this.actualOffset += (WallpaperOffsetActivity.this.firstPoint.x - WallpaperOffsetActivity.this.currentPoint.x) / 1000f;
                	WallpaperOffsetActivity.this.firstPoint = null;
                	WallpaperOffsetActivity.this.currentPoint = null;
                }
                // Consuming every event keeps MOVE and UP coming to this listener after DOWN.
                return true;
            }
       });
    }
	
	/**
	 * Only point.x counts, divided by 1000 and added to the base and the working offset; the y
	 * offset is fixed at 0.5.
	 */
	public void adjustWallpaper(PointF point){
		wpm.setWallpaperOffsets(touchView.getWindowToken(), WallpaperOffsetActivity.wallpaperLocation + this.actualOffset + point.x / 1000f, 0.5f);
	}
	
	public void saveOffset(){
		// commit() writes synchronously, so the value is stored before finish() follows in the OK
		// handler.
		globalPrefs.edit().putFloat("wallpaperoffsetx", actualOffset).commit();
		
	}
	
}
