package tools;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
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
			// A name ending in "/" is what ZipEntry.isDirectory tests for, so unzipping recreates
			// this folder even when it is empty.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			// listFiles gives null when the folder cannot be listed; the folder is then zipped
			// with no children rather than failing.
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

	/** An unreadable zip throws, before anything is written, so the callers say "failed". */
	public static void unZipIt(String zipPath, String outDir) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					InputStream in = zip.getInputStream(entry);
					try {
						writeEntry(entry, in, outDir);
					} finally {
						in.close();
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			// The IOException is wrapped unchecked, so this method declares no throws.
			throw new UncheckedIOException(e);
		}
	}

	/** The picked document is read through a copy, so a file that is no zip fails like a path does. */
	public static void unZipIt(Uri zip, String outDir, Context c) {
		try {
			// The copy lives in the cache dir and the finally below deletes it, whether the unzip
			// succeeds or throws.
			File copy = File.createTempFile("restore", ".zip", c.getCacheDir());
			try {
				InputStream in = c.getContentResolver().openInputStream(zip);
				try (OutputStream out = new FileOutputStream(copy)) {
					copyStream(in, out);
				} finally {
					in.close();
				}
				unZipIt(copy.getPath(), outDir);
			} finally {
				copy.delete();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void writeEntry(ZipEntry entry, InputStream in, String outDir) throws IOException {
		File target = new File(outDir, entry.getName());
		if (entry.isDirectory()) {
			target.mkdirs();
		} else {
			// Parent folders are made here too, since a zip need not list a folder entry before
			// its files, or at all.
			target.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(target);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		// read returns -1 at the end, and with a non-empty buffer it never returns 0, so the loop
		// stops only there.
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
	}
}
