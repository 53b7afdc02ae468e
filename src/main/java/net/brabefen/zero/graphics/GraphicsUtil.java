/*
 * Static drawing helpers for the game's screens. The fade and loading-image routines are blocking
 * loops that redraw and call Display.update themselves, so they hold the calling thread until the
 * animation ends. The render methods each draw one frame of a GUI window from GameUtil state,
 * keeping static state of their own: the scroll offset, the assembly result and the news cache. A
 * particle field gives a parallax background. genBitmap, countBitmapBytes and genImage convert
 * between image files and a raw format: a width/height header followed by 3 bytes per pixel.
 */
package net.brabefen.zero.graphics;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Stack;

import javax.imageio.ImageIO;

import net.brabefen.zero.ZeroDayExploit;
import net.brabefen.zero.engine.AsmCore;
import net.brabefen.zero.story.StoryCore;
import net.brabefen.zero.tools.FileUtil;
import net.brabefen.zero.tools.GameUtil;
import net.brabefen.zero.tools.HTTPUtil;
import net.brabefen.zero.tools.MouseUtil;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.gui.TextField;

public class GraphicsUtil {
	public static final Color amber = new Color(255,191,0);
	
	/**
	 * Fades a scene in from black. Each pass clears the screen, redraws the scene by invoking the
	 * static method toInvoke with (container, g), covers it with black at the current alpha and
	 * pushes the frame. tmp counts 0..freq and then restarts, so alpha drops by alphaMod once
	 * every freq + 1 frames. With freq 10 and alphaMod 5 there are 52 levels from 255 down to 0,
	 * which makes 572 frames. In debug mode it returns at once.
	 */
	public static void fadeInMethod(Method toInvoke, Graphics g, int freq, int alphaMod) {
		if(ZeroDayExploit.getKey("--debug"))
			return;
		try {
			int alpha = 255;
			int tmp = 0;
			while(alpha >= 0) {
				Color tmpColor = g.getColor();
				g.clear();
				toInvoke.invoke(null, GLComplex.getContainer(), g);
				g.setColor(new Color(0, 0, 0, alpha));
				g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
				Display.update();
				if(tmp == freq) {
					alpha -= alphaMod;
					tmp = -1;
				}
				tmp++;
				g.setColor(tmpColor);
			}
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Mirrors fadeInMethod: alpha climbs from 0 by alphaMod every freq + 1 frames until it passes
	 * 255, ending on a fully black screen.
	 */
	public static void fadeOutMethod(Method toInvoke, Graphics g, int freq, int alphaMod) {
		if(ZeroDayExploit.getKey("--debug"))
			return;
		try {
			int alpha = 0;
			int tmp = 0;
			while(alpha <= 255) {
				Color tmpColor = g.getColor();
				g.clear();
				toInvoke.invoke(null, GLComplex.getContainer(), g);
				g.setColor(new Color(0, 0, 0, alpha));
				g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
				Display.update();
				if(tmp == freq) {
					alpha += alphaMod;
					tmp = -1;
				}
				tmp++;
				g.setColor(tmpColor);
			}
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Plays the same animation as displayLoadingImage, and once that blocking call returns, calls
	 * StoryCore.suspendStory(false).
	 */
	public static void displayLoadingImageSCRIPT(String imageFile, Graphics g, long delay, int freq) {
		displayLoadingImage(imageFile, g, delay, freq);
		StoryCore.suspendStory(false);
	}
	/**
	 * Shows an image in three blocking phases. It fades in as the black overlay goes from 255 to
	 * 0, holds for delay milliseconds, then fades out as the overlay climbs back to 255. Alpha
	 * moves by 1 every freq + 1 frames, so each fade spans 256 levels, or 2816 frames with freq
	 * 10.
	 */
	public static void displayLoadingImage(String imageFile, Graphics g, long delay, int freq) {
		if(ZeroDayExploit.getKey("--debug"))
			return;
		Image ldImage = null;
		try {
			ldImage = new Image(FileUtil.getFile(imageFile), imageFile, false);
			int alpha = 255;
			int tmp = 0;
			while(alpha >= 0) {
				g.clear();
				// The colour is set before the image is drawn, but only the fillRect after the
				// image uses it, which lays the overlay on top.
				g.setColor(new Color(0, 0, 0, alpha));
				ldImage.drawCentered(getScreenWidth() / 2, getScreenHeight() / 2);
				g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
				Display.update();
				if(tmp == freq) {
					alpha--;
					tmp = -1;
				}
				tmp++;
			}
		} catch (SlickException e1) {
			e1.printStackTrace();
		}
		try {
			g.clear();
			ldImage.drawCentered(getScreenWidth() / 2, getScreenHeight() / 2);
			Display.update();
			Thread.sleep(delay);
			Display.update();
			g.clear();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int alpha = 0;
		int tmp = 0;
		while(alpha <= 255) {
			g.clear();
			g.setColor(new Color(0, 0, 0, alpha));
			ldImage.drawCentered(getScreenWidth() / 2, getScreenHeight() / 2);
			g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
			Display.update();
			if(tmp == freq) {
				alpha++;
				tmp = -1;
			}
			tmp++;
		}
	}
	public static int getStringWidth(String text) {
		return GLComplex.getContainer().getDefaultFont().getWidth(text);
	}
	/**
	 * Measures the default screen device's display mode through AWT, not the LWJGL window.
	 */
	public static int getScreenWidth() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getWidth();
	}
	public static int getScreenHeight() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getHeight();
	}
	/**
	 * Must run on the GL thread, since the pixels are read here. Only the pixel conversion and the
	 * file write move to a background thread, which uses the captured buffer.
	 */
	public static void takeScreenShot(int xParam, int yParam, int width, int height, String file) {
		GL11.glReadBuffer(GL11.GL_FRONT);
		final ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
		GL11.glReadPixels(xParam, yParam, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
		new Thread() {
			public void run() {
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				 for(int x = 0; x < width; x++) { 
					 for(int y = 0; y < height; y++) { 
						 // The buffer is row-major with 4 bytes per pixel. For example, x 2, y 1
						 // in a 100-wide capture starts at (2 + 100) * 4 = 408.
						 int i = (x + (width * y)) * 4; 
						 int r = buffer.get(i) & 0xFF; 
						 int g = buffer.get(i + 1) & 0xFF; 
						 int b = buffer.get(i + 2) & 0xFF; 
						 // GL rows start at the bottom, so row y goes to height - (y + 1): with
						 // height 1080, row 0 lands on image row 1079. Alpha is forced to opaque.
						 image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b); 
					 } 
				 }
				try {
					ImageIO.write(image, "PNG", new File(file));
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.err.println("Saved screenshot to " + file);
			}
		}.start();
	}
	/**
	 * Draws the save-file list from GameUtil.fileList, one entry every 20 pixels, each cut to 21
	 * characters.
	 */
	public static void renderFiles(int x, int y, int width, int height, Graphics g) {
		if(MouseUtil.withinBounds(x, x + width, y, y + height))
			skipLines -= GameUtil.DWheel / 60;
		skipLines = skipLines < 0 ? 0 : skipLines;
		int origY = y;
		x += 5;
		y += 5;
		String[] tmpLines = GameUtil.fileList.split("\n");
		skipLines = skipLines > tmpLines.length - 1 ? tmpLines.length - 1 : skipLines;
		int tmpSkip = 0;
		for (String line : tmpLines) {
			// Any blank entry ends the list with a placeholder. An empty fileList also produces
			// it, since splitting "" gives one empty string.
			if(line.trim().isEmpty()) {
				line = "No Files Found";
				g.drawString(line.length() > 21 ? line.substring(0, 21) : line, x, y + 20);
				break;
			}
			if(tmpSkip++ < skipLines)
				continue;
			// The entry that matches the FILENAME field gets a " <-" marker, but only when it
			// still fits above the bottom margin.
			if(((TextField) GameUtil.saveSelect.getComponent("FILENAME")).getText().equals(line) && y - origY + GLComplex.getContainer().getDefaultFont().getHeight(line) + 20 < height - 20)
				line += " <-";
			// Once the next line would come within 20 pixels of the bottom, "..." replaces the
			// rest and drawing stops.
			if(y - origY + GLComplex.getContainer().getDefaultFont().getHeight(line) + 20 >= height - 20) {
				g.drawString("...", x, y + 20);
				return;
			}
			String s = line.length() > 21 ? line.substring(0, 21) : line;
			g.drawString(s, x, y += 20);
		}
	}
	/**
	 * Draws the confirmation box: a status line and the typed name, then two buttons along the
	 * bottom, each width / 2 - 10 wide and 30 high. Each text is centred by subtracting half its
	 * font width from the centre x.
	 */
	public static void renderMessage(int x, int y, int width, int height, Graphics g) {
		((TextField) GameUtil.saveSelect.getComponent("FILENAME")).deactivate();
		// A name counts as existing when the list holds it as a whole line.
		boolean exists = ("\n" + GameUtil.fileList).contains("\n" + ((TextField) GameUtil.saveSelect.getComponent("FILENAME")).getText() + "\n");
		String message = exists ? "Ready to resume" : "Ready to create";
		g.drawString(message.length() > 21 ? message.substring(0, 21) : message, x + width / 2 - GLComplex.getContainer().getDefaultFont().getWidth(message.length() > 21 ? message.substring(0, 21) : message) / 2, y + 25);
		message = ((TextField) GameUtil.saveSelect.getComponent("FILENAME")).getText();
		g.drawString(message.length() > 21 ? message.substring(0, 21) : message, x + width / 2 - GLComplex.getContainer().getDefaultFont().getWidth(message.length() > 21 ? message.substring(0, 21) : message) / 2, y + 40);
		g.fillRect(x + 5, y + height - 35, width / 2 - 10, 30);
		g.fillRect(x + width - (width / 2 - 10) - 5, y + height - 35, width / 2 - 10, 30);
		g.setColor(Color.black);
		message = exists ? "RESUME" : "CREATE";
		g.drawString(message.length() > 21 ? message.substring(0, 21) : message,  x + 5 + (width / 2 - 10) / 2 - GLComplex.getContainer().getDefaultFont().getWidth(message.length() > 21 ? message.substring(0, 21) : message) / 2, y + height - 35 + 5);
		message = "CANCEL";
		g.drawString(message.length() > 21 ? message.substring(0, 21) : message,  x + width - (width / 2 - 10) - 5 + (width / 2 - 10) / 2 - GLComplex.getContainer().getDefaultFont().getWidth(message.length() > 21 ? message.substring(0, 21) : message) / 2, y + height - 35 + 5);
		// A press on the left button hides the box and starts the runtime with the typed name plus
		// ".sav". Presses on either button are ignored while any of the four windows is being
		// dragged.
		if(MouseUtil.withinBounds(x+5, width / 2 - 5 + x, y + height - 35, y + height - 5) && Mouse.isButtonDown(0) && !GameUtil.confirmBox.startDrag && !GameUtil.newsWindow.startDrag && !GameUtil.saveFiles.startDrag && !GameUtil.saveSelect.startDrag) {
			GameUtil.confirmBox.visible = false;
			GameUtil.initRuntime(((TextField) GameUtil.saveSelect.getComponent("FILENAME")).getText() + ".sav");
		}
		if(MouseUtil.withinBounds(x + width - (width / 2 - 10) - 5, x + width - (width / 2 - 10) - 5 + width / 2 - 10, y + height - 35, y + height - 5) && Mouse.isButtonDown(0) && !GameUtil.confirmBox.startDrag && !GameUtil.newsWindow.startDrag && !GameUtil.saveFiles.startDrag && !GameUtil.saveSelect.startDrag)
			GameUtil.confirmBox.visible = false;
	}
	private static int skipLines = 0;
	/**
	 * null means no assembly result is shown, true means success and false means failure.
	 */
	public static Boolean asm = null;
	/**
	 * Makes the assembly window 100 pixels high while a result is shown and 80 otherwise. Focusing
	 * either file field clears the result, so the next frame shrinks the window again.
	 */
	public static void renderASM(int x, int y, int width, int height, Graphics g) {
		if(asm != null) {
			GameUtil.asmWindow.height = 100;
			if(!asm && !GameUtil.asmWindow.getComponent("inFile").hasFocus() && !GameUtil.asmWindow.getComponent("outFile").hasFocus()) {
				g.drawString("Assembly failed", x + 5, y + height - 20);
			} else if(asm && !GameUtil.asmWindow.getComponent("inFile").hasFocus() && !GameUtil.asmWindow.getComponent("outFile").hasFocus()){
				g.drawString("Assembly succeeded", x + 5, y + height -20);
			} else
				asm = null;
		} else
			GameUtil.asmWindow.height = 80;
	}
	private static String[] news;
	private static int newsIndex;
	private static int lastTime;
	/**
	 * Shows one headline and moves to the next every 7 whole seconds. The first call shows
	 * "Loading..." and fetches the list on a background thread, which swaps in the new array;
	 * newsIndex stays 0 until then, because the placeholder has one entry.
	 */
	public static void renderNews(int x, int y, int width, int height, Graphics g) {
		if(news==null) {
			lastTime = (int) (System.currentTimeMillis()/1000);
			news = new String[]{"Loading..."};
			new Thread() { public void run() { news = HTTPUtil.getNews(); } }.start();
		}
		g.drawString(news[newsIndex], x + 5, y + 25);
		if((int) (System.currentTimeMillis()/1000) - lastTime >= 7) {
			newsIndex++;
			if(newsIndex >= news.length)
				newsIndex = 0;
			lastTime = (int) (System.currentTimeMillis()/1000);
		}
	}
	/**
	 * One background dot with a fixed drift and a depth: far dots are 3 pixels wide and move a
	 * third as far as the 5-pixel near dots.
	 */
	private static class Particle {
		public int x;
		public int y;
		public int xOffset;
		public int yOffset;
		public boolean far = false;
		public Random rng = new Random();
		public Particle() {
			this.x = rng.nextInt(getScreenWidth());
			this.y = rng.nextInt(getScreenHeight());
			boolean negBool = rng.nextBoolean();
			// The drift magnitude is (k + 2) / 2 for k in 0..5, which gives 1, 1, 2, 2, 3 or 3
			// with a random sign and is never zero. For example, a negative sign with k 3 gives -5
			// / 2 = -2.
			this.xOffset = ((negBool ? -1 : 1) * rng.nextInt(6) + (negBool ? -2 : 2))/2;
			negBool = rng.nextBoolean();
			this.yOffset = ((negBool ? -1 : 1) * rng.nextInt(6) + (negBool ? -2 : 2))/2;
			far = rng.nextBoolean();
		}
		public void render(int deltaX, int deltaY, Graphics g) {
			// Dividing before multiplying scales the deltas by 2/3 with truncation: 10 becomes 3,
			// then 6.
			deltaX/=3;
			deltaY/=3;
			deltaX*=2;
			deltaY*=2;
			if(!far) {
				g.fillRect(x, y, 5, 5);
				// A larger scaled delta skips the move for that frame. The check is on signed
				// values, so large negative deltas still apply.
				if(deltaX < 100 && deltaY < 100) {
					x += deltaX + xOffset;
					y -= deltaY - yOffset;
				}
			} else {
				g.fillRect(x, y, 3, 3);
				if(deltaX < 100 && deltaY < 100) {
					x += deltaX / 3 + xOffset;
					y -= deltaY / 3 - yOffset;
				}
			}
			// A dot that leaves one edge wraps to the opposite edge.
			if(x > getScreenWidth())
				x = 0;
			if(y > getScreenHeight())
				y = 0;
			if(y < 0)
				y = getScreenHeight();
			if(x < 0)
				x = getScreenWidth();
			if(!far)
				g.fillRect(x, y, 5, 5);
			else
				g.fillRect(x, y, 3, 3);
		}
	}
	private static Stack<Particle> particleList = new Stack<Particle>();
	public static void initParticles() {
		particleList.clear();
		for(int loop = 0; loop < 100; loop++)
			particleList.push(new Particle());
		System.gc();
	}
	public static void renderParticles(int deltaX, int deltaY, Color color, Graphics g) {
		g.setColor(color);
		// The deltas are halved here, and Particle.render scales them again, so a raw delta of 60
		// moves a near dot by 20 plus its drift.
		for(Particle item : particleList)
			item.render(deltaX / 2, deltaY / 2, g);
	}
	/**
	 * Converts an image under FileUtil.baseDir to the raw format and writes it to a file under the
	 * same directory, reporting the result on standard error.
	 */
	public static void genBitmap(String input, String output) {
		try {
			BufferedImage imgIn = ImageIO.read(new File(FileUtil.baseDir + input));
			FileOutputStream imgOut = new FileOutputStream(new File(FileUtil.baseDir + output));
			// Header: width, then height, from AsmCore.toBytes. After that come 3 bytes per pixel
			// in column-major order (x outer, y inner): red, green, blue, as the stream overload
			// writes them and genImage reads them.
			imgOut.write(AsmCore.toBytes(imgIn.getWidth()));
			imgOut.write(AsmCore.toBytes(imgIn.getHeight()));
			for(int x = 0; x < imgIn.getWidth(); x++) {
				for(int y = 0; y < imgIn.getHeight(); y++)  {
					byte[] tmpBytes = AsmCore.toBytes(imgIn.getRGB(x, y));
					imgOut.write(tmpBytes[1]);
					imgOut.write(tmpBytes[2]);
					imgOut.write(tmpBytes[3]);
				}
			}
			imgOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		System.err.println("Generated raw bitmap for " + input + ", saved to " + output);
	}	
	/**
	 * Writes the same raw layout to a stream supplied by the caller, and does not close it.
	 */
	public static void genBitmap(String input, OutputStream output) {
		try {
			BufferedImage imgIn = ImageIO.read(new File(FileUtil.baseDir + input));
			output.write(AsmCore.toBytes(imgIn.getWidth()));
			output.write(AsmCore.toBytes(imgIn.getHeight()));
			for(int x = 0; x < imgIn.getWidth(); x++) {
				for(int y = 0; y < imgIn.getHeight(); y++)  {
					byte[] tmpBytes = AsmCore.toBytes(imgIn.getRGB(x, y));
					output.write(tmpBytes[1]);
					output.write(tmpBytes[2]);
					output.write(tmpBytes[3]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		System.err.println("Generated raw bitmap for " + input);
	}
	/**
	 * Predicts the raw size as an 8-byte header plus 3 bytes per pixel: a 100 by 50 image gives 8
	 * + 15000 = 15008. Returns 0 when ImageIO has no reader for the file or reading fails.
	 */
	public static int countBitmapBytes(String input) {
		int toReturn = 0;
		try {
			BufferedImage imgIn = ImageIO.read(new File(FileUtil.baseDir + input));
			if(imgIn == null) return 0;
			toReturn+=8;
			for(int x = 0; x < imgIn.getWidth(); x++) {
				for(int y = 0; y < imgIn.getHeight(); y++)
					toReturn+=3;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return toReturn;
	}
	/**
	 * Rebuilds an image from the raw format. Two 4-byte fields give the width and height, then
	 * pixels are filled column by column (y inner, x outer) to match genBitmap.
	 */
	public static void genImage(String input, String output) {
		try {
			FileInputStream imgIn = new FileInputStream(new File(FileUtil.baseDir + input));
			byte[] w = new byte[4], h = new byte[4];
			imgIn.read(w);
			imgIn.read(h);
			BufferedImage imgOut = new BufferedImage(AsmCore.fromBytes(w), AsmCore.fromBytes(h), BufferedImage.TYPE_3BYTE_BGR);
			int x =  0, y = 0;
			for(int off = 0; off < imgOut.getWidth() * imgOut.getHeight(); off++) {
				byte[] b = new byte[3];
				imgIn.read(b);
				// Each 3-byte colour goes into a 4-byte array behind a zero byte so that fromBytes
				// gets a full int, and the OR then makes the pixel opaque.
				byte[] b2 = new byte[b.length + 1];
				System.arraycopy(b, 0, b2, 1, b.length);
				b2[0] = 0;
				imgOut.setRGB(x, y, AsmCore.fromBytes(b2)|0xFF000000);
				y++;
				if(y >=imgOut.getHeight()) {
					y = 0; x++;
				}
			}
			imgIn.close();
			// The format comes from the text after the last dot, e.g. "out.png" gives "PNG".
			ImageIO.write(imgOut, output.substring(output.lastIndexOf('.') + 1).toUpperCase(), new File(FileUtil.baseDir + output));
			System.err.println("Generated image for " + input + ", saved to " + output);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
