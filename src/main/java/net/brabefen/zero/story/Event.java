package net.brabefen.zero.story;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import net.brabefen.zero.tools.TimeUtil;

/**
 * Represents a game event.
 */
public abstract class Event {
  
  /**
   * Called repeatedly by StoryCore while the story is suspended.
   */
  public abstract void evaluate();
  
  /**
   * Executes a given script when the given calendar date is reached.
   */
  public static class CalEvent extends Event {
    private int hour, minute, year, day, month;
    private String label;
    
    /**
     * Creates a new calendar event for the given date-time.
     */
    public CalEvent(int hour, int minute, int year, int day, int month, String label) {
      this.hour = hour;
      this.minute = minute;
      this.year = year;
      this.day = day;
      this.month = month;
      this.label = label;
    }
    
    @Override
    public void evaluate() {
      // The clock's date-time is compared as a whole with the target, so the jump happens once
      // the clock is at or past it.
      if (new GregorianCalendar(TimeUtil.get("YEAR"), TimeUtil.get("MONTH"), TimeUtil.get("DATE"),
          TimeUtil.get("HOUR_OF_DAY"), TimeUtil.get("MINUTE")).compareTo(
          new GregorianCalendar(year, month, day, hour, minute)) >= 0) {
        // jump also removes this event, so it fires only once.
        StoryCore.jump(label, this);
      }
    }
    
  }
  
  /**
   * Waits for the given server to halt.
   */
  public static class GoalEvent extends Event {
    
    /**
     * Shared by every GoalEvent, so a server name added here triggers every event waiting on that
     * server.
     */
    public static ArrayList<String> hasEnded = new ArrayList<String>();
    
    private String server;
    private String label;
    
    /**
     * Initalizes the GoalEvent.
     * 
     * @param serverName The server to wait for.
     * @param label      The label to jump to after the event runs.
     */
    public GoalEvent(String serverName, String label) {
      server = serverName;
      this.label = label;
    }
    
    @Override
    public void evaluate() {
      if (hasEnded.contains(server)) {
        StoryCore.jump(label, this);
      }
    }
    
  }
  
}
