/*
 * Opens resource files that live either as entries in a zip archive or as loose files in a
 * directory that overrides it. The override directory is the archive path cut before its first
 * ".bin", so "data/res.bin" is overridden by files under "data/res/". Opened archives are cached
 * by path for the life of the process, and each name served from disk is recorded once in
 * alternateFiles.
 */
package net.brabefen.zero.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.ZipFile;

public abstract class ZipUtil {

	private static HashMap<String, ZipFile> zipFiles = new HashMap<String, ZipFile>();
	
	public static LinkedList<String> alternateFiles = new LinkedList<String>();
	
	public static InputStream getStreamForFile(String zipFile, String file){
		InputStream toReturn = null;
		if(!new File(zipFile.split("\\.bin")[0]+"/"+file).exists()){
			// Opening is lazy, and prepareZip ends the process if the archive cannot be read, so
			// the lookup below only continues with an opened archive.
			if(!zipFiles.containsKey(zipFile))ZipUtil.prepareZip(zipFile);
			ZipFile zipObj = zipFiles.get(zipFile);
			try {
				// A file the archive lacks is reported as the local branch below reports it.
				if(zipObj.getEntry(file)==null)throw new FileNotFoundException(zipFile+"/"+file);
				toReturn = zipObj.getInputStream(zipObj.getEntry(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			try {
				System.err.println("Local version of "+zipFile+"/"+file+" used");
				toReturn = new FileInputStream(new File(zipFile.split("\\.bin")[0]+"/"+file));
				if(!alternateFiles.contains(file))alternateFiles.add(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return toReturn;
	}
	
	public static boolean exists(String zipFile, String file){
		if(!new File(zipFile.split("\\.bin")[0]+"/"+file).exists()){
			// When neither the override file nor the archive exists, false is returned without
			// opening anything.
			if(!zipFiles.containsKey(zipFile)&&new File(zipFile).exists()){
				ZipUtil.prepareZip(zipFile);
			}else if(!new File(zipFile).exists()){
				return false;
			}
			if(zipFiles.get(zipFile).getEntry(file)!=null){
				return true;
			}else{
				return false;
			}
		}else return(new File(zipFile.split("\\.bin")[0]+"/"+file).exists());
	}
	
	public static InputStream getStreamForFile(String path){
		String zipFile = "";
		// Segments are collected up to and including the first one containing ".bin". For
		// "data/res.bin/img/a.png" this gives zipFile "data/res.bin/" and file "img/a.png".
		// Backslashes are normalised first, and substring on the original path still works because
		// the replacement keeps the length.
		for(String segment : path.replace("\\", "/").split("/")){
			zipFile+=segment+"/";
			if(segment.contains(".bin"))break; 
		}
		String file = path.substring(zipFile.length());
		return getStreamForFile(zipFile, file);
	}
	
	private static void prepareZip(String zip){
		if(!zipFiles.containsKey(zip)){
			try {
				zipFiles.put(zip, new ZipFile(zip));
			} catch (IOException e) {
				System.err.println("An error occured loading "+zip+"!");
				e.printStackTrace();
				System.exit(1);
			}
		}
	}
	
	public static String[] getFiles(){
		// Lists only archives opened so far, not every archive on disk.
		return zipFiles.keySet().toArray(new String[0]);
	}
	
}
