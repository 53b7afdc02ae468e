/*
 * Keeps one process-wide simulated clock that can run faster or slower than real time. initTime
 * seeds it from a pipe-separated string and records the wall-clock moment. Each later doTimeTick
 * advances it by the real milliseconds since the previous tick or init, multiplied by the scale.
 * get and set address calendar fields by the name of a Calendar constant, while the Locked
 * variants work on a fresh Calendar for the real system time.
 */
package net.brabefen.zero.tools;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeUtil {

		private static GregorianCalendar time = new GregorianCalendar();	
		private static int timeScale = 0;
		private static long lastTime = 0;
		
		public static void initTime(String time){
			String tmp[] = time.split("\\|");
			// Fields arrive as day|month|year|hour|minute|scale. Month goes straight into set, so
			// it is zero-based like Calendar.MONTH, which lets a string from getTimeString be fed
			// back in unchanged.
			TimeUtil.time.set(Integer.parseInt(tmp[2]),Integer.parseInt(tmp[1]),Integer.parseInt(tmp[0]),Integer.parseInt(tmp[3]),Integer.parseInt(tmp[4]));
			timeScale = Integer.parseInt(tmp[5]);
			lastTime = System.currentTimeMillis();
		}
		
		public static String getTimeString(){
			return get("DAY_OF_MONTH")+"|"+get("MONTH")+"|"+get("YEAR")+"|"+get("HOUR_OF_DAY")+"|"+get("MINUTE")+"|"+timeScale; 
		}
		
		public static String getLockedTimeString(){
			return getLocked("DAY_OF_MONTH")+"|"+getLocked("MONTH")+"|"+getLocked("YEAR")+"|"+getLocked("HOUR_OF_DAY")+"|"+getLocked("MINUTE")+"|"+timeScale; 
		}
		
		public static void doTimeTick(){
			// Elapsed real time is scaled as a long and then narrowed to int. For example, 50 ms
			// at scale 60 adds 3000 ms of simulated time, and scale 0 freezes the clock.
			int timeDiff = ((int)((System.currentTimeMillis()-lastTime)*timeScale));
			time.add(Calendar.MILLISECOND, timeDiff);
			// Resetting lastTime here means each real millisecond is counted by one tick only.
			lastTime = System.currentTimeMillis();
		}

		public static int get(String element) {
			 if(element.equals("SCALE"))return timeScale;
			try {
				// The name is looked up as a static int field of Calendar, so "MINUTE" selects
				// Calendar.MINUTE; an unknown name prints a stack trace and yields -1.
				int elemVal = Calendar.class.getDeclaredField(element).getInt(null);
				return time.get(elemVal); 
			} catch (IllegalArgumentException | IllegalAccessException
					| NoSuchFieldException | SecurityException e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		public static void set(String element, int val){
			 if(element.equals("SCALE")){
				 timeScale=val;
				 return;
			 }
			try {
				int elemVal = Calendar.class.getDeclaredField(element).getInt(null);
				time.set(elemVal,val);
			} catch (IllegalArgumentException | IllegalAccessException
					| NoSuchFieldException | SecurityException e) {
				e.printStackTrace();
			}	
		}

		public static int getLocked(String element) {
			try {
				int elemVal = Calendar.class.getDeclaredField(element).getInt(null);
				// Reads the real current time rather than the simulated clock.
				return Calendar.getInstance().get(elemVal);
			} catch (IllegalArgumentException | IllegalAccessException
					| NoSuchFieldException | SecurityException e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		public static void setLocked(String element, int val){
			try {
				int elemVal = Calendar.class.getDeclaredField(element).getInt(null);
				Calendar.getInstance().set(elemVal,val);
			} catch (IllegalArgumentException | IllegalAccessException
					| NoSuchFieldException | SecurityException e) {
				e.printStackTrace();
			}
		}
}
