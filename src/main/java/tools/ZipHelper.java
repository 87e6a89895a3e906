package tools;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder for backups and unzips a backup. Entries keep the zipped folder's own name as
 * their first path part, so zipping "x/Backup" and unzipping into "x" gives back "x/Backup".
 */
public class ZipHelper {

	public static void zipDir(String srcDir, String zipPath) throws IOException {
		File src = new File(srcDir);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			addToZip(src, src.getName(), out);
		} finally {
			out.close();
		}
	}

	private static void addToZip(File f, String name, ZipOutputStream out) throws IOException {
		if (f.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children)
					addToZip(child, name + "/" + child.getName(), out);
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			InputStream in = new FileInputStream(f);
			try {
				copyStream(in, out);
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}

	public static void unZipIt(String zipPath, String outDir) {
		try {
			unZip(new FileInputStream(zipPath), outDir);
		} catch (IOException e) {
			Log.d("LL", "unzip failed: " + e);
		}
	}

	public static void unZipIt(Uri zip, String outDir, Context c) {
		try {
			unZip(c.getContentResolver().openInputStream(zip), outDir);
		} catch (IOException e) {
			Log.d("LL", "unzip failed: " + e);
		}
	}

	private static void unZip(InputStream source, String outDir) throws IOException {
		File root = new File(outDir);
		String rootPath = root.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(source);
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(root, entry.getName());
				// An entry whose path leaves outDir (e.g. "../x") is skipped.
				if (!target.getCanonicalPath().startsWith(rootPath))
					continue;
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(target);
					try {
						copyStream(in, out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			in.close();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
	}
}
