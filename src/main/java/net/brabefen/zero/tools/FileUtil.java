package net.brabefen.zero.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the game's files, which are given relative to baseDir.
 */
public class FileUtil {

	/**
	 * Prefixed to every game path; empty means the working folder.
	 */
	public static String baseDir = "";

	/**
	 * Reads a game path such as "res.bin/proc": the plain file under baseDir, else the entry of
	 * its ".bin" archive (or of the unpacked folder without ".bin"), else the file from a loaded
	 * plugin. Returns null when none has it.
	 */
	public static InputStream getFile(String path) {
		try {
			if (new File(baseDir + path).isFile())
				return new FileInputStream(baseDir + path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		int bin = path.indexOf(".bin/");
		if (bin >= 0 && ZipUtil.exists(baseDir + path.substring(0, bin + 4), path.substring(bin + 5)))
			return ZipUtil.getStreamForFile(baseDir + path.substring(0, bin + 4), path.substring(bin + 5));
		return AdvancedZipUtil.getFileFromPool(path);
	}
}
