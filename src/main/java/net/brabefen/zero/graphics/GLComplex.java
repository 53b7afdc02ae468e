/*
 * Runs the game in a Slick window sized to the default screen. Each frame's drawing goes to
 * GameUtil.renderGUI, and the update step is empty. beginGL builds the nested container, which
 * stores itself in the static gc so that other classes reach it through getContainer. init
 * registers a shutdown hook, optionally loads music, shows two loading images and calls
 * GameUtil.initPregame. Key presses go either to a screenshot or to the player's processor
 * registers.
 */
package net.brabefen.zero.graphics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Properties;

import net.brabefen.zero.ZeroDayExploit;
import net.brabefen.zero.engine.Processor;
import net.brabefen.zero.tools.AudioUtil;
import net.brabefen.zero.tools.GameUtil;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

public class GLComplex extends BasicGame {
	private boolean inGame = false;
	private Properties saveProperties = new Properties();
	private static AppGameContainer gc;
	
	private static class ZeroContainer extends AppGameContainer {
		public ZeroContainer() throws SlickException {
			// Width and height come from the AWT screen display mode, and the last argument asks
			// for windowed rather than fullscreen mode.
			super(new GLComplex(), GraphicsUtil.getScreenWidth(), GraphicsUtil.getScreenHeight(), false);
			System.setProperty("org.lwjgl.opengl.Window.undecorated", "true");
			Display.setLocation(0, 0);
			this.setShowFPS(false);
			this.setClearEachFrame(false);
			this.setVerbose(true);
			// Until this runs, getContainer returns null and the shutdown hook in init has no
			// container to exit.
			gc = this;
		}
	}
	private GLComplex() {
		super("Zero Day Exploit");
	}
	public static void beginGL() {
		try {
			new ZeroContainer().start();
		} catch (SlickException e) {
			e.printStackTrace();
		}
	}
	public void render(GameContainer container, Graphics g) throws SlickException {
		GameUtil.renderGUI((AppGameContainer) container, g);
	}
	@Override
	public void keyPressed(int key, char c) {
		super.keyPressed(key, c);
		// P while holding 0 takes a screenshot; other keys go to the player's processor as an FIQ interrupt
		if(key == Keyboard.KEY_P && Keyboard.isKeyDown(Keyboard.KEY_0)) {
			// The fourth space-separated token of Date.toString is the HH:mm:ss time, so 14:30:05
			// yields Screenshot-143005.png.
			GraphicsUtil.takeScreenShot(0, 0, GraphicsUtil.getScreenWidth(), GraphicsUtil.getScreenHeight(), "Screenshot-" + Calendar.getInstance().getTime().toString().split("\\ ")[3].replace(":", "") + ".png");
		} else if(Processor.getPlayer() != null) {
			Processor.getPlayer().getRegisterWithMode(0, Processor.ProcessorMode.FIQ).setValue(0);
			// Bits 8-15 hold the key code and bits 0-7 hold the low byte of the character. For
			// example, LWJGL's P key (25, or 0x19) with 'p' (0x70) gives 0x1970.
			Processor.getPlayer().getRegisterWithMode(1, Processor.ProcessorMode.FIQ).setValue((key & 0xFF)<<8 | (c & 0xFF));
			Processor.getPlayer().queueIntrupt(1);
		}
	}
	@Override
	public void init(GameContainer container) throws SlickException {
		// When the JVM exits, the hook stops all audio and closes the container stored in gc.
		Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { AudioUtil.stopAll(); gc.exit(); } });
		if(ZeroDayExploit.getKey("--music"))
			AudioUtil.loadSound("res.bin/music.wav", true, false);
		GraphicsUtil.displayLoadingImage("res.bin/loadingImage.png", container.getGraphics(), 750, 10);
		GraphicsUtil.displayLoadingImage("res.bin/Zero.png", container.getGraphics(), 750, 10);
		GameUtil.initPregame();
	}
	@Override
	public void update(GameContainer container, int delta) throws SlickException {
	}
	public boolean isInGame() {
		return this.inGame;
	}
	public void beginGame(File gameFile) {
		// The flag is set before loading, so it stays true even when the file cannot be read and
		// only the stack trace is printed.
		this.inGame = true;
		try (FileInputStream in = new FileInputStream(gameFile)) {
			saveProperties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static AppGameContainer getContainer() {
		return GLComplex.gc;
	}
}
