package android.app.wallpaper;

/**
 * Stand-in for the host: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the
 * SDK 35 android-all jar lacks, so WallpaperManager could not load under the tests without it.
 */
public final class WallpaperDescription
{
}
