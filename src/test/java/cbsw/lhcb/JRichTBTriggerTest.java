/*
 * Runs the JRichTBTrigger window against the board that setUp registers as "Chimaera2" and checks
 * its settings through peek and poke on address space 0, plus the separate counters window. Tests
 * either store preferences before start() to check what is written at launch, or click and type in
 * the controls and check the resulting bytes and stored preferences.
 */
package cbsw.lhcb;

import static cbsw.TestStand.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cbsw.gui.CellArray;
import cbsw.instrument.adept.JniAdeptDepp;

public class JRichTBTriggerTest {
	static final File ELOG = new File(System.getenv("ELOG_FILE"));
	Preferences prefs = Preferences.userRoot().node("cbsw/lhcb/JRichTBTrigger");
	JRichTBTrigger trigger;
	JFrame counters;

	@Before
	public void setUp() throws Exception {
		clearPrefs();
		board("Chimaera2", true);
		ELOG.delete();
	}

	@After
	public void tearDown() throws Exception {
		closeWindows();
	}

	void start() throws Exception {
		JRichTBTrigger.main(new String[0]);
		trigger = (JRichTBTrigger) window("JRichTBTrigger");
		counters = (JFrame) window("JRichTbTrigger Counters");
	}

	int word(int w) throws Exception {
		// A 16-bit little-endian register: word(6) combines byte 6 with byte 7 shifted up 8 bits.
		return peek("Chimaera2", 0, w) | peek("Chimaera2", 0, w + 1) << 8;
	}

	boolean gateOn(CellArray gates, int x) {
		// Paints the gate display into an image and samples the middle of cell x, taking cells as
		// 20 pixels wide; a cell counts as on when that pixel is pure green.
		BufferedImage img = new BufferedImage(gates.getWidth(), gates.getHeight(), BufferedImage.TYPE_INT_RGB);
		gates.paint(img.getGraphics());
		return img.getRGB(x * 20 + 10, 10) == Color.green.getRGB();
	}

	@Test
	public void startSetsTheTriggerUpAndShowsCounters() throws Exception {
		prefs.putInt("trgsrc", 3);
		prefs.putBoolean("db0", false);
		prefs.putBoolean("led_en", true);
		prefs.putInt("deadtime", 0x123);
		prefs.putInt("pulse_delay", 500);
		// Counter n sits at byte 4 * n, so counter 3 starts at byte 12 with the value 16.
		poke("Chimaera2", 0, 4 * 3, 0x10);
		poke("Chimaera2", 0, 46, 0x05);
		start();
		assertEquals(3, peek("Chimaera2", 0, 0));
		// Storing db0 false sets bit 0 of byte 1.
		assertEquals(0x01, peek("Chimaera2", 0, 1));
		assertEquals(0x40, peek("Chimaera2", 0, 3));
		assertEquals(0x123, word(6));
		assertEquals(500, word(8));

		waitFor(() -> trigger.countersPanel.getCount(3) == 16, 3000);
		poke("Chimaera2", 0, 4 * 3, 0x11, 0, 0, 0x80);
		Thread.sleep(600);
		assertEquals(16, trigger.countersPanel.getCount(3));

		CellArray gates = find(trigger, CellArray.class);
		// Byte 46 value 0x05 has bits 0 and 2 set, so gates 0 and 2 light and gate 1 stays dark;
		// writing 0x02 then lights only gate 1.
		waitFor(() -> gateOn(gates, 0) && !gateOn(gates, 1) && gateOn(gates, 2), 3000);
		poke("Chimaera2", 0, 46, 0x02);
		waitFor(() -> !gateOn(gates, 0) && gateOn(gates, 1), 3000);
	}

	@Test
	public void controlsWriteTheTriggerRegisters() throws Exception {
		start();
		// With nothing stored the board follows the buttons: every DB connected, LED off.
		assertTrue(((JRadioButton) button(trigger, "DB 1")).isSelected());
		assertEquals(0, peek("Chimaera2", 0, 1));
		assertFalse(button(trigger, "LED").isSelected());
		assertEquals(0, peek("Chimaera2", 0, 3));
		button(trigger, "trg.2").doClick();
		assertEquals(2, peek("Chimaera2", 0, 0));
		assertEquals(2, prefs.getInt("trgsrc", 0));
		// The chosen source is also stored for the run control as "trgsrc." plus the number.
		assertEquals("trgsrc.2", Preferences.userRoot().node("RICHTB").get("RunControl.trigsource", null));

		JRadioButton db1 = (JRadioButton) button(trigger, "DB 1");
		// Each click on DB 1 toggles bit 1 of byte 1: 0x02 after the first, 0x00 after the second,
		// with db1 stored true.
		db1.doClick();
		assertEquals(0x02, peek("Chimaera2", 0, 1));
		db1.doClick();
		assertEquals(0x00, peek("Chimaera2", 0, 1));
		assertTrue(prefs.getBoolean("db1", false));

		button(trigger, "LED").doClick();
		button(trigger, "LED").doClick();
		assertEquals(0, peek("Chimaera2", 0, 3));
		assertFalse(prefs.getBoolean("led_en", true));

		JTextField deadtime = field(trigger, "deadtime");
		type(deadtime, "1000", true);
		// A deadtime of 1000 is clamped to 0x1ff and byte 2 reads 0x80; 0 is raised to 1 and
		// stored as 1.
		assertEquals(0x1ff, word(6));
		assertEquals(0x80, peek("Chimaera2", 0, 2));
		type(deadtime, "0", true);
		assertEquals(1, word(6));
		assertEquals(1, prefs.getInt("deadtime", 0));

		JTextField delay = field(trigger, "pulse_delay");
		type(delay, "5", true);
		// A delay of 5 is written as 10, and 70000 is clamped to 0xffff.
		assertEquals(10, word(8));
		type(delay, "70000", true);
		assertEquals(0xffff, word(8));
	}

	@Test
	public void counterResetsPulseTheirBit() throws Exception {
		start();
		button(counters, "All").doClick();
		// Each reset button leaves one bit in word 2: All 1, Pulser 2, Beam 4.
		assertEquals(1, word(2));
		button(counters, "Pulser").doClick();
		assertEquals(2, word(2));
		button(counters, "Beam").doClick();
		assertEquals(4, word(2));
	}

	@Test
	public void logCountersWritesTheLogbookOnlyWithAutolog() throws Exception {
		prefs.put("counter5_label", "Beam");
		// Counter 5 at byte 20 reads 7, and its label Beam names the row in the logbook table.
		poke("Chimaera2", 0, 4 * 5, 7);
		start();
		waitFor(() -> trigger.countersPanel.getCount(5) == 7, 3000);
		button(counters, "Log counters").doClick();
		// Without autolog nothing appears within a second; with it the entry is polled for, then
		// given 200 ms more so the file is complete before reading.
		Thread.sleep(1000);
		assertFalse(ELOG.exists());

		Preferences.userRoot().node("RICHTB").putBoolean("autolog", true);
		button(counters, "Log counters").doClick();
		waitFor(() -> ELOG.exists() && ELOG.length() > 0, 5000);
		Thread.sleep(200);
		String entry = new String(Files.readAllBytes(ELOG.toPath()));
		assertTrue(entry, entry.contains("attribute: Subject=Trigger counters"));
		assertTrue(entry, entry.contains("<tr><td>Beam</td><td>7</td></tr>"));
		assertTrue(entry, entry.contains("logbook: RICH+upgrade+testbeam"));
	}

	@Test
	public void importReadsAPreferencesFile() throws Exception {
		File xml = new File(DEPP_DIR.toFile(), "trigger.xml");
		prefs.put("counter0_label", "Imported");
		try (FileOutputStream out = new FileOutputStream(xml)) {
			prefs.exportNode(out);
		}
		prefs.remove("counter0_label");
		start();
		choose(xml, () -> menuItem(trigger.getJMenuBar(), "Import...").doClick());
		assertEquals("Imported", prefs.get("counter0_label", null));
	}

	@Test
	public void gbtxAndScintillatorWindowsUseTheSameBoard() throws Exception {
		start();
		menuItem(trigger.getJMenuBar(), "GBTX I2C...").doClick();
		Window gbtx = window("GBTX I2C");
		button(gbtx, "readGBTX").doClick();
		// The GBTX read touches byte 0x0e of space 0 and space 4; the scintillator window embeds a
		// JCosmixerDepp that writes its registers in space 6.
		assertEquals(2, peek("Chimaera2", 0, 0x0e));
		assertEquals(0xb4, peek("Chimaera2", 4, 0));

		menuItem(trigger.getJMenuBar(), "Scintillators...").doClick();
		assertNotNull(find(window("Scintillator trigger"), melranix.cosmix.JCosmixerDepp.class));
		assertEquals(0x90, peek("Chimaera2", 6, 0));
		assertEquals(0x01, peek("Chimaera2", 6, 1));
	}

	@Test
	public void aClosedBoardIsReopenedAndSetUpAgain() throws Exception {
		start();
		// The board handle is a private static field, read by reflection so the test can close it.
		Field f = JRichTBTrigger.class.getDeclaredField("usb");
		f.setAccessible(true);
		JniAdeptDepp usb = (JniAdeptDepp) f.get(null);
		// Closing on the event thread, then poking byte 0, checks that the window reopens the
		// board and writes its setup again, bringing byte 0 back to 0.
		SwingUtilities.invokeAndWait(usb::close);
		poke("Chimaera2", 0, 0, 0x55);
		waitFor(() -> usb.OK(), 3000);
		waitFor(() -> { try { return peek("Chimaera2", 0, 0) == 0; } catch (Exception e) { return false; } }, 3000);
	}

	@Test
	public void deviceMenuAndExit() throws Exception {
		// Creating this node alone makes a "trig2" item appear in the device menu.
		Preferences.userRoot().node("Hardware/Xilinx/trig2");
		start();
		menuItem(trigger.getJMenuBar(), "trig2").doClick();
		assertEquals("trig2", prefs.get("hardwareId", null));
		Field f = JRichTBTrigger.class.getDeclaredField("usb");
		f.setAccessible(true);
		JniAdeptDepp usb = (JniAdeptDepp) f.get(null);
		assertEquals(0, exitStatus(() -> menuItem(trigger.getJMenuBar(), "Exit").doClick()));
		assertFalse(usb.OK());
	}
}
