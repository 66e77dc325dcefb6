package app.file.util;

import java.io.File;

/**
 * Lists the names of the entries in a folder.
 */
public class FileListUtils {

	/**
	 * Returns the entry names (not paths) in dir, or null when dir is not a readable folder.
	 */
	public static String[] listFileNames(String dir) {
		// File.list gives bare names, so join each with dir before opening it.
		return new File(dir).list();
	}
}
