package tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.alrera.launcherpro.Pac;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip icon themes listed by the Icondy app: each is a zip file of icon images, shown as a theme
 * Pac whose name is the file path.
 */
public class IcondyUtil {

	/** The existing files among the given paths. */
	public static File[] getAllZipThemes(ArrayList<String> zipPaths) {
		List<File> files = new ArrayList<File>();
		for (String path : zipPaths) {
			File f = new File(path);
			// Missing paths and folders are dropped.
			if (f.isFile())
				files.add(f);
		}
		return files.toArray(new File[0]);
	}

	public static void addZipThemesToPacs(List<Pac> pacs, File[] files) {
		for (File f : files) {
			Pac p = getPacFromFile(f);
			if (p != null)
				pacs.add(p);
		}
	}

	/**
	 * A zip-theme Pac for the file, its icon an image from the zip ("preview" or "icon" named
	 * ones first); null when the file is no readable zip or holds no image.
	 */
	public static Pac getPacFromFile(File f) {
		try (ZipFile zip = new ZipFile(f)) {
			ZipEntry first = null;
			ZipEntry named = null;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				String n = e.getName().toLowerCase();
				// Names are lowercased first, so "Icon.PNG" matches as well.
				if (e.isDirectory() || !(n.endsWith(".png") || n.endsWith(".webp") || n.endsWith(".jpg")))
					continue;
				// The name after the last '/': "res/Icon_1.png" gives "icon_1.png". With no
				// folder, lastIndexOf is -1 and the whole name is kept.
				String base = n.substring(n.lastIndexOf('/') + 1);
				if (first == null)
					first = e;
				// The first preview or icon entry wins; later ones are ignored.
				if (named == null && (base.startsWith("preview") || base.startsWith("icon")))
					named = e;
			}
			ZipEntry preview = named != null ? named : first;
			Bitmap icon = null;
			if (preview != null) {
				InputStream in = zip.getInputStream(preview);
				icon = BitmapFactory.decodeStream(in);
				in.close();
			}
			// If the chosen image fails to decode, no Pac is made, even when other images in the
			// zip would decode.
			if (icon == null)
				return null;
			Pac p = new Pac();
			p.name = f.getAbsolutePath();
			// Drops a trailing ".zip" in any case, so "Neon.ZIP" becomes "Neon".
			p.label = f.getName().replaceAll("(?i)\\.zip$", "");
			p.zipTheme = true;
			// Uses the system's resources, so the icon gets the system density rather than the
			// app's.
			p.setLoadedIcon(new BitmapDrawable(Resources.getSystem(), icon));
			return p;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
