/*
 * Path-based helpers over java.io.File: the app's cache directory, creating directories with
 * failures only logged, checking existence, and removing a tree with each child deleted before its
 * directory.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;

public class FileManager {

	public static String cachesDirectoryPath() {
		return Application.context().getCacheDir().getAbsolutePath();
	}

	public static void createDirectoryAtPath(String path, boolean withIntermediateDirectories) {
		File dir = new File(path);
		// An existing directory is left alone; a failed create is logged, not thrown.
		if (!dir.isDirectory() && !(withIntermediateDirectories ? dir.mkdirs() : dir.mkdir()))
			Helper.Log("Could not create directory %s", path);
	}

	public static boolean fileExistsAtPath(String path) {
		return path != null && new File(path).exists();
	}

	/** Removes the file, or the directory with everything in it. */
	public static void removeItemAtPath(String path) {
		if (path != null)
			remove(new File(path));
	}

	private static void remove(File file) {
		// listFiles gives null for a plain file, which ends the recursion; delete results are
		// ignored, so anything that cannot be deleted stays without notice.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				remove(child);
		}
		file.delete();
	}
}
