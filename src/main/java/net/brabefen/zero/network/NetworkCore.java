package net.brabefen.zero.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import net.brabefen.zero.engine.Processor;

/**
 * Manages local networking operations.
 */
public class NetworkCore {
  
  /**
   * Addresses map to thread names, not threads, so two threads with the same name share one entry.
   */
  private static HashMap<Integer, String> addressMap = new HashMap<Integer, String>();
  private static HashMap<String, Integer> reverseMap = new HashMap<String, Integer>();
  private static String remoteAddr = "127.0.0.1";
  
  /**
   * Replaces any earlier owner of the address. Only this method fills reverseMap, so getAddress()
   * finds only threads registered here.
   */
  public static void setAddress(int address) {
    addressMap.put(address, Thread.currentThread().getName());
    reverseMap.put(Thread.currentThread().getName(), address);
    System.out.println(
        "Assigned IP " + getAddress(address) + " to \"" + Thread.currentThread().getName() + "\"");
  }
  
  /**
   * Assigns the current thread an IP address.
   */
  public static int assignAddress() {
    Random rng = new Random();
    
    int rand = 0;
    
    while (addressMap.containsKey(rand = rng.nextInt()));
    
    addressMap.put(rand, Thread.currentThread().getName());
    System.out.println(
        "Assigned IP " + getAddress(rand) + " to \"" + Thread.currentThread().getName() + "\"");
    
    return rand;
  }
  
  /**
   * Returns the assigned IP address for the current thread.
   */
  public static int getAddress() {
    // Throws NullPointerException on unboxing if the current thread's name has no entry.
    return reverseMap.get(Thread.currentThread().getName());
  }
  
  /**
   * Converts the integer representation of IP address into the human readable format.
   */
  public static String getAddress(int addr) {
    String toReturn = "";
    
    toReturn += (addr >> 24) & 0x000000FF;
    toReturn += ".";
    toReturn += (addr >> 16) & 0x000000FF;
    toReturn += ".";
    toReturn += (addr >> 8) & 0x000000FF;
    toReturn += ".";
    toReturn += (addr >> 0) & 0x000000FF;
    
    return toReturn;
  }
  
  /**
   * Converts the human readable format of an IP address into the integer representation.
   */
  public static int getAddress(String addr) {
    int toReturn = 0;
    
    String[] seg = addr.split("\\.");
    
    toReturn |= (Integer.parseInt(seg[0]) << 24) & 0xFF000000;
    toReturn |= (Integer.parseInt(seg[1]) << 16) & 0x00FF0000;
    toReturn |= (Integer.parseInt(seg[2]) << 8) & 0x0000FF00;
    toReturn |= (Integer.parseInt(seg[3]) << 0) & 0x000000FF;
    
    return toReturn;
  }
  
  /**
   * Caches the remote address, as the address server named by the system property
   * "zero.address.url" sees it.
   */
  public static void cacheRemoteAddress() {
    URL whatismyip;
    try {
      whatismyip = new URL(System.getProperty("zero.address.url", "http://checkip.amazonaws.com"));
      BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
      // readLine returns null on an empty response, which leaves remoteAddr null.
      remoteAddr = in.readLine(); // you get the IP as a String
      in.close();
    } catch (IOException e) {
      System.err.println("Unable to obtain remote address!");
    }
  }
  
  /**
   * Returns the remote address of the machine.
   */
  public static String getRemoteAddress() {
    return remoteAddr;
  }
  
  /**
   * Sends a byte array to the given IP address.
   */
  public static void sendData(int ip, byte... b) {
    Processor inst = Processor.getInstance(addressMap.get(ip));
    // When no Processor is found, the data is dropped after the message is printed.
    if (inst != null) {
      inst.pushNetwork(b);
    } else {
      System.err.println("Network transmission failed");
    }
  }
  
}
