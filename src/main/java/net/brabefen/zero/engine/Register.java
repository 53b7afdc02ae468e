package net.brabefen.zero.engine;

import java.util.HashMap;

import net.brabefen.zero.engine.Processor.ProcessorMode;

/**
 * Individual register, banked per processor mode where required
 *
 */
public class Register
{
	private String name; //cpsr, pc, ivt, or a general register paired with a mode
	
	/**
	 * Creates cpsr, pc and ivt once. It also creates r0 to r16, except r12 and r15, for every
	 * mode, keyed as r<id>_<MODE>. That makes 15 ids times 7 modes plus 3, giving 108 registers.
	 */
	public static void initializeRegisters(HashMap<String, Register> registerMap)
	{
		registerMap.put("cpsr", new Register("cpsr"));
		registerMap.put("pc", new Register("pc"));
		registerMap.put("ivt", new Register("ivt"));
		
		for (int id=0; id<17; id++)
		{
			if (id!=15 && id!=12)
				for (ProcessorMode mode: ProcessorMode.values())
					registerMap.put("r"+id+"_"+mode.name(), new Register("r"+id+"_"+mode.name()));
		}
	}
	
	private int value = 0;
	
	public Register(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public int getValue()
	{
		return value;
	}
	
	public void setValue(int param)
	{
		// Names are matched by substring. The mode checked is that of the processor bound to the
		// calling thread.
		if (!(getName().contains("pc") || getName().contains("ivt")) || Processor.getInstance().getMode()!=ProcessorMode.USR) //stop user mode from hijacking program counter
			value = param;
	}
	
	/**
	 * Forces another value to pertain to this specific register, regardless of mode
	 * @param param The value to set this register to
	 */
	public void forceValue(int param)
	{
		// Skips the user-mode guard on pc and ivt.
		value = param;
	}
	
	@Override
	public String toString()
	{
		return (getName()+" - "+value);
	}
}
