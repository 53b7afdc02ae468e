/*
 * Assembles small programs through ZeroDayExploit.main's --assemble option into a per-test
 * temporary folder, runs them on a Processor in a thread of its own, then checks the registers of
 * each mode bank, the memory and the disk file they leave. start builds and executes the processor
 * inside the new thread and hands it back through a one-element array. run joins that thread and
 * fails if it is still alive, while await polls a processor that keeps running. The remaining
 * tests drive the other command-line options: disassembly round trips, include layout, list-file
 * images and bitmap conversion.
 */
package net.brabefen.zero.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.brabefen.zero.ZeroDayExploit;
import net.brabefen.zero.engine.Processor.ProcessorMode;
import net.brabefen.zero.network.NetworkCore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Programs assembled with the command-line tools and run on a Processor, and the other tools.
 */
public class ProcessorTest {

	/**
	 * JUnit gives each test a fresh folder, so every .asm, .bin and disk file a test writes is
	 * gone afterwards and names may repeat across tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Assembles the text as the command line does and returns the binary's path.
	 */
	public static Path assemble(Path dir, String name, String text) throws IOException {
		// The source is written beside the binary so the command line reads it like any file;
		// StoryCoreTest also calls this to build its servers' BIOS images.
		Files.writeString(dir.resolve(name + ".asm"), text);
		ZeroDayExploit.main(new String[] {"--assemble", dir.resolve(name + ".asm").toString(), dir.resolve(name + ".bin").toString()});
		return dir.resolve(name + ".bin");
	}

	/**
	 * Starts a binary on a processor of its own thread, as a server would; cpu[0] is the processor.
	 */
	static Thread start(Processor[] cpu, Path bios, int memory, String... disks) {
		// The address is set and the processor constructed inside the new thread, before execute,
		// and the processor is published only through cpu[0].
		Thread thread = new Thread(() -> {
			NetworkCore.setAddress(NetworkCore.getAddress("0.0.0.9"));
			cpu[0] = new Processor(bios.toString(), memory, disks);
			// Starts at address 0; the thread ends once execute returns or throws, which is what
			// run waits for.
			cpu[0].execute(0);
		}, "cpu-" + bios.getFileName());
		thread.start();
		return thread;
	}

	/**
	 * Runs a binary as start does, until it stops.
	 */
	static Processor run(Path bios, int memory, String... disks) throws InterruptedException {
		// A lambda may capture only effectively final locals, so the one-element array carries the
		// processor out of the thread.
		Processor[] cpu = new Processor[1];
		Thread thread = start(cpu, bios, memory, disks);
		// join waits at most 20 s, and the assertion turns a program that never stops into a
		// failure instead of a hang.
		thread.join(20000);
		assertFalse(thread.isAlive(), "the program did not stop");
		return cpu[0];
	}

	@Test
	public void runsAProgramThroughEveryKindOfInstruction() throws Exception {
		Path bios = assemble(dir, "program", String.join("\n",
				"; arithmetic and logic in the UNDEF bank",
				"?BASE=800?",
				"?MINUS_TEN=-10?",
				"MOV R12, #400",
				"MOV R1, #7",
				"ADD R2, R1, #5",
				"SUB R3, R2, R1",
				"MUL R4, R3, #3",
				"DIV R5, R4, #2",
				"RSB R6, R1, #10",
				"AND R7, R4, #6",
				"ORR R7, R7, #8",
				"EOR R7, R7, #1",
				"BIC R7, R7, #3",
				"MVN R8, #0",
				"ASR R0, R8, #4",
				"LSR R8, R8, #28",
				"LSL R9, R1, #4",
				"ADD R10, R1, #MINUS_TEN",
				"CMP R2, #12",
				"BEQ :IS_TAKEN:",
				"MOV R11, #99",
				":IS_TAKEN:",
				"CMP R2, #13",
				"BEQ :LEFT:",
				"MOV R13, #1",
				":LEFT:",
				"; memory, stack, interrupts, disk and network in the SUP bank",
				"CPM #2",
				"MOV R0, #BASE",
				"MOV R1, #0X123",
				"STR R0, R1, #0",
				"LDR R0, R2, #0",
				"MOV R3, #65",
				"STRB R0, R3, #8",
				"LDRB R0, R4, #8",
				"LDRB R0, R5, #3",
				"MOV R13, #1024",
				"MOV R6, #4",
				"STR R13, R6, #0",
				"PUSH R2",
				"MOV R2, #0",
				"POP R2",
				"SVC #2",
				"MOV R7, #4",
				"MOV R8, #8",
				"DSTR R0, R8, R7, #0",
				"MOV R9, #900",
				"DLDR R9, R8, R7, #0",
				"LDR R9, R10, #0",
				"IP R11",
				"SND R11, R0, R7",
				"SIZ R6",
				"MOV R9, #960",
				"RCV R9, R6",
				"LDR R9, R14, #0",
				"; user mode may not set the quantum: the abort handler takes over",
				"MOV R0, #0",
				"MOV R1, #512",
				"MOV R3, #1",
				"SEC R0, R1, R3",
				"CPM #8",
				"QNTM R3",
				"HLT",
				"$ 100 $",
				"0X 00 00 01 B8 00 00 00 00 00 00 01 E0 X0",
				"$ 110 $",
				"MOV R1, #77",
				"BX R14, #2",
				"$ 120 $",
				"MOV R1, #42",
				"BX R14, #2"));
		// Starts empty; the disk assertion below shows it holding 12 bytes once DSTR has written.
		Path disk = Files.createFile(dir.resolve("program.disk"));

		// 65536 bytes of memory, enough for the addresses 800, 900, 960 and 1024 the program uses.
		Processor cpu = run(bios, 65536, disk.toString());

		int[] undef = new int[14];
		for (int id : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13})
			undef[id] = cpu.getRegisterWithMode(id, ProcessorMode.UNDEF).getValue();
		// Traced through the first half: R1=7, R2=7+5=12, R3=12-7=5, R4=5*3=15, R5=15/2=7,
		// R6=10-7=3. R7 goes 15&6=6, 6|8=14, 14^1=15, then clearing bits 3 gives 12. MVN #0 gives
		// -1, so ASR by 4 leaves R0=-1 and LSR by 28 leaves R8=15. R9=7<<4=112 and R10=7-10=-3. R2
		// equals 12, so the first BEQ skips R11; R2 is not 13, so R13 becomes 1. Slot 12 stays 0
		// because the loop skips it.
		assertArrayEquals(new int[] {-1, 7, 12, 5, 15, 7, 3, 12, 15, 112, -3, 0, 0, 1}, undef);

		// 0x123 is 291. It is stored at 800, loaded into R2, pushed, overwritten with 0 and popped
		// back, so 291 here needs all four to work.
		assertEquals(291, cpu.getRegisterWithMode(2, ProcessorMode.SUP).getValue(), "STR, LDR, PUSH and POP");
		assertEquals(65, cpu.getRegisterWithMode(4, ProcessorMode.SUP).getValue(), "STRB and LDRB");
		// Byte 3 of the word at 800 is 0x23, the low byte of 0x123, while the STRB and LDRB at
		// offset 8 moved only the byte 65.
		assertEquals(0x23, cpu.getRegisterWithMode(5, ProcessorMode.SUP).getValue(), "words are stored high byte first");
		assertEquals(42, cpu.getRegisterWithMode(1, ProcessorMode.IRQ).getValue(), "SVC ran its handler");
		assertEquals(291, cpu.getRegisterWithMode(10, ProcessorMode.SUP).getValue(), "DSTR then DLDR");
		assertEquals(NetworkCore.getAddress("0.0.0.9"), cpu.getRegisterWithMode(11, ProcessorMode.SUP).getValue());
		assertEquals(4, cpu.getRegisterWithMode(6, ProcessorMode.SUP).getValue(), "SIZ");
		// SND sends the four bytes at 800 to the processor's own address taken from IP. SIZ then
		// reports 4 waiting, RCV copies them to 960 and LDR reads 291 back.
		assertEquals(291, cpu.getRegisterWithMode(14, ProcessorMode.SUP).getValue(), "SND to itself, then RCV");
		// Twelve bytes: with R8=8 and R7=4, DSTR put the word 0x123 at offsets 8 to 11, high byte
		// first, and bytes 0 to 7 are zeros.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x23}, Files.readAllBytes(disk));

		// After CPM #8, QNTM is refused, and the handler at $ 110 $ sets the ABT bank's R1 to 77
		// before returning.
		assertEquals(77, cpu.getRegisterWithMode(1, ProcessorMode.ABT).getValue(), "the refused QNTM raised the abort");
		assertEquals(0, cpu.getRegisterWithMode(0, ProcessorMode.ABT).getValue(), "error code instructionAccess");
		// Register 18, read through getRegisterPerMode, must have its low 28 bits clear, so the
		// refused QNTM stored nothing there.
		assertEquals(0, cpu.getRegisterPerMode(18).getValue() & 0x0FFFFFFF, "the refused QNTM set no quantum");
	}

	@Test
	public void softwareQuantumInterruptsTheProgram() throws Exception {
		// QNTM is set twice, 10 then 5, and GQTM must read back the later 5. The handler at $ 80 $
		// counts its runs in the FIQ bank's R3.
		Path bios = assemble(dir, "quantum", String.join("\n",
				"MOV R12, #256",
				"MOV R1, #10",
				"QNTM R1",
				"MOV R1, #5",
				"QNTM R1",
				"GQTM R4",
				":LOOP:",
				"ADD R2, R2, #1",
				"CMP R2, #100",
				"BNE :LOOP:",
				"HLT",
				"$ 64 $",
				"0X 00 00 00 00 00 00 01 40 X0",
				"$ 80 $",
				"ADD R3, R3, #1",
				"BX R14, #5"));

		Processor cpu = run(bios, 65536);

		assertEquals(5, cpu.getRegisterWithMode(4, ProcessorMode.UNDEF).getValue(), "GQTM");
		assertEquals(100, cpu.getRegisterWithMode(2, ProcessorMode.UNDEF).getValue(), "the loop ran to its end");
		// The loop runs 100 passes of 3 instructions, 300 in all, so one interrupt per 5 would
		// give about 60; asking for at least 300/6 = 50 leaves room around the loop's entry and
		// the handler's own instructions.
		assertTrue(cpu.getRegisterWithMode(3, ProcessorMode.FIQ).getValue() >= 300 / 6, "interrupt 1 every 5 instructions");
	}

	@Test
	public void killAllReturnsForAProcessorThatDied() throws Exception {
		// a jump past the end of memory ends the processor's thread with an exception
		Processor cpu = run(assemble(dir, "away", "B #100000"), 65536);
		// The processor whose thread died still reports canExit false, which is the case killAll
		// must get through.
		assertFalse(cpu.canExit);
		Processor.setPlayer(cpu);
		// assertTimeoutPreemptively runs killAll on another thread and fails after 10 s, so a
		// killAll that waits on the dead processor cannot hang the suite.
		assertTimeoutPreemptively(Duration.ofSeconds(10), Processor::killAll);
	}

	@Test
	public void defaultBiosEchoesKeysAndHaltsOnEscape() throws Exception {
		Processor[] cpu = new Processor[1];
		// The default BIOS is read from res/ relative to the working folder. This processor keeps
		// running, so its state is polled with await instead of using run.
		Thread thread = start(cpu, Path.of("res/default.bios"), 65536);
		// the BIOS is waiting once the key handler's cursor is set
		await(() -> cpu[0] != null && cpu[0].getRegisterWithMode(3, ProcessorMode.FIQ).getValue() == 10);

		// As GLComplex.keyPressed hands a key to the console
		cpu[0].getRegisterWithMode(1, ProcessorMode.FIQ).setValue(30 << 8 | 'a');
		// The await that follows needs the handler to have moved the FIQ cursor from 10 to 20 and
		// the processor to be back in SUP.
		cpu[0].queueIntrupt(1);
		await(() -> cpu[0].getRegisterWithMode(3, ProcessorMode.FIQ).getValue() == 20 && cpu[0].getMode() == ProcessorMode.SUP);
		assertEquals('a', cpu[0].memory[1024], "the key handler stored the typed character");

		// 27, the ASCII Escape, goes in the low byte, as 'a' did above.
		cpu[0].getRegisterWithMode(1, ProcessorMode.FIQ).setValue(1 << 8 | 27);
		cpu[0].queueIntrupt(1);
		// The thread ends only when execute returns, so a join that times out fails the assertion
		// below.
		thread.join(10000);
		assertFalse(thread.isAlive(), "Escape halts the console");
	}

	/**
	 * Polls every 10 ms and fails once 10 s have passed, reading processor state from this thread
	 * while the processor's thread changes it.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}

	@Test
	public void disassembledBinaryAssemblesToTheSameWords() throws Exception {
		// FOO is no instruction, yet the assembler still gives it a word, so the labels after it
		// keep their addresses.
		Path binary = assemble(dir, "code", String.join("\n",
				":TOP:",
				"MOV R1, #-5",
				"FOO R1",
				"ADD R2, R1, R3",
				"CMP R2, #0",
				"BNE :TOP:",
				"BL_GT :TOP:",
				"STR R4, R5, #-8",
				"SWP R1, R2, R3",
				"DSTR R1, R2, R3, #9",
				"DLDR R1, R2, R3, R4",
				"MVX R3, R0, #4",
				"TEXT R0, R1, R2",
				"RECT R1, R2, R3, R4",
				"SVC #3",
				"BX R14, #2",
				"HLT"));
		Path text = dir.resolve("code.txt");
		// The text is moved to an .asm name and reassembled; equal bytes show that each word
		// disassembles to text that encodes the same word.
		ZeroDayExploit.main(new String[] {"--disassemble", binary.toString(), text.toString()});
		Files.move(text, dir.resolve("again.asm"));
		ZeroDayExploit.main(new String[] {"--assemble", dir.resolve("again.asm").toString(), dir.resolve("again.bin").toString()});

		// Sixteen instructions, the label taking no space, at 4 bytes each make 64.
		assertEquals(16 * 4, Files.size(binary), "the unknown FOO keeps the word the labels count on");
		assertArrayEquals(Files.readAllBytes(binary), Files.readAllBytes(dir.resolve("again.bin")));

		// data among the code, such as the default BIOS's greeting, is passed over
		ZeroDayExploit.main(new String[] {"--disassemble", "res/default.bios", dir.resolve("bios.txt").toString()});
		// Disassembling the default BIOS must pass over its data and still end on its last
		// instruction.
		assertTrue(Files.readString(dir.resolve("bios.txt")).trim().endsWith("BX R14, #2"));
	}

	@Test
	public void includedFilesKeepTheLabelsAfterThem() throws Exception {
		// An all-black 3 by 2 BMP, included as 26 bytes: 8 header bytes plus 3 per pixel, as the
		// raw-bitmap test also shows.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "bmp", dir.resolve("pic.bmp").toFile());
		// sub.asm includes the same bitmap after its own instruction, so the includes nest one
		// level.
		Files.writeString(dir.resolve("sub.asm"), "MOV R1, #1\n# " + dir.resolve("pic.bmp") + " #");
		Path binary = assemble(dir, "main", String.join("\n",
				"MOV R0, #5",
				"# " + dir.resolve("pic.bmp") + " #",
				"# sub.asm #",
				":AFTER:",
				"MOV R2, #2",
				"B :AFTER:"));
		// These bytes match B :AFTER: only if the label resolves 4 bytes back from the branch at
		// offset 68.
		byte[] tail = Files.readAllBytes(assemble(dir, "tail", "MOV R2, #2\nB -4"));

		// 4 bytes, the 26-byte bitmap padded to 28, the included 4 + 28 bytes, then the label at 64
		byte[] code = Files.readAllBytes(binary);
		// 4 + 28 + 4 + 28 = 64 bytes come before :AFTER:, and MOV plus B bring the total to 72.
		assertEquals(72, code.length);
		assertArrayEquals(tail, Arrays.copyOfRange(code, 64, 72));
	}

	@Test
	public void buildsABinaryImageFromAListFile() throws Exception {
		// part.asm is assembled only to learn HLT's 4 bytes for the expected image.
		assemble(dir, "part", "HLT");
		Files.write(dir.resolve("raw.dat"), new byte[] {9, 8, 7});
		// an .asm in the working folder, which includes part.asm
		Path listed = Path.of("listed-part.asm");
		// The include names part.asm relative to the working folder, the folder listed-part.asm
		// itself sits in.
		Files.writeString(listed, "# " + Path.of("").toAbsolutePath().relativize(dir.resolve("part.asm")) + " #");
		// $ 4 gives 4 zero bytes and 0x CA FE gives two literal bytes; the .asm entry is assembled
		// and raw.dat is copied as it is, each in turn.
		Files.writeString(dir.resolve("image.lst"), String.join("\n", "$ 4", "0x CA FE", listed.toString(), "raw.dat"));

		try {
			ZeroDayExploit.main(new String[] {"--binary", dir.resolve("image.lst").toString(), dir.resolve("image.bin").toString()});
		} finally {
			// Deleted even when the build throws, so nothing is left in the working folder.
			Files.delete(listed);
		}

		byte[] hlt = Files.readAllBytes(dir.resolve("part.bin"));
		assertArrayEquals(new byte[] {0, 0, 0, 0, (byte) 0xCA, (byte) 0xFE, hlt[0], hlt[1], hlt[2], hlt[3], 9, 8, 7}, Files.readAllBytes(dir.resolve("image.bin")));
	}

	@Test
	public void imageBecomesARawBitmapAndComesBack() throws Exception {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xFF0000);
		image.setRGB(2, 1, 0x00FF80);
		ImageIO.write(image, "png", dir.resolve("in.png").toFile());

		// --bitmap turns the PNG into the raw form, and --image turns that back into a PNG.
		ZeroDayExploit.main(new String[] {"--bitmap", dir.resolve("in.png").toString(), dir.resolve("in.raw").toString()});
		ZeroDayExploit.main(new String[] {"--image", dir.resolve("in.raw").toString(), dir.resolve("out.png").toString()});

		byte[] raw = Files.readAllBytes(dir.resolve("in.raw"));
		// 8 header bytes plus 3 bytes for each of the 6 pixels.
		assertEquals(8 + 3 * 6, raw.length);
		// Width 3 and height 2 come as four-byte big-endian ints, then pixel (0,0) as red FF 00
		// 00.
		assertArrayEquals(new byte[] {0, 0, 0, 3, 0, 0, 0, 2, (byte) 0xFF, 0, 0}, Arrays.copyOf(raw, 11), "width, height, then red, green, blue");
		BufferedImage back = ImageIO.read(dir.resolve("out.png").toFile());
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 2; y++)
				assertEquals(image.getRGB(x, y), back.getRGB(x, y));
		assertTrue(back.getWidth() == 3 && back.getHeight() == 2);
	}
}
