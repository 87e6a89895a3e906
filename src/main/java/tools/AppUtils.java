/*
 * Builds launcher entries (Pac) for activities and gives each an icon. The icon is drawn from an
 * icon pack's per-app drawable, or composed from the pack's backgrounds, mask, front overlay and
 * tint, or replaced by an image from a zip theme. Rendered icons are cached as PNG files under
 * appicons in the app's data directory. The constructor reads preferences and decodes the theme
 * bitmaps once through initValues, and generateFullAppPac reuses them for every app. Per-call
 * results also pass through the shared fields intres, iconResource and hidden. A user-chosen
 * custom icon overrides both a generated and a cached icon.
 */
package tools;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.Properties;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import fenrafen.SerializerTools;

public class AppUtils {
	private String resPacName;
	/**
	 * Paint for background and front layers; origP draws the app's own image and carries any tint
	 * or desaturate filter; maskp's DST_OUT mode makes the mask's opaque pixels erase what is
	 * already on the canvas.
	 */
	private Paint p;
	private Paint maskp;
	private Paint origP;
	private PackageManager pm;
	private Resources res;
	/**
	 * Fraction of the icon size that the app's own image occupies inside the themed icon, taken
	 * from Tools.getScaleFactor.
	 */
	private float scaleFactor;
	private MainActivity activity;
	/**
	 * inScaled is false so pack bitmaps keep their pixel size whatever the screen density.
	 */
	private BitmapFactory.Options uniformOptions;

	/**
	 * Null when no background decoded; the list is created only when the first bitmap is added, so
	 * it is never empty.
	 */
	private ArrayList<Bitmap> backs;
	private Bitmap mask;
	private Bitmap front;
	/**
	 * When true, res is never loaded from the pack package, so themed composition is skipped and
	 * icons come from the zip map instead.
	 */
	boolean isZipTheme;
	/**
	 * Resource id of the pack drawable found for the app being built; 0 means none, and it is
	 * reset before each lookup.
	 */
	private int intres;
	String iconResource;

	public boolean isZipTheme() {
		return isZipTheme;
	}

	public String getResPacName() {
		return resPacName;
	}

	/**
	 * Written on every generateFullAppPac call and copied into the returned Pac.
	 */
	boolean hidden;

	/**
	 * Takes the package manager from MainActivity.pm, so that must be set before an instance is
	 * built.
	 */
	public AppUtils(MainActivity activity) {
		this.activity = activity;
		pm = MainActivity.pm;
		initValues();
	}

	/**
	 * Runs in order: resolve the pack's resources, read its drawable names and tint, set the paint
	 * filter, then decode the bitmaps. An empty icontheme preference means no pack, so all theme
	 * bitmaps stay null.
	 */
	private void initValues() {
		resPacName = MainActivity.globalPrefs.getString("icontheme", "");
		scaleFactor = 1f;
		isZipTheme = MainActivity.globalPrefs.getBoolean("zipTheme", false);

		p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setAntiAlias(true);
		origP = new Paint(Paint.FILTER_BITMAP_FLAG);
		origP.setAntiAlias(true);
		maskp = new Paint(Paint.FILTER_BITMAP_FLAG);
		maskp.setAntiAlias(true);
		maskp.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));

		int[] backResResource = null;
		int maskResResource = 0;
		int frontResResource = 0;

		Integer tintColor = null;
		Mode tintMode = null;
		parseTheme: {
			// Check if we are currently using any custom icon packs
			if (resPacName.equals("") == false) {
				// Every failure is swallowed and leaves res null, which later code treats as no
				// icon pack.
				try {
					if (!isZipTheme)
						res = pm.getResourcesForApplication(resPacName);
				} catch (NameNotFoundException e) {
				} catch (NotFoundException e) {
				} catch (NullPointerException e) {
				} catch (Exception e) {
				}

				// Check if the resources from our custom icon pack are valid
				if (res != null && !isZipTheme) {
					// Check backgrounds
					String[] themeback = Tools.getIconBackAndMaskResourceName(res, resPacName);

					// themeback holds five entries: comma-separated background names, mask name,
					// front name, tint colour and tint mode.
					Log.d("LL", "theme:" + themeback[0] + "'" + themeback[1] + "'" + themeback[2] + "'" + themeback[3] + "'" + themeback[4] + "'");
					if (themeback[0] != null) {
						// For example "iconback1,iconback2" gives two ids, one per name.
						String[] backNames = themeback[0].split(",");
						backResResource = new int[backNames.length];

						for (int i = 0; i < backNames.length; i++) {
							backResResource[i] = res.getIdentifier(backNames[i], "drawable", resPacName);
						}
					}

					// Check mask
					if (themeback[1] != null) {
						maskResResource = res.getIdentifier(themeback[1], "drawable", resPacName);
					}

					// Check front
					if (themeback[2] != null) {
						frontResResource = res.getIdentifier(themeback[2], "drawable", resPacName);
					}

					// A tint needs both a colour and a mode; the mode name must match one of the
					// strings below exactly, and an unmatched name leaves tintMode null so no tint
					// filter is set.
					if (themeback[3] != null && themeback[4] != null) {
						tintColor = Color.parseColor(themeback[3]);
						if (themeback[4].equals("ADD")) {
							tintMode = Mode.ADD;
						}

						if (themeback[4].equals("CLEAR")) {
							tintMode = Mode.CLEAR;
						}

						if (themeback[4].equals("DARKEN")) {
							tintMode = Mode.DARKEN;
						}

						if (themeback[4].equals("DST")) {
							tintMode = Mode.DST;
						}

						if (themeback[4].equals("DST_ATOP")) {
							tintMode = Mode.DST_ATOP;
						}

						if (themeback[4].equals("DST_IN")) {
							tintMode = Mode.DST_IN;
						}

						if (themeback[4].equals("DST_OUT")) {
							tintMode = Mode.DST_OUT;
						}

						if (themeback[4].equals("DST_OVER")) {
							tintMode = Mode.DST_OVER;
						}

						if (themeback[4].equals("LIGHTEN")) {
							tintMode = Mode.LIGHTEN;
						}

						if (themeback[4].equals("MULTIPLY")) {
							tintMode = Mode.MULTIPLY;
						}

						if (themeback[4].equals("OVERLAY")) {
							tintMode = Mode.OVERLAY;
						}

						if (themeback[4].equals("SCREEN")) {
							tintMode = Mode.SCREEN;
						}

						if (themeback[4].equals("SRC")) {
							tintMode = Mode.SRC;
						}

						if (themeback[4].equals("SRC_ATOP")) {
							tintMode = Mode.SRC_ATOP;
						}

						if (themeback[4].equals("SRC_IN")) {
							tintMode = Mode.SRC_IN;
						}

						if (themeback[4].equals("SRC_OUT")) {
							tintMode = Mode.SRC_OUT;
						}

						if (themeback[4].equals("SRC_OVER")) {
							tintMode = Mode.SRC_OVER;
						}

						if (themeback[4].equals("XOR")) {
							tintMode = Mode.XOR;
						}

						// Desaturation sets saturation 0 on origP and leaves the labelled block
						// with tintMode still null, so the tint check after the block does not
						// replace this filter.
						if (themeback[4].equals("DESATURATE")) {
							ColorMatrix cm = new ColorMatrix();
							cm.setSaturation(0);
							ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
							origP.setColorFilter(f);
							break parseTheme;
						}
					}
				}
			}
		}
		// null is the "no tint" marker, so any colour, opaque white among them, can tint.
		if (tintColor != null && tintMode != null)
			origP.setColorFilter(new PorterDuffColorFilter(tintColor, tintMode));

		uniformOptions = new BitmapFactory.Options();
		uniformOptions.inScaled = false;
		uniformOptions.inDither = false;
		uniformOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Computed even when res is null.
		scaleFactor = Tools.getScaleFactor(res, resPacName);

		backs = null;
		mask = null;
		front = null;
		// Bitmaps are decoded only when a package-based pack resolved; zip themes never reach here
		// because res stays null for them.
		if (resPacName.equals("") == false && res != null) {
			if (backResResource != null) {
				// The try wraps the whole loop, so an exception abandons the remaining backgrounds
				// but keeps those already added.
				try {
					for (int i = 0; i < backResResource.length; i++) {
						Bitmap b = BitmapFactory.decodeResource(res, backResResource[i], uniformOptions);
						if (b != null) {
							if (backs == null)
								backs = new ArrayList<Bitmap>();
							b.setDensity(Bitmap.DENSITY_NONE);
							backs.add(b);
						}
					}
				} catch (Exception e) {
				}
			}
			try {

				// An id of 0 means the pack names no mask, so none is decoded.
				if (maskResResource != 0) {
					mask = BitmapFactory.decodeResource(res, maskResResource, uniformOptions);
				}
				if (mask != null) {
					mask.setDensity(Bitmap.DENSITY_NONE);
				}
			} catch (Exception e) {
			}
			try {
				if (frontResResource != 0) {
					front = BitmapFactory.decodeResource(res, frontResResource, uniformOptions);
				}
				if (front != null) {
					front.setDensity(Bitmap.DENSITY_NONE);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the entry for one activity. The icon is regenerated for packages whose name contains
	 * "calendar", when no cached file exists, or when forced; otherwise the cached PNG is loaded.
	 */
	public Pac generateFullAppPac(ResolveInfo in, boolean forceRegenerate) {
		// Used only to decode the cached icon file.
		BitmapFactory.Options tempOptions = new BitmapFactory.Options();
		tempOptions.inJustDecodeBounds = false;
		tempOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		tempOptions.inDither = true;

		Map<String, String> map = null;
		if (isZipTheme()) {
			// The zip map is reloaded on every call.
			map = SerializerTools.loadZipTheme(activity);
		}
		// hidden becomes true only when both the activity-name key and the package-name key are
		// set.
		if (MainActivity.globalPrefs.getBoolean("hiddenapp" + in.activityInfo.name, false) && MainActivity.globalPrefs.getBoolean("hiddenapp" + in.activityInfo.packageName, false)) {
			if (MainActivity.globalPrefs.getBoolean("hiddenapp" + in.activityInfo.packageName, false)) {
				hidden = true;
			}
		} else {
			hidden = false;
		}

		// Before generating a new icon, check if there is a custom one around
		Pac customPac = new Pac(in.activityInfo.packageName, in.activityInfo.name);
		Pac pac = null;

		// Check if we have a cached version of the icon
		File icons = new File(activity.getApplicationInfo().dataDir + "/appicons/" + in.activityInfo.packageName + in.activityInfo.name);
		Bitmap resizedbitmaporiginal = null;
		Bitmap resizedBitmap = null;

		// Calendar packages always regenerate so a date-based icon follows the current day.
		if (in.activityInfo.packageName.contains("calendar") || !icons.exists() || forceRegenerate == true) {
			// We must generate an icon
			Pac nonCustomPac = null;
			// Custom Calendar icons
			if (in.activityInfo.packageName.equals("com.google.android.calendar")) {
				// Picks Google Calendar's own dated drawable with a two-digit day, e.g. the 5th
				// gives logo_calendar_05_regular. A missing drawable or package is caught, leaving
				// nonCustomPac null so the system icon is used.
				try {
					Resources res = activity.getPackageManager().getResourcesForApplication("com.google.android.calendar");
					Date d = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("dd");
					String dayOfMonth = sdf.format(d);

					int intres = res.getIdentifier("logo_calendar_" + dayOfMonth + "_regular", "drawable", "com.google.android.calendar");

					nonCustomPac = new Pac(res.getDrawable(intres), in.activityInfo.packageName, in.loadLabel(pm).toString(), in.activityInfo.name);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				} catch (NotFoundException e) {
					e.printStackTrace();
				}
			}
			if (nonCustomPac == null) {
				pac = new Pac(in.loadIcon(pm), in.activityInfo.packageName, in.loadLabel(pm).toString(), in.activityInfo.name);
			} else {
				pac = nonCustomPac;
			}


			// The zip image is keyed "package/activity"; a missing entry is logged and the system
			// icon is kept.
			if (isZipTheme && map != null) {
				Bitmap b1 = BitmapFactory.decodeFile(map.get(pac.name + "/" + pac.cpName));
				if (b1 != null)
					pac.setLoadedIcon(new BitmapDrawable(activity.getResources(), b1));
				else
					Log.d("LL", "NULL:" + pac.name + "/" + pac.cpName);
			}

			// Check if we are currently using any custom icon packs
			if (res != null) {

				// Try to find an icon from our custom icon theme for this
				intres = 0;
				// application
				this.iconResource = null;
				// The pack is looked up by the key ComponentInfo{package/activity}.
				this.iconResource = Tools.getResourceName(res, resPacName, "ComponentInfo{" + pac.name + "/" + pac.cpName + "}");

				if (iconResource != null) {

					// Dated icons: a trailing "_N" or "_NN" suffix is stripped, then the current
					// day without a leading zero is appended. For example, "cal_12" loses "_12"
					// because its last three characters contain "_", and on the 7th becomes
					// "cal_7". Names of three characters or fewer are used unchanged.
					if (this.iconResource.equals("calendar") || calendarApps.contains(in.activityInfo.packageName)) {
						// Load the custom date icon
						Date d = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("d");
						String dayOfMonth = sdf.format(d);
						if (this.iconResource.length() > 3) {
							if ((iconResource.substring(iconResource.length() - 2)).contains("_"))
								this.iconResource = this.iconResource.substring(0, this.iconResource.length() - 2);
							if ((iconResource.substring(iconResource.length() - 3)).contains("_"))
								this.iconResource = this.iconResource.substring(0, this.iconResource.length() - 3);
						}
						Log.d("SC", this.iconResource + "_" + dayOfMonth);

						intres = res.getIdentifier(this.iconResource + "_" + dayOfMonth, "drawable", resPacName);
					}

					// Falls back to the plain drawable name when there is no dated drawable or the
					// app is not a calendar.
					if (intres == 0) {
						intres = res.getIdentifier(this.iconResource, "drawable", resPacName);
					}
				}
				// No pack drawable for this app: compose one from the app's own icon, first
				// rendered at its intrinsic size.
				if (intres == 0) {
					Drawable td = pac.getLoadedIcon();

					Bitmap tempBitmap = Bitmap.createBitmap(td.getIntrinsicWidth(), td.getIntrinsicHeight(), Config.ARGB_8888);
					tempBitmap.setDensity(Bitmap.DENSITY_NONE);
					td.setBounds(0, 0, td.getIntrinsicWidth(), td.getIntrinsicHeight());
					Canvas c1 = new Canvas(tempBitmap);
					td.draw(c1);

					resizedbitmaporiginal = Bitmap.createBitmap(Properties.gridProp.iconSize, Properties.gridProp.iconSize, Config.ARGB_8888);
					resizedbitmaporiginal.setDensity(Bitmap.DENSITY_NONE);

					Bitmap composedIcon = Bitmap.createBitmap(Properties.gridProp.iconSize, Properties.gridProp.iconSize, Config.ARGB_8888);
					composedIcon.setDensity(Bitmap.DENSITY_NONE);
					Canvas cb = new Canvas(composedIcon);

					if (backs != null) {
						// Math.random() times the size, truncated, gives an index from 0 to
						// size-1, so each generation may pick a different background.
						Bitmap back = backs.get((int) (Math.random() * backs.size()));
						if (back != null) {
							cb.drawBitmap(back, Tools.getResizedMatrix(back, Properties.gridProp.iconSize, Properties.gridProp.iconSize), p);
						}
					}
					Canvas cr = new Canvas(resizedbitmaporiginal);
					// For example, an iconSize of 96 and a scaleFactor of 0.75 give a 72-pixel
					// image.
					resizedBitmap = Tools.getResizedBitmap(tempBitmap, (int) (Properties.gridProp.iconSize * scaleFactor), (int) (Properties.gridProp.iconSize * scaleFactor));
					if (resizedBitmap != null)
						resizedBitmap.setDensity(Bitmap.DENSITY_NONE);
					// Offset is width - inner/2 - width/2, e.g. 96 - 36 - 48 = 12, which centres
					// the image. The width is used for both axes, so square icons are assumed.
					cr.drawBitmap(resizedBitmap, resizedbitmaporiginal.getWidth() - resizedBitmap.getWidth() / 2 - resizedbitmaporiginal.getWidth() / 2,
							resizedbitmaporiginal.getWidth() - resizedBitmap.getWidth() / 2 - resizedbitmaporiginal.getWidth() / 2, origP);

					if (mask != null) {
						// The mask is cut from the app layer alone, before that layer meets the
						// background, so the background stays whole.
						cr.drawBitmap(mask, Tools.getResizedMatrix(mask, Properties.gridProp.iconSize, Properties.gridProp.iconSize), maskp);
					}
					// Layer order is background, masked app image, then front overlay.
					cb.drawBitmap(Tools.getResizedBitmap(resizedbitmaporiginal, Properties.gridProp.iconSize, Properties.gridProp.iconSize), 0f, 0f, p);

					if (front != null) {
						cb.drawBitmap(front, Tools.getResizedMatrix(front, Properties.gridProp.iconSize, Properties.gridProp.iconSize), p);

					}

					pac.setLoadedIcon(new BitmapDrawable(activity.getResources(), composedIcon));

				} else {
					// Set the loaded icon to the custom icon
					pac.setLoadedIcon(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(res, intres, uniformOptions)));
				}
			}

			// Write the new cached version and overwrite the previous one; the stream is closed
			// even when converting or compressing the icon fails.
			try (FileOutputStream out = new FileOutputStream(activity.getApplicationInfo().dataDir + "/appicons/" + in.activityInfo.packageName + in.activityInfo.name)) {

				// For large icons, resize before saving
				if (pac.getLoadedIcon().getIntrinsicWidth() > Properties.numtodp(200, activity)) {
					// Icons wider than 200 dp are scaled down to 200 dp before being written.
					Tools.getResizedBitmap(Tools.drawableToBitmap(pac.getLoadedIcon()), Properties.numtodp(200, activity), Properties.numtodp(200, activity)).compress(CompressFormat.PNG,
							100, out);
				} else {
					// Otherwise, compress it directly
					Tools.drawableToBitmap(pac.getLoadedIcon()).compress(CompressFormat.PNG, 100, out);
				}
				// Failures are only printed, so a missing cache file just means the icon is
				// regenerated next time.
				out.flush();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!customPac.isCustomIconAvailable()) {
			// Load the cached icon
			pac = new Pac(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(icons.getAbsolutePath(), tempOptions)), in.activityInfo.packageName,
					in.loadLabel(pm).toString(), in.activityInfo.name);
		}

		// Check if we should show a custom icon for this app
		if (customPac.isCustomIconAvailable()) {
			// A custom icon replaces both a regenerated and a cached icon; a regenerated icon is
			// still written to the cache first.
			pac = new Pac(customPac.getCustomDrawerIcon(activity), in.activityInfo.packageName, in.loadLabel(pm).toString(), in.activityInfo.name);
		}

		// Cleanups
		if (pac != null) {

			try {
				// firstInstallTime is in milliseconds; dividing by 1000 gives seconds that fit an
				// int. On failure installationDate keeps its previous value.
				pac.installationDate = (int)((pm.getPackageInfo(in.activityInfo.packageName,0).firstInstallTime)/ 1000);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			// set most used counter
			pac.usageCounter = activity.mostUsedPrefs.getInt(in.activityInfo.packageName + in.activityInfo.name, 0);

			pac.setHidden(hidden);
			// Only intermediate bitmaps are recycled; composedIcon stays in use by the Pac's
			// drawable.
			if (resizedbitmaporiginal != null) {
				resizedbitmaporiginal.recycle();
			}
			if (resizedBitmap != null) {
				resizedBitmap.recycle();
			}

		}
		return pac;
	}

	/**
	 * Recycles the theme bitmaps when the object is collected; they are shared by every icon built
	 * with this instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (front != null) {
			front.recycle();
		}
		if (backs != null) {
			for (Bitmap b : backs) {
				if (b != null)
					b.recycle();
			}
		}
		if (mask != null) {
			mask.recycle();
		}
		front = null;
		backs = null;
		mask = null;

		p = null;
		maskp = null;
		resPacName = null;
		iconResource = null;
		intres = 0;
		Log.d("LL", "AppUtils disposed");
	}

	
	/**
	 * Packages that get a dated icon from the pack even when their resource name is not
	 * "calendar".
	 */
	public static ArrayList<String> calendarApps = new ArrayList<String>(Arrays.asList(new String[] { "com.google.android.calendar", "com.android.calendar" }));
}
