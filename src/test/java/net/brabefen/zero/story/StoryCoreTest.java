/*
 * Runs a story script through StoryCore.beginStory on a thread of its own, with a registered
 * player Processor and two servers that ADD_SRV starts from properties files. It then checks the
 * variables, fields, log, disks, plugin file, network data and ended servers the script leaves,
 * and the save file it writes. Server BIOS images come from ProcessorTest.assemble. A second test
 * plays and stops music through the story script instructions directly.
 */
package net.brabefen.zero.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.brabefen.zero.engine.Instructions;
import net.brabefen.zero.engine.Processor;
import net.brabefen.zero.engine.ProcessorTest;
import net.brabefen.zero.network.NetworkCore;
import net.brabefen.zero.tools.FileUtil;
import net.brabefen.zero.tools.TimeUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.newdawn.slick.openal.SoundStore;

/**
 * Story scripts run through StoryCore, with the player's processor and servers beside them.
 */
public class StoryCoreTest {

	@TempDir
	Path dir;

	/**
	 * Writes a server's properties file for ADD_SRV and returns its path.
	 */
	private String server(String name, String ip, String program) throws IOException {
		// The BIOS is assembled into the test folder; the quoted path returned is the form ADD_SRV
		// takes in the script.
		Path bios = ProcessorTest.assemble(dir, name, program);
		Files.writeString(dir.resolve(name + ".properties"), String.join("\n", "name=" + name, "ip=" + ip, "bios=" + bios, "mem=65536", "disks=" + dir.resolve(name + ".disk")));
		return "\"" + dir.resolve(name + ".properties") + "\"";
	}

	/**
	 * The story is halted at the end: that would stop every processor run after it.
	 */
	@AfterEach
	void clearStory() {
		StoryCore.clear();
		Processor.setPlayer(null);
	}

	@Test
	public void runsAScriptWithServersEventsAndFieldsThenSaves() throws Exception {
		NetworkCore.setAddress(NetworkCore.getAddress("0.0.0.1"));
		// An empty BIOS: the player is never executed here and only holds disks and receives
		// network data.
		Processor player = new Processor(Files.createFile(dir.resolve("player.bios")).toString(), 65536, dir.resolve("player.disk").toString());
		Processor.setPlayer(player);
		// The mailer sends the five bytes of "hello" once and halts; those bytes show up in the
		// player's buffer after the mail.
		String mailer = server("mailer", "0.0.0.2", String.join("\n", "MOV R0, #1", "MOV R1, #64", "MOV R2, #5", "SND R0, R1, R2", "HLT", "$ 16 $", "\"hello\""));
		// The idler loops forever, so it stops only when RM_SRV removes it.
		String idler = server("idler", "0.0.0.3", String.join("\n", ":WAIT:", "B :WAIT:"));
		// A plugin zip with one entry, which FileUtil.getFile later finds in the plugin pool,
		// since no plain file or .bin path has that name.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("plugin.zip")))) {
			zip.putNextEntry(new ZipEntry("plugin-note.txt"));
			zip.write("from the plugin".getBytes());
		}

		// Taking m from 0: +12=12, -2=10, *3=30, /4=7, mod 4=3, |8=11, &9=9, ^1=8, <<2=32. NAND 48
		// gives ~(32&48)=-33, ASR 1 gives -17, LSR 28 gives 15, NOR 16 gives ~31=-32, and NOT
		// gives 31. x is 5*3=15, so IF c1 to c6 each hold and skip their "wrong" line, while c7
		// fails.
		List<String> script = new ArrayList<>(Arrays.asList(
				"// a story of the test",
				"SET_LOG \"" + dir.resolve("story.log") + "\"",
				"SET_VAR \"x\", 5",
				"DO_MATH \"MUL\", \"x\", 3",
				"SET_VAR \"copy\", \"x\"",
				"DO_MATH \"ADD\", \"m\", 12", "DO_MATH \"SUB\", \"m\", 2", "DO_MATH \"MUL\", \"m\", 3", "DO_MATH \"DIV\", \"m\", 4",
				"DO_MATH \"MOD\", \"m\", 4", "DO_MATH \"OR\", \"m\", 8", "DO_MATH \"AND\", \"m\", 9", "DO_MATH \"XOR\", \"m\", 1",
				"DO_MATH \"LSL\", \"m\", 2", "DO_MATH \"NAND\", \"m\", 48", "DO_MATH \"ASR\", \"m\", 1", "DO_MATH \"LSR\", \"m\", 28",
				"DO_MATH \"NOR\", \"m\", 16", "DO_MATH \"NOT\", \"m\", 0",
				"IF \"#x > 14\", \"c1\"", "DO_MATH \"ADD\", \"wrong\", 1", ":c1",
				"IF \"14 < #x\", \"c2\"", "DO_MATH \"ADD\", \"wrong\", 1", ":c2",
				"IF \"#x == 15\", \"c3\"", "DO_MATH \"ADD\", \"wrong\", 1", ":c3",
				"IF \"#x >= 15\", \"c4\"", "DO_MATH \"ADD\", \"wrong\", 1", ":c4",
				"IF \"#x <= 15\", \"c5\"", "DO_MATH \"ADD\", \"wrong\", 1", ":c5",
				"IF \"#x != 16\", \"c6\"", "DO_MATH \"ADD\", \"wrong\", 1", ":c6",
				"IF \"#x < 15\", \"c7\"", "SET_VAR \"reached\", 1", ":c7",
				"GOTO \"label\"", "DO_MATH \"ADD\", \"wrong\", 1", ":label",
				"GOTO \"#line\"", "DO_MATH \"ADD\", \"wrong\", 1",
				"GOTO LINE", "DO_MATH \"ADD\", \"wrong\", 1",
				"SET_FIELD \"score\", \"x\"",
				"SET_FIELD \"gone\", 1",
				"RM_FIELD \"gone\"",
				"GET_FIELD \"score\", \"fetched\"",
				"DO_LOG \"x is #x\"",
				"SND_MAIL \"mail #x\"",
				"ADD_DISK " + dir.resolve("a.disk"),
				"ADD_DISK " + dir.resolve("b.disk"),
				"RM_DISK 0",
				"ADD_PLUGIN \"" + dir.resolve("plugin.zip") + "\"",
				"CL_EVENT 9, 30, 2100, 1, 0, \"dated\"",
				"SET_DATE \"YEAR\", 2100",
				"GET_DATE \"YEAR\", \"year\"",
				"SUS",
				":dated",
				"ADD_SRV " + mailer,
				"HK_EVENT \"mailer\", \"mailed\"",
				"SUS",
				":mailed",
				"ADD_SRV " + idler,
				"SLEEP 500",
				"RM_SRV \"idler\"",
				"HK_EVENT \"idler\", \"idled\"",
				"SUS",
				":idled",
				"HLT"));
		// the line GOTO "#line" jumps to, and the one GOTO with a number jumps to
		script.add(script.indexOf("GOTO \"#line\"") + 2, ":byvariable");
		script.add(script.indexOf("GOTO LINE") + 2, ":bynumber");
		// indexOf is read before the insertion at 1 shifts every later line down one, hence the
		// +1; the value is the label's 0-based position in the final script.
		script.add(1, "SET_VAR \"line\", " + (script.indexOf(":byvariable") + 1));
		// Read after that insertion, so this GOTO also gets its label's 0-based position.
		script.set(script.indexOf("GOTO LINE"), "GOTO " + script.indexOf(":bynumber"));
		Files.createDirectories(dir.resolve("story"));
		Files.write(dir.resolve("story/script"), script);

		Properties save = new Properties();
		save.setProperty("story", dir.resolve("story.bin").toString());
		// Cleared before starting as well as after, so this run does not inherit story state.
		StoryCore.clear();
		// 10:00 is past the event's 9:30, though its minute is not
		TimeUtil.initTime("1|0|2026|10|0|0");
		// The story runs on its own thread so join can bound it at 30 s, and the assertion reports
		// a story that never reached HLT.
		Thread story = new Thread(() -> StoryCore.beginStory(save, dir.resolve("test.sav").toString()), "STORY");
		story.start();
		story.join(30000);
		assertFalse(story.isAlive(), "the story did not halt");

		assertEquals(15, StoryCore.getVar("x"));
		assertEquals(15, StoryCore.getVar("copy"));
		assertEquals(31, StoryCore.getVar("m"), "every DO_MATH operator in turn");
		assertEquals(0, StoryCore.getVar("wrong"), "every IF that holds and every GOTO jumped");
		assertEquals(1, StoryCore.getVar("reached"), "an IF that fails does not jump");
		assertEquals(15, StoryCore.getVar("fetched"));
		assertEquals(2100, StoryCore.getVar("year"));
		assertTrue(Files.readString(dir.resolve("story.log")).contains("x is 15"));
		// player.disk plus a.disk and b.disk, less the one RM_DISK 0 removed.
		assertEquals(2, player.disks.size());
		assertEquals("from the plugin", new String(FileUtil.getFile("plugin-note.txt").readAllBytes()));
		// bufferLength covers all waiting bytes: "mail 15" from SND_MAIL with #x replaced, then
		// the mailer's "hello".
		assertEquals("mail 15hello", new String(player.popNetwork(player.bufferLength())), "the mail, then the server's message");
		assertTrue(Event.GoalEvent.hasEnded.contains("idler"));

		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(dir.resolve("test.sav").toFile())) {
			saved.load(in);
		}
		// SET_FIELD stored x's value 15 under score, and RM_FIELD kept "gone" out of the save.
		assertEquals("15", saved.getProperty("score"));
		assertFalse(saved.containsKey("gone"));
		// SET_DATE changed only the year; the fifth field may have moved on while the story ran,
		// hence \d+.
		assertTrue(saved.getProperty("time").matches("1\\|0\\|2100\\|10\\|\\d+\\|0"), saved.getProperty("time"));
	}

	@Test
	public void musicPlaysAndStops() {
		SoundStore.get().init();
		// The path is passed with its quotes, as a script line's argument is.
		Instructions.StoryScripts.MUS_PLAY("\"res.bin/music.wav\"");
		assertTrue(SoundStore.get().isMusicPlaying());
		Instructions.StoryScripts.MUS_STOP("\"res.bin/music.wav\"");
		assertFalse(SoundStore.get().isMusicPlaying());
	}
}
