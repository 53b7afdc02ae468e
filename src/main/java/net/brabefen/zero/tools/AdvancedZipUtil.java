package net.brabefen.zero.tools;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 
 * Allows addition of url paths and zip files into the classpath and searches
 * for files in them.
 *
 */
public class AdvancedZipUtil {
	
	/**
	 * The pool: a loader of its own over the system class loader, since that one is no
	 * URLClassLoader on current Java.
	 */
	private static URLClassLoader loader = new URLClassLoader(new URL[0], ClassLoader.getSystemClassLoader());
	
	/**
	 * Adds a zip file to the class path. If a directory exists under the same
	 * name without the ".bin" part, that directory is added instead.
	 */
	public static void addZip(String path){
		// Every ".bin" in the path is removed, not only a suffix, so "a.bin/b.bin" is tested as
		// "a/b". A matching directory takes precedence over the file.
		if(new File(FileUtil.baseDir + path.replace(".bin", "")).isDirectory())
			path = path.replace(".bin", "");
		try{
		  URL path2 = new File(FileUtil.baseDir + path).toURI().toURL();
		  
		  // addURL is protected, so it is reached by reflection. Any failure is only printed, and
		  // the caller cannot tell whether the path was added.
		  Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
		  method.setAccessible(true);
		  method.invoke(loader, path2);
		}catch(MalformedURLException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e){e.printStackTrace();}
	}
	
	/**
	 * Adds a zip file to the class path.
	 * 
	 * Both urls are added.
	 * 
	 * @param url
	 * 		The url to add
	 * @param altDir
	 * 		The path, relative to the base directory, to add as well
	 */
	public static void addZip(String url, String altDir){
		try{
		  URL path1 = new URL(url);
		  URL path2 = new File(FileUtil.baseDir + altDir).toURI().toURL();
		  
		  Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
		  method.setAccessible(true);
		  // The loader searches URLs in the order they were added, so a resource under the given
		  // url wins over the same name under altDir.
		  method.invoke(loader, path1);
		  method.invoke(loader, path2);
		}catch(MalformedURLException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e){e.printStackTrace();}
	}
	
	/**
	 * Adds a new url to the class path.
	 */
	public static void addRemoteZip(String url){
		
		try{
			URL path = new URL(url);
			
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			method.setAccessible(true);
			method.invoke(loader, path);
		}catch(MalformedURLException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e){e.printStackTrace();}
	}
	
	/**
	 * Retrieves a file from any of the places mentioned in the classpath.
	 */
	public static InputStream getFileFromPool(String path){
		
		return loader.getResourceAsStream(path);
		
	}
	
	/**
	 * Determines if the file exists in the classpath.
	 */
	public static boolean testForFile(String name){
		if(loader.getResource(name) != null)
			return true;
		return false;
	}
	
}
