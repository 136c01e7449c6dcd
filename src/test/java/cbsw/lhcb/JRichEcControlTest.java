/*
 * Runs the JRichEcControl window end to end and checks what it sends to the front-end proxy by
 * reading the proxy's log file, named by FEB_PROXY_LOG, and the logbook file, named by ELOG_FILE.
 * setUp clears preferences, leaves one cell holding the two DNA values A and B, and points the
 * save destination at an emptied runs folder. start() notes how long the proxy log already is,
 * launches main and finds the frame; newLines() then returns only lines appended since the last
 * call, split into code, payload, sequence and hex body. Tests click buttons and menus, then
 * decode configuration bodies byte by byte with at() and config(); in these assertions code "4" is
 * the setup line, "1" a board configuration, "2" a run start and "3" the stop.
 */
package cbsw.lhcb;

import static cbsw.TestStand.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JRichEcControlTest {
	/**
	 * Both environment variables must be set: a missing one gives new File(null), which throws a
	 * NullPointerException when the class loads.
	 */
	static final File PROXY_LOG = new File(System.getenv("FEB_PROXY_LOG"));
	static final File ELOG = new File(System.getenv("ELOG_FILE"));
	/**
	 * Configuration bodies carry the DNA bytes little-endian, so board A's body starts with 0x3d
	 * and board B's with 0x22; config() selects a board by that byte.
	 */
	static final String A = "0a1b 2c3d", B = "1111 2222";
	Preferences prefs = Preferences.userRoot().node("cbsw/lhcb/JRichEcControl");
	/**
	 * Tests that expect a logbook entry set the "autolog" key of this node to true before
	 * starting.
	 */
	Preferences autolog = Preferences.userRoot().node("RICHTB");
	File folder = new File(DEPP_DIR.toFile(), "runs");
	JFrame frame;
	JRichEcControl ec;
	/**
	 * Count of proxy log lines already consumed; start() sets it and newLines() advances it.
	 */
	int logLines;

	@Before
	public void setUp() throws Exception {
		clearPrefs();
		board("Chimaera2", true);
		// Removing the logbook file means elog() sees only entries written during this test.
		ELOG.delete();
		folder.mkdirs();
		// Only files directly in the runs folder are deleted, so the size checks on saved
		// preference files see this run's files alone.
		for (File f : folder.listFiles()) f.delete();
		Preferences cells = Preferences.userRoot().node("RICH/EC");
		// Cells added by other tests, such as cell9, are dropped so each run configures exactly
		// the two boards of cell0.
		for (String name : cells.childrenNames()) if (!name.equals("cell0")) cells.node(name).removeNode();
		Preferences cell = cells.node("cell0");
		cell.put("db0.dna", A);
		cell.put("db1.dna", B);
		cell.put("preferences", "fe0");
		// The trailing slash matters: the setup line is expected to hold folder + "/feb-...".
		prefs.put("runtime.saveFileDestination", folder + "/");
	}

	@After
	public void tearDown() throws Exception {
		closeWindows();
	}

	void start() throws Exception {
		// Taking the size before main runs means any line written during launch counts as new.
		logLines = proxyLog().size();
		JRichEcControl.main(new String[0]);
		// The title carries the stored front-end type, default CLARO, so a test that stores MAROC3
		// before start() finds the frame under the matching title.
		frame = (JFrame) window("JRichEcControl - " + prefs.get("runtime.feb-type", "CLARO"));
		ec = find(frame, JRichEcControl.class);
	}

	static List<String> proxyLog() throws Exception {
		// A missing log reads as an empty list, so the first start() sees zero lines.
		return PROXY_LOG.exists() ? Files.readAllLines(PROXY_LOG.toPath()) : new ArrayList<String>();
	}

	/** The proxy log lines since the last call, as [code, payload, sequence, body]. */
	List<String[]> newLines() throws Exception {
		List<String> all = proxyLog();
		List<String[]> lines = new ArrayList<String[]>();
		// The appended space guarantees a fourth field even on a three-field line; it also leaves
		// a trailing space on the body, which is why callers trim() it. Example: "1 0 5 3d2c"
		// gives body "3d2c ".
		for (String l : all.subList(logLines, all.size())) lines.add((l + " ").split(" ", 4));
		logLines = all.size();
		return lines;
	}

	static int codes(List<String[]> lines, String code) {
		int n = 0;
		for (String[] l : lines) if (l[0].equals(code)) n++;
		return n;
	}

	/** Byte i of a configuration body in hex. */
	static int at(String[] line, int i) {
		// Two hex characters per byte, so byte 4 is characters 8 and 9; a body shorter than that
		// throws.
		return Integer.parseInt(line[3].substring(2 * i, 2 * i + 2), 16);
	}

	/** The configuration line of the board whose DNA bytes start with dna0 (byte 0 of the body). */
	static String[] config(List<String[]> lines, int dna0) {
		// Returns the first configuration line whose first body byte matches, or null when no
		// board matches.
		for (String[] l : lines) if (l[0].equals("1") && at(l, 0) == dna0) return l;
		return null;
	}

	String elog() throws Exception {
		return ELOG.exists() ? new String(Files.readAllBytes(ELOG.toPath())) : "";
	}

	@Test
	public void startWithoutRecordingSetsUpAndConfiguresEachBoard() throws Exception {
		start();
		type(field(ec, "latency"), "20", false);
		button(ec, "Start").doClick();
		List<String[]> lines = newLines();
		// One setup line followed by one configuration per board, two boards in cell0.
		assertEquals(3, lines.size());
		assertEquals("4", lines.get(0)[0]);
		String setup = lines.get(0)[3].trim();
		// The recording file name uses the first board's DNA without its space and a six-digit run
		// counter.
		assertTrue(setup, setup.contains("00:00:00:00:00:00|0.0.0.0|" + folder + "/feb-0a1b2c3d-%06d.mdf|"));
		assertTrue(setup, setup.endsWith("|--|--|"));
		String[] a = config(lines, 0x3d);
		// Reassembling bytes 0 to 3 little-endian gives back the DNA 0x0a1b2c3d of value A.
		assertEquals(0x0a1b2c3d, at(a, 0) | at(a, 1) << 8 | at(a, 2) << 16 | at(a, 3) << 24);
		// 388 bytes, the same message size RegisterImageTest builds, is 776 hex characters.
		assertEquals(388 * 2, a[3].trim().length());
		// The FEB image starts at offset 4 of the body, and latency is its byte 38.
		assertEquals(20, at(a, 4 + 38));
		// The stop test expects 0x13 at this same byte once a run ends.
		assertEquals(0x76, at(a, 4 + 60));
		assertNotNull(config(lines, 0x22));
		// Without recording no run-start line is sent, yet the run number still moves to 1.
		assertEquals(0, codes(lines, "2"));
		assertEquals(1, prefs.getInt("runtime.runNumber", 0));
	}

	@Test
	public void startWhileRecordingNeedsACommentAndStartsARun() throws Exception {
		autolog.putBoolean("autolog", true);
		start();
		button(ec, "Recording").doClick();
		// A cancelled dialog (null) and an empty comment both leave the run unstarted: only the
		// setup line goes out and the run number stays 1.
		answer(null, () -> button(ec, "Start").doClick());
		answer("", () -> button(ec, "Start").doClick());
		List<String[]> lines = newLines();
		assertEquals(2, codes(lines, "4"));
		assertEquals(0, codes(lines, "1") + codes(lines, "2"));
		assertEquals(1, prefs.getInt("runtime.runNumber", 0));

		answer("beam on", () -> button(ec, "Start").doClick());
		lines = newLines();
		assertEquals(2, prefs.getInt("runtime.runNumber", 0));
		// The run-start line's payload is the new run number.
		assertEquals("2", lines.get(1)[0]);
		assertEquals("2", lines.get(1)[1]);
		assertEquals(2, codes(lines, "1"));
		// Each recorded run stores three preference snapshots named with its six-digit run number.
		for (String name : new String[] { "prefs_000002.xml", "FEprefs_000002.xml", "DBprefs_000002.xml" })
			assertTrue(name, new File(folder, name).length() > 0);
		String entry = elog();
		assertTrue(entry, entry.contains("Subject=New run started: Run 2"));
		assertTrue(entry, entry.contains("text: beam on"));
	}

	@Test
	public void stopResetsEachBoardAndLogsTheCounters() throws Exception {
		// With triggerPanel stored, start() also opens the JRichTBTrigger window, which the
		// counters logbook entry needs.
		prefs.putBoolean("runtime.triggerPanel", true);
		prefs.putBoolean("runtime.recording", true);
		autolog.putBoolean("autolog", true);
		start();
		window("JRichTBTrigger");
		answer("run", () -> button(ec, "Start").doClick());
		// Discards the run's start lines so only the stop sequence remains.
		newLines();
		button(ec, "Stop").doClick();
		List<String[]> lines = newLines();
		assertEquals("4", lines.get(0)[0]);
		assertEquals(2, codes(lines, "1"));
		// Order on stop: setup, both configurations, then the stop line at index 3.
		assertEquals("3", lines.get(3)[0]);
		// DAQ reset on, gate off.
		assertEquals(0x13, at(config(lines, 0x3d), 4 + 60));
		// The counters entry is written some time after Stop returns, so the test polls for up to
		// five seconds.
		waitFor(() -> { try { return elog().contains("Subject=End of run counters"); } catch (Exception e) { return false; } }, 5000);
		String entry = elog();
		for (char c = 'A'; c <= 'F'; c++)
			assertTrue(entry, entry.contains("<tr><td>Counter " + c + "</td>"));
	}

	/**
	 * Stores the scan range and a 50-event limit, launches, opens the scans window, clicks the
	 * given scan button and waits up to ten seconds for the scan thread ec.dth to end.
	 */
	void runScan(String button, int begin, int end, int step) throws Exception {
		prefs.putInt("scan.begin", begin);
		prefs.putInt("scan.end", end);
		prefs.putInt("scan.step", step);
		prefs.putInt("scan.maxEvents", 50);
		start();
		menuItem(frame.getJMenuBar(), "Threshold/Testpulse scan...").doClick();
		button(window("Threshold/Testpulse scans"), button).doClick();
		waitFor(() -> !ec.dth.isAlive(), 10000);
	}

	@Test
	public void thresholdScanConfiguresEachBoardPerStep() throws Exception {
		// Begin 0, end 4, step 2 gives the three steps 0, 2 and 4.
		runScan("Threshold scan", 0, 4, 2);
		List<String[]> lines = newLines();
		// A whole scan sends a single setup line, then a pair of configurations per step, and ends
		// with a stop line.
		assertEquals(1, codes(lines, "4"));
		assertEquals("3", lines.get(lines.size() - 1)[0]);
		for (int step = 0; step < 3; step++) {
			List<String[]> pair = lines.subList(1 + 2 * step, 3 + 2 * step);
			// The last board of each step carries the event limit.
			assertEquals(Arrays.asList("0", "50"), Arrays.asList(pair.get(0)[1], pair.get(1)[1]));
			for (String[] l : pair) {
				// FEB byte 54 holds the step value; each of the 16 CLARO ASIC images at 132 + 16 *
				// asic holds it in the low six bits of byte 7.
				assertEquals(2 * step, at(l, 4 + 54));
				for (int asic = 0; asic < 16; asic++)
					assertEquals(2 * step, at(l, 132 + 16 * asic + 7) & 0x3f);
			}
		}
	}

	@Test
	public void marocThresholdAndTestPulseScans() throws Exception {
		prefs.put("runtime.feb-type", "MAROC3");
		// Begin 10, end 6, step -4 gives the two steps 10 and 6.
		runScan("Threshold scan", 10, 6, -4);
		List<String[]> lines = newLines();
		// Two steps of two boards, then endRun configures both again.
		assertEquals(6, codes(lines, "1"));
		// Index 0 is the setup line, 1 and 2 are step 10, 3 and 4 step 6, so index 4 is the second
		// board of the last step.
		String[] last = lines.get(4);
		// MAROC DAC 0: bits 39-48 of each ASIC image.
		int dac = (at(last, 132 + 4) >> 7 | at(last, 132 + 5) << 1 | at(last, 132 + 6) << 9) & 0x3ff;
		assertEquals(6, dac);

		// Steps 0, 1 and 2 on two boards, plus the two end-of-run configurations, make 8; index 6
		// is the second board of step 2, whose FEB byte 48 holds 2.
		runScan("Test pulse scan", 0, 2, 1);
		lines = newLines();
		assertEquals(8, codes(lines, "1"));
		assertEquals(2, at(lines.get(6), 4 + 48));
	}

	@Test(timeout = 60000)
	public void aNewScanIsRefusedWhileOneRunsAndInterruptStopsIt() throws Exception {
		// An end of 100000 with step 1 keeps the scan thread alive while the test pokes at it; the
		// 60-second timeout bounds the test if Interrupt has no effect.
		prefs.putInt("scan.end", 100000);
		prefs.putInt("scan.step", 1);
		start();
		menuItem(frame.getJMenuBar(), "Threshold/Testpulse scan...").doClick();
		Window scans = window("Threshold/Testpulse scans");
		button(scans, "Threshold scan").doClick();
		Thread scan = ec.dth;
		// A second scan request is only reported as ignored, and ec.dth still refers to the first
		// scan's thread.
		assertTrue(stdout(() -> button(scans, "Test pulse scan").doClick()).contains("ignored"));
		assertSame(scan, ec.dth);
		assertTrue(stdout(() -> button(ec, "Stop").doClick()).contains("No action taken"));
		button(scans, "Interrupt").doClick();
		// Checked straight after the click with no waiting, so Interrupt must have ended the
		// thread by the time it returns.
		assertFalse(ec.dth.isAlive());
		// The next run reaches the proxy again.
		newLines();
		button(ec, "Start").doClick();
		List<String[]> lines = newLines();
		assertEquals(3, lines.size());
		assertEquals("4", lines.get(0)[0]);
	}

	@Test
	public void aProxyThatClosesItsOutputDoesNotHangARun() throws Exception {
		File proxy = new File(DEPP_DIR.toFile(), "closed-proxy");
		// The script closes its standard output and then swallows its input, so the control never
		// gets a reply.
		Files.write(proxy.toPath(), Arrays.asList("#!/bin/sh", "exec >&-", "exec cat >/dev/null"));
		proxy.setExecutable(true);
		prefs.put("proxy.path", proxy.getPath());
		start();
		Thread run = new Thread(() -> button(ec, "Start").doClick());
		run.start();
		// Start runs off the test thread so the test can give up after five seconds instead of
		// blocking.
		run.join(5000);
		assertFalse(run.isAlive());
	}

	@Test
	public void configuratorAddsACellForTheNextStart() throws Exception {
		start();
		menuItem(frame.getJMenuBar(), "Configurator").doClick();
		JFrame conf = (JFrame) window("Configurator");
		assertEquals(A, field(conf, "db0.dna").getText());
		answer("cell9", () -> menuItem(conf.getJMenuBar(), "Add cell...").doClick());
		find(conf, cbsw.gui.GuiJPanel.class, p -> p.getBorder() != null
				&& "cell9".equals(((javax.swing.border.TitledBorder) p.getBorder()).getTitle()));
		JRichEcConfigurator editor = find(conf, JRichEcConfigurator.class);
		// Typing the DNA is stored at once under the new cell's node, before any Start.
		type(field((java.awt.Container) editor.getComponent(1), "db1.dna"), "abcd ef01", false);
		assertEquals("abcd ef01", Preferences.userRoot().node("RICH/EC/cell9").get("db1.dna", null));
		button(ec, "Start").doClick();
		List<String[]> lines = newLines();
		// cell9 has only db1 set, so three boards are configured; "abcd ef01" puts 0x01 first in
		// the body.
		assertEquals(3, codes(lines, "1"));
		assertNotNull(config(lines, 0x01));
	}

	@Test
	public void settingsWindowsReachTheNextConfiguration() throws Exception {
		start();
		menuItem(frame.getJMenuBar(), "Expert DAQ...").doClick();
		Window daq = window("DAQ expert settings");
		type(field(daq, "net.mac.0"), "1a", false);
		type(field(daq, "net.ip.protocol"), "17", false);
		// DAQ expert fields are stored in the shared RICH/PC node, not in this control's node.
		assertEquals("1a", Preferences.userRoot().node("RICH/PC").get("net.mac.0", null));
		button(daq, "Dismiss").doClick();
		assertFalse(daq.isVisible());

		menuItem(frame.getJMenuBar(), "DB pulser...").doClick();
		Window pulser = window("DB pulser settings");
		type(field(pulser, "pulseCount"), "1000", false);
		type(field(pulser, "pulseDelay"), "7", false);
		assertEquals(1000, prefs.getInt("runtime.pulseCount", 0));

		button(ec, "Start").doClick();
		String[] a = config(newLines(), 0x3d);
		// FEB byte 0 takes MAC byte 0, byte 20 the IP protocol, bytes 32 and 33 the pulse count
		// little-endian (1000 = 0xe8, 0x03), byte 36 the pulse delay.
		assertEquals(0x1a, at(a, 4));
		assertEquals(17, at(a, 4 + 20));
		assertEquals(1000, at(a, 4 + 32) | at(a, 4 + 33) << 8);
		assertEquals(7, at(a, 4 + 36));
	}

	@Test
	public void febTypeChoosesTheFrontEndImages() throws Exception {
		start();
		menuItem(frame.getJMenuBar(), "MAROC3").doClick();
		assertEquals("MAROC3", prefs.get("runtime.feb-type", null));
		button(ec, "Start").doClick();
		// The MAROC branch of the FEB image sets the hold delay (default 127).
		assertEquals(127, at(config(newLines(), 0x3d), 4 + 53));
		// Launching again picks up the stored MAROC3, so the frame is found under the title
		// "JRichEcControl - MAROC3".
		start();
		menuItem(frame.getJMenuBar(), "CLARO").doClick();
		assertEquals("CLARO", prefs.get("runtime.feb-type", null));
	}

	@Test
	public void proxyMenuSetsPathAndPbwFifo() throws Exception {
		File otherLog = new File(DEPP_DIR.toFile(), "other-proxy.log");
		otherLog.delete();
		File proxy = new File(DEPP_DIR.toFile(), "other-proxy");
		// The wrapper sends its proxy log to otherLog, so only lines from the proxy chosen through
		// the menu land there.
		Files.write(proxy.toPath(), Arrays.asList("#!/bin/sh", "FEB_PROXY_LOG=" + otherLog + " exec feb-proxy \"$@\""));
		proxy.setExecutable(true);
		start();
		// A relative path is refused and leaves proxy.path unset; the absolute path that follows
		// is stored.
		answer("relative/proxy", () -> menuItem(frame.getJMenuBar(), "Proxy path...").doClick());
		assertNull(prefs.get("proxy.path", null));
		answer(proxy.getPath(), () -> menuItem(frame.getJMenuBar(), "Proxy path...").doClick());
		assertEquals(proxy.getPath(), prefs.get("proxy.path", null));

		menuItem(frame.getJMenuBar(), "PBW Enable").doClick();
		// As with the proxy path, the relative "fifo" is refused before the absolute path is
		// accepted.
		answer("fifo", () -> menuItem(frame.getJMenuBar(), "PBW FIFO path...").doClick());
		answer("/tmp/pbw-fifo", () -> menuItem(frame.getJMenuBar(), "PBW FIFO path...").doClick());
		// A fresh launch makes the run use the newly stored proxy and FIFO path.
		start();
		button(ec, "Start").doClick();
		String setup = Files.readAllLines(otherLog.toPath()).get(0);
		assertTrue(setup, setup.endsWith("|--|/tmp/pbw-fifo|--|"));
	}

	@Test
	public void triggerPanelOpensAtTheNextStart() throws Exception {
		start();
		menuItem(frame.getJMenuBar(), "Enable").doClick();
		// The setting is only stored; the trigger window appears once the control is launched
		// again.
		assertTrue(prefs.getBoolean("runtime.triggerPanel", false));
		// Until then runs go on without the panel's counters.
		button(ec, "Start").doClick();
		button(ec, "Stop").doClick();
		assertEquals(1, codes(newLines(), "3"));
		start();
		assertTrue(window("JRichTBTrigger").isShowing());
	}

	@Test
	public void importAndExit() throws Exception {
		File xml = new File(DEPP_DIR.toFile(), "ec.xml");
		prefs.putInt("scan.step", 5);
		try (FileOutputStream out = new FileOutputStream(xml)) {
			// The exported file holds scan.step 5, which is then removed so only the import can
			// bring it back.
			prefs.exportNode(out);
		}
		prefs.remove("scan.step");
		start();
		choose(xml, () -> menuItem(frame.getJMenuBar(), "Import...").doClick());
		assertEquals(5, prefs.getInt("scan.step", 0));
		// Exit is expected to end the program with status 0.
		assertEquals(0, exitStatus(() -> menuItem(frame.getJMenuBar(), "Exit").doClick()));
	}
}
