package net.brabefen.zero.story;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Scanner;

import net.brabefen.zero.engine.Instructions;
import net.brabefen.zero.tools.AudioUtil;
import net.brabefen.zero.tools.FileUtil;
import net.brabefen.zero.tools.GameUtil;
import net.brabefen.zero.tools.TimeUtil;

/**
 * Processes the story script.
 */
public class StoryCore {
  
  private static String storyZip;
  private static String saveFile;
  /**
   * Both are written by other threads and read in the loops of beginStory.
   */
  private static volatile boolean doHalt, suspend;
  private static LinkedList<String> scriptLines = new LinkedList<String>();
  private static HashMap<String, Integer> labelLoc = new HashMap<String, Integer>();
  private static HashMap<String, Integer> vars = new HashMap<String, Integer>();
  private static ArrayList<Event> events = new ArrayList<Event>();
  private static int executePosition = 0;
  private static PrintStream logFile;
  
  private static Properties saveData;
  
  /**
   * Begins processing the story.
   * 
   * @param save Properties files containing story variables and data.
   */
  public static void beginStory(Properties save, String saveFile) {
    saveData = save;
    StoryCore.saveFile = saveFile;
    
    storyZip = save.getProperty("story");
    
    Scanner lines = new Scanner(FileUtil.getFile(storyZip + "/script"));
    while (lines.hasNextLine()) {
      scriptLines.add(lines.nextLine().trim());
    }
    lines.close();
    
    int tmpId = 0;
    for (String tmpLine : scriptLines) {
      if (tmpLine.trim().startsWith(":")) {
        // The key is the line with every colon removed, and the value is the line's index. A
        // repeated label keeps the last index. Jumping to a label lands on its own line, which the
        // loop then skips.
        labelLoc.put(tmpLine.replace(":", ""), tmpId);
      }
      tmpId++;
    }
    
    while (!doHalt && executePosition < scriptLines.size()) {
      if (!suspend) {
        String toParse = scriptLines.get(executePosition);
        // Advanced before the instruction runs, so a jump made by the instruction is not
        // overwritten.
        executePosition++;
        if (toParse.isEmpty() || toParse.startsWith("//") || toParse.startsWith(";") ||
            toParse.startsWith(":")) {
          continue;
        }
        
        try {
          // The first word, upper-cased, names a static StoryScripts method that takes one String.
          // The argument is the line with that word plus a space removed from its start, so a
          // one-word line passes itself. An unknown command prints the exception and moves on.
          Instructions.StoryScripts.class.getDeclaredMethod(
              toParse.split(" ")[0].toUpperCase(), String.class).invoke(
              null, toParse.replaceFirst(toParse.split(" ")[0] + " ", ""));
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
          e.printStackTrace();
        }
      } else {
        // Iterates a copy because a firing event removes itself from events through jump.
        for (Event tmpEvent : events.toArray(new Event[] {})) {
          tmpEvent.evaluate();
        }
      }
    }
    while (!doHalt) ;
    GameUtil.exitRuntime();
  }
  
  /**
   * Halts the story.
   */
  public static void haltStory() {
    saveData.setProperty("time", TimeUtil.getTimeString());
    try (FileOutputStream saveOut = new FileOutputStream(new File(FileUtil.baseDir + saveFile))) {
      saveData.store(saveOut, "");
    } catch (IOException e) {
      e.printStackTrace();
    }
    AudioUtil.stopAll();
    // Set last so saving and stopping audio finish before beginStory's wait ends and the runtime
    // exits. A failed save does not prevent the halt.
    doHalt = true;
  }
  
  /**
   * Returns true if the story is being halted.
   */
  public static boolean doHalt() {
    return doHalt;
  }
  
  /**
   * Suspends story processing.
   * 
   * @param val True to suspend.
   */
  public static void suspendStory(boolean val) {
    suspend = val;
  }
  
  /**
   * Returns position of the given label.
   */
  public static int getLabel(String name) {
    return labelLoc.containsKey(name) ? labelLoc.get(name) : -1;
  }
  
  /**
   * Sets the log file.
   */
  public static void setLog(String file) {
    try {
      if (logFile != null) logFile.close();
      logFile = new PrintStream(new FileOutputStream(new File(FileUtil.baseDir + file)));
      doLog("Set log file to \"" + file + "\"");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Logs message to log file.
   */
  public static void doLog(String text) {
    if (logFile != null) {
      logFile
          .println("[" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(Calendar.getInstance().getTime())
              + " : " + executePosition + "] " + text);
    }
  }
  
  /**
   * Jumps to the given script line.
   */
  public static void jump(int line) {
    suspendStory(false);
    // Index into scriptLines starting at 0. A value at or past the end finishes the script loop.
    executePosition = line;
  }
  
  /**
   * Jumps to the given label.
   */
  public static void jump(String label) {
    suspendStory(false);
    // An unknown label throws NullPointerException on unboxing, whereas getLabel reports -1
    // instead.
    executePosition = labelLoc.get(label);
  }
  
  /**
   * Jumps to the given label and destroys a given event.
   */
  public static void jump(String label, Event toDestroy) {
    suspendStory(false);
    executePosition = labelLoc.get(label);
    destroyEvent(toDestroy);
  }
  
  /**
   * Sets a variable.
   */
  public static void setVar(String name, int val) {
    vars.put(name, val);
  }
  
  /**
   * Returns the value of the variable, and 0 if the variable does not exist.
   */
  public static int getVar(String name) {
    return vars.containsKey(name) ? vars.get(name) : 0;
  }
  
  /**
   * Clears story data in preparation for switching stories.
   */
  public static void clear() {
    // saveData and saveFile are kept.
    labelLoc.clear();
    vars.clear();
    executePosition = 0;
    if (logFile != null) logFile.close();
    logFile = null;
    suspend = false;
    doHalt = false;
    storyZip = "";
    scriptLines.clear();
    events.clear();
  }
  
  /**
   * Sets a field in the save file.
   */
  public static void setField(String var, int val) {
    saveData.setProperty(var, val + "");
  }
  
  /**
   * Returns the value of a field in the savefile.
   * 
   * @param var The field name.
   */
  public static int getField(String var) {
    // A missing field reads as 0, and a non-numeric value throws NumberFormatException.
    return Integer.parseInt(saveData.getProperty(var, "0"));
  }
  
  /**
   * Removes a field from the savefile.
   * 
   * @param var The field name.
   */
  public static void removeField(String var) {
    saveData.remove(var);
  }
  
  /**
   * Substitues all instances of story variables with their value.
   */
  public static String applyVar(String args) {
    for (String var : vars.keySet()) {
      // Replacement order follows the HashMap, so with variables "a" and "ab", "#ab" may become
      // the value of "a" followed by "b".
      args = args.replace("#" + var, vars.get(var) + "");
    }
    return args;
  }
  
  /**
   * Adds an event to the event queue.
   */
  public static void addEvent(Event item) {
    events.add(item);
  }
  
  /**
   * Destroys the given event.
   */
  public static void destroyEvent(Event item) {
    events.remove(item);
  }
}
