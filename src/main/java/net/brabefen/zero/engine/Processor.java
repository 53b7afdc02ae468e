package net.brabefen.zero.engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import net.brabefen.zero.ZeroDayExploit;
import net.brabefen.zero.story.Event;
import net.brabefen.zero.story.StoryCore;
import net.brabefen.zero.tools.FileUtil;
import net.brabefen.zero.tools.GameUtil;
import net.brabefen.zero.tools.MemoryUtil;

/**
 * The Processor class represents a single core of the console's processor. It contains a number of utilities to execute instructions, monitor/secure memory, and account for mode switching.
 *
 */
public class Processor
{
	/**
	 * The enumeration of all processor execution modes used for security and unique register banks 
	 *
	 */
	public enum ProcessorMode
	{
		/**
		 * getRegisterWithMode(int, int) matches modes by these ids. The names form the register
		 * bank suffix, as in r0_USR.
		 */
		USR(8),
		FIQ(4),
		SUP(2),
		ABT(1),
		IRQ(9),
		UNDEF(5),
		SYS(3);
		
		public byte id;
		
		ProcessorMode(int id)
		{
			this.id = (byte) id;
		}
	}
	
	/**
	 * Storage for a number of disks, typically the game data image and executables
	 */
	public LinkedList<RandomAccessFile> disks = new LinkedList<RandomAccessFile>();
	/**
	 * The actual memory of the processor
	 */
	public byte[] memory, memorySec;
	/**
	 * This is read on the constructing thread, and getInstance looks processors up by the current
	 * thread's name. So a processor must be built on the thread that later calls execute. A second
	 * processor built on the same thread replaces the first in servers.
	 */
	public final String threadID = Thread.currentThread().getName();
	private final Thread thread = Thread.currentThread();
	private HashMap<String, Register> globalRegsiters = new HashMap<String, Register>();
	
	private LinkedBlockingQueue<Byte> netQueue = new LinkedBlockingQueue<Byte>();
		
	private static Processor playerInstance;
	private static Map<String, Processor> servers = new ConcurrentHashMap<String, Processor>();
	private ProcessorMode mode = ProcessorMode.UNDEF;
	private RandomAccessFile bios;
	private volatile boolean toExit, suspended;
	/**
	 * False while execute runs, until its cleanup is done. volatile so that killAll, waiting on
	 * another thread, sees the write made at the end of execute.
	 */
	public volatile boolean canExit = true;
	
	private volatile int toIntrupt = -1, toAbort = -1;
	
	/**
	 * Starts a new processor with a given bios file, a memory length for the actual ram, and any number of disk images
	 */
	public Processor(String biosFile, int memLength, String... diskFiles)
	{
		memory = new byte[memLength];
		// Holds one security bit per address, four addresses per byte, in bits 0 to 3. Every
		// address below memLength stays inside this array when memLength is a multiple of four.
		memorySec = new byte[memLength/4];
		
		globalRegsiters.clear();
		Register.initializeRegisters(globalRegsiters);
		
		servers.put(threadID, this);
		
		try {
			bios = new RandomAccessFile(new File(FileUtil.baseDir+biosFile), "rw");
			// push inserts at the head, so disk 0 is the last file given here. addDisk appends at
			// the end instead.
			for (String file: diskFiles)
				disks.push(new RandomAccessFile(new File(FileUtil.baseDir+file), "rw"));
			MemoryUtil.loadFile(0, 0, 166885l-124576, getBiosImage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return The Processor instance associated with the current thread
	 */
	public static Processor getInstance()
	{
		return servers.get(Thread.currentThread().getName());
	}
	
	/**
	 * @param name The name of the thread to find a Processor instance for
	 * @return The Processor instance associated with the given thread, if any
	 */
	public static Processor getInstance(String name)
	{
		// An address no processor has gives a null name, and no processor.
		return name == null ? null : servers.get(name);
	}
	
	/**
	 * Determines if the current Processor instance belongs to the player or not
	 * @return True if so, false if not
	 */
	public static boolean isPlayer()
	{
		if (playerInstance == getInstance())
			return true;
		return false;
	}
	
	/**
	 * Sets the player's Processor instance
	 * @param inst The player's Processor instance
	 */
	public static void setPlayer(Processor inst)
	{
		playerInstance = inst;
	}
	
	/**
	 * @return The player's Processor instance
	 */
	public static Processor getPlayer()
	{
		return playerInstance;
	}
	
	/**
	 * Force-stop all processors currently running
	 */
	public static void killAll() {
		// canExit is set again only at the end of execute. This returns only after every running
		// processor's run loop has finished its cleanup, or its thread has died.
		Iterator<Processor> iterator = servers.values().iterator();
		while(iterator.hasNext()){
			Processor item = iterator.next();
			item.haltProcessor(); while(!item.canExit && item.thread.isAlive()) LockSupport.parkNanos(1000000);} //wait until each processor confirms its exit
		servers.clear();
		playerInstance = null;
		System.gc();
	}
	
	/**
	 * Sets the current processor instance into a suspension state where it can not fetch or decode instructions
	 * @param toSuspend
	 */
	public void suspend(boolean toSuspend)
	{
		this.suspended = toSuspend;
	}
	
	/**
	 * Adds another disk file to the virtual disks list
	 * @param name The path to the file, relative to the base directory
	 * @return The position of the file in the list of disks, or -1 if it cannot be opened
	 */
	public int addDisk(String name)
	{
		try {
			disks.add(new RandomAccessFile(new File(FileUtil.baseDir+name), "rw"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		return disks.size()-1;
	}
	
	/**
	 * Gets rid of a disk file from the list
	 * @param id The position of the disk file to remove
	 */
	public void removeDisk(int id)
	{
		try {
			disks.remove(id).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets all register for the current Processor instance
	 * @return A map from register names to Register instances
	 */
	public HashMap<String, Register> getRegisters()
	{
		return globalRegsiters;
	}
	
	/**
	 * id indexes the vector table at ivt, and a negative value means nothing is pending. The
	 * interrupt is taken after the current instruction, but only outside FIQ and IRQ.
	 */
	public void queueIntrupt(int id)
	{
		toIntrupt = id;
	}
	
	/**
	 * Queues the abort vector to be taken after the current instruction
	 */
	public void queueAbort()
	{
		// Selects vector 0 of the table at ivt.
		this.toAbort = 0;
	}
	
	/**
	 * Fetches a segment of memory of a specified length
	 * @param start The starting point of the segment
	 * @param length The length of the segment
	 * @return An array of bytes corresponding to that of the segment
	 */
	public byte[] getMemorySegment(int start, int length)
	{
		byte[] toReturn = new byte[length];
		for (int index=0;index<toReturn.length;index++)
		{
			toReturn[index] = this.getMemory(start+index);
		}
		return toReturn;
	}
	
	public void setMemorySegment(int start, byte...data)
	{
		for (int index=0;index<data.length;index++)
		{
			this.setMemory(start+index, data[index]);
		}
	}
	
	/**
	 * Fetches a specific byte in memory at a given point
	 * @param addr
	 * @return
	 */
	public byte getMemory(int addr)
	{
		// A blocked read returns 0 instead of failing. A blocked write below is dropped without
		// notice.
		if (((mode==ProcessorMode.USR && getSec(addr)) || mode!=ProcessorMode.USR)) //user mode may only read secured memory, other modes read anything
			return this.memory[addr];
		else
			return 0;
	}
	
	/**
	 * Sets the value of memory at a given point
	 * @param addr The location in memory to write to
	 * @param data The value to write
	 */
	public void setMemory(int addr, byte data)
	{
		if (((mode==ProcessorMode.USR && !getSec(addr)) || mode!=ProcessorMode.USR)) //user mode may only write unsecured memory, other modes write anything
		{
			this.memory[addr] = data;
		}
	}
	
	/**
	 * Marks a given portion of memory as secured, which denies write access from User mode
	 * @param start The beginning of the protected area
	 * @param length The length of the protected area
	 * @param isSecure If the area is being secured (true) or is being unsecured (false)
	 */
	public void secureRegion(int start, int length, boolean isSecure)
	{
		if (mode==ProcessorMode.USR) //not privileged enough to even attempt
			return;
		
		for (int loop=0;loop<length;loop++)
			setSec(start+loop, isSecure);
	}
	
	/**
	 * @param addr The location in memory to check for protection
	 * @return True if the location in memory is secured, false if not
	 */
	public boolean getSec(int addr)
	{
		if (((memorySec[addr/4]>>(addr%4))&1)==1)
			return true;
		else
			return false;
	}
	
	/**
	 * Sets the security of a specific location in memory to prevent User mode from writing
	 * @param addr The location in memory to denote
	 * @param toSet If the location is being secured (true) or is being unsecured (false)
	 */
	public void setSec(int addr, boolean toSet)
	{
		if (toSet)
			memorySec[addr/4] |= (1<<(addr%4)); //one bit per address, four addresses per byte
		else
			memorySec[addr/4] &= ~(1<<(addr%4));
	}
	
	/**
	 * @return The BIOS data image
	 */
	public RandomAccessFile getBiosImage()
	{
		return bios;
	}
	
	/**
	 * Returns a register as a representation of a system-wide register interacting with the mode as the only mode dependent variable, if no mode was given
	 * @param id The register reference to find
	 * @return The corrected register based on the mode of execution
	 */
	public Register getRegisterPerMode(int id)
	{
		// cpsr (18), pc (15) and ivt (12) are shared by all modes. Other ids use the bank of the
		// current mode, and SYS uses the USR bank. An id above 16, other than 18, returns null.
		if (id == 18)
			return globalRegsiters.get("cpsr");
		else if (id == 15)
			return globalRegsiters.get("pc");
		else if (id == 12)
			return globalRegsiters.get("ivt");
		else if (mode!=ProcessorMode.SYS)
			return globalRegsiters.get("r"+id+"_"+mode.name());
		else
			return globalRegsiters.get("r"+id+"_"+ProcessorMode.USR.name()); //used in system mode
	}
	
	/**
	 * Returns a register as a representation of a system-wide register interacting with the mode as the only mode dependent variable, if id requires it
	 * @param id The register reference to find
	 * @param mode The mode integer to spot-check with
	 * @return The corrected register based on the mode of execution, either corrected by Processor's current mode, or the given mode
	 */
	public Register getRegisterWithMode(int id, int mode)
	{
		// A mode number that matches no id keeps the current mode.
		ProcessorMode tmpMode = this.mode;
		for (ProcessorMode loopMode: ProcessorMode.values())
			if(loopMode.id==mode)
			{
				tmpMode = loopMode;
				break;
			}
		
		// The SYS test reads the current mode, not the requested one. While in SYS, the USR bank
		// is returned whatever mode is passed.
		if (id == 18)
			return globalRegsiters.get("cpsr");
		else if (id == 15)
			return globalRegsiters.get("pc");
		else if (id == 12)
			return globalRegsiters.get("ivt");
		else if (this.mode!=ProcessorMode.SYS)
			return globalRegsiters.get("r"+id+"_"+tmpMode.name());
		else
			return globalRegsiters.get("r"+id+"_"+ProcessorMode.USR.name()); //used in system mode
	}
	
	public Register getRegisterWithMode(int id, ProcessorMode mode)
	{
		// As above, while in SYS the given mode is ignored in favour of the USR bank.
		if (id == 18)
			return globalRegsiters.get("cpsr");
		else if (id == 15)
			return globalRegsiters.get("pc");
		else if (id == 12)
			return globalRegsiters.get("ivt");
		else if (this.mode!=ProcessorMode.SYS)
			return globalRegsiters.get("r"+id+"_"+mode.name());
		else
			return globalRegsiters.get("r"+id+"_"+ProcessorMode.USR.name()); //used in system mode
	}
	
	/**
	 * Sets the mode the Processor currently has, such as System or Undefined
	 * @param newMode The new mode to switch to
	 */
	public void setMode(ProcessorMode newMode)
	{
		mode = newMode;
	}
	
	/**
	 * @return The current mode of the Processor instance
	 */
	public ProcessorMode getMode()
	{
		return mode;
	}
	
	/**
	 * Stops the fetching and executing of instructions
	 */
	public void haltProcessor()
	{
		toExit = true;
		// Halting the player's processor also halts the story.
		if (isPlayer()) StoryCore.haltStory();
	}
	
	/**
	 * Fetches a specific disk file, in which more may be chosen by a specific instruction.
	 * @param id The list position of the specified disk as chosen by the previous instruction
	 * @return The disk found, if any
	 */
	public RandomAccessFile getDisk(int id)
	{
		return disks.get(id);
	}
	
	public void pushNetwork(byte...data)
	{
		for (byte item: data)
		{
			netQueue.add(item);
		}
	}
	
	/**
	 * length must not exceed bufferLength(). poll returns null on an empty queue, and unboxing
	 * that null into a byte throws NullPointerException.
	 */
	public byte[] popNetwork(int length)
	{
		byte[] b = new byte[length];
		for (int i=0;i<b.length;i++)
		{
			b[i] = netQueue.poll();
		}
		return b;
	}
	
	public int bufferLength()
	{
		return netQueue.size();
	}
	
	public void clearBuffer()
	{
		netQueue.clear();
	}
	
	private int instructionCount=0;
	
	/**
	 * Starts a loop and executes instructions from the starting position until a software or hardware failure occurs (such as a data abort or a processor halt) 
	 * @param position Where in memory to fetch and decode instructions for execution
	 */
	public void execute(int position)
	{
		// Marks this thread's run as active. The thread is added back once cleanup at the end is
		// done.
		Event.GoalEvent.hasEnded.remove(threadID);
		canExit = false;
		
		// A suspended loop keeps re-checking the exit conditions, but it neither runs nor counts
		// instructions.
		suspend(isPlayer());//only the player's processor starts suspended
		
		//execute
		this.getRegisterPerMode(15).setValue(position);
		// The loop ends on a halt request, a story halt, or an all-zero word at pc, which serves
		// as the end marker.
		while (!toExit && AsmCore.fromBytes(getMemorySegment(this.getRegisterPerMode(15).getValue(), 4))!=0x00000000 && !StoryCore.doHalt()) 
		{
			if (this.suspended)
				continue;
			
			int inst = AsmCore.fromBytes(getMemorySegment(this.getRegisterPerMode(15).getValue(), 4));
			String data = AsmCore.guessData(inst);
			// Runs only if all four checks pass. The word must match a table entry and its
			// condition must hold. It must not be a secure instruction in user mode, nor a
			// player-only one on another processor.
			if (AsmCore.detectSanity(data) && AsmCore.isCondition(inst) && !(AsmCore.guessSecure(data) && this.getMode()==ProcessorMode.USR) && !((AsmCore.guessPlayer(data) && !Processor.isPlayer())))
			//execute the actual instruction with data as the guide
			{
				try
				{
					if (ZeroDayExploit.getKey("--trace") && !AsmCore.guessCode(inst).contains("B"))
						System.out.println(threadID+" : "+AsmCore.guessCode(inst)+" : "+(Assembler.guessCondition(inst).isEmpty()?"AL":Assembler.guessCondition(inst))+" : "+Integer.toBinaryString(inst)+" : "+this.getRegisterPerMode(14)+" : "+this.getRegisterPerMode(15));
					// The handler is a static method on the Execution host, named after the
					// mnemonic and taking the raw word. Any reflective failure, including an
					// exception thrown inside the handler, halts this processor.
					AsmCore.guessHost(data, 2).getDeclaredMethod(AsmCore.guessCode(data), Integer.TYPE).invoke(null, inst);
				}
				catch (IllegalAccessException
						| IllegalArgumentException
						| InvocationTargetException | NoSuchMethodException | SecurityException e)
				{
					System.err.println("Processor halted while attempting " + AsmCore.guessCode(inst));
					e.printStackTrace();
					haltProcessor();
				}
			}
			else if (AsmCore.guessSecure(data) && this.getMode()==ProcessorMode.USR)
				GameUtil.throwNonFatal(GameUtil.ErrorCode.instructionAccess);
			
			//auto increase counter; forced, since user mode may not write pc itself
			this.getRegisterPerMode(15).forceValue(this.getRegisterPerMode(15).getValue()+4);
			
			//handle queued interrupts and aborts
			if (toIntrupt>=0)
			{
					//switch vector if possible
					if (mode!=ProcessorMode.FIQ && mode!=ProcessorMode.IRQ)
					{
						// pc has already moved past the instruction, so tmpAddr-4 is the address
						// of the instruction just run. It is written to r14 after setMode, so it
						// lands in the new mode's bank.
						int tmpAddr = getInstance().getRegisterPerMode(15).getValue();
						// The handler address is the word at ivt+id*4; for example, id 1 reads the
						// word at ivt+4.
						getInstance().getRegisterPerMode(15).forceValue((AsmCore.fromBytes(getInstance().getMemorySegment(getInstance().getRegisterPerMode(12).getValue()+toIntrupt*4, 4))));
						getInstance().setMode(ProcessorMode.FIQ);
						getInstance().getRegisterPerMode(14).setValue(tmpAddr-4);
					}
				// Cleared even when not taken, so an interrupt raised while in FIQ or IRQ is
				// discarded.
				toIntrupt = -1;
			}
			if (toAbort>=0)
			{
				int tmpAddr = getInstance().getRegisterPerMode(15).getValue();
				// Reads the vector at ivt+toAbort*4 and stores the link value in the ABT bank, as
				// for interrupts.
				getInstance().getRegisterPerMode(15).forceValue((AsmCore.fromBytes(getInstance().getMemorySegment(getInstance().getRegisterPerMode(12).getValue()+toAbort*4, 4))));
				getInstance().setMode(ProcessorMode.ABT);
				getInstance().getRegisterPerMode(14).setValue(tmpAddr-4);
				toAbort = -1;
			}
			
			//*************************************Software Int**********************************
			if (instructionCount>=(getRegisterPerMode(18).getValue()&0x0FFFFFFF) && (getRegisterPerMode(18).getValue()&0x0FFFFFFF)!=0)
			{
				// The low 28 bits of cpsr set a period in counted instructions, and zero disables
				// it. With 0x3E8 there, interrupt 1 is queued once the counter reaches 1000, and
				// the count restarts.
				toIntrupt = 0x01;
				instructionCount = 0;
			}
			//*************************************Software Int**********************************
			instructionCount++;
		}
		// This trace line prints only when the loop stopped on a zero word rather than a halt
		// request.
		if (AsmCore.fromBytes(getMemorySegment(getRegisterPerMode(15).getValue(), 4))==0x00000000 && ZeroDayExploit.getKey("--trace") && !toExit) System.out.println(threadID+" : EXIT : "+"Processor halted due to a NULL opcode");
		
		if (ZeroDayExploit.getKey("--dump") && memory != null && isPlayer())
		{
			try
			{
				System.err.println("\tDumping virtual memory...");
				long prevTime = System.currentTimeMillis();
				// The fourth space-separated field of Date.toString is the HH:mm:ss time. Without
				// colons it gives, for example, 134510, followed by the save name up to its first
				// dot.
				String name = Calendar.getInstance().getTime().toString().split("\\ ")[3].replace(":", "")+"_"+GameUtil.saveFile.split("\\.")[0]+".dmp";
				try (RandomAccessFile dump = new RandomAccessFile(new File(name), "rw")) {
					dump.setLength(memory.length);
					dump.write(getInstance().memory);
				}
				System.err.println("\tVirual memory dumped to "+name+" in "+(System.currentTimeMillis()-prevTime)+" milliseconds");
			}
			catch (IOException e){e.printStackTrace();}
		}
		
		haltProcessor();
		try {
			if (bios != null) bios.close();
			for (RandomAccessFile disk : disks)
				disk.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//reference cleanup for GC
		bios = null;
		// From here on the processor has no memory or disks, so it cannot run again.
		disks.clear();
		memory = null;
		this.setMode(ProcessorMode.UNDEF);
		
		//end cleanup
		Event.GoalEvent.hasEnded.add(threadID);
		
		if (isPlayer())
			GameUtil.exitRuntime();
		// Set last, so killAll moves on only after cleanup and goal bookkeeping are finished.
		canExit = true;
	}
}
