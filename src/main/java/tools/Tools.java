package tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.alrera.launcher.R;
import com.alrera.launcherpro.LauncherHandler;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Shared helpers for icons, icon packs, gestures, layout and system settings.
 */
public class Tools {

	public static Bitmap drawableToBitmap(Drawable d) {
		if (d == null)
			return null;
		// Returns the drawable's own bitmap, so any change to it also shows in the drawable.
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
			return ((BitmapDrawable) d).getBitmap();
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		// Drawables without a size, such as a ColorDrawable (-1), give null.
		if (w <= 0 || h <= 0)
			return null;
		Bitmap b = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.setBounds(0, 0, w, h);
		d.draw(c);
		return b;
	}

	public static Drawable getDrawable(int resId, Resources r) {
		return ResourcesCompat.getDrawable(r, resId, null);
	}

	/** A scaled copy of bm, or null if it could not be made. */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		try {
			// Any failure, such as a bitmap of zero size, returns null instead of throwing.
			return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), getResizedMatrix(bm, newWidth, newHeight), true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Matrix getResizedMatrix(Bitmap bm, float newWidth, float newHeight) {
		Matrix m = new Matrix();
		// Float division gives the scale: 48 px to 96 px is 2.0 on that axis.
		m.postScale(newWidth / bm.getWidth(), newHeight / bm.getHeight());
		return m;
	}

	/** What an icon pack's appfilter says; read once per pack. */
	private static class AppFilter {
		String back;
		String mask;
		String upon;
		String tintColor;
		String tintMode;
		float scale = 1f;
		final Map<String, String> components = new HashMap<String, String>();
		final LinkedHashSet<String> drawables = new LinkedHashSet<String>();
	}

	/**
	 * Holds only the last pack read; switching between two packs rereads the files each time.
	 */
	private static String filterPackage;
	private static AppFilter filter;

	private static synchronized AppFilter getAppFilter(Resources r, String pkg) {
		if (r == null || pkg == null)
			return new AppFilter();
		// Keyed by package alone, so a pack updated while the app runs is not read again.
		if (filter != null && pkg.equals(filterPackage))
			return filter;
		AppFilter f = new AppFilter();
		readPackXml(r, pkg, "appfilter", f);
		readPackXml(r, pkg, "drawable", f);
		// Stored only after both files are read, so a lookup never sees a half-filled filter.
		filterPackage = pkg;
		filter = f;
		return f;
	}

	/**
	 * Reads res/xml/name.xml of the pack, else assets/name.xml. appfilter.xml gives iconback,
	 * iconmask, iconupon, scale, an optional tint (color, mode) and the component items;
	 * drawable.xml lists the pack's drawables.
	 */
	private static void readPackXml(Resources r, String pkg, String name, AppFilter f) {
		InputStream in = null;
		try {
			XmlPullParser xpp;
			// 0 means the pack has no res/xml entry of this name, so the assets copy is tried.
			int id = r.getIdentifier(name, "xml", pkg);
			if (id != 0) {
				xpp = r.getXml(id);
			} else {
				in = r.getAssets().open(name + ".xml");
				xpp = XmlPullParserFactory.newInstance().newPullParser();
				xpp.setInput(in, "UTF-8");
			}
			for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
				if (e != XmlPullParser.START_TAG)
					continue;
				String tag = xpp.getName();
				if (tag.equals("iconback")) {
					StringBuilder backs = new StringBuilder();
					for (int i = 0; i < xpp.getAttributeCount(); i++) {
						// Every attribute whose name starts with "img" counts, joined in attribute
						// order: img1="a" img2="b" gives "a,b".
						if (xpp.getAttributeName(i).startsWith("img")) {
							if (backs.length() > 0)
								backs.append(',');
							backs.append(xpp.getAttributeValue(i));
						}
					}
					if (backs.length() > 0)
						f.back = backs.toString();
				} else if (tag.equals("iconmask")) {
					// A missing img1 leaves the mask null.
					f.mask = xpp.getAttributeValue(null, "img1");
				} else if (tag.equals("iconupon")) {
					f.upon = xpp.getAttributeValue(null, "img1");
				} else if (tag.equals("scale")) {
					// A missing or non-numeric factor throws, which ends the read of this file;
					// values read before it are kept.
					f.scale = Float.parseFloat(xpp.getAttributeValue(null, "factor"));
				} else if (tag.equals("tint")) {
					f.tintColor = xpp.getAttributeValue(null, "color");
					f.tintMode = xpp.getAttributeValue(null, "mode");
				} else if (tag.equals("item")) {
					String drawable = xpp.getAttributeValue(null, "drawable");
					String component = xpp.getAttributeValue(null, "component");
					// Items without a drawable are skipped; a later item with the same component
					// replaces the earlier one.
					if (drawable != null) {
						// The set keeps the file's order and drops duplicates.
						f.drawables.add(drawable);
						if (component != null)
							f.components.put(component, drawable);
					}
				}
			}
		} catch (Exception e) {
			// Any error ends the read of this file and keeps whatever was read up to that point.
			Log.d("LL", "icon pack " + pkg + " has no readable " + name + ".xml");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Theme layers of an icon pack: [0] comma-separated backs, [1] mask, [2] upon, [3] tint
	 * colour, [4] tint mode; each null when the pack has none.
	 */
	public static String[] getIconBackAndMaskResourceName(Resources r, String pkg) {
		AppFilter f = getAppFilter(r, pkg);
		return new String[] { f.back, f.mask, f.upon, f.tintColor, f.tintMode };
	}

	/**
	 * 1 when the pack has no scale tag.
	 */
	public static float getScaleFactor(Resources r, String pkg) {
		return getAppFilter(r, pkg).scale;
	}

	/** The pack's drawable name for "ComponentInfo{pkg/cls}", or null. */
	public static String getResourceName(Resources r, String pkg, String componentInfo) {
		return getAppFilter(r, pkg).components.get(componentInfo);
	}

	public static Collection<String> getAllResourceNames(Resources r, String pkg) {
		// Returns a copy, so callers cannot change the cached set.
		return new ArrayList<String>(getAppFilter(r, pkg).drawables);
	}

	/** Installed icon packs. */
	public static List<Pac> getAllThemes() {
		Intent filter = new Intent(Intent.ACTION_MAIN, null);
		// Icon packs are found by an activity that declares this category.
		filter.addCategory("com.anddoes.launcher.THEME");
		List<Pac> themes = new ArrayList<Pac>();
		for (ResolveInfo ri : MainActivity.pm.queryIntentActivities(filter, 0)) {
			Pac pac = new Pac();
			pac.setLoadedIcon(ri.loadIcon(MainActivity.pm));
			pac.name = ri.activityInfo.packageName;
			pac.cpName = ri.activityInfo.name;
			pac.label = ri.loadLabel(MainActivity.pm).toString();
			themes.add(pac);
		}
		return themes;
	}

	/** The launchable activities. */
	public static List<ResolveInfo> getInstalledPackages(Activity a, int flags) {
		Intent main = new Intent(Intent.ACTION_MAIN, null);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = a.getPackageManager();
		// From TIRAMISU on, the flags are passed as ResolveInfoFlags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return pm.queryIntentActivities(main, PackageManager.ResolveInfoFlags.of(flags));
		return pm.queryIntentActivities(main, flags);
	}

	/** Space the status bar takes from the pages: none in full screen. */
	public static int getStatusMargin(MainActivity a) {
		return Properties.appProp.fullscreen ? 0 : getStatusSize(a);
	}

	public static int getStatusSize(Activity a) {
		// 0 when the platform has no such dimen.
		int id = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? a.getResources().getDimensionPixelSize(id) : 0;
	}

	/** Position {x, y} of v relative to ancestor. */
	public static int[] getRelativeLoc(View ancestor, View v) {
		int[] a = new int[2];
		int[] b = new int[2];
		ancestor.getLocationInWindow(a);
		v.getLocationInWindow(b);
		// Both positions are in window coordinates, so their difference holds whatever views lie
		// between the two.
		return new int[] { b[0] - a[0], b[1] - a[1] };
	}

	/** Fills out with v's bounds in its parent and returns it. */
	public static RectF viewToRect(View v, RectF out) {
		out.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		return out;
	}

	/** A drop target image, hidden until a drag shows it. */
	public static ImageView makeNiceDragTarget(int drawableRes, int viewId, MainActivity a) {
		ImageView iv = new ImageView(a);
		iv.setId(viewId);
		iv.setImageResource(drawableRes);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// 0x66 alpha is 102 of 255, about 40 % black.
		iv.setBackgroundColor(0x66000000);
		iv.setColorFilter(Color.WHITE);
		iv.setVisibility(View.INVISIBLE);
		return iv;
	}

	/**
	 * Layout of a drag target on the page overlay: ALIGN_PARENT_TOP gives the trash strip the
	 * height of the action bar, ALIGN_PARENT_RIGHT gives the page column, 20dp wide.
	 */
	public static RelativeLayout.LayoutParams makeDragTargetParams(int rule, MainActivity a) {
		RelativeLayout.LayoutParams lp;
		if (rule == RelativeLayout.ALIGN_PARENT_TOP)
			lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Properties.ActionbarSize);
		else
			lp = new RelativeLayout.LayoutParams(Properties.numtodp(20, a), ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(rule);
		return lp;
	}

	/** Launch animation growing from v; null without a view. */
	public static ActivityOptionsCompat getActivityAnimation(View v, Activity a) {
		if (v == null)
			return null;
		return ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
	}

	public static boolean hasPermissions(Context c, String... perms) {
		for (String p : perms) {
			if (ContextCompat.checkSelfPermission(c, p) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/**
	 * Runs the action SettingsV2 stored for a gesture key: "launch" (key+"extra1" package,
	 * key+"extra2" activity), "shortcut" (key+"extra1" intent URI), "togglestatusbar", "lock",
	 * "opennotificationpanel", "openrecents", "search", "homepage" (int key+"extra1"); "" does
	 * nothing.
	 */
	public static void runGesture(String key, MainActivity a) {
		// An unset key gives "", which matches no action.
		String action = MainActivity.globalPrefs.getString(key, "");
		if (action.equals("launch")) {
			String pkg = MainActivity.globalPrefs.getString(key + "extra1", null);
			String cls = MainActivity.globalPrefs.getString(key + "extra2", null);
			// Both the package and the activity are needed; if either is missing, nothing happens.
			if (pkg != null && cls != null)
				LauncherHandler.handleApp(pkg, cls, null, a);
		} else if (action.equals("shortcut")) {
			try {
				Intent intent = Intent.parseUri(MainActivity.globalPrefs.getString(key + "extra1", ""), 0);
				LauncherHandler.launchIntent(intent, null, a);
			} catch (URISyntaxException e) {
				toastString(R.string.failed, a);
			}
		} else if (action.equals("togglestatusbar")) {
			Window w = a.getWindow();
			// Toggles from the window's current flag, not from Properties.appProp.fullscreen.
			if ((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
				w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (action.equals("lock")) {
			a.lockScreen();
		} else if (action.equals("opennotificationpanel")) {
			a.callStatusBar(false);
		} else if (action.equals("openrecents")) {
			a.callStatusBar(true);
		} else if (action.equals("search")) {
			a.openSearch();
		} else if (action.equals("homepage")) {
			// With homeLocation at -1, neither pager is moved.
			if (Properties.homeLocation != -1) {
				a.pager.setCurrentItem(Properties.homeLocation);
				if (a.homePager != null)
					a.homePager.setCurrentItem(MainActivity.globalPrefs.getInt(key + "extra1", 0));
			}
		}
	}

	/**
	 * Dims the launcher pages behind an open folder, from 0 (none) to 100 (full). Callers pass
	 * showSettingItem true while the folder opens and false when it closes; the dim follows
	 * percent alone.
	 */
	public static void folderTintLauncher(int percent, boolean showSettingItem, MainActivity a) {
		if (a.pager != null)
			a.pager.setAlpha(1f - percent / 200f);
	}

	public static void fitSystemWindows(View root, boolean fit) {
		root.setFitsSystemWindows(fit);
		// Asks for insets again so the new setting takes effect at once.
		root.requestApplyInsets();
	}

	public static boolean isColorDark(int color) {
		// Weighted luma against a threshold of 0.5: pure red is 0.299 and counts as dark, while
		// yellow is 0.886 and counts as light.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance < 0.5;
	}

	/** The named folder in the app's external files, created when missing. */
	public static File getAbsoluteFile(String dirName, Activity a) {
		File dir = new File(a.getExternalFilesDir(null), dirName);
		dir.mkdirs();
		return dir;
	}

	/** Copies in to out and closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} finally {
			// Both streams are closed, also after a failure, so callers must not use them
			// afterwards.
			in.close();
			out.close();
		}
	}

	/**
	 * Turns on the app's notification listeners (the unread counts) and, when access has not been
	 * granted yet, opens the system screen that grants it.
	 */
	public static void enableNotificationManager(Activity a) {
		// The settings screen opens only when the app has listener services and is not yet allowed
		// to use them.
		if (setNotificationListeners(a, true) && !NotificationManagerCompat.getEnabledListenerPackages(a).contains(a.getPackageName()))
			a.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
	}

	public static void disableNotificationManager(Activity a) {
		setNotificationListeners(a, false);
	}

	/** Sets the state of the app's notification listener services; false when it has none. */
	private static boolean setNotificationListeners(Activity a, boolean enabled) {
		PackageManager pm = a.getPackageManager();
		Intent i = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(a.getPackageName());
		// GET_DISABLED_COMPONENTS also finds services that were turned off, so they can be turned
		// back on.
		List<ResolveInfo> services = pm.queryIntentServices(i, PackageManager.GET_DISABLED_COMPONENTS);
		for (ResolveInfo ri : services) {
			pm.setComponentEnabledSetting(new ComponentName(a, ri.serviceInfo.name),
					enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
		// True when at least one service was found, even if it was already in the requested state.
		return !services.isEmpty();
	}

	public static void toastString(int resId, Context c) {
		Toast.makeText(c, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toastString(String text, Context c) {
		Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
	}
}
