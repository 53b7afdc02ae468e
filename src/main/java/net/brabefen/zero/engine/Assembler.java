/*
 * Turns a line-based assembly language and build manifests into a binary image of 32-bit words,
 * and turns such images back into text. A static block loads the instruction and condition tables
 * that both directions share. Each assemble method runs two passes over a source: the first counts
 * words to fix label addresses and collect constants, and the second writes bytes. Each
 * instruction word holds a 4-bit condition in its top bits, the table's fixed bits, and operand
 * bits returned by a reflectively called AsmCore host method. Included .asm files go through the
 * stream overload, which also acts as a pure word counter when given a null stream.
 */
package net.brabefen.zero.engine;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import net.brabefen.zero.graphics.GraphicsUtil;
import net.brabefen.zero.tools.FileUtil;
import net.brabefen.zero.tools.GameUtil;

public class Assembler {
	/**
	 * Instruction entries in file order, each a name, an underscore and a binary string. The
	 * assemblers walk this list in order, so the first entry that matches a mnemonic wins.
	 */
	public static ArrayList<String> opCodes = new ArrayList<String>();
	/**
	 * Keyed by the text before the first underscore, so a later entry with the same name replaces
	 * an earlier one here.
	 */
	public static HashMap<String, String> opMap = new HashMap<String, String>();
	/**
	 * Condition entries, each a name, an underscore and a binary code that becomes the top four
	 * bits of a word.
	 */
	public static ArrayList<String> conditionCodes = new ArrayList<String>();
	static {
		// Runs once, on first use of the class, so the assemblers and guessCondition all see the
		// loaded tables.
		Scanner src = new Scanner(FileUtil.getFile("res.bin/proc"));
		while (src.hasNextLine()) {
			String line = src.nextLine();
			// Lines of exactly seven characters are condition entries. Empty lines and lines
			// starting with // are skipped, and every other line is an instruction entry.
			if (line.startsWith("//") || (line.length() == 7) || line.isEmpty()){
				if(line.length() == 7){
					conditionCodes.add(line);
				}
			} else {
				opCodes.add(line);
				opMap.put(line.split("_")[0], line);
			}
		}
		src.close();
	}

	/**
	 * Appends each manifest line's output to one file, byte by byte, with no word alignment
	 * between entries. A raw file line is resolved next to the manifest.
	 */
	public static void assembleBinary(File toAssemble, File output) throws IOException {
		Scanner src = new Scanner(toAssemble);
		FileOutputStream os = new FileOutputStream(output);

		while (src.hasNextLine()) {
			String line = src.nextLine().trim();
			if (line.startsWith("$")) {
				// For example, "$ 16" becomes "16" and writes sixteen zero bytes.
				line = line.replaceAll("\\$|\\ ", "");
				os.write(new byte[Integer.parseInt(line)]);
			} else if (line.startsWith("0x")) {
				line = line.replaceAll("\\ |-|_|0x", "");
				// Splits into two-character groups: "0x 12 3-4" becomes "1234", then "12" and
				// "34". An odd digit count leaves a one-digit last group, so "123" writes 0x12
				// then 0x03.
				String[] segments = line.split("(?<=\\G.{2})");
				for (String segment : segments) {
					os.write(Integer.parseInt(segment, 16));
				}
			} else if (line.endsWith(".asm")) {
				// The path is used exactly as written, not resolved against the manifest's folder.
				assemble(new File(line), os);
			}else{
				System.err.println("Added file \"" + line + "\"");
				FileInputStream is = new FileInputStream(new File(toAssemble.getAbsoluteFile().getParent() + "/" + line));
				int read;
				while((read = is.read()) != -1){
					os.write(read);
				}
				is.close();
			}
		}
		src.close();
		os.close();
	}

	/**
	 * Assembles one source into a new file that it creates and closes. Addresses are counted in
	 * 32-bit words. Both passes must advance off by the same amount for every line, or every later
	 * label resolves to the wrong place.
	 */
	public static void assemble(File toAssemble, File output) throws IOException {
		Scanner src = new Scanner(toAssemble);
		FileOutputStream os = new FileOutputStream(output);

		// Labels map upper-cased names without underscores to word addresses. Constants map names
		// to replacement text. Both are local to this file and do not reach included sources.
		HashMap<String, Integer> labelMap = new HashMap<String, Integer>();
		HashMap<String, String> constMap = new HashMap<String, String>();

		int off = 0;

		while (src.hasNextLine()) {
			String rawLine = src.nextLine().trim().replace("\t", "");
			String asmLine = rawLine.toUpperCase();
			if (asmLine.startsWith("$ ") && asmLine.endsWith(" $")) {
				int pad = Integer.parseInt(asmLine.replace("$ ", "").replace(" $", ""));
				// Padding only moves forward: "$ 8 $" at word 5 gives 8, but at word 10 off stays
				// 10.
				off = off <= pad ? pad : off;
			} else if (asmLine.startsWith("# ") && asmLine.endsWith(" #")) {
				asmLine = rawLine.replace("# ", "").replace(" #", "");
				if (asmLine.toLowerCase().endsWith(".asm")) {
					// A nested source is sized by assembling it with a null stream and taking the
					// word count it returns.
					off += assemble(new File(toAssemble.getAbsoluteFile().getParent() + "/" + asmLine), (OutputStream) null);
				} else if (asmLine.toLowerCase().endsWith(".bmp")) {
					// Bitmap bytes are rounded up to whole words: 10 bytes give 2 + 1 = 3 words.
					off += GraphicsUtil.countBitmapBytes(asmLine) / 4 + ((GraphicsUtil.countBitmapBytes(asmLine) % 4 == 0) ? 0 : 1);
				} else {
					// Other includes resolve against FileUtil.baseDir, while .asm includes resolve
					// against this source's own folder.
					FileInputStream is = new FileInputStream(new File(FileUtil.baseDir + asmLine));
					int tmpOff = 0;
					while (is.available() > 0) {
						is.read();
						tmpOff++;
					}
					off += (tmpOff / 4) + ((tmpOff % 4 == 0) ? 0 : 1);
					is.close();
				}
			} else if (asmLine.startsWith("\"") && asmLine.endsWith("\"")) {
				asmLine = asmLine.substring(1, asmLine.length() - 1);
				// "HELLO" is 5 bytes, so it takes 1 + 1 = 2 words.
				off += (asmLine.getBytes().length / 4) + ((asmLine.getBytes().length % 4 == 0) ? 0 : 1);
			} else if (asmLine.startsWith("0X ") && asmLine.endsWith(" X0")) {
				asmLine = asmLine.replace("_", "").replace("0X ", "").replace(" X0", "");
				// Each space-separated token is one byte, so five tokens take 2 words.
				off += (asmLine.split(" ").length / 4) + ((asmLine.split(" ").length % 4 == 0) ? 0 : 1);
			} else {
				if (asmLine.endsWith(":") & asmLine.startsWith(":")) {
					// ":loop_start:" is stored as LOOPSTART with the current word address. The
					// label line itself takes no space.
					labelMap.put(asmLine.replace(":", "").replace("_", ""), off);
					System.err.println("Attatched label " + asmLine + " to address " + off);
				}
				if (asmLine.endsWith("?") && asmLine.startsWith("?")) {
					// "? max_len = 40 ?" stores key MAXLEN with value 40. A line without "="
					// throws ArrayIndexOutOfBoundsException here, which ends the whole assembly.
					constMap.put(asmLine.replace(" ", "").replace("?", "").split("=")[0].replace("_", ""), asmLine.replace(" ", "").replace("?", "").split("=")[1]);
				}
				// Every other line counts one word, even an unknown mnemonic. This matches the
				// second pass, which writes a fallback word for such a line.
				if (!(asmLine.startsWith(";") || asmLine.isEmpty() || (asmLine.endsWith(":") & asmLine.startsWith(":")) || (asmLine.endsWith("?") && asmLine.startsWith("?")))) {
					off++;
				}
			}
		}

		src.close();
		src = new Scanner(toAssemble);
		// The second pass starts again from word 0, so off now means the address of the line being
		// written.
		off = 0;
		while (src.hasNextLine()) {
			int finalCode = 0;

			String asmLine = src.nextLine().trim().replace("\t", "");
			// Takes the first token with underscores removed, so "add_ne r0" gives ADDNE.
			String inst = asmLine.split(" ")[0].replace("_", "").toUpperCase();
			String condition = "";
			int conditionCode = 0;
			int additionalCode = 0;

			if (asmLine.startsWith("$ ") && asmLine.endsWith(" $")) {
				int pad = Integer.parseInt(asmLine.replace("$ ", "").replace(" $", ""));
				int size = pad - off;
				// When off is already past pad, nothing is written. Otherwise off 5 with pad 8
				// writes 3 words, which is 12 zero bytes.
				if (off <= pad) {
					off = pad;
					os.write(new byte[size * 4]);
					System.err.println("Padded up to address " + (pad * 4) + " : " + (size * 4) + " bytes");
				}
			} else if (asmLine.startsWith("# ") && asmLine.endsWith(" #")) {

				asmLine = asmLine.replace("# ", "").replace(" #", "");
				if (asmLine.toLowerCase().endsWith(".asm")) {
					System.err.println("Assembled \"" + asmLine + "\" within");
					// The nested file writes into the same stream. Its off starts at zero, so its
					// "$ n $" lines pad relative to its own start.
					off += assemble(new File(toAssemble.getAbsoluteFile().getParent() + "/" + asmLine), os);
				} else if (asmLine.toLowerCase().endsWith(".bmp")) {
					System.err.println("Compiled bitmap \"" + asmLine + "\" within");
					off += GraphicsUtil.countBitmapBytes(asmLine) / 4 + ((GraphicsUtil.countBitmapBytes(asmLine) % 4 == 0) ? 0 : 1);
					GraphicsUtil.genBitmap(asmLine, os);
					if (GraphicsUtil.countBitmapBytes(asmLine) % 4 > 0) {
						// The zero fill brings the output to the same word boundary the first pass
						// counted.
						os.write(new byte[4 - (GraphicsUtil.countBitmapBytes(asmLine) % 4)]);
					}
				} else {
					System.err.println("Added file \"" + asmLine + "\" within");
					FileInputStream is = new FileInputStream(new File(FileUtil.baseDir + asmLine));
					int tmpOff = 0;
					while (is.available() > 0) {
						os.write(is.read());
						tmpOff++;
					}
					off += (tmpOff / 4) + ((tmpOff % 4 == 0) ? 0 : 1);
					if (tmpOff % 4 > 0) {
						os.write(new byte[4 - (tmpOff % 4)]);
					}
					is.close();
				}
			} else if (asmLine.startsWith("\"") && asmLine.endsWith("\"")) {
				asmLine = asmLine.substring(1, asmLine.length() - 1);
				System.err.println("Encoded string \"" + asmLine + "\", length of " + asmLine.getBytes().length + " bytes, overflow of " + (4 - (asmLine.getBytes().length % 4)) + " bytes");
				// Raw bytes come from String.getBytes in the platform charset, followed by zero
				// fill to the next word.
				os.write(asmLine.getBytes());
				off += (asmLine.getBytes().length / 4) + ((asmLine.getBytes().length % 4 == 0) ? 0 : 1);
				if (asmLine.getBytes().length % 4 > 0) {
					os.write(new byte[4 - (asmLine.getBytes().length % 4)]);
				}
			} else {
				// Upper-casing and dropping underscores puts the operands in the same form as the
				// stored label and constant names.
				asmLine = asmLine.toUpperCase().replace("_", "");
				if (asmLine.startsWith("0X ") && asmLine.endsWith(" X0")) {
					int tmpOff = 0;
					asmLine = asmLine.replace("_", "").replace("0X ", "").replace(" X0", "");
					for (String unit : asmLine.split(" ")) {
						os.write(Integer.parseInt(unit, 16));
						tmpOff++;
					}
					System.err.println("Encoded data " + "0x " + asmLine + " x0, length of " + tmpOff + " bytes, overflow of " + (4 - (tmpOff % 4)) + " bytes");
					if (tmpOff % 4 > 0) {
						os.write(new byte[4 - (tmpOff % 4)]);
					}
					off += (tmpOff / 4) + ((tmpOff % 4 > 0) ? 1 : 0);
				} else if (asmLine.startsWith(";") || asmLine.isEmpty() || (asmLine.endsWith(":") & asmLine.startsWith(":")) || (asmLine.endsWith("?") && asmLine.startsWith("?"))) {
					// These lines take no word, matching the first pass.
					continue;
				} else {
					for (String label : labelMap.keySet()) {
						if (asmLine.contains(":" + label + ":")) {
							System.err.println("Replaced instance of label " + label);
							// A label becomes the byte distance from this instruction to it. A
							// label at word 10 used at word 4 gives 24, and a label behind the
							// instruction gives a negative number.
							asmLine = asmLine.replace(":" + label + ":", (labelMap.get(label) * 4 - off * 4) + "");
						}
					}

					String data = "";
					// A bare table name means always-execute (0b1110). Otherwise the name plus a
					// condition suffix is tried: an entry ADD with a condition NE matches ADDNE.
					// If nothing matches, data stays empty.
					searchLoop: for (String tmpInst : opCodes) {
						tmpInst = tmpInst.replace("-", "");
						if (tmpInst.split("_")[0].equals(inst)) {
							data = tmpInst;
							inst = tmpInst.split("_")[0];
							conditionCode = 0b1110;
							// The table's binary string is parsed with dashes removed and supplies
							// the instruction's fixed bits.
							additionalCode = Integer.parseInt(tmpInst.split("_")[1], 2);
							break searchLoop;
						} else {
							for (String tmpCond : conditionCodes) {
								tmpCond = tmpCond.replace("-", "");
								if ((tmpInst.split("_")[0] + tmpCond.split("_")[0]).equals(inst)) {
									data = tmpInst;
									inst = tmpInst.split("_")[0];
									condition = tmpCond.split("_")[0];
									conditionCode = Integer.parseInt(tmpCond.split("_")[1], 2);
									additionalCode = Integer.parseInt(tmpInst.split("_")[1], 2);
									break searchLoop;
								}
							}
						}
					}

					finalCode = finalCode | conditionCode;
					// The condition goes into bits 28 to 31, so 0b1110 gives 0xE0000000 before the
					// fixed bits are ORed in.
					finalCode <<= 28;
					finalCode = finalCode | additionalCode;
					for (String constVal : constMap.keySet()) {
						// Once a constant is found, asmLine keeps only the operand text with the
						// value substituted, so the later mnemonic removal finds nothing left to
						// strip.
						if (asmLine.replace(inst + condition, "").contains(constVal)) {
							System.err.println("Replaced instance of constant " + constVal);
							asmLine = asmLine.replace(inst + condition, "");
							asmLine = asmLine.replace(constVal, constMap.get(constVal));
						}
					}
					try {
						// The host class comes from AsmCore.guessHost with selector 0. Its static
						// method, named after the bare mnemonic, takes the operand text and
						// returns the operand bits.
						finalCode = finalCode | ((Integer) AsmCore.guessHost(data, 0).getDeclaredMethod(inst, String.class).invoke(null, asmLine.replace(inst + condition, "")));
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ArrayIndexOutOfBoundsException ex) {
						// A mnemonic the table lacks leaves data empty, which names no host. The
						// line still takes the word the first pass counted, as a NOP (condition AL).
						System.err.println("Encountered unknown instruction \"" + inst + "\", ignoring");
						ex.printStackTrace();
						finalCode = 0b1110 << 28;
					}
					os.write(AsmCore.toBytes(finalCode));
					// Shows the last encoded word in hex through GameUtil while assembly runs. It
					// is cleared after the file is finished.
					GameUtil.mouseText = Integer.toHexString(finalCode);
					off++;
				}
			}

		}

		os.close();
		src.close();

		GameUtil.mouseText = "";
		System.err.println("Finished assembling " + toAssemble.getName() + " to " + output.getName());
	}
	
	/**
	 * Runs the same two passes, but writes only when output is non-null and never closes output,
	 * which stays with the caller. It returns the number of words the file occupies, including
	 * padding. With a null stream it serves the first passes that size an include.
	 */
	public static int assemble(File toAssemble, OutputStream output) throws IOException {
		Scanner src = new Scanner(toAssemble);
		OutputStream os = output;
		

		HashMap<String, Integer> labelMap = new HashMap<String, Integer>();
		HashMap<String, String> constMap = new HashMap<String, String>();

		int off = 0;

		while (src.hasNextLine()) {
			String rawLine = src.nextLine().trim().replace("\t", "");
			String asmLine = rawLine.toUpperCase();
			if (asmLine.startsWith("$ ") && asmLine.endsWith(" $")) {
				int pad = Integer.parseInt(asmLine.replace("$ ", "").replace(" $", ""));
				off = off <= pad ? pad : off;
			} else if (asmLine.startsWith("# ") && asmLine.endsWith(" #")) {
				asmLine = rawLine.replace("# ", "").replace(" #", "");
				if (asmLine.toLowerCase().endsWith(".asm")) {
					off += assemble(new File(toAssemble.getAbsoluteFile().getParent() + "/" + asmLine), (OutputStream) null);
				} else if (asmLine.toLowerCase().endsWith(".bmp")) {
					off += GraphicsUtil.countBitmapBytes(asmLine) / 4 + ((GraphicsUtil.countBitmapBytes(asmLine) % 4 == 0) ? 0 : 1);
				} else {
					FileInputStream is = new FileInputStream(new File(FileUtil.baseDir + asmLine));
					int tmpOff = 0;
					while (is.available() > 0) {
						is.read();
						tmpOff++;
					}
					off += (tmpOff / 4) + ((tmpOff % 4 == 0) ? 0 : 1);
					is.close();
				}
			} else if (asmLine.startsWith("\"") && asmLine.endsWith("\"")) {
				asmLine = asmLine.substring(1, asmLine.length() - 1);
				off += (asmLine.getBytes().length / 4) + ((asmLine.getBytes().length % 4 == 0) ? 0 : 1);
			} else if (asmLine.startsWith("0X ") && asmLine.endsWith(" X0")) {
				asmLine = asmLine.replace("_", "").replace("0X ", "").replace(" X0", "");
				off += (asmLine.split(" ").length / 4) + ((asmLine.split(" ").length % 4 == 0) ? 0 : 1);
			} else {
				if (asmLine.endsWith(":") & asmLine.startsWith(":")) {
					labelMap.put(asmLine.replace(":", "").replace("_", ""), off);
					System.err.println("Attatched label " + asmLine + " to address " + off);
				}
				if (asmLine.endsWith("?") && asmLine.startsWith("?")) {
					constMap.put(asmLine.replace(" ", "").replace("?", "").split("=")[0].replace("_", ""), asmLine.replace(" ", "").replace("?", "").split("=")[1]);
				}
				if (!(asmLine.startsWith(";") || asmLine.isEmpty() || (asmLine.endsWith(":") & asmLine.startsWith(":")) || (asmLine.endsWith("?") && asmLine.startsWith("?")))) {
					off++;
				}
			}
		}

		src.close();
		src = new Scanner(toAssemble);
		off = 0;
		while (src.hasNextLine()) {
			int finalCode = 0;

			String asmLine = src.nextLine().trim().replace("\t", "");
			String inst = asmLine.split(" ")[0].replace("_", "").toUpperCase();
			String condition = "";
			int conditionCode = 0;
			int additionalCode = 0;

			if (asmLine.startsWith("$ ") && asmLine.endsWith(" $")) {
				int pad = Integer.parseInt(asmLine.replace("$ ", "").replace(" $", ""));
				int size = pad - off;
				if (off <= pad) {
					off = pad;
					if (os != null) {
						os.write(new byte[size * 4]);
					}
					System.err.println("Padded up to address " + (pad * 4) + " : " + (size * 4) + " bytes");
				}
			} else if (asmLine.startsWith("# ") && asmLine.endsWith(" #")) {

				asmLine = asmLine.replace("# ", "").replace(" #", "");
				if (asmLine.toLowerCase().endsWith(".asm")) {
					System.err.println("Assembled \"" + asmLine + "\" within");
					// The nested call gets the same stream, so with a null stream it only counts
					// words.
					off += assemble(new File(toAssemble.getAbsoluteFile().getParent() + "/" + asmLine), os);
				} else if (asmLine.toLowerCase().endsWith(".bmp")) {
					System.err.println("Compiled bitmap \"" + asmLine + "\" within");
					off += GraphicsUtil.countBitmapBytes(asmLine) / 4 + ((GraphicsUtil.countBitmapBytes(asmLine) % 4 == 0) ? 0 : 1);
					if(os != null){GraphicsUtil.genBitmap(asmLine, os);}
					if(os != null && GraphicsUtil.countBitmapBytes(asmLine) % 4 > 0){os.write(new byte[4 - (GraphicsUtil.countBitmapBytes(asmLine) % 4)]);}
				} else {
					System.err.println("Added file \"" + asmLine + "\" within");
					FileInputStream is = new FileInputStream(new File(FileUtil.baseDir + asmLine));
					int tmpOff = 0;
					while (is.available() > 0) {
						if(os != null){os.write(is.read());}else{is.read();}
						tmpOff++;
					}
					off += (tmpOff / 4) + ((tmpOff % 4 == 0) ? 0 : 1);
					if(os != null && tmpOff % 4 > 0){os.write(new byte[4 - (tmpOff % 4)]);}
					is.close();
				}
			} else if (asmLine.startsWith("\"") && asmLine.endsWith("\"")) {
				asmLine = asmLine.substring(1, asmLine.length() - 1);
				System.err.println("Encoded string \"" + asmLine + "\", length of " + asmLine.getBytes().length + " bytes, overflow of " + (4 - (asmLine.getBytes().length % 4)) + " bytes");
				if(os != null){os.write(asmLine.getBytes());}
				off += (asmLine.getBytes().length / 4) + ((asmLine.getBytes().length % 4 == 0) ? 0 : 1);
				if (asmLine.getBytes().length % 4 > 0) {
					if(os != null){os.write(new byte[4 - (asmLine.getBytes().length % 4)]);}
				}
			} else {
				asmLine = asmLine.toUpperCase().replace("_", "");
				if (asmLine.startsWith("0X ") && asmLine.endsWith(" X0")) {
					int tmpOff = 0;
					asmLine = asmLine.replace("_", "").replace("0X ", "").replace(" X0", "");
					for (String unit : asmLine.split(" ")) {
						if(os != null){os.write(Integer.parseInt(unit, 16));}
						tmpOff++;
					}
					System.err.println("Encoded data " + "0x " + asmLine + " x0, length of " + tmpOff + " bytes, overflow of " + (4 - (tmpOff % 4)) + " bytes");
					if (tmpOff % 4 > 0) {
						if(os != null){os.write(new byte[4 - (tmpOff % 4)]);}
					}
					off += (tmpOff / 4) + ((tmpOff % 4 > 0) ? 1 : 0);
				} else if (asmLine.startsWith(";") || asmLine.isEmpty() || (asmLine.endsWith(":") & asmLine.startsWith(":")) || (asmLine.endsWith("?") && asmLine.startsWith("?"))) {
					continue;
				} else {
					for (String label : labelMap.keySet()) {
						if (asmLine.contains(":" + label + ":")) {
							System.err.println("Replaced instance of label " + label);
							asmLine = asmLine.replace(":" + label + ":", (labelMap.get(label) * 4 - off * 4) + "");
						}
					}

					String data = "";
					searchLoop: for (String tmpInst : opCodes) {
						tmpInst = tmpInst.replace("-", "");
						if (tmpInst.split("_")[0].equals(inst)) {
							data = tmpInst;
							inst = tmpInst.split("_")[0];
							conditionCode = 0b1110;
							additionalCode = Integer.parseInt(tmpInst.split("_")[1], 2);
							break searchLoop;
						} else {
							for (String tmpCond : conditionCodes) {
								tmpCond = tmpCond.replace("-", "");
								if ((tmpInst.split("_")[0] + tmpCond.split("_")[0]).equals(inst)) {
									data = tmpInst;
									inst = tmpInst.split("_")[0];
									condition = tmpCond.split("_")[0];
									conditionCode = Integer.parseInt(tmpCond.split("_")[1], 2);
									additionalCode = Integer.parseInt(tmpInst.split("_")[1], 2);
									break searchLoop;
								}
							}
						}
					}

					finalCode = finalCode | conditionCode;
					finalCode <<= 28;
					finalCode = finalCode | additionalCode;
					for (String constVal : constMap.keySet()) {
						if (asmLine.replace(inst + condition, "").contains(constVal)) {
							System.err.println("Replaced instance of constant " + constVal);
							asmLine = asmLine.replace(inst + condition, "");
							asmLine = asmLine.replace(constVal, constMap.get(constVal));
						}
					}
					try {
						finalCode = finalCode | ((Integer) AsmCore.guessHost(data, 0).getDeclaredMethod(inst, String.class).invoke(null, asmLine.replace(inst + condition, "")));
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ArrayIndexOutOfBoundsException ex) {
						// A mnemonic the table lacks leaves data empty, which names no host. The
						// line still takes the word the first pass counted, as a NOP (condition AL).
						System.err.println("Encountered unknown instruction \"" + inst + "\", ignoring");
						ex.printStackTrace();
						finalCode = 0b1110 << 28;
					}
					// With a null stream the word is still counted but nothing is written, and
					// mouseText is left unchanged.
					if (os != null) {
						os.write(AsmCore.toBytes(finalCode));
						GameUtil.mouseText = Integer.toHexString(finalCode);
					}
					off++;
				}
			}

		}

		src.close();

		System.err.println("Finished assembling " + toAssemble.getName() + " inline");
		
		// For example, three instructions and a 5-byte string return 3 + 2 = 5.
		return off;
	}

	/**
	 * Reads the top four bits and returns the name of the first condition entry with that code.
	 * The always condition AL and a code with no entry both give an empty string, so no suffix is
	 * printed.
	 */
	public static String guessCondition(int opcode) {
		byte cond = (byte) (opcode >> 28 & 0b1111);
		for (String tmpCond : conditionCodes) {
			if (Byte.parseByte(tmpCond.split("_")[1], 2) == cond) {
				return tmpCond.split("_")[0].equals("AL") ? "" : tmpCond.split("_")[0];
			}
		}
		return "";
	}

	/**
	 * Reads the input as big-endian 32-bit words and prints one line per decoded word as a tab,
	 * the mnemonic, "_" plus the condition name unless it is AL, and the operand text. That
	 * underscore form is the one the assembler strips off again.
	 */
	public static void disasemble(File inFile, File outFile) throws IOException {
		DataInputStream src = new DataInputStream(new FileInputStream(inFile));
		PrintStream os = new PrintStream(outFile);

		int tmpCode = 0;
		while (src.available() > 0) {
			// With one to three bytes left, readInt throws EOFException, which the catch below
			// does not take, so the exception leaves the method.
			tmpCode = src.readInt();
			try {
				String data = AsmCore.guessData(tmpCode);
				// AsmCore.guessData picks the table entry, and the host from guessHost with
				// selector 1 supplies a static method that turns the word into operand text.
				os.println("\t" + AsmCore.guessCode(data) + ((guessCondition(tmpCode).isEmpty()) ? guessCondition(tmpCode) : ("_" + guessCondition(tmpCode))) + " " + ((String) AsmCore.guessHost(data, 1).getDeclaredMethod(AsmCore.guessCode(tmpCode), int.class).invoke(null, tmpCode)));
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ArrayIndexOutOfBoundsException ex) {
				// A word that cannot be decoded, such as data that matches no table entry (its
				// "NOP" names no host), prints a stack trace and gets no output line.
				ex.printStackTrace();
			}
		}

		os.close();
		src.close();
		System.err.println("Finished disassembling " + inFile.getName() + " to " + outFile.getName());
	}
}
