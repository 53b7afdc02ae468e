/*
 * Encodes, decodes and runs the operations of a small register machine, and runs the commands of a
 * story script. Assembly turns operand text into an int holding the operand fields, Disassembly
 * turns those same fields back into text, and Execution carries a word out against
 * Processor.getInstance(), its registers and memory, the network layer and the render queue. All
 * three agree on the bit layouts. Data operations put one register at bits 16-19 and another at
 * bits 12-15, and bit 25 chooses between a 12-bit immediate in bits 0-11 and a register in bits
 * 0-3; most other operations pack 4-bit register numbers from bit 0 upward. Execution keeps one
 * static fill flag, set by FILL, cleared by DRAW and read by OVL and RECT. StoryScripts parses
 * comma-separated argument strings and calls StoryCore, the player processor, audio, time and the
 * network layer.
 */
package net.brabefen.zero.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import net.brabefen.zero.ZeroDayExploit;
import net.brabefen.zero.graphics.GLComplex;
import net.brabefen.zero.graphics.GraphicsUtil;
import net.brabefen.zero.graphics.RenderAction;
import net.brabefen.zero.network.NetworkCore;
import net.brabefen.zero.story.Event;
import net.brabefen.zero.story.StoryCore;
import net.brabefen.zero.tools.AudioUtil;
import net.brabefen.zero.tools.FileUtil;
import net.brabefen.zero.tools.GameUtil;
import net.brabefen.zero.tools.MemoryUtil;
import net.brabefen.zero.tools.MouseUtil;
import net.brabefen.zero.tools.TimeUtil;

import org.lwjgl.input.Mouse;
import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

/**
 *
 * Class of the ZERO instruction set. This class contains definitions for the
 * many operations used throughout the ZERO assembly language both from an
 * execution and assembly standpoint.
 *
 */
public class Instructions {

	///-----
	///DISASSEMBLY COMMANDS
	///-----
	public static class Disassembly {

		/**
		 * Operand text for a one-register form: the register number is bits 0-3, so an operand
		 * word of 0x7 gives "R7".
		 */
		public static String IP(int opcode) {

			return "R" + ((opcode >> 0) & 0xF);
		}

		public static String MVX(int opcode) {

			// Bits 0-3 and 4-7 are registers and bits 8-11 are a literal shown with '#'. For 0x312
			// this gives "R2, R1, #3"; Execution.MVX reads that literal as a processor mode
			// number.
			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF) + ", #" + ((opcode >> 8) & 0xF);
		}

		public static String DMP(int opcode) {

			// DMP has no operands, so its text is empty. NOP, DRAW, FILL, CLR, HLT, BLK and UBLK
			// below do the same.
			return "";
		}

		public static String SIZ(int opcode) {

			return "R" + ((opcode >> 0) & 0xF);
		}

		public static String RCV(int opcode) {

			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF);
		}

		public static String SND(int opcode) {

			// Three register fields taken from bits 0-3, 4-7 and 8-11, in the order Execution.SND
			// reads them as address, start and length.
			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF) + ", R" + ((opcode >> 8) & 0xF);
		}

		public static String NOP(int opcode) {

			return "";
		}

		public static String GQTM(int opcode) {

			// The same field as a shift of zero followed by a mask; only bits 0-3 count, and
			// higher bits are not shown.
			return "R" + (opcode & 0xF);
		}

		public static String QNTM(int opcode) {

			return "R" + (opcode & 0xF);
		}

		public static String SEC(int opcode) {

			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF) + ", R" + ((opcode >> 8) & 0xF);
		}

		public static String SCR(int opcode) {

			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF);
		}

		public static String ROT(int opcode) {

			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF) + ", R" + ((opcode >> 8) & 0xF);
		}

		public static String MOUSE(int opcode) {

			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF);
		}

		public static String TEXT(int opcode) {

			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF) + ", R" + ((opcode >> 8) & 0xF);
		}

		public static String GCOLOR(int opcode) {

			return "R" + (opcode & 0xF);
		}

		public static String COLOR(int opcode) {

			return "R" + (opcode & 0xF);
		}

		public static String LSL(int opcode) {

			// The shifts use the shared data-operation layout, so the shift amount can be an
			// immediate or a register.
			return basic3Ops(opcode);
		}

		public static String ASR(int opcode) {

			return basic3Ops(opcode);
		}

		public static String LSR(int opcode) {

			return basic3Ops(opcode);
		}

		public static String OVL(int opcode) {

			// Four 4-bit register fields from bit 0 up, in the x, y, width, height order that
			// Execution.OVL uses.
			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF) + ", R" + ((opcode >> 8) & 0xF) + ", R" + ((opcode >> 12) & 0xF);
		}

		public static String RECT(int opcode) {

			return "R" + ((opcode >> 0) & 0xF) + ", R" + ((opcode >> 4) & 0xF) + ", R" + ((opcode >> 8) & 0xF) + ", R" + ((opcode >> 12) & 0xF);
		}

		public static String DRAW(int opcode) {

			return "";
		}

		public static String FILL(int opcode) {

			return "";
		}

		public static String CLR(int opcode) {

			return "";
		}

		public static String BX(int opcode) {

			// The register is in bits 0-3 and the mode number in bits 4-7. The trailing newline,
			// also written by B, ends the listing line after a branch.
			return "R" + (opcode & 0xF) + ", #" + ((opcode & 0xF0) >> 4) + "\n";
		}

		public static String SVC(int opcode) {

			// The interrupt number fills the low 24 bits and is printed unsigned, so 0x000005
			// gives "#5".
			return "#" + (opcode & 0xFF_FF_FF);
		}

		public static String BIC(int opcode) {

			return basic3Ops(opcode);
		}

		public static String AND(int opcode) {

			return basic3Ops(opcode);
		}

		public static String ORR(int opcode) {

			return basic3Ops(opcode);
		}

		public static String EOR(int opcode) {

			return basic3Ops(opcode);
		}

		public static String ADD(int opcode) {

			return basic3Ops(opcode);
		}

		public static String RSB(int opcode) {

			return basic3Ops(opcode);
		}

		public static String SUB(int opcode) {

			return basic3Ops(opcode);
		}

		public static String CTD(int opcode) {

			return "R" + (opcode & 0xF);
		}

		public static String DSTR(int opcode) {

			// Bit 23 chooses how bits 12 and up are shown. When it is 0 they form an 11-bit
			// literal disk id (bits 12-22); when it is 1, bits 12-15 name a register holding the
			// id.
			if (((opcode >> 23) & 1) == 0) {
				// Register fields are printed from bits 8-11 down to bits 0-3. For example,
				// 0x0050321 prints "R3, R2, R1, #5".
				return "R" + ((opcode >> 8) & 0xF) + ", " + "R" + ((opcode >> 4) & 0xF) + ", " + "R" + (opcode & 0xF) + ", #" + ((opcode >> 12) & 0x7FF);
			} else {
				return "R" + ((opcode >> 8) & 0xF) + ", " + "R" + ((opcode >> 4) & 0xF) + ", " + "R" + (opcode & 0xF) + ", R" + ((opcode >> 12) & 0xF);
			}
		}

		public static String DLDR(int opcode) {

			// DLDR uses exactly the DSTR layout; only execution tells them apart.
			return DSTR(opcode);
		}

		public static String CPM(int opcode) {

			// The mode number is shown as a literal taken from bits 0-3.
			return "#" + (opcode & 0xF);
		}

		public static String PUSH(int opcode) {

			return "R" + (opcode & 0xF);
		}

		public static String POP(int opcode) {

			// POP shares PUSH's single-register layout.
			return PUSH(opcode);
		}

		public static String MOV(int opcode) {

			// Two-operand forms print only the fields at bits 12-15 and the third slot.
			// Assembly.MOV and the compare encoders write 0 into bits 16-19, so nothing is lost.
			return basic2Ops(opcode);
		}

		public static String MVN(int opcode) {

			return basic2Ops(opcode);
		}

		public static String CMN(int opcode) {

			return basic2Ops(opcode);
		}

		public static String CMP(int opcode) {

			return basic2Ops(opcode);
		}

		public static String TST(int opcode) {

			return basic2Ops(opcode);
		}

		public static String TEQ(int opcode) {

			return basic2Ops(opcode);
		}

		public static String STR(int opcode) {

			return basic3Ops(opcode);
		}

		public static String STRB(int opcode) {

			return basic3Ops(opcode);
		}

		public static String LDR(int opcode) {

			return basic3Ops(opcode);
		}

		public static String LDRB(int opcode) {

			return basic3Ops(opcode);
		}

		public static String SWP(int opcode) {

			// SWP uses three plain register fields at bits 16-19, 12-15 and 0-3. Bit 25 is not
			// consulted, so there is no immediate form here.
			String[] toReturn = new String[3];
			toReturn[0] = "R" + ((opcode >> 16) & 0xF);
			toReturn[1] = "R" + ((opcode >> 12) & 0xF);
			toReturn[2] = "R" + (opcode & 0xF);

			return toReturn[0] + ", " + toReturn[1] + "," + toReturn[2];
		}

		public static String SWPB(int opcode) {

			// SWPB is encoded exactly like SWP.
			return SWP(opcode);
		}

		public static String DIV(int opcode) {

			return basic3Ops(opcode);
		}

		public static String MUL(int opcode) {

			return basic3Ops(opcode);
		}

		public static String HLT(int opcode) {

			return "";
		}

		public static String BLK(int opcode) {

			return "";
		}

		public static String UBLK(int opcode) {

			return "";
		}

		public static String B(int opcode) {

			// The branch offset fills the low 24 bits. It is decoded with AsmCore.expandInt at the
			// same 24-bit width that Assembly.B passes to AsmCore.compressInt.
			return "#" + AsmCore.expandInt((opcode & 0xFFFFFF), 24) + "\n";
		}

		public static String BL(int opcode) {

			// BL shares B's offset layout.
			return B(opcode);
		}

		/**
		 * Drops ops[0], the field at bits 16-19.
		 */
		private static String basic2Ops(int opcode) {

			String[] ops = parseDataOp(opcode);

			return ops[1] + ", " + ops[2];
		}

		/**
		 * Prints all three data-operation fields in encoding order.
		 */
		private static String basic3Ops(int opcode) {

			String[] ops = parseDataOp(opcode);

			return ops[0] + ", " + ops[1] + ", " + ops[2];
		}

		/**
		 * Splits a data-operation word into three texts: register at bits 16-19, register at bits
		 * 12-15, then the third operand. For example, 0x00012003 gives "R1", "R2", "R3".
		 */
		private static String[] parseDataOp(int opcode) {

			String[] toReturn = new String[3];
			toReturn[0] = "R" + ((opcode >> 16) & 0xF);
			toReturn[1] = "R" + ((opcode >> 12) & 0xF);
			// Bit 25 set means bits 0-11 hold an immediate rather than a register number in bits
			// 0-3.
			if (((opcode & 0x02_00_00_00) >> 25) == 1) {
				// The 12-bit immediate passes through AsmCore.expandInt, the same call
				// Execution.parseDataOp uses, so the listing shows the value the instruction will
				// operate on.
				toReturn[2] = "#" + AsmCore.expandInt((opcode & 0xFFF), 12);
			} else {
				toReturn[2] = "R" + (opcode & 0xF);
			}

			return toReturn;
		}
	}

	///-----
	///ASSEMBLY COMMANDS
	///-----
	public static class Assembly {

		/**
		 * All spaces are removed and the text is split on commas before each piece goes to
		 * parseInt. parseInt strips 'R', so "R7" yields 7. Only the low 4 bits are kept, so "R17"
		 * encodes as register 1.
		 */
		public static int IP(String data) {

			int toReturn = 0;

			// Only the space character is removed; a tab inside the operands reaches parseInt and
			// makes Integer.parseInt throw NumberFormatException.
			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);

			return toReturn;
		}

		/**
		 * Fields are packed at bits 0, 4 and 8, so "R2, R1, #3" becomes 0x312; the mode literal is
		 * masked to 4 bits like the registers.
		 */
		public static int MVX(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);
			toReturn |= ((parseInt(args[2]) & 0xF) << 8);

			return toReturn;
		}

		/**
		 * Operand-less forms contribute no operand bits, so they return 0.
		 */
		public static int DMP(String data) {

			return 0;
		}

		public static int SIZ(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);

			return toReturn;
		}

		public static int RCV(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);

			return toReturn;
		}

		public static int SND(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);
			toReturn |= ((parseInt(args[2]) & 0xF) << 8);

			return toReturn;
		}

		public static int GQTM(String data) {

			// The text is not split, so an operand such as "R1, R2" becomes "1,2" in parseInt and
			// throws NumberFormatException.
			return (parseInt(data.replace(" ", "")) & 0xF);
		}

		public static int QNTM(String data) {

			return (parseInt(data.replace(" ", "")) & 0xF);
		}

		public static int SEC(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);
			toReturn |= ((parseInt(args[2]) & 0xF) << 8);

			return toReturn;
		}

		public static int SCR(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);

			return toReturn;
		}

		public static int ROT(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);
			toReturn |= ((parseInt(args[2]) & 0xF) << 8);

			return toReturn;
		}

		public static int MOUSE(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);

			return toReturn;
		}

		public static int TEXT(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);
			toReturn |= ((parseInt(args[2]) & 0xF) << 8);

			return toReturn;
		}

		public static int GCOLOR(String data) {

			return (parseInt(data.replace(" ", "")) & 0xF);
		}

		public static int COLOR(String data) {

			return (parseInt(data.replace(" ", "")) & 0xF);
		}

		public static int LSL(String data) {

			// A third operand starting with '#' selects the immediate form. parseInt strips both
			// '#' and 'R', so the same call reads either kind.
			String[] args = data.replace(" ", "").split(",");

			// The immediate is not masked here; writeDataOp passes it through AsmCore.compressInt
			// at 12 bits.
			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int ASR(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int LSR(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int OVL(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);
			toReturn |= ((parseInt(args[2]) & 0xF) << 8);
			// The fourth register goes to bits 12-15, completing the x, y, width, height fields.
			toReturn |= ((parseInt(args[3]) & 0xF) << 12);

			return toReturn;
		}

		public static int RECT(String data) {

			int toReturn = 0;

			String[] args = data.replace(" ", "").split(",");

			toReturn |= (parseInt(args[0]) & 0xF);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);
			toReturn |= ((parseInt(args[2]) & 0xF) << 8);
			toReturn |= ((parseInt(args[3]) & 0xF) << 12);

			return toReturn;
		}

		public static int FILL(String data) {

			return 0;
		}

		public static int DRAW(String data) {

			return 0;
		}

		public static int CLR(String data) {

			return 0;
		}

		public static int SVC(String data) {

			// Only 24 bits are kept, so 0x1000005 encodes as interrupt 5.
			return (parseInt(data.replace(" ", "")) & 0xFFFFFF);
		}

		public static int BIC(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int AND(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int ORR(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int EOR(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int ADD(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int RSB(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int SUB(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int CTD(String data) {

			return (parseInt(data.replace(" ", "")) & 0xF);
		}

		public static int DSTR(String data) {

			String[] args = data.replace(" ", "").split(",");

			int toReturn = 0;

			// The positions mirror Disassembly.DSTR: the first operand goes to bits 8-11, the
			// second to 4-7 and the third to 0-3.
			toReturn |= ((parseInt(args[0]) & 0xF) << 8);
			toReturn |= ((parseInt(args[1]) & 0xF) << 4);
			toReturn |= (parseInt(args[2]) & 0xF);

			// A '#' id is a literal masked to 11 bits, so ids above 2047 wrap. Otherwise the
			// operand is a register number in bits 12-15, and bit 23 marks the indirection.
			if (args[3].startsWith("#")) {
				toReturn |= ((parseInt(args[3]) & 0x7FF) << 12);
			} else {
				toReturn |= ((parseInt(args[3]) & 0xF) << 12);
				toReturn |= (1 << 23);
			}

			return toReturn;
		}

		public static int DLDR(String data) {

			// DLDR assembles identically to DSTR.
			return DSTR(data);
		}

		public static int CPM(String data) {

			return (parseInt(data.replace(" ", "")) & 0xF);
		}

		public static int PUSH(String data) {

			// The single register number sits in bits 0-3; POP reuses this encoding.
			return (parseInt(data.replace(" ", "")) & 0xF);
		}

		public static int POP(String data) {

			return PUSH(data);
		}

		public static int DIV(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int MUL(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}

		public static int TEQ(String data) {

			String[] args = data.replace(" ", "").split(",");

			// Compare forms write 0 at bits 16-19 and put the first operand at bits 12-15, which
			// Execution.TEQ reads back as ops[1].
			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));
		}

		public static int TST(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));
		}

		public static int CMN(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));
		}

		public static int CMP(String data) {

			String[] args = data.replace(" ", "").split(",");

			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));
		}

		public static int STR(String data) {

			String[] args = data.replace(" ", "").split(",");

			int toReturn = 0;

			toReturn |= ((parseInt(args[0]) & 0xF) << 16);
			toReturn |= ((parseInt(args[1]) & 0xF) << 12);
			// Unlike writeDataOp, this checks for an 'R' anywhere in the third operand rather than
			// a leading '#'. The immediate is masked to 12 bits directly, without
			// AsmCore.compressInt, so "#-4" stores 0xFFC.
			if (!args[2].contains("R")) {
				toReturn |= (1 << 25);
				toReturn |= (parseInt(args[2]) & 0xFFF);
			} else {
				toReturn |= (parseInt(args[2]) & 0xF);
			}

			return toReturn;
		}

		public static int STRB(String data) {

			return STR(data);
		}

		public static int LDR(String data) {

			// LDR, and LDRB through it, share STR's encoding; only the mnemonic's own opcode bits,
			// not produced here, separate them.
			return STR(data);
		}

		public static int LDRB(String data) {

			return LDR(data);
		}

		public static int HLT(String data) {

			return 0;
		}

		public static int BLK(String data) {

			return 0;
		}

		public static int UBLK(String data) {

			return 0;
		}

		public static int B(String data) {

			String[] args = data.replace(" ", "").split(",");

			// The '#' is removed before parsing, then the offset is compressed to 24 bits and
			// masked so it cannot spill into higher bits.
			return AsmCore.compressInt(parseInt(args[0].replace("#", "")), 24) & 0xFFFFFF;
		}

		public static int BL(String data) {

			return B(data);
		}

		public static int BX(String data) {

			String[] args = data.replace(" ", "").split(",");

			// The register goes in bits 0-3 and the mode in bits 4-7, so "R3, #1" gives 0x13.
			return (parseInt(args[0]) & 0xF) | ((parseInt(args[1]) & 0xF) << 4);
		}

		public static int MOV(String data) {

			String[] args = data.replace(" ", "").split(",");

			// Bits 16-19 stay 0, the destination goes to bits 12-15 and the source to the third
			// slot. For example, "R2, #10" gives (2 << 12) | (1 << 25) | compressInt(10, 12).
			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));

		}

		public static int SWP(String data) {

			String[] args = data.replace(" ", "").split(",");

			int toReturn = 0;

			toReturn |= (parseInt(args[0]) & 0xF) << 16;
			toReturn |= (parseInt(args[1]) & 0xF) << 12;
			// SWP has no immediate flag; all three operands are 4-bit register numbers.
			toReturn |= parseInt(args[2]) & 0xF;

			return toReturn;
		}

		public static int SWPB(String data) {

			return SWP(data);
		}

		public static int MVN(String data) {

			// MVN assembles like MOV; the bitwise NOT happens only in Execution.MVN.
			return MOV(data);
		}

		/**
		 * Packs args[0] into bits 16-19 and args[1] into bits 12-15. args[2] is either compressed
		 * into the 12-bit immediate field or masked to a 4-bit register number.
		 */
		private static int writeDataOp(boolean imm, int... args) {

			int toReturn = 0;

			toReturn |= (args[0] & 0xF) << 16;
			toReturn |= (args[1] & 0xF) << 12;
			if (imm) {
				// Bit 25 is the flag both parseDataOp methods test to tell an immediate from a
				// register.
				toReturn |= 1 << 25;
				toReturn |= AsmCore.compressInt(args[2], 12) & 0xFFF;
			} else {
				toReturn |= args[2] & 0xF;
			}

			return toReturn;
		}

		/**
		 * Removes every '#', '[', ']' and 'R' anywhere in the text, then reads an uppercase "0X"
		 * prefix as hex, "0B" as binary, and anything else as signed decimal. So "#0X1F" gives 31,
		 * "#0B101" gives 5 and "#-3" gives -3; any other text throws NumberFormatException.
		 */
		private static int parseInt(String data) {

			data = data.replace("#", "").replace("[", "").replace("]", "").replace("R", "");
			if (data.startsWith("0X")) {
				return Integer.parseInt(data.replace("0X", ""), 16);
			} else if (data.startsWith("0B")) {
				return Integer.parseInt(data.replace("0B", ""), 2);
			} else {
				return Integer.parseInt(data);
			}
		}
	}

	///-----
	///COMMANDS FOR THE PROCESSOR
	///-----
	public static class Execution {

		/**
		 * Static, so it is one value shared by every caller of Execution. It starts false, so OVL
		 * and RECT draw outlines until FILL runs.
		 */
		private static boolean fill = false;

		public static void IP(int opcode) {

			// The register number is resolved through getRegisterPerMode, so the same field can
			// reach a different register object depending on the processor's current mode.
			Register reg = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF);
			reg.setValue(NetworkCore.getAddress());
			// Most handlers print a trace line only when the "--trace" key is set; the register or
			// memory change happens either way.
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : IP : " + reg.getValue() + " -> " + reg.getName());
			}
		}

		public static void MVX(int opcode) {

			// The value is read through the current mode, but it is written to the register with
			// the same number under the mode given in bits 8-11.
			int value = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			int mode = ((opcode >> 8) & 0xF);
			Processor.getInstance().getRegisterWithMode((opcode >> 0) & 0xF, mode).setValue(value);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : MVX : " + Processor.getInstance().getRegisterWithMode((opcode >> 0) & 0xF, mode).getValue() + " -> " + Processor.getInstance().getRegisterWithMode((opcode >> 0) & 0xF, mode).getName());
			}
		}

		public static void DMP(int opcode) {

			// Empties the processor's network buffer, so a following SIZ reports its new length.
			Processor.getInstance().clearBuffer();
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : DMP : " + "Cleared network buffer");
			}
		}

		public static void SIZ(int opcode) {

			Register reg = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF);
			// Stores the current network buffer length; RCV can then use that register as its
			// length.
			reg.setValue(Processor.getInstance().bufferLength());
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : SIZ : " + reg.getValue() + " -> " + reg.getName());
			}
		}

		public static void RCV(int opcode) {

			int start = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			int length = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			// popNetwork(length) is written into memory starting at the address held in the first
			// register.
			Processor.getInstance().setMemorySegment(start, Processor.getInstance().popNetwork(length));
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : RCV : " + "Recieved data to " + Integer.toHexString(start) + " - " + Integer.toHexString(start + length));
			}
		}

		public static void SND(int opcode) {

			int ip = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			int start = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			int length = Processor.getInstance().getRegisterPerMode((opcode >> 8) & 0xF).getValue();
			// The first register's value is passed to NetworkCore.sendData as the destination,
			// together with length bytes of memory from start.
			NetworkCore.sendData(ip, Processor.getInstance().getMemorySegment(start, length));
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : SND : " + "Sent data within " + Integer.toHexString(start) + " - " + Integer.toHexString(start + length) + " to " + NetworkCore.getAddress(ip));
			}
		}

		public static void NOP(int opcode) {

			// Prints the word in binary and register 15 to standard error, then raises GameUtil's
			// non-fatal nop error.
			System.err.println("Encountered a NOP : " + Integer.toBinaryString(opcode));
			System.err.println(Processor.getInstance().getRegisterPerMode(15).toString());
			GameUtil.throwNonFatal(GameUtil.ErrorCode.nop);
		}

		public static void GQTM(int opcode) {

			Register qntm = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF);
			// The mask 0xFF_FF_FF_F is 0x0FFFFFFF, so only the low 28 bits of register 18 are
			// copied. For example, 0xA0000010 gives 16.
			qntm.setValue(Processor.getInstance().getRegisterPerMode(18).getValue() & 0xFF_FF_FF_F);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : GQTM : " + qntm.getValue() + " -> " + qntm.getName());
			}
		}

		public static void QNTM(int opcode) {

			int qntm = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			// The low 28 bits of register 18 are replaced by the quantum; the top 4 bits stay.
			Processor.getInstance().getRegisterPerMode(18).setValue(Processor.getInstance().getRegisterPerMode(18).getValue() & 0xF0_00_00_00 | qntm & 0xFF_FF_FF_F);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : QNTM : " + "Set quantum to " + qntm);
			}
		}

		public static void SEC(int opcode) {

			int start = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			int length = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			// Any non-zero value in the third register counts as true.
			boolean sec = Processor.getInstance().getRegisterPerMode((opcode >> 8) & 0xF).getValue() != 0;
			Processor.getInstance().secureRegion(start, length, sec);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : SEC : " + "Secured region " + Integer.toHexString(start) + " - " + Integer.toHexString(start + length));
			}
		}

		public static void SCR(int opcode) {

			Register x = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF);
			Register y = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF);
			// Width goes to the first register and height to the second, both read from
			// GraphicsUtil at execution time.
			x.setValue(GraphicsUtil.getScreenWidth());
			y.setValue(GraphicsUtil.getScreenHeight());
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : SCR : " + GraphicsUtil.getScreenWidth() + " -> " + x.getName() + " : " + GraphicsUtil.getScreenHeight() + " -> " + y.getName());
			}
		}

		public static void ROT(int opcode) {

			int x = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			int y = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			int o = Processor.getInstance().getRegisterPerMode((opcode >> 8) & 0xF).getValue();
			// Passes the pivot point and angle straight to GameUtil.setRotate.
			GameUtil.setRotate(x, y, o);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : ROT : " + "Rotated " + o + " degrees about " + x + ", " + y);
			}
		}

		public static void MOUSE(int opcode) {

			Register x = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF);
			Register y = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF);
			// X comes from LWJGL's Mouse.getX directly, while Y comes from MouseUtil.getY.
			x.setValue(Mouse.getX());
			y.setValue(MouseUtil.getY());
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : MOUSE : " + Mouse.getX() + " -> " + x.getName() + " : " + MouseUtil.getY() + " -> " + y.getName());
			}
		}

		public static void TEXT(int opcode) {

			// Register values are widened to float because Graphics.drawString takes float
			// coordinates. off is the memory address of a zero-terminated string.
			float x = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			float y = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			float off = Processor.getInstance().getRegisterPerMode((opcode >> 8) & 0xF).getValue();

			// The first byte is read before the loop so the loop condition has a byte to test. An
			// empty string at off yields the one-element array {0}.
			byte[] textBytes = new byte[0];
			byte[] oldBytes = textBytes;
			textBytes = new byte[textBytes.length + 1];
			System.arraycopy(oldBytes, 0, textBytes, 0, oldBytes.length);
			textBytes[oldBytes.length] = Processor.getInstance().getMemory((int) (off + (oldBytes.length)));

			// Grows the array one byte at a time until the last byte read is 0, so the terminator
			// stays in the array. For example, memory "HI" followed by 0 gives {'H','I',0}.
			while (textBytes[textBytes.length - 1] != 0) {
				oldBytes = textBytes;
				textBytes = new byte[textBytes.length + 1];
				System.arraycopy(oldBytes, 0, textBytes, 0, oldBytes.length);
				textBytes[oldBytes.length] = Processor.getInstance().getMemory((int) (off + (oldBytes.length)));
			}

			if (ZeroDayExploit.getKey("--trace")) {
				// substring drops the trailing terminator for the trace output.
				System.out.println(Processor.getInstance().threadID + " : TEXT : " + "Displayed string \"" + new String(textBytes).substring(0, textBytes.length - 1) + "\" at " + x + ", " + y);
			}

			try {
				// Drawing is deferred: a reflective call to Graphics.drawString is pushed onto the
				// render queue. The bytes are decoded as UTF-8, and carriage returns become
				// newlines.
				GameUtil.renderQueue.push(new RenderAction<Graphics>(Graphics.class.getDeclaredMethod("drawString", String.class, float.class, float.class), GLComplex.getContainer().getGraphics(), true, new String(textBytes, "UTF-8").replace('\r', '\n'), x, y));
			} catch (NoSuchMethodException | SecurityException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		public static void GCOLOR(int opcode) {

			Register dest = Processor.getInstance().getRegisterPerMode(opcode & 0xF);
			// Packs the current colour as RGBA bytes with red in the top byte. Red 255, green 128,
			// blue 0 and alpha 255 give 0xFF8000FF, so any red of 128 or more makes the register
			// negative.
			dest.setValue(
					(GLComplex.getContainer().getGraphics().getColor().getRedByte() << 24)
					| (GLComplex.getContainer().getGraphics().getColor().getGreenByte() << 16)
					| (GLComplex.getContainer().getGraphics().getColor().getBlueByte() << 8)
					| (GLComplex.getContainer().getGraphics().getColor().getAlphaByte() << 0));
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : GCOLOR : " + "Color pulled at (" + GLComplex.getContainer().getGraphics().getColor().getRed() + ", " + GLComplex.getContainer().getGraphics().getColor().getGreen() + ", " + GLComplex.getContainer().getGraphics().getColor().getBlue() + ") -> " + dest.getName());
			}
		}

		public static void COLOR(int opcode) {

			int value = Processor.getInstance().getRegisterPerMode(opcode & 0xF).getValue();
			// Unpacks the same RGBA layout that GCOLOR produces, so 0xFF8000FF becomes Color(255,
			// 128, 0, 255).
			Color toSet = new Color((value >> 24) & 0xFF, (value >> 16) & 0xFF, (value >> 8) & 0xFF, (value >> 0) & 0xFF);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : COLOR : " + "Set color to (" + toSet.getRed() + ", " + toSet.getGreen() + ", " + toSet.getBlue() + ")");
			}
			try {
				// Only queued, so the colour applies to shapes and text queued after it, in queue
				// order.
				GameUtil.renderQueue.push(new RenderAction<Graphics>(Graphics.class.getDeclaredMethod("setColor", Color.class), GLComplex.getContainer().getGraphics(), true, toSet));
			} catch (NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
		}

		public static void LSR(int opcode) {

			// args[2] already holds the shift amount: either the expanded immediate or the third
			// register's value. Java uses only the low 5 bits of an int shift count, so a shift of
			// 33 acts as 1.
			int[] args = parseDataOp(opcode);

			// Replaces the register number with that register's value, so args[1] becomes the
			// operand.
			args[1] = Processor.getInstance().getRegisterPerMode(args[1]).getValue();

			// >>> fills with zeros, so -8 >>> 28 gives 15.
			Processor.getInstance().getRegisterPerMode(args[0]).setValue(args[1] >>> args[2]);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : LSR : " + args[1] + " >>> " + args[2] + " = " + (args[1] >>> args[2]));
			}
		}

		public static void LSL(int opcode) {

			int[] args = parseDataOp(opcode);

			args[1] = Processor.getInstance().getRegisterPerMode(args[1]).getValue();

			// Bits shifted past bit 31 are lost; 1 << 31 gives Integer.MIN_VALUE.
			Processor.getInstance().getRegisterPerMode(args[0]).setValue(args[1] << args[2]);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : ASR : " + args[1] + " << " + args[2] + " = " + (args[1] << args[2]));
			}
		}

		public static void ASR(int opcode) {

			int[] args = parseDataOp(opcode);

			args[1] = Processor.getInstance().getRegisterPerMode(args[1]).getValue();

			// >> copies the sign bit, so -8 >> 1 gives -4.
			Processor.getInstance().getRegisterPerMode(args[0]).setValue(args[1] >> args[2]);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : ASR : " + args[1] + " >> " + args[2] + " = " + (args[1] >> args[2]));
			}
		}

		public static void OVL(int opcode) {

			float x = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			float y = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			float w = Processor.getInstance().getRegisterPerMode((opcode >> 8) & 0xF).getValue();
			float h = Processor.getInstance().getRegisterPerMode((opcode >> 12) & 0xF).getValue();

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : OVL " + "x: " + x + " y: " + y + " w: " + w + " h: " + h);
			}

			// The static fill flag chooses between fillOval and drawOval; both are queued rather
			// than drawn now.
			if (fill) {
				try {
					GameUtil.renderQueue.push(new RenderAction<Graphics>(Graphics.class.getDeclaredMethod("fillOval", float.class, float.class, float.class, float.class), GLComplex.getContainer().getGraphics(), true, x, y, w, h));
				} catch (NoSuchMethodException | SecurityException e) {
					e.printStackTrace();
				}
			} else {
				try {
					GameUtil.renderQueue.push(new RenderAction<Graphics>(Graphics.class.getDeclaredMethod("drawOval", float.class, float.class, float.class, float.class), GLComplex.getContainer().getGraphics(), true, x, y, w, h));
				} catch (NoSuchMethodException | SecurityException e) {
					e.printStackTrace();
				}
			}
		}

		public static void RECT(int opcode) {

			float x = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			float y = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			float w = Processor.getInstance().getRegisterPerMode((opcode >> 8) & 0xF).getValue();
			float h = Processor.getInstance().getRegisterPerMode((opcode >> 12) & 0xF).getValue();

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : RECT " + "x: " + x + " y: " + y + " w: " + w + " h: " + h);
			}

			// Same fill or outline choice as OVL, with fillRect and drawRect.
			if (fill) {
				try {
					GameUtil.renderQueue.push(new RenderAction<Graphics>(Graphics.class.getDeclaredMethod("fillRect", float.class, float.class, float.class, float.class), GLComplex.getContainer().getGraphics(), true, x, y, w, h));
				} catch (NoSuchMethodException | SecurityException e) {
					e.printStackTrace();
				}
			} else {
				try {
					GameUtil.renderQueue.push(new RenderAction<Graphics>(Graphics.class.getDeclaredMethod("drawRect", float.class, float.class, float.class, float.class), GLComplex.getContainer().getGraphics(), true, x, y, w, h));
				} catch (NoSuchMethodException | SecurityException e) {
					e.printStackTrace();
				}
			}
		}

		public static void FILL(int opcode) {

			fill = true;
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : FILL : Display set for fill");
			}
		}

		public static void DRAW(int opcode) {

			fill = false;
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : DRAW : Display set for outline");
			}
		}

		public static void CLR(int opcode) {

			// The clear is only queued, so it takes effect in order with the other queued render
			// actions.
			GameUtil.queueClear();
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : CLR : Queued display clear");
			}
		}

		public static void DSTR(int opcode) {

			// Memory start comes from bits 8-11, disk start from bits 4-7 and length from bits
			// 0-3, matching Assembly.DSTR.
			int memStart = Processor.getInstance().getRegisterPerMode((opcode >> 8) & 0xF).getValue();
			int diskStart = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			int length = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			int id = (opcode >> 12) & 0x7FF;
			// When bit 23 is set, the id field is a register number whose value becomes the disk
			// id. Assembly.DSTR writes only 4 bits there in that case.
			if (((opcode >> 23) & 1) == 1) {
				id = Processor.getInstance().getRegisterPerMode(id).getValue();
			}

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : DSTR : " + memStart + " : " + diskStart + " : " + length + " : " + id);
			}

			// The parameters go to MemoryUtil.saveDiskRegion in the same order they were decoded.
			MemoryUtil.saveDiskRegion(memStart, diskStart, length, id);
		}

		public static void DLDR(int opcode) {

			int memStart = Processor.getInstance().getRegisterPerMode((opcode >> 8) & 0xF).getValue();
			int diskStart = Processor.getInstance().getRegisterPerMode((opcode >> 4) & 0xF).getValue();
			int length = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();
			int id = (opcode >> 12) & 0x7FF;
			if (((opcode >> 23) & 1) == 1) {
				id = Processor.getInstance().getRegisterPerMode(id).getValue();
			}

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : DLDR : " + memStart + " : " + diskStart + " : " + length + " : " + id);
			}
			// Mirrors DSTR, but with MemoryUtil.loadDiskRegion.
			MemoryUtil.loadDiskRegion(memStart, diskStart, length, id);
		}

		public static void CTD(int opcode) {

			// Stores the size of the processor's disks collection.
			Processor.getInstance().getRegisterPerMode(opcode & 0xF).setValue(Processor.getInstance().disks.size());
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : CTD : " + "Counted " + Processor.getInstance().disks.size() + " disks");
			}
		}

		public static void CPM(int opcode) {

			// Scans every ProcessorMode for an id equal to bits 0-3; if none matches, the mode
			// stays unchanged but the trace still reports the requested number.
			for (Processor.ProcessorMode mode : Processor.ProcessorMode.values()) {
				if (mode.id == (opcode & 0xF)) {
					Processor.getInstance().setMode(mode);
				}
			}
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : CPM : " + "Mode changed to " + (opcode & 0xF));
			}
		}

		public static void HLT(int opcode) {

			System.out.println(Processor.getInstance().threadID + " : HLT : " + "System halted");
			// This message is printed even without "--trace", and it comes before haltProcessor is
			// called.
			Processor.getInstance().haltProcessor();
		}

		public static void BLK(int opcode) {

			// BLK and UBLK pass true and false to GameUtil.block.
			GameUtil.block(true);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : BLK : " + "Render pipeline blocked");
			}
		}

		public static void UBLK(int opcode) {

			GameUtil.block(false);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : UBLK : " + "Render pipeline unblocked");
			}
		}

		public static void PUSH(int opcode) {

			// R13 holds the base of a stack area whose first 4 bytes store the byte offset of the
			// next free slot. With R13 = 0x400 and a stored offset of 4, the value goes to 0x404
			// and the offset becomes 8.
			int val = Processor.getInstance().getRegisterPerMode(13).getValue();
			int off = AsmCore.fromBytes(Processor.getInstance().getMemorySegment(val, 4));

			Processor.getInstance().setMemorySegment(val + off, AsmCore.toBytes(Processor.getInstance().getRegisterPerMode(opcode & 0xF).getValue()));

			// The offset is updated after the value is written. If the order were reversed, the
			// value would land at the wrong slot.
			Processor.getInstance().setMemorySegment(val, AsmCore.toBytes(off + 4));
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : PUSH : " + Processor.getInstance().getRegisterPerMode(opcode & 0xF).getValue());
			}
		}

		public static void POP(int opcode) {

			int val = Processor.getInstance().getRegisterPerMode(13).getValue();
			// Reverses PUSH. With a stored offset of 8, off becomes 4, the word is read from base
			// + 4, and 4 is written back as the new offset.
			int off = AsmCore.fromBytes(Processor.getInstance().getMemorySegment(val, 4)) - 4;

			Processor.getInstance().getRegisterPerMode(opcode & 0xF).setValue(AsmCore.fromBytes(Processor.getInstance().getMemorySegment(val + off, 4)));
			Processor.getInstance().setMemorySegment(val, AsmCore.toBytes(off));
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : POP : " + Processor.getInstance().getRegisterPerMode(opcode & 0xF).getValue() + " -> " + Processor.getInstance().getRegisterPerMode(opcode & 0xF).getName());
			}
		}

		public static void B(int opcode) {

			// Takes the 24-bit offset and expands it at the width Assembly.B compressed it to.
			int toJump = (opcode & 0xFFFFFF);
			toJump = AsmCore.expandInt(toJump, 24);
			toJump -= 4;
			// Adds the offset less 4 to R15. With R15 = 0x100 and an offset of 12, R15 becomes
			// 0x108 here.
			Processor.getInstance().getRegisterPerMode(15).setValue(Processor.getInstance().getRegisterPerMode(15).getValue() + toJump);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : B : " + (toJump + 4) + " : " + Processor.getInstance().getRegisterPerMode(15).toString());
			}
		}

		public static void BL(int opcode) {

			// R15 is copied into R14 before B changes it; if this ran after B, R14 would hold the
			// branch target instead.
			Processor.getInstance().getRegisterPerMode(14).setValue(Processor.getInstance().getRegisterPerMode(15).getValue());
			B(opcode);
		}

		public static void BX(int opcode) {

			// The target comes from a register and the mode from bits 4-7; an unmatched mode
			// leaves the mode as it was.
			int toJump = Processor.getInstance().getRegisterPerMode(opcode & 0xF).getValue();
			int mode = (opcode & 0xF0) >> 4;
			for (Processor.ProcessorMode tmpMode : Processor.ProcessorMode.values()) {
				if (tmpMode.id == mode) {
					Processor.getInstance().setMode(tmpMode);
				}
			}
			// R15 is written after the mode switch, so register 15 is resolved under the new mode.
			// The target is stored as is, without the 4 that B and SVC subtract.
			Processor.getInstance().getRegisterPerMode(15).setValue(toJump);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : BX : " + toJump + " : " + mode);
			}
		}

		public static void STR(int opcode) {

			int[] parsed = parseDataOp(opcode);

			// The address is the third operand plus the register at bits 16-19, and the register
			// at bits 12-15 is stored most significant byte first. For example, 0x12345678 becomes
			// 0x12, 0x34, 0x56, 0x78.
			Processor.getInstance().setMemorySegment(parsed[2] + Processor.getInstance().getRegisterPerMode(parsed[0]).getValue(), (byte) ((Processor.getInstance().getRegisterPerMode(parsed[1]).getValue() & 0xFF_00_00_00) >> 24), (byte) ((Processor.getInstance().getRegisterPerMode(parsed[1]).getValue() & 0x00_FF_00_00) >> 16), (byte) ((Processor.getInstance().getRegisterPerMode(parsed[1]).getValue() & 0x00_00_FF_00) >> 8), (byte) (Processor.getInstance().getRegisterPerMode(parsed[1]).getValue() & 0x00_00_00_FF));
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : STR : " + Processor.getInstance().getRegisterPerMode(parsed[1]).getValue() + " -> " + Integer.toHexString(parsed[2] + Processor.getInstance().getRegisterPerMode(parsed[0]).getValue()));
			}
		}

		public static void LDR(int opcode) {

			int[] parsed = parseDataOp(opcode);

			// Uses the same address calculation as STR, reading 4 bytes into the register at bits
			// 12-15.
			Processor.getInstance().getRegisterPerMode(parsed[1]).setValue(AsmCore.fromBytes(Processor.getInstance().getMemorySegment(parsed[2] + Processor.getInstance().getRegisterPerMode(parsed[0]).getValue(), 4)));
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : LDR : " + Processor.getInstance().getRegisterPerMode(parsed[1]).getValue() + " -> " + Processor.getInstance().getRegisterPerMode(parsed[1]).getName());
			}
		}

		public static void STRB(int opcode) {

			int[] parsed = parseDataOp(opcode);
			// Only the low 8 bits of the source register are stored.
			Processor.getInstance().setMemory(parsed[2] + Processor.getInstance().getRegisterPerMode(parsed[0]).getValue(), (byte) (Processor.getInstance().getRegisterPerMode(parsed[1]).getValue() & 0xFF));
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : STRB : " + Processor.getInstance().getRegisterPerMode(parsed[1]).getValue() + " -> " + Integer.toHexString(parsed[2] + Processor.getInstance().getRegisterPerMode(parsed[0]).getValue()));
			}
		}

		public static void LDRB(int opcode) {

			int[] parsed = parseDataOp(opcode);

			// The byte is widened with its sign, so a stored 0xFF loads as -1.
			Processor.getInstance().getRegisterPerMode(parsed[1]).setValue(Processor.getInstance().getMemory(parsed[2] + Processor.getInstance().getRegisterPerMode(parsed[0]).getValue()));
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : LDRB : " + Processor.getInstance().getRegisterPerMode(parsed[1]).getValue() + " -> " + Processor.getInstance().getRegisterPerMode(parsed[1]).getName());
			}
		}

		public static void SWP(int opcode) {

			int[] operands = new int[3];
			operands[0] = Processor.getInstance().getRegisterPerMode((opcode >> 16) & 0xF).getValue();
			Register dest = Processor.getInstance().getRegisterPerMode((opcode >> 12) & 0xF);
			operands[2] = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();

			// The address is the sum of two register values. The old word is read before the new
			// one is written, which makes this a true exchange.
			int tmpVal = AsmCore.fromBytes(Processor.getInstance().getMemorySegment(operands[0] + operands[2], 4));

			Processor.getInstance().setMemorySegment(operands[0] + operands[2], AsmCore.toBytes(dest.getValue()));
			dest.setValue(tmpVal);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : SWP : " + dest.getName() + " <--> " + Integer.toHexString(operands[0] + operands[2]));
			}
		}

		public static void SWPB(int opcode) {

			int[] operands = new int[3];
			operands[0] = Processor.getInstance().getRegisterPerMode((opcode >> 16) & 0xF).getValue();
			Register dest = Processor.getInstance().getRegisterPerMode((opcode >> 12) & 0xF);
			operands[2] = Processor.getInstance().getRegisterPerMode((opcode >> 0) & 0xF).getValue();

			// Same exchange for a single byte; the byte taken into the register is sign-extended.
			byte tmpVal = Processor.getInstance().getMemory(operands[0] + operands[2]);

			Processor.getInstance().setMemory(operands[0] + operands[2], (byte) (dest.getValue() & 0xFF));
			dest.setValue(tmpVal);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : SWPB : " + dest.getName() + " <--> " + Integer.toHexString(operands[0] + operands[2]));
			}
		}

		public static void MUL(int opcode) {

			// The product wraps on int overflow; 0x10000 * 0x10000 gives 0.
			int[] args = parseDataOp(opcode);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : MUL : " + Processor.getInstance().getRegisterPerMode(args[1]).getValue() + " * " + args[2] + " = " + (Processor.getInstance().getRegisterPerMode(args[1]).getValue() * args[2]) + " -> " + Processor.getInstance().getRegisterPerMode(args[0]).getName());
			}

			Processor.getInstance().getRegisterPerMode(args[0]).setValue(
					Processor.getInstance().getRegisterPerMode(args[1]).getValue()
					* args[2]);
		}

		public static void DIV(int opcode) {

			// Integer division truncates toward zero, so -7 / 2 gives -3. A zero divisor throws
			// ArithmeticException, already in the trace line when tracing is on.
			int[] args = parseDataOp(opcode);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : DIV : " + Processor.getInstance().getRegisterPerMode(args[1]).getValue() + " / " + args[2] + " = " + (Processor.getInstance().getRegisterPerMode(args[1]).getValue() / args[2]) + " -> " + Processor.getInstance().getRegisterPerMode(args[0]).getName());
			}

			Processor.getInstance().getRegisterPerMode(args[0]).setValue(
					Processor.getInstance().getRegisterPerMode(args[1]).getValue()
					/ args[2]);
		}

		public static void SVC(int opcode) {

			// Interrupt n jumps through a table of 4-byte addresses that starts at the value in
			// R12. For example, with R12 = 0x200 and n = 3, the handler is the word read at 0x20C;
			// R15 is set 4 short of it, as in B, since the processor steps on after SVC.
			int intrupt = (opcode & 0xFFFFFF);
			// The old R15 is saved before it is overwritten, so it can be stored as the return
			// address.
			int tmpAddr = Processor.getInstance().getRegisterPerMode(15).getValue();
			Processor.getInstance().getRegisterPerMode(15).setValue(
					AsmCore.fromBytes(
							Processor.getInstance().getMemorySegment(
									Processor.getInstance().getRegisterPerMode(12).getValue()
									+ (intrupt)
									* 4, 4)) - 4);
			// The mode changes to IRQ before R14 is written, so the saved address goes to register
			// 14 as resolved under IRQ mode.
			Processor.getInstance().setMode(Processor.ProcessorMode.IRQ);
			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : SVC : " + intrupt + " : " + Processor.getInstance().getRegisterPerMode(15).getValue());
			}

			Processor.getInstance().getRegisterPerMode(14).setValue(tmpAddr);
		}

		public static void EOR(int opcode) {

			int[] args = parseDataOp(opcode);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : EOR : " + Processor.getInstance().getRegisterPerMode(args[1]).getValue() + " ^ " + args[2] + " = " + (Processor.getInstance().getRegisterPerMode(args[1]).getValue() ^ args[2]) + " -> " + Processor.getInstance().getRegisterPerMode(args[0]).getName());
			}

			Processor.getInstance().getRegisterPerMode(args[0]).setValue(
					Processor.getInstance().getRegisterPerMode(args[1]).getValue()
					^ args[2]);
		}

		public static void SUB(int opcode) {

			int[] args = parseDataOp(opcode);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : SUB : " + Processor.getInstance().getRegisterPerMode(args[1]).getValue() + " - " + args[2] + " = " + (Processor.getInstance().getRegisterPerMode(args[1]).getValue() - args[2]) + " -> " + Processor.getInstance().getRegisterPerMode(args[0]).getName());
			}

			Processor.getInstance().getRegisterPerMode(args[0]).setValue(
					Processor.getInstance().getRegisterPerMode(args[1]).getValue()
					- args[2]);
		}

		public static void RSB(int opcode) {

			// The operands are reversed: the third operand minus the register, so an immediate of
			// 10 with R1 = 3 gives 7.
			int[] args = parseDataOp(opcode);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : RSB : " + args[2] + " + " + Processor.getInstance().getRegisterPerMode(args[1]).getValue() + " = " + (args[2] - Processor.getInstance().getRegisterPerMode(args[1]).getValue()) + " -> " + Processor.getInstance().getRegisterPerMode(args[0]).getName());
			}

			Processor.getInstance().getRegisterPerMode(args[0]).setValue(
					args[2] - Processor.getInstance().getRegisterPerMode(args[1]).getValue());
		}

		public static void ADD(int opcode) {

			int[] args = parseDataOp(opcode);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : ADD : " + Processor.getInstance().getRegisterPerMode(args[1]).getValue() + " + " + args[2] + " = " + (Processor.getInstance().getRegisterPerMode(args[1]).getValue() + args[2]) + " -> " + Processor.getInstance().getRegisterPerMode(args[0]).getName());
			}

			Processor.getInstance().getRegisterPerMode(args[0]).setValue(
					Processor.getInstance().getRegisterPerMode(args[1]).getValue()
					+ args[2]);
		}

		public static void TST(int opcode) {

			// Only the flags change: negative and zero are taken from the AND result, and the last
			// two setCPSR arguments are passed as false.
			int[] ops = parseDataOp(opcode);

			int op1 = Processor.getInstance().getRegisterPerMode(ops[1]).getValue();

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : TST : " + op1 + " & " + ops[2] + " = " + (op1 & ops[2]));
			}

			op1 = (op1 & ops[2]);

			AsmCore.setCPSR(op1 < 0, op1 == 0, false, false);
		}

		public static void TEQ(int opcode) {

			int[] ops = parseDataOp(opcode);

			int op1 = Processor.getInstance().getRegisterPerMode(ops[1]).getValue();

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : TEQ : " + op1 + " ^ " + ops[2] + " = " + (op1 ^ ops[2]));
			}

			op1 = (op1 ^ ops[2]);

			AsmCore.setCPSR(op1 < 0, op1 == 0, false, false);
		}

		public static void CMP(int opcode) {

			int[] ops = parseDataOp(opcode);

			int op1 = Processor.getInstance().getRegisterPerMode(ops[1]).getValue();

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : CMP : " + op1 + " - " + ops[2] + " = " + (op1 - ops[2]));
			}

			// The difference is not stored. It can wrap: Integer.MIN_VALUE - 1 is positive, so the
			// negative flag comes out false.
			AsmCore.setCPSR(op1 - ops[2] < 0, op1 - ops[2] == 0, false, false);
		}

		public static void CMN(int opcode) {

			int[] ops = parseDataOp(opcode);

			int op1 = Processor.getInstance().getRegisterPerMode(ops[1]).getValue();

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : CMN : " + op1 + " + " + ops[2] + " = " + (op1 + ops[2]));
			}

			// Flags come from the sum, which wraps on overflow as CMP's difference does.
			op1 = (op1 + ops[2]);

			AsmCore.setCPSR(op1 < 0, op1 == 0, false, false);
		}

		public static void ORR(int opcode) {

			int[] args = parseDataOp(opcode);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : ORR : " + Processor.getInstance().getRegisterPerMode(args[1]).getValue() + " | " + args[2] + " = " + (Processor.getInstance().getRegisterPerMode(args[1]).getValue() | args[2]) + " -> " + Processor.getInstance().getRegisterPerMode(args[0]).getName());
			}

			Processor.getInstance().getRegisterPerMode(args[0]).setValue(
					Processor.getInstance().getRegisterPerMode(args[1]).getValue()
					| args[2]);
		}

		public static void MOV(int opcode) {

			int[] ops = parseDataOp(opcode);

			// The destination is ops[1], bits 12-15, because Assembly.MOV puts it there and leaves
			// bits 16-19 at 0.
			Register dest = Processor.getInstance().getRegisterPerMode(ops[1]);
			dest.setValue(ops[2]);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : MOV : " + ops[2] + " -> " + dest.getName());
			}
		}

		public static void BIC(int opcode) {

			int[] args = parseDataOp(opcode);

			if (ZeroDayExploit.getKey("--trace")) {
				// Clears the bits set in the operand: 0b1111 with 0b0101 gives 0b1010.
				System.out.println(Processor.getInstance().threadID + " : BIC : " + Processor.getInstance().getRegisterPerMode(args[1]).getValue() + " & " + Integer.toBinaryString(~args[2]) + " = " + (Processor.getInstance().getRegisterPerMode(args[1]).getValue() & ~args[2]) + " -> " + Processor.getInstance().getRegisterPerMode(args[0]).getName());
			}

			Processor.getInstance().getRegisterPerMode(args[0]).setValue(
					Processor.getInstance().getRegisterPerMode(args[1]).getValue()
					& ~args[2]);
		}

		public static void MVN(int opcode) {

			int[] ops = parseDataOp(opcode);

			// Stores the bitwise NOT of the operand, so #0 gives -1.
			Register dest = Processor.getInstance().getRegisterPerMode(ops[1]);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : MVN : " + (~ops[2]) + " -> " + dest.getName());
			}

			dest.setValue(~ops[2]);
		}

		public static void AND(int opcode) {

			int[] args = parseDataOp(opcode);

			if (ZeroDayExploit.getKey("--trace")) {
				System.out.println(Processor.getInstance().threadID + " : AND : " + Processor.getInstance().getRegisterPerMode(args[1]).getValue() + " & " + args[2] + " = " + (Processor.getInstance().getRegisterPerMode(args[1]).getValue() & args[2]) + " -> " + Processor.getInstance().getRegisterPerMode(args[0]).getName());
			}

			Processor.getInstance().getRegisterPerMode(args[0]).setValue(Processor.getInstance().getRegisterPerMode(args[1]).getValue() & args[2]);
		}

		/**
		 * Returns register numbers in [0] and [1] but an operand value in [2]. That value is
		 * either the 12-bit immediate after AsmCore.expandInt or the current contents of the
		 * register at bits 0-3.
		 */
		private static int[] parseDataOp(int opcode) {

			int[] toReturn = new int[3];
			toReturn[0] = ((opcode >> 16) & 0xF);
			toReturn[1] = ((opcode >> 12) & 0xF);
			if (((opcode & 0x02_00_00_00) >> 25) == 1) {
				toReturn[2] = (opcode & 0xFFF);
				toReturn[2] = AsmCore.expandInt(toReturn[2], 12);
			} else {
				toReturn[2] = Processor.getInstance().getRegisterPerMode(opcode & 0xF).getValue();
			}

			return toReturn;
		}

	}

	///-----
	///ACTIVE STORY FUNCTIONS
	///-----
	public static class StoryScripts {

		public static void LD_IMG(String args) {

			try {
				// Arguments are a quoted path, a long and an int. The quotes are removed and a
				// static GraphicsUtil method is queued with a null target.
				GameUtil.renderQueue.push(new RenderAction<GraphicsUtil>(GraphicsUtil.class.getDeclaredMethod("displayLoadingImageSCRIPT", String.class, Graphics.class, long.class, int.class), null, false, args.split(",")[0].trim().replace("\"", ""), GLComplex.getContainer().getGraphics(), Long.parseLong(args.split(",")[1].trim()), Integer.parseInt(args.split(",")[2].trim())));
			} catch (NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
			// Suspends the story right after queuing the image.
			SUS("");
		}

		public static void EX(String args) {

			// Boolean.parseBoolean is case-insensitive. "true" calls suspend(false), while any
			// other text, such as "yes", calls suspend(true).
			Processor.getPlayer().suspend(!Boolean.parseBoolean(args.trim()));
		}

		public static void SND_MAIL(String args) {

			// Variables are substituted with StoryCore.applyVar, then the text is converted with
			// the platform's default charset and pushed into the player's network buffer.
			Processor.getPlayer().pushNetwork(StoryCore.applyVar(args.trim().replace("\"", "")).getBytes());
		}

		public static void ADD_DISK(String args) {

			// The argument is passed untrimmed, quotes and spaces included.
			Processor.getPlayer().addDisk(args);
		}

		public static void RM_DISK(String args) {

			Processor.getPlayer().removeDisk(Integer.parseInt(args.trim()));
		}

		public static void ADD_SRV(String args) {

			// Runs on a new thread so the server processor's execute loop does not block the
			// story.
			new Thread() {
				@Override
				public void run() {
					String path = args.trim().replace("\"", "");

					Properties srvFile = new Properties();
					// A read failure is only printed; the empty Properties then make
					// Integer.parseInt of a null "mem" throw inside this thread.
					try (InputStream srvIn = FileUtil.getFile(path)) {
						srvFile.load(srvIn);
					} catch (IOException e) {
						e.printStackTrace();
					}

					setName(srvFile.getProperty("name"));
					NetworkCore.setAddress(NetworkCore.getAddress(srvFile.getProperty("ip", "0.0.0.0")));
					// Requires the keys bios, mem and disks; disks is a semicolon-separated list,
					// and execution starts at address 0.
					new Processor(srvFile.getProperty("bios"), Integer.parseInt(srvFile.getProperty("mem")), srvFile.getProperty("disks").split(";")).execute(0);
					// Printed only after execute returns.
					System.err.println("Server \"" + srvFile.getProperty("name") + "\" terminated");
				}
			}.start();
		}

		public static void RM_SRV(String args) {

			// The server processor is found by the name its ADD_SRV properties gave it, with
			// quotes removed.
			Processor.getInstance(args.trim().replace("\"", "")).haltProcessor();
		}

		public static void HLT(String args) {

			StoryCore.haltStory();
		}

		public static void SUS(String args) {

			StoryCore.suspendStory(true);
		}

		public static void SND_PLAY(String args) {

			AudioUtil.loadSound(args.trim().replace("\"", ""), true, false);
		}

		public static void SND_STOP(String args) {

			AudioUtil.stopSound(args.trim().replace("\"", ""));
		}

		public static void MUS_PLAY(String args) {

			AudioUtil.loadMusic(args.trim().replace("\"", ""), true, false);
		}

		public static void MUS_STOP(String args) {

			// Music is stopped through SND_STOP with the same name.
			SND_STOP(args);
		}

		public static void DO_LOG(String args) {

			StoryCore.doLog(StoryCore.applyVar(args.trim().replace("\"", "")));
		}

		public static void SET_LOG(String args) {

			StoryCore.setLog(args.trim().replace("\"", ""));
		}

		public static void GOTO(String args) {

			// Three forms: a bare number jumps to that index, a quoted label jumps by name, and a
			// quoted '#' name jumps to that variable's value. For example, 12, "intro" and
			// "#next".
			if (!args.trim().startsWith("\"")) {
				StoryCore.jump(Integer.parseInt(args.trim()));
			} else {
				if (!args.trim().contains("#")) {
					StoryCore.jump(args.trim().replace("\"", ""));
				} else {
					StoryCore.jump(StoryCore.getVar(args.trim().replace("\"", "").replace("#", "")));
				}
			}
		}

		public static void SET_VAR(String args) {

			String var = args.trim().split(",")[0].trim().replace("\"", "");
			// A quoted value is a variable name and a bare one is decimal. So x, 5 sets 5, and x,
			// "y" copies y.
			int val = args.trim().split(",")[1].trim().contains("\"") ? StoryCore.getVar(args.trim().split(",")[1].trim().replace("\"", "")) : Integer.parseInt(args.trim().split(",")[1].trim());
			StoryCore.setVar(var, val);
		}

		public static void DO_MATH(String args) {

			String op = args.trim().split(",")[0].trim().replace("\"", "").toUpperCase();
			String var = args.trim().split(",")[1].trim().replace("\"", "");
			int arg = args.trim().split(",")[2].trim().contains("\"") ? StoryCore.getVar(args.trim().split(",")[2].trim().replace("\"", "")) : Integer.parseInt(args.trim().split(",")[2].trim());
			// The operation name is upper-cased, and an unknown name leaves the variable
			// unchanged. NOT ignores the third field, but that field is still parsed. DIV and MOD
			// by zero throw ArithmeticException.
			switch (op) {
				case "ADD":
					StoryCore.setVar(var, StoryCore.getVar(var) + arg);
					break;
				case "SUB":
					StoryCore.setVar(var, StoryCore.getVar(var) - arg);
					break;
				case "DIV":
					StoryCore.setVar(var, StoryCore.getVar(var) / arg);
					break;
				case "MUL":
					StoryCore.setVar(var, StoryCore.getVar(var) * arg);
					break;
				case "MOD":
					StoryCore.setVar(var, StoryCore.getVar(var) % arg);
					break;
				case "AND":
					StoryCore.setVar(var, StoryCore.getVar(var) & arg);
					break;
				case "OR":
					StoryCore.setVar(var, StoryCore.getVar(var) | arg);
					break;
				case "NOT":
					StoryCore.setVar(var, ~StoryCore.getVar(var));
					break;
				case "XOR":
					StoryCore.setVar(var, StoryCore.getVar(var) ^ arg);
					break;
				case "NAND":
					StoryCore.setVar(var, ~(StoryCore.getVar(var) & arg));
					break;
				case "NOR":
					StoryCore.setVar(var, ~(StoryCore.getVar(var) | arg));
					break;
				case "LSL":
					StoryCore.setVar(var, StoryCore.getVar(var) << arg);
					break;
				case "LSR":
					StoryCore.setVar(var, StoryCore.getVar(var) >>> arg);
					break;
				case "ASR":
					StoryCore.setVar(var, StoryCore.getVar(var) >> arg);
					break;
			}
		}

		public static void SET_FIELD(String args) {

			String field = args.trim().split(",")[0].trim().replace("\"", "");
			int val = args.trim().split(",")[1].trim().contains("\"") ? StoryCore.getVar(args.trim().split(",")[1].trim().replace("\"", "")) : Integer.parseInt(args.trim().split(",")[1].trim());
			// A quoted value reads a story variable, and a bare one is parsed as decimal, as in
			// SET_VAR.
			StoryCore.setField(field, val);
		}

		public static void GET_FIELD(String args) {

			String field = args.trim().split(",")[0].trim().replace("\"", "");
			String var = args.trim().split(",")[1].trim().replace("\"", "");
			// Copies the field's value into the named story variable.
			StoryCore.setVar(var, StoryCore.getField(field));
		}

		public static void RM_FIELD(String args) {

			String field = args.trim().split(",")[0].trim().replace("\"", "");
			StoryCore.removeField(field);
		}

		public static void IF(String args) {

			String expr = args.trim().split(",")[0].trim().replace("\"", "");
			String label = args.trim().split(",")[1].trim().replace("\"", "");
			// The expression is split on single spaces, so operands and operator need exactly one
			// space between them, as in "#a > 5". A '#' marks a variable.
			String op = expr.split(" ")[1];

			int arg1 = expr.split(" ")[0].trim().contains("#") ? StoryCore.getVar(expr.split(" ")[0].trim().replace("#", "")) : Integer.parseInt(expr.split(" ")[0].trim()), arg2 = expr.split(" ")[2].trim().contains("#") ? StoryCore.getVar(expr.split(" ")[2].trim().replace("#", "")) : Integer.parseInt(expr.split(" ")[2].trim());

			boolean result = false;
			// An unrecognised operator leaves result false, so no jump happens.
			switch (op) {
				case ">":
					result = arg1 > arg2;
					break;
				case "<":
					result = arg1 < arg2;
					break;
				case "==":
					result = arg1 == arg2;
					break;
				case ">=":
					result = arg1 >= arg2;
					break;
				case "<=":
					result = arg1 <= arg2;
					break;
				case "!=":
					result = arg1 != arg2;
					break;
			}

			if (result) {
				StoryCore.jump(label);
			}
		}

		public static void GET_DATE(String args) {

			String field = args.trim().split(",")[0].trim().replace("\"", "");
			String var = args.trim().split(",")[1].trim().replace("\"", "");
			// TimeUtil.get's value for the named field is stored in the story variable.
			StoryCore.setVar(var, TimeUtil.get(field));
		}

		public static void SET_DATE(String args) {

			String field = args.trim().split(",")[0].trim().replace("\"", "");
			int val = args.trim().split(",")[1].trim().contains("\"") ? StoryCore.getVar(args.trim().split(",")[1].trim().replace("\"", "")) : Integer.parseInt(args.trim().split(",")[1].trim());
			// The value may be a quoted variable name or a bare decimal.
			TimeUtil.set(field, val);
		}

		public static void ADD_PLUGIN(String args) {

			// The path is resolved under FileUtil.baseDir with quotes removed, but it is not
			// trimmed. The log line shows the raw argument, quotes included.
			ZeroDayExploit.loadPlugin("", new File(FileUtil.baseDir + args.replace("\"", "")));
			DO_LOG("Loaded plugin " + args);
		}

		public static void SLEEP(String args) {

			try {
				// Blocks the calling thread. A bad number or an interrupt is printed and not
				// rethrown.
				Thread.sleep(Long.parseLong(args.trim()));
			} catch (NumberFormatException | InterruptedException e) {
				e.printStackTrace();
			}
		}

		public static void CL_EVENT(String args) {

			// Fields are read in the order hour, minute, year, day, month, then a quoted label.
			String[] elem = args.trim().split(",");
			int hour = Integer.parseInt(elem[0].trim());
			int minute = Integer.parseInt(elem[1].trim());
			int year = Integer.parseInt(elem[2].trim());
			int day = Integer.parseInt(elem[3].trim());
			int month = Integer.parseInt(elem[4].trim());
			String label = elem[5].trim().replace("\"", "");

			StoryCore.addEvent(new Event.CalEvent(hour, minute, year, day, month, label));
		}

		public static void HK_EVENT(String args) {

			String name = args.trim().split(",")[0].trim().replace("\"", "");
			String label = args.trim().split(",")[1].trim().replace("\"", "");
			// Registers a GoalEvent that ties the quoted name to the quoted label.
			StoryCore.addEvent(new Event.GoalEvent(name, label));
		}
	}
}
