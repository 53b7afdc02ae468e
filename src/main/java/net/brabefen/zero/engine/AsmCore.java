package net.brabefen.zero.engine;

import java.util.Iterator;

/**
 * Static helpers for the interpreter: condition checks against the current thread's cpsr, lookups
 * in Assembler.opCodes, and bit and byte packing.
 */
public class AsmCore
{
    /**
    0000	EQ	Equal	Z set
    0001	NE	Not equal	Z clear
    0010	CS / HS	Unsigned higher or same	C set
    0011	CC / LO	Unsigned lower	C clear
    0100	MI	Negative	N set
    0101	PL	Positive or zero	N clear
    0110	VS	Overflow	V set
    0111	VC	No overflow	V clear
    1000	HI	Unsigned higher	C set and Z clear
    1001	LS	Unsigned lower or same	C clear or Z set
    1010	GE	Greater or equal	N set and V set, or N clear and V clear
    1011	LT	Less than	Either N set and V clear, or N clear and V set
    1100	GT	Greater than	Z clear, and either N set and V set, or N clear and V clear
    1101	LE	Less than or equal	Z set, or N set and V clear, or N clear and V set
    1110	AL	Always	Any
    1111	NV	Reserved	unpredictable
    */
	/**
	 * Detects if a condition of a specific instruction is true
	 * @param opcode The instruction to check the condition of
	 * @return True if the condition is satisfied, false if not
	 */
    public static boolean isCondition(int opcode)
    {
    	// The top four bits select one of the sixteen conditions listed above. The mask keeps the
    	// sign-extended shift within 0 to 15.
    	byte cond = (byte) ((opcode>>28)&0xF);
    	final int N = 0, Z = 1, C = 2, V = 3;
    	
    	// Register 18 is the shared cpsr of the processor bound to the calling thread.
    	boolean[] cpsr = decodeCPSR(Processor.getInstance().getRegisterPerMode(18).getValue());
    	
    	switch(cond)
    	{
    	case 0: return cpsr[Z]; //if equal
    	case 1: return !cpsr[Z]; //if not equal
    	case 2: return cpsr[C]; //if carry
    	case 3: return !cpsr[C]; //if no carry
    	case 4: return cpsr[N]; //if negative
    	case 5: return !cpsr[N]; //if not negative
    	case 6: return cpsr[V]; //if overflowed
    	case 7: return !cpsr[V]; //if not overflowed
    	//if carry, and not z
    	case 8: if (cpsr[C] && !cpsr[Z]) return true; else return false;
    	//if not carry, or z
    	case 9: if (cpsr[C] && !cpsr[Z]) return false; else return true;
    	//if n equals v
    	case 10: if (cpsr[N] == cpsr[V]) return true; else return false;
    	//if n-1 and o-0, or n-0 and o-1
    	case 11: return cpsr[N] ^ cpsr[V];
    	//if z clear and n equals v
    	case 12: if (!cpsr[Z] && cpsr[N] == cpsr[V]) return true; else return false;
    	//if z set or n differs from v
    	case 13: if (!cpsr[Z] && cpsr[N] == cpsr[V]) return false; else return true;
    	case 14: return true; //always
    	case 15: return false; //Reserved
		default: return false;
    	}
    }
    
    /**
     * Returns the flags in N, Z, C, V order from bits 31, 30, 29 and 28. This matches the indexes
     * in isCondition and the bits written by setCPSR.
     */
    public static boolean[] decodeCPSR(int cpsr)
    {
    	return new boolean[]{(((cpsr>>31)&1)==1), (((cpsr>>30)&1)==1), (((cpsr>>29)&1)==1), (((cpsr>>28)&1)==1)};
    }
    
    /**
     * Returns the first table entry, with hyphens removed, whose mask-filtered bits equal its
     * pattern. Field 1 is the pattern and field 2 the mask, both in binary, so table order decides
     * overlaps. A mask of zero would match every opcode, so that entry is skipped. No match yields
     * "NOP", which detectSanity(String) rejects.
     */
    public static String guessData(int opcode) {
		for (String item : Assembler.opCodes) {
			if ((opcode & Integer.parseInt(item.replace("-", "").split("_")[2], 2)) == Integer
					.parseInt(item.replace("-", "").split("_")[1], 2)) {
				if (Integer.parseInt(item.replace("-", "").split("_")[2], 2) == 0)
					continue;
				else
					return item.replace("-", "");
			}
		}
		return "NOP";
	}

	/**
	 * Same lookup as guessData, but returns only the mnemonic in field 0.
	 */
	public static String guessCode(int opcode) {
		String[] sects;
		for (String item : Assembler.opCodes) {
			item = item.replace("-", "");
			sects = item.split("_");
			if ((opcode & Integer.parseInt(sects[2], 2)) == Integer.parseInt(sects[1], 2)) {
				if (Integer.parseInt(sects[2], 2) == 0)
					continue;
				else
					return item.split("_")[0];
			}
		}
		return "NOP";
	}
	
	public static String guessCode(String opcode) {
		return opcode.split("_")[0];
	}

	public static boolean detectSanity(int opcode) {
		for (String item : Assembler.opCodes) {
			if ((opcode & Integer.parseInt(item.replace("-", "").split("_")[2], 2)) == Integer
					.parseInt(item.replace("-", "").split("_")[1], 2)) {
				if (Integer.parseInt(item.replace("-", "").split("_")[2], 2) == 0)
					continue;
				else
					return true;
			}
		}
		return false;
	}
	
	public static boolean detectSanity(String opcode) {
		return !opcode.contains("NOP");
	}
	
	/**
	 * Field 3 of the matching entry marks an instruction that is refused in user mode.
	 */
	public static boolean guessSecure(int opcode) {
		for (String item : Assembler.opCodes) {
			if ((opcode & Integer.parseInt(item.replace("-", "").split("_")[2], 2)) == Integer
					.parseInt(item.replace("-", "").split("_")[1], 2)) {
				if (Integer.parseInt(item.replace("-", "").split("_")[2], 2) == 0)
					continue;
				else
					return Boolean.parseBoolean(item.replace("-", "").split("_")[3]);
			}
		}
		return false;
	}
	
	/**
	 * Field 4 marks an instruction that only the player's processor may run.
	 */
	public static boolean guessPlayer(int opcode) {
		for (String item : Assembler.opCodes) {
			if ((opcode & Integer.parseInt(item.replace("-", "").split("_")[2], 2)) == Integer
					.parseInt(item.replace("-", "").split("_")[1], 2)) {
				if (Integer.parseInt(item.replace("-", "").split("_")[2], 2) == 0)
					continue;
				else
					return Boolean.parseBoolean(item.replace("-", "").split("_")[4]);
			}
		}
		return false;
	}
	
	public static boolean guessSecure(String opcode) {
		return Boolean.parseBoolean(opcode.split("_")[3]);
	}

	public static boolean guessPlayer(String opcode) {
		return Boolean.parseBoolean(opcode.split("_")[4]);
	}
	
	/**
	 * The suffix is appended to the whole entry, so it ends up on field 5, the last one, and names
	 * a nested class such as Outer$Execution. Any other src leaves the name as it is. A class that
	 * cannot be loaded falls back to Instructions.Execution.
	 */
	public static Class<?> guessHost(String opcode, int src)
	{
		switch(src)
		{
		case 0: opcode = opcode+"$Assembly"; break;
		case 1: opcode = opcode+"$Disassembly"; break;
		case 2: opcode = opcode+"$Execution"; break;
		}
		try {
			return Class.forName(opcode.split("_")[5]);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return Instructions.Execution.class;
	}
    
	//claims a bit as the sign bit of a specific length
	/**
	 * Turns an integer into a specific number of bits less than 32, with the topmost bit being the sign bit
	 * @param value The value to compress
	 * @param numBits The number of bits
	 * @return The new compressed value, with the number of bits specified less one
	 */
    public static int compressInt(int value, int numBits)
    {
    	int toReturn = 0;
    	int tmpMask = 0;
        for (int loop=0;loop<numBits;loop++)
            tmpMask |= (1<<loop);
        
        if (value < 0)
        {
            toReturn|=(value&tmpMask)|(1 <<numBits);
        }
        else
        {
            toReturn |= value&~(1 << numBits);
        }
        return toReturn;
    }
    
    //fits the specific number of bits less than 32 into a full integer
    /**
	 * Turns a compressed integer into a full sized integer
	 * @param value The value to expand
	 * @param numBits The number of bits
	 * @return The new expanded value, with accurate sign bit
	 */
    public static int expandInt(int value, int numBits)
    {
    	int toReturn = 0;
        int tmpMask = 0;
        for (int loop=0;loop<numBits;loop++)
            tmpMask |= (1<<loop);
        
        toReturn = value&tmpMask;
        
        // Tests the top bit of the numBits-wide field, which is the sign bit.
        if ((toReturn&(1<<numBits-1))>>numBits-1 ==1)
        {
        	// Fills the upper bits with ones to sign-extend. The next three steps compute ~x+1 and
        	// negate it, which gives back x. Example: value 0b111 with numBits 3 gives -1.
        	toReturn |= ~tmpMask;
        	toReturn = toReturn^0xFFFFFFFF;
        	toReturn++;
        	toReturn = -toReturn;
        }
        
        return toReturn;
    }
    
    /**
     * Turns a 4 length array of bytes into an integer
     * @param bytes An array of 4 bytes to turn into an integer
     * @return The generated integer
     */
    public static int fromBytes(byte[] bytes)
    {
    	int toReturn = 0;
		int tmpInt;
		
		// Masking with 0xFF stops a negative byte from sign-extending over the higher bytes. The
		// order is big-endian: {0x12,0x34,0x56,0x78} gives 0x12345678.
		tmpInt = bytes[0] & 0xFF;
		toReturn |= tmpInt;
		toReturn <<= 8;
		
		tmpInt = bytes[1] & 0xFF;
		toReturn |= tmpInt;
		toReturn <<= 8;
		
		tmpInt = bytes[2] & 0xFF;
		toReturn |= tmpInt;
		toReturn <<= 8;
		
		tmpInt = bytes[3] & 0xFF;
		toReturn |= tmpInt;
		
    	return toReturn;
    }
    
    
    /**
     * Turns an integer into a 4 length array of bytes
     * @param value The value to turn into bytes
     * @return The generated bytes
     */
    public static byte[] toBytes(int value)
    {
    	byte[] toReturn = new byte[4];
		// Index 0 holds the most significant byte, the inverse of fromBytes. The cast keeps only
		// the low eight bits.
		toReturn[0] = (byte)((value&0xFF000000)>>24);
		toReturn[1] = (byte)((value&0xFF0000)>>16);
		toReturn[2] = (byte)((value&0xFF00)>>8);
		toReturn[3] = (byte)(value&0xFF);
		return toReturn;
    }
    
    /**
     * Sets the cpsr specifically within the Program Status Flag
     * @param N Whether or not to set the N flag
     * @param Z Whether or not to set the Z flag
     * @param C Whether or not to set the C flag
     * @param V Whether or not to set the V flag
     */
    public static void setCPSR(boolean N, boolean Z, boolean C, boolean V)
    {
    	// Only bits 31 to 28 change, so the low 28 bits are kept. Processor.execute reads those
    	// bits as the software interrupt period.
    	Register cpsr = Processor.getInstance().getRegisterPerMode(18);
    	
    	if (N)
    		cpsr.setValue(cpsr.getValue()|(1<<31));
    	else
    		cpsr.setValue(cpsr.getValue()&~(1<<31));
    	
    	if (Z)
    		cpsr.setValue(cpsr.getValue()|(1<<30));
    	else
    		cpsr.setValue(cpsr.getValue()&~(1<<30));
    	
    	if (C)
    		cpsr.setValue(cpsr.getValue()|(1<<29));
    	else
    		cpsr.setValue(cpsr.getValue()&~(1<<29));
    	
    	if (V)
    		cpsr.setValue(cpsr.getValue()|(1<<28));
    	else
    		cpsr.setValue(cpsr.getValue()&~(1<<28));
    }
}
