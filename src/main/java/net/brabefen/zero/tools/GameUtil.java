/*
 * Runs the game through three states, kept in gameState: 0 before setup, 1 for the pregame menu
 * and 2 while a save is running. initPregame builds the static menu windows, lists the save files
 * and fades renderGUI in. initRuntime fades the menu out, creates or loads a save, then starts
 * threads that run the player's processor, tick the clock and run the story. renderGUI is called
 * each frame: in the pregame it reads the mouse deltas into DX, DY and DWheel, which Window.render
 * uses for dragging, and in game it drains renderQueue. exitRuntime stops the processors and
 * returns to state 0 and the pregame.
 */
package net.brabefen.zero.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Stack;

import net.brabefen.zero.ZeroDayExploit;
import net.brabefen.zero.engine.Assembler;
import net.brabefen.zero.engine.Processor;
import net.brabefen.zero.graphics.GLComplex;
import net.brabefen.zero.graphics.GraphicsUtil;
import net.brabefen.zero.graphics.LifeUtil;
import net.brabefen.zero.graphics.RenderAction;
import net.brabefen.zero.network.NetworkCore;
import net.brabefen.zero.story.StoryCore;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.gui.AbstractComponent;
import org.newdawn.slick.gui.TextField;

public class GameUtil
{
    /**
     * Error ids passed to throwNonFatal, which writes the id into a register of the processor's
     * abort mode.
     */
    public static enum ErrorCode
    {
        instructionAccess (0),
        memoryAccess (1),
        nop (2);
        
        public int id;
        
        ErrorCode(int id)
        {
            this.id = id;
        }
    }
    /**
     * A draggable, translucent panel whose child components are placed relative to its top-left
     * corner and move with it.
     */
    public static class Window
    {
        
        /**
         * alpha is the opacity of the black backdrop and the scanlines; the debug controls clamp
         * it to 0..255. The title bar is the top 20 pixels.
         */
        public int alpha = 100, x, y, width, height;
        /**
         * startDrag stays true from a press on the title bar until the left button is released, so
         * the window keeps following a pointer that leaves the bar mid-drag.
         */
        public boolean visible, startDrag;
        public String title;
        public Color color;
        /**
         * Keyed by name; adding a second component under the same name replaces the first in the
         * map.
         */
        private HashMap<String, AbstractComponent> componentMap = new HashMap<>();
        
        public Window(int xParam, int yParam, int widthParam, int heightParam, Color colorParam, String titleParam, boolean isVisible)
        {
            x = xParam;
            y = yParam;
            width = widthParam;
            height = heightParam;
            color = colorParam;
            title = titleParam;
            visible = isVisible;
        }
        
        /**
         * Optionally calls method on c with params by reflection to configure it, then shifts c by
         * the window origin, so c's own location is relative: a component at (10, 25) in a window
         * at (300, 500) ends up at (310, 525). Reflection failures are printed and the component
         * is still added.
         */
        public void addComponent(String name, AbstractComponent c, Method method, Object... params)
        {
            if (method != null)
            {
                try
                {
                    method.invoke(c, params);
                }
                catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
            c.setLocation(x + c.getX(), y + c.getY());
            componentMap.put(name, c);
        }
        
        public AbstractComponent getComponent(String name)
        {
            return componentMap.get(name);
        }
        
        /**
         * Handles dragging and debug resizing from the shared per-frame deltas, then draws the
         * backdrop, frame, title bar, each render method, the components, the title text, the
         * close box and the scanlines in that order. Each render method must be static and take
         * (int x, int y, int width, int height, Graphics), because it is invoked with a null
         * receiver.
         */
        public void render(Graphics g, Method... renderMethods)
        {
            if (visible)
            {
                // Clicking the close box in the title bar exits the game
                if (Mouse.isButtonDown(0) && MouseUtil.withinBounds(x + width - 15, x + width - 5, y + 5, y + 15) && !startDrag)
                    System.exit(0);
                // A press on the title bar starts a drag. LWJGL counts mouse Y upward, so DY is
                // subtracted to move in top-down screen coordinates. Every component is moved by
                // the same amount so it keeps its place in the window.
                if ((Mouse.isButtonDown(0) && MouseUtil.withinBounds(x, x + width, y, y + 20)) || startDrag)
                {
                    x += DX;
                    y -= DY;
                    
                    for (AbstractComponent comp : componentMap.values())
                        comp.setLocation(comp.getX() + DX, comp.getY() - DY);
                    
                    startDrag = true;
                }
                // Releasing the button ends the drag.
                if (!Mouse.isButtonDown(0))
                    startDrag = false;
                
                // Debug only: while dragging, the 1, 2 and 3 number keys turn the wheel delta into
                // width, height or alpha. A delta of 120 adds 2 to width and 1 to alpha. Alpha is
                // clamped to 0..255.
                if (startDrag && ZeroDayExploit.getKey("--debug"))
                {
                    int DW = GameUtil.DWheel;
                    if (Keyboard.isKeyDown(Keyboard.KEY_1))
                        width += DW / 60;
                    if (Keyboard.isKeyDown(Keyboard.KEY_2))
                        height += DW / 60;
                    if (Keyboard.isKeyDown(Keyboard.KEY_3))
                        alpha += DW / 120;
                    alpha = alpha > 255 ? 255 : alpha;
                    alpha = alpha < 0 ? 0 : alpha;
                }
                
                // The backdrop uses the window alpha, so it is fully transparent at 0 and opaque
                // at 255.
                g.setColor(new Color(0, 0, 0, alpha));
                g.fillRect(x, y, width, height);
                g.setColor(color);
                g.drawRect(x, y, width, height);
                g.fillRect(x, y, width, 20);
                
                // Render methods draw after the frame and before the components, so components
                // appear on top of their output.
                for (Method method : renderMethods)
                {
                    try
                    {
                        method.invoke(null, x, y, width, height, g);
                    }
                    catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                // Slick components need the container to render. A failure is printed, and the
                // remaining components still draw.
                for (AbstractComponent comp : componentMap.values())
                {
                    try
                    {
                        comp.render(GLComplex.getContainer(), g);
                    }
                    catch (SlickException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                // The title text and the close box are drawn in black over the coloured title bar.
                // The 10 by 10 box at (x + width - 15, y + 5) matches the click area tested above.
                g.setColor(Color.black);
                g.drawString(title, x, y);
                g.fillRect(x + width - 15, y + 5, 10, 10);
                
                // Scanline overlay on every other row
                g.setColor(new Color(0, 0, 0, alpha));
                // Holding Q in debug mode hides the scanlines. The first row is rounded up to an
                // even value, so lines fall on even screen rows wherever the window sits: at y = 7
                // with height 6 they land on rows 8, 10 and 12.
                if (!ZeroDayExploit.getKey("--debug") || !Keyboard.isKeyDown(Keyboard.KEY_Q))
                    for (int tmpY = (y % 2 == 0 ? y : y + 1); tmpY <= height + y; tmpY += 2)
                        g.fillRect(x, tmpY, width + 1, 1);
                
                g.setColor(Color.white);
                // In debug mode the window's position, size and alpha are drawn just above it
                // unless Z is held.
                if (ZeroDayExploit.getKey("--debug") && !Keyboard.isKeyDown(Keyboard.KEY_Z))
                    g.drawString("(" + x + ", " + y + ") : " + width + " X " + height + " : Alpha components at " + alpha, x, y - 20);
            }
        }
    }
    
    /**
     * 0 = no state, 1 = pregame, 2 = in game, as named by getState. initPregame and exitRuntime
     * check it before acting.
     */
    static int gameState = 0;
    
    /**
     * Positions are derived from the screen size. For a 1920 by 1080 screen the news window gets x
     * = 960 - 640 = 320 and width 1280. confirmBox sits in the gap between the news window's
     * bottom (170) and saveSelect's top (515): (515 - 170) / 2 + 170 - 50 = 292, which centres its
     * 100-pixel height there. confirmBox reads saveSelect and newsWindow, so both must be declared
     * before it.
     */
    public static Window newsWindow = new Window(GraphicsUtil.getScreenWidth() / 2 - (GraphicsUtil.getScreenWidth() / 3), 0, GraphicsUtil.getScreenWidth() / 3 * 2, 170, GraphicsUtil.amber, "News", true),
            saveSelect = new Window(GraphicsUtil.getScreenWidth() / 2 - 320, GraphicsUtil.getScreenHeight() / 2 - 25, 640, 50, GraphicsUtil.amber, "Save Selection", true),
            saveFiles = new Window(0, 0, 200, GraphicsUtil.getScreenHeight() - 1, GraphicsUtil.amber, "Save Files", true),
            confirmBox = new Window(GraphicsUtil.getScreenWidth() / 2 - 100, (saveSelect.y - (newsWindow.y + newsWindow.height)) / 2 + (newsWindow.y + newsWindow.height) - 50, 200, 100, GraphicsUtil.amber, "Confirm Entry", false),
            asmWindow = new Window(GraphicsUtil.getScreenWidth() / 2 - (GraphicsUtil.getScreenWidth() / 3), GraphicsUtil.getScreenHeight() - 171, GraphicsUtil.getScreenWidth() / 3 * 2, 80, GraphicsUtil.amber, "Hardware Assembler", true);
    /**
     * Save file names, one per line without extension, rebuilt by initPregame.
     */
    public static String fileList = "";
    /**
     * Mouse wheel and movement deltas for the current frame. renderGUI reads them once because
     * LWJGL returns the change since the previous read, so every window rendered in that frame
     * sees the same values.
     */
    public static int DWheel, DX, DY;
    /**
     * Drawing work for the in-game screen. Because it is a stack it is drained last-in first-out,
     * so the most recently pushed action draws first.
     */
    public static Stack<RenderAction<?>> renderQueue = new Stack<>();
    public static String mouseText = "";
    public static Properties gameSave = new Properties();
    /**
     * Set when exitRuntime could not clear the screen; renderGUI then retries the exit from the
     * render loop.
     */
    private static boolean doExit = false;
    /**
     * Holds the bare save name given to initRuntime, without the saves/ prefix.
     */
    public static String saveFile;
    
    /**
     * Only valid from state 0. It sets state 1, builds the text fields, lists the saves and fades
     * renderGUI in.
     */
    public static void initPregame()
    {
        doExit = false;
        if (gameState == 0)
        {
            fileList = "";
            if (ZeroDayExploit.getKey("--life"))
            {
                LifeUtil.startLife();
                System.err.println("Conway's life simulation enabled");
            }
            if (ZeroDayExploit.getKey("--debug"))
                System.err.println("Debug mode enabled");
            GraphicsUtil.initParticles();
            gameState = 1;
            // The windows are static and survive a return from the game, so their text fields are
            // built only on the first pass; checking FILENAME covers all three fields.
            if (saveSelect.getComponent("FILENAME") == null)
            {
                try
                {
                    // Each field gets coordinates inside its window and has setBackgroundColor
                    // invoked by reflection with a transparent colour. asmWindow gets an input
                    // field near its top and an output field 25 pixels above its bottom.
                    saveSelect.addComponent("FILENAME", new TextField(GLComplex.getContainer(), GLComplex.getContainer().getDefaultFont(), 10, 25, saveSelect.width - 20, 20), TextField.class.getDeclaredMethod("setBackgroundColor", Color.class), Color.transparent);
                    
                    asmWindow.addComponent("inFile", new TextField(GLComplex.getContainer(), GLComplex.getContainer().getDefaultFont(), 10, 25, asmWindow.width - 20, 20), TextField.class.getDeclaredMethod("setBackgroundColor", Color.class), Color.transparent);
                    asmWindow.addComponent("outFile", new TextField(GLComplex.getContainer(), GLComplex.getContainer().getDefaultFont(), 10, asmWindow.height - 25, asmWindow.width - 20, 20), TextField.class.getDeclaredMethod("setBackgroundColor", Color.class), Color.transparent);
                }
                catch (NoSuchMethodException | SecurityException e)
                {
                    e.printStackTrace();
                }
            }
            // A missing saves directory is fatal.
            if (!(new File(FileUtil.baseDir+"saves")).exists())
                ZeroDayExploit.throwFatal("Unable to find \""+FileUtil.baseDir+"saves\"");
            // Only .sav files are listed, cut at the first dot: slot.sav becomes slot, and a.b.sav
            // becomes a.
            for (File file : (new File(FileUtil.baseDir+"saves")).listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".sav");
                }
            }))
                fileList += file.getName().split("\\.")[0] + "\n";
            
            try
            {
                GraphicsUtil.fadeInMethod(GameUtil.class.getDeclaredMethod("renderGUI", AppGameContainer.class, Graphics.class), GLComplex.getContainer().getGraphics(), 1, 2);
            }
            catch (NoSuchMethodException | SecurityException e)
            {
                e.printStackTrace();
            }
        }
        else
            ZeroDayExploit.throwFatal("Attemped to initialize the pregame from an invalid state!");
        
        // -ld skips the menu and loads the save named by the second program argument.
        if (ZeroDayExploit.getKey("-ld"))
            initRuntime(ZeroDayExploit.args[1]);
    }
    
    /**
     * Switches to state 2 for the named file under saves/. It fades out the menu, creates the save
     * and its bios and disk copies if the file is missing, and loads the properties into gameSave.
     * It then starts the PLAYER thread and returns without waiting for it.
     */
    public static void initRuntime(String saveFile)
    {
        // The static field keeps the bare name. The parameter is later reassigned with the saves/
        // prefix, and that path is used for loading.
        GameUtil.saveFile = saveFile;
        
        try
        {
            GraphicsUtil.fadeOutMethod(GameUtil.class.getDeclaredMethod("renderGUI", AppGameContainer.class, Graphics.class), GLComplex.getContainer().getGraphics(), 1, 2);
        }
        catch (NoSuchMethodException | SecurityException e2)
        {
            e2.printStackTrace();
        }
        
        // Clearing and updating twice blanks both buffers of the double-buffered display, so no
        // menu frame is left showing.
        GLComplex.getContainer().getGraphics().clear();
        Display.update();
        GLComplex.getContainer().getGraphics().clear();
        Display.update();
        
        gameState = 2;
        
        // New save: write a fresh save file and copy in the default bios and disk
        if (!(new File(FileUtil.baseDir+"saves/" + saveFile)).exists())
        {
            try
            {
                gameSave.clear();
                // Companion files take the save name up to its first dot: for game.sav they are
                // saves/game.bios and saves/game.disk.
                gameSave.setProperty("bios", "saves/"+saveFile.split("\\.")[0]+".bios");
                gameSave.setProperty("disks", "saves/"+saveFile.split("\\.")[0]+".disk");
                gameSave.setProperty("story", "story.bin");
                gameSave.setProperty("time", TimeUtil.getLockedTimeString());
                FileOutputStream os = new FileOutputStream(new File(FileUtil.baseDir+"saves/" + saveFile));
                gameSave.store(os, "");
                os.close();
                
                // Copies the bundled default bios byte by byte into the new save's bios file, then
                // does the same for the disk.
                InputStream is = FileUtil.getFile("res.bin/default.bios");
                os = new FileOutputStream(new File(FileUtil.baseDir+"saves/" + saveFile.split("\\.")[0] + ".bios"));
                
                while (is.available() > 0)
                    os.write(is.read());
                os.flush();
                os.close();
                is.close();
                
                is = FileUtil.getFile("res.bin/default.disk");
                os = new FileOutputStream(new File(FileUtil.baseDir+"saves/" + saveFile.split("\\.")[0] + ".disk"));
                
                while (is.available() > 0)
                    os.write(is.read());
                os.flush();
                os.close();
                is.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
        
        // From here on, saveFile is the path relative to FileUtil.baseDir.
        saveFile = "saves/" + saveFile;
        
        try
        {
            // An earlier game's fields must not carry over into this one.
            gameSave.clear();
            InputStream is = FileUtil.getFile(saveFile);
            gameSave.load(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // Final copy of the path for the story thread, since saveFile was reassigned above.
        final String threadSave = saveFile;
        
        System.err.println("Loaded " + saveFile + " and began execution");
        System.err.println("\tBios File: "+gameSave.getProperty("bios", "bios"));
        // disks may list several files separated by ';', and the log uses the plural when there is
        // more than one: a.disk;b.disk prints Disks: a.disk, b.disk.
        System.err.println("\tDisk"+(gameSave.getProperty("disks").split(";").length > 1 ? "s" : "")+": "+Arrays.toString(gameSave.getProperty("disks").split(";")).replaceAll("\\[|\\]", ""));
        
        TimeUtil.initTime(gameSave.getProperty("time"));
        
        new Thread()
        {
            @Override
            public void run()
            {
                setName("PLAYER");
                
                StoryCore.clear();
                NetworkCore.setAddress(NetworkCore.getAddress(NetworkCore.getRemoteAddress()));
                
                // The player processor is built and registered before the time and story threads
                // start. This thread then runs it through execute(0).
                Processor.setPlayer(new Processor(gameSave.getProperty("bios", "bios"), 0x10000000, gameSave.getProperty("disks").split(";")));
                
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        setName("Time");
                        
                        // Ticks the game clock about once a second and stops within a second of
                        // gameState leaving 2.
                        while (gameState == 2)
                        {
                            try
                            {
                                Thread.sleep(1000);
                                TimeUtil.doTimeTick();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
                
                new Thread()
                {
                    public void run()
                    {
                        setName("STORY");
                        
                        // The story receives the loaded properties and the full save path.
                        StoryCore.beginStory(gameSave, FileUtil.baseDir + threadSave);
                    }
                }.start();
                
                Processor.getInstance().execute(0);
            }
        }.start();
    }
    
    /**
     * If clearing throws, the exit is deferred through doExit while in game. Otherwise the
     * processors are killed and the pregame restarts, or the process ends under -ld. Any state
     * other than 2 is fatal.
     */
    public static void exitRuntime()
    {
        try
        {
            GLComplex.getContainer().getGraphics().clear();
        }
        catch (RuntimeException e)
        {
            // Only a game still running defers its exit; a late call from a finished game's
            // thread must not end the next one.
            doExit = gameState == 2;
            return;
        }
        
        // Reached only when the screen could be cleared.
        if (gameState == 2)
        {
            Processor.killAll();
            System.gc();
            
            // State returns to 0 before initPregame, which accepts only state 0.
            gameState = 0;
            if (!ZeroDayExploit.getKey("-ld"))
                initPregame();
            else
                System.exit(0);
        }
        else
            ZeroDayExploit.throwFatal("Attemped to exit the runtime when it was probably not initialized");
    }
    
    /**
     * Reports a recoverable fault to the current processor by writing the error id into register 0
     * of abort mode and queueing an abort.
     */
    public static void throwNonFatal(ErrorCode error)
    {
        Processor.getInstance().getRegisterWithMode(0, Processor.ProcessorMode.ABT).forceValue(error.id);
        Processor.getInstance().queueAbort();
    }
    
    /**
     * Readable state for logs; any value other than 0, 1 or 2 is labelled ABNORMAL.
     */
    public static String getState()
    {
        switch (gameState)
        {
            case 0:
                return "none - 0";
            case 1:
                return "pregame - 1";
            case 2:
                return "ingame - 2";
            default:
                return "ABNORMAL - " + gameState;
        }
    }
    
    /**
     * Pending rotation angle and its centre; an angle of 0 means no rotation.
     */
    private static int rotate = 0, rx, ry;
    /**
     * queueClear requests a screen wipe before the next action drawn; blockUpdate pauses draining
     * of renderQueue.
     */
    private static boolean queueClear = false, blockUpdate = false;
    
    /**
     * Sets a one-shot rotation. renderGUI applies it around the next action it draws and then
     * resets it to 0, so it must be set again for each action.
     */
    public static void setRotate(int x, int y, int angle)
    {
        rotate = angle;
        rx = x;
        ry = y;
    }
    
    /**
     * The wipe waits until an action is drained, so nothing is cleared while the queue is empty.
     */
    public static void queueClear()
    {
        queueClear = true;
    }
    
    /**
     * While blocked, queued actions pile up and are drawn once drawing is unblocked.
     */
    public static void block(boolean toBlock)
    {
        blockUpdate = toBlock;
    }
    
    /**
     * The fade calls above look this method up by name and parameter types, so its signature must
     * stay (AppGameContainer, Graphics).
     */
    public static void renderGUI(AppGameContainer c, Graphics g)
    {
        if (gameState == 1)
        {
            DWheel = Mouse.getDWheel();
            DX = Mouse.getDX();
            DY = Mouse.getDY();
            
            if (ZeroDayExploit.getKey("--debug"))
                c.setShowFPS(!Keyboard.isKeyDown(Keyboard.KEY_Z));
            
            // The menu is redrawn from scratch every frame.
            g.clear();
            
            if (ZeroDayExploit.getKey("--life"))
                LifeUtil.render(g, GraphicsUtil.amber);
            
            GraphicsUtil.renderParticles(DX, DY, GraphicsUtil.amber, g);
            
            // Draw order decides stacking: windows drawn later appear over earlier ones, and the
            // mouse text goes on top of all of them.
            saveSelect.render(g);
            newsWindow.render(g);
            try
            {
                newsWindow.render(g, GraphicsUtil.class.getDeclaredMethod("renderNews", int.class, int.class, int.class, int.class, Graphics.class));
                saveFiles.render(g, GraphicsUtil.class.getDeclaredMethod("renderFiles", int.class, int.class, int.class, int.class, Graphics.class));
                asmWindow.render(g, GraphicsUtil.class.getDeclaredMethod("renderASM", int.class, int.class, int.class, int.class, Graphics.class));
                confirmBox.render(g, GraphicsUtil.class.getDeclaredMethod("renderMessage", int.class, int.class, int.class, int.class, Graphics.class));
            }
            catch (NoSuchMethodException | SecurityException e)
            {
                e.printStackTrace();
            }
            
            g.setColor(GraphicsUtil.amber);
            g.drawString(mouseText.toUpperCase(), Mouse.getX() + 20, MouseUtil.getY() + 20);
            
            // Enter in a focused, non-empty file name field opens the confirmation box if it is
            // not already showing.
            if (Keyboard.isKeyDown(Keyboard.KEY_RETURN) && saveSelect.getComponent("FILENAME").hasFocus() && !confirmBox.visible && !((TextField) saveSelect.getComponent("FILENAME")).getText().isEmpty())
                confirmBox.visible = true;
            
            // Enter in the output field starts assembly only when both file names are filled in.
            if (Keyboard.isKeyDown(Keyboard.KEY_RETURN) && asmWindow.getComponent("outFile").hasFocus() && !((TextField) asmWindow.getComponent("outFile")).getText().isEmpty() && !((TextField) asmWindow.getComponent("inFile")).getText().isEmpty())
            {
                // Dropping focus stops an Enter key that is still held from starting another
                // assembly on the next frame.
                asmWindow.getComponent("outFile").setFocus(false);
                asmWindow.getComponent("inFile").setFocus(false);
                
                // Assembly runs off the render thread. GraphicsUtil.asm records whether it
                // succeeded, and both fields are emptied either way.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Assembler.assemble(new File(((TextField) asmWindow.getComponent("inFile")).getText()), new File(((TextField) asmWindow.getComponent("outFile")).getText()));
                            GraphicsUtil.asm = true;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            GraphicsUtil.asm = false;
                        }
                        ((TextField) asmWindow.getComponent("outFile")).setText("");
                        ((TextField) asmWindow.getComponent("inFile")).setText("");
                    }
                }.start();
            }
        }
        else if (gameState == 2)
        {
            // In game the screen is not cleared each frame, so earlier drawing stays until a
            // queued clear.
            c.setClearEachFrame(false);
            c.setShowFPS(false);
            
            // Drains every pending action in this frame unless block(true) is in force.
            while (!renderQueue.isEmpty() && !blockUpdate)
            {
                if (rotate != 0)
                    g.rotate(rx, ry, rotate);
                RenderAction<?> tmp = renderQueue.pop();
                
                // The wipe happens just before the action drawn after queueClear, so that action
                // draws on a blank screen.
                if (queueClear)
                {
                    g.clear();
                    Display.update();
                    g.clear();
                    Display.update();
                    queueClear = false;
                }
                
                tmp.invoke();
                // Undoes the rotation after this one action and resets it, so later actions draw
                // unrotated.
                if (rotate != 0)
                {
                    g.rotate(rx, ry, -rotate);
                    rotate = 0;
                }
            }
            
            // Completes an exit that exitRuntime had to defer. doExit is cleared first, so a retry
            // that defers again can set it anew.
            if (doExit)
            {
                doExit = false;
                exitRuntime();
            }
        }
    }
}
