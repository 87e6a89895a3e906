/*
 * Applies an icon that a BitmapLoader fetched to that loader's image view; BitmapLoader posts it
 * with runOnUiThread.
 */
package com.alrera.launcherpro;

import android.graphics.drawable.Drawable;

class ImageRunner implements Runnable {
    final FolderGridAdapter.BitmapLoader loader;
    Drawable drawable;

    ImageRunner(FolderGridAdapter.BitmapLoader bitmapLoader, Drawable icon) {
        loader = bitmapLoader;
        drawable = icon;
    }

    @Override
    public void run() {
        loader.iconView.setImageDrawable(drawable);
    }
}
