package net.brabefen.zero.tools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.newdawn.slick.openal.Audio;
import org.newdawn.slick.openal.AudioLoader;

/**
 * 
 * Loads, plays and stops audio
 *
 */
public class AudioUtil {
	
	private static HashMap<String, Audio> sounds = new HashMap<String, Audio>();
	
	/**
	 * Loads a sound in and attaches its name/file for later use
	 */
	public static void loadSound(String file, boolean play, boolean loop){
		try(InputStream in = new BufferedInputStream(FileUtil.getFile(file))){
			// The format is the text after the last dot, upper-cased, so "sfx/hit.wav" gives
			// "WAV". The path is also the key, so loading it again replaces the earlier entry
			// without stopping it.
			sounds.put(file, AudioLoader.getAudio(file.split("\\.")[file.split("\\.").length - 1].toUpperCase(), in));
			if(play)
				playSound(file, loop);
		}catch(IOException e){e.printStackTrace();}
	}
	
	/**
	 * Loads a music file in and assigns it to the sounds hashmap
	 */
	public static void loadMusic(String file, boolean play, boolean loop){
		try(InputStream in = new BufferedInputStream(FileUtil.getFile(file))){
			// Music shares the same map as sounds, so a name can be played either way.
			sounds.put(file, AudioLoader.getAudio(file.split("\\.")[file.split("\\.").length - 1].toUpperCase(), in));
			if(play)
				playMusic(file, loop);
		}catch(IOException e){e.printStackTrace();}
	}
	
	/**
	 * Plays the music that has been loaded.
	 */
	public static void playMusic(String name, boolean loop){
		// Names that were never loaded, or were stopped, are ignored.
		if(sounds.containsKey(name))
			sounds.get(name).playAsMusic(1.0F, 1.0F, loop);
	}
	
	/**
	 * Stops the sound from playing and throws away the object.
	 */
	public static void stopSound(String name){
		if(sounds.containsKey(name)){
			sounds.get(name).stop();
			// Once removed, the name must be loaded again before it can be played.
			sounds.remove(name);
		}
			
	}
	
	/**
	 * Plays a sound.
	 */
	public static void playSound(String name, boolean loop){
		if(sounds.containsKey(name))
			sounds.get(name).playAsSoundEffect(1.0F, 1.0F, loop);
	}
	
	/**
	 * Plays a sound at a location.
	 */
	@Deprecated
	public static void playSoundAt(String name, boolean loop, float x, float y, float z){
		if(sounds.containsKey(name))
			sounds.get(name).playAsSoundEffect(1.0F, 1.0F, loop, x, y, z);
	}
	
	/**
	 * Stops all sounds from playing.  
	 */
	public static void stopAll(){
		// iterate over a copy, since stopSound removes entries from the map
		for(String item : new ArrayList<String>(sounds.keySet()))
			stopSound(item);
	}
}
