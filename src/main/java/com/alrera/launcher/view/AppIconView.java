package com.alrera.launcher.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Icon button of a home item, whose bitmap may be loaded on a worker thread.
 */
public class AppIconView extends AppCompatImageButton {

    public AppIconView(Context context) {
        super(context);
    }

    public AppIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Callable from any thread: the bitmap, which may be null, is set on the UI thread.
     */
    public void setBitmapOnUI(final Bitmap bitmap, Activity activity) {
        // On the UI thread this runs at once. From any other thread it is posted, so the image
        // changes later.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bitmap);
            }
        });
    }
}
