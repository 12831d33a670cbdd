/*
 * Copies streams, files and directory trees and deletes directory trees recursively. The copy
 * methods report failure through integer codes rather than exceptions: 0 for success, -1 if a file
 * could not be opened, -2 if the copy failed and -10 if only the closing failed. All stream copies
 * go through writeStream, which moves data in chunks through a caller-supplied or freshly
 * allocated 32 KiB buffer.
 */
package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.logging.Logger;

/**
 * File utilities.
 */
@PublicApi
public class FileUtil {
	protected final static String CLASS = FileUtil.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	public static final int BUFSIZE = 1024 * 32;

	public FileUtil() {
	}

	/**
	 * A path that does not exist is a no-op. Children are removed before the directory itself,
	 * because a non-empty directory cannot be deleted.
	 */
	public static void removeDirectoryRecursively(File file) throws IOException {
		if (!file.exists()) {
			return;
		}

		File[] files = file.listFiles();

		for (int i = 0; i < files.length; i++) {
			File cur = files[i];

			if (cur.isDirectory()) {
				removeDirectoryRecursively(cur);
			} else if (!cur.delete()) {
				// A failed delete is only an error if the file is still there, so a file removed
				// by someone else in the meantime is tolerated.
				if (cur.exists()) {
					throw new IOException("Couldn't remove " + cur.getPath());
				}
			}
		}

		if (!file.delete()) {
			if (file.exists()) {
				throw new IOException("Couldn't remove " + file.getPath());
			}
		}
	}

	public static int copyFile(String fromFileName, String toFileName) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int result = 0;
		try {
			fis = new FileInputStream(fromFileName);
			fos = new FileOutputStream(toFileName);
		} catch (Exception e) {
			// An open failure of either file maps to -1 before any data is copied.
			return -1;
		}

		result = copyFile(fis, fos);

		try {
			if (fos != null) {
				fos.flush();
				fos.close();
			}
			if (fis != null) {
				fis.close();
			}
		} catch (Exception e) {
			// A close failure reports -10 only when the copy itself succeeded, so an earlier -2 is
			// not overwritten.
			if (result == 0) {
				result = -10;
			}
		}

		return result;
	}

	/**
	 * Writes <code>str</code> to a new file with encoding <code>enc</code>
	 * 
	 * @param str
	 * @param enc
	 * @param file
	 * @throws IOException
	 */
	public static void writeToFile(String str, String enc, File file)
			throws IOException {
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file), enc));
		out.write(str);
		out.close();
	}

	public static void writeStream(InputStream fis, OutputStream fos,
			byte[] buffer) throws IOException {
		int len;

		// read returns -1 at end of stream, which ends the loop; each pass writes exactly the
		// bytes just read.
		while ((len = fis.read(buffer)) > 0) {
			fos.write(buffer, 0, len);
		}
	}

	public static void writeStream(InputStream fis, OutputStream fos)
			throws IOException {
		byte buffer[] = new byte[BUFSIZE];

		writeStream(fis, fos, buffer);
	}

	public static int copyFile(InputStream fis, OutputStream fos) {
		byte buffer[] = new byte[BUFSIZE];

		return copyFile(fis, fos, buffer);
	}

	public static int copyFile(InputStream fis, OutputStream fos, byte buffer[]) {
		int result = 0;

		try {
			writeStream(fis, fos, buffer);
		} catch (Exception e) {
			// Any exception during the copy is turned into -2 and is not rethrown.
			result = -2;
		}

		return result;
	}

	public static void copyDir(String fromDir, String toDir,
			FilenameFilter aFilter, boolean recursive) {

		File f1 = new File(fromDir);
		File f2 = new File(toDir);

		if (!f1.isDirectory()) {
			return;
		}

		// mkdirs also creates any missing parent directories of the target.
		if (!f2.exists()) { // does target dir exist?
			f2.mkdirs();
		} else // yep then its ok to copy into
		{
			if (!f1.isDirectory()) {
				return;
			}
		}

		String[] files;

		if (aFilter != null) {
			// The filter applies to entry names at every level, because it is passed on to the
			// recursive calls.
			files = f1.list(aFilter);
		} else {
			files = f1.list();
		}

		for (int i = 0; i < files.length; i++) {
			File fa = new File(f1, files[i]);
			File fb = new File(f2, files[i]);
			// Plain files are always copied; subdirectories are copied only when recursive is
			// true.
			if (!fa.isDirectory()) {
				copyFile(fa.getAbsolutePath(), fb.getAbsolutePath());
			} else if (recursive) {
				f2.mkdirs();
				copyDir(fa.getAbsolutePath(), fb.getAbsolutePath(), aFilter,
						recursive);
			}
		}
	}

}
