/*
 * Copies bytes between the current Processor's memory and strings, files and the processor's
 * numbered disks, and reads little-endian instruction words from memory. Every method works on
 * Processor.getInstance() at the time of the call. Errors in the disk region methods are printed,
 * not thrown.
 */
package net.brabefen.zero.tools;

import java.io.IOException;
import java.io.RandomAccessFile;

import net.brabefen.zero.engine.Processor;

public class MemoryUtil
{
    // Assembles four little-endian bytes into one instruction word
    public static int getInstruction(int addr)
    {
       // Masking with 0xFF stops negative bytes from sign-extending: the bytes 0x78, 0x56, 0x34,
       // 0x12 from addr upward give 0x12345678.
       return (Processor.getInstance().getMemory(addr++) & 0xFF) |
              ((Processor.getInstance().getMemory(addr++) & 0xFF) << 8) |
              ((Processor.getInstance().getMemory(addr++) & 0xFF) << 16) |
              ((Processor.getInstance().getMemory(addr++) & 0xFF) << 24);
    }
    
    public static void loadString(int addr, String toLoad)
    {
        // The string's bytes use the platform's default charset.
        Processor.getInstance().setMemorySegment(addr, toLoad.getBytes());
    }
    
    public static void loadFile(int addr, long start, long length, RandomAccessFile toLoad) throws IOException
    {
        toLoad.seek(start);
        // Reads straight into the memory array at offset addr; length is cast to int.
        toLoad.read(Processor.getInstance().memory, addr, (int)length);
    }
    
    public static void loadDiskRegion(int memStart, int diskStart, int length, int id)
    {
        // The buffer starts zeroed and is copied into memory even when the disk read fails, so
        // bytes that were not read arrive as zeros.
        byte[] mem = new byte[length];
        try
        {
            Processor.getInstance().getDisk(id).seek(diskStart);
            Processor.getInstance().getDisk(id).read(mem);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Processor.getInstance().setMemorySegment(memStart, mem);
    }
    
    public static void saveDiskRegion(int memStart, int diskStart, int length, int id)
    {
        // Writes length bytes from memStart onto disk id at diskStart, overwriting what is there.
        byte[] mem = Processor.getInstance().getMemorySegment(memStart, length);
        try
        {
            Processor.getInstance().getDisk(id).seek(diskStart);
            Processor.getInstance().getDisk(id).write(mem);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
