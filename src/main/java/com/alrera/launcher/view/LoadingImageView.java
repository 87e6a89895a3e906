/*
 * Loads a drawable by resource name on a background thread and shows it once it is decoded. Each
 * loadImage call stores the request in fields, interrupts any loader still running, and starts a
 * new LoadRunner. The runner resolves and decodes the bitmap, checking the interrupt flag between
 * steps, then posts it to the activity's UI thread. Before applying it, the UI-side check compares
 * the runner's name with the view's current one, so a late result from an older request is
 * discarded.
 */
package com.alrera.launcher.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class LoadingImageView extends AppCompatImageView {

	public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public LoadingImageView(Context context) {
		super(context);
	}
	
	Thread loaderThread;
	Resources res;
	String resource;
	String packageName;
	BitmapFactory.Options options;
	Activity activity;

	public void loadImage(Resources res, final String resource, final String packageName,
			final BitmapFactory.Options options, Activity activity){
		// Asking again for the name already stored returns at once, even if that earlier load has
		// not finished yet; the first call always proceeds because the stored name starts null.
		if(this.resource!=null){
			if(this.resource.equals(resource)){
				return;
			}
		}

		// Interrupting only sets a flag; the old runner stops at its next check or is filtered out
		// on the UI thread.
		if(loaderThread!=null){
			if(loaderThread.isAlive()){
				loaderThread.interrupt();
			}
		}
		this.res=res;
		this.packageName=packageName;
		this.options=options;
		this.resource=resource;
		this.activity=activity;

		if(loaderThread!=null)
			if(!loaderThread.isInterrupted() && loaderThread.isAlive()){
				loaderThread.interrupt();
			}
		
		// The runner gets its own copies of the request values, so a later loadImage call that
		// overwrites the fields does not change what this runner decodes.
		loaderThread=new Thread(new LoadRunner(res, resource, packageName, options));
		loaderThread.start();
	}
	
	class LoadRunner implements Runnable{

		Resources res;
		String resource;
		String packageName;
		BitmapFactory.Options uniformOptions;
		
		LoadRunner(Resources res, String resource, String packageName,
				final BitmapFactory.Options uniformOptions){
			this.res=res;
			this.resource=resource;
			this.packageName=packageName;
			this.uniformOptions=uniformOptions;
		}
		@Override
		public void run() {
			if(Thread.currentThread().isInterrupted())
				return;
			
			// getIdentifier yields 0 for a name with no drawable in the package, and the runner
			// then exits without changing the image.
			int id = res.getIdentifier(resource, "drawable", packageName);
			
			if(Thread.currentThread().isInterrupted())
				return;
			
			Bitmap background;
			if(id != 0)
				background = BitmapFactory.decodeResource(res, id, uniformOptions);
			else
				return;
			
			// A null from decodeResource means the data could not be decoded, so the current image
			// is left in place.
			if(background == null || Thread.currentThread().isInterrupted())
				return;
			
			class SetImageRunner implements Runnable{

				private Bitmap bitmap;
				
				SetImageRunner(Bitmap bitmap){
					this.bitmap = bitmap;
				}
				
				@Override
				public void run() {
					// A decode for a resource the view has since left is dropped.
					if (resource.equals(LoadingImageView.this.resource))
						setImageBitmap(bitmap);
				}
			}

			// The view can only be changed on the UI thread. Here, activity is the view's field,
			// so it is read as it stands when this line runs.
			activity.runOnUiThread(new SetImageRunner(background));

		}
	}
	
}
