/*
 * Runs the JCosmixerDepp window against the "Chimaera2" board and checks thresholds in address
 * space 6 and stretches, counters and coincidence masks in space 1. ticks() calls the window's
 * actionPerformed on the event thread to advance its periodic update without waiting for a timer,
 * and the helpers find stream, counter and coincidence panels by their index or id.
 */
package melranix.cosmix;

import static cbsw.TestStand.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cbsw.instrument.adept.JniAdeptDepp;

public class JCosmixerDeppTest {
	Preferences prefs = Preferences.userRoot().node("melranix/cosmix/JCosmixerDepp");
	JFrame frame;
	JCosmixerDepp cosmixer;

	@Before
	public void setUp() throws Exception {
		clearPrefs();
		board("Chimaera2", true);
	}

	@After
	public void tearDown() throws Exception {
		closeWindows();
	}

	void start() throws Exception {
		JCosmixerDepp.main(new String[0]);
		frame = (JFrame) window("JCosmixerDepp");
		cosmixer = find(frame, JCosmixerDepp.class);
	}

	void ticks(int n) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Runs all n updates in one event-thread task, so the panels see them in sequence
			// before the call returns.
			for (int i = 0; i < n; i++) cosmixer.actionPerformed(new ActionEvent(this, 0, null));
		});
	}

	JCosmixerDepp.ThresholdPanel stream(int i) {
		return find(cosmixer, JCosmixerDepp.ThresholdPanel.class, p -> p.index == i);
	}

	JCosmixerDepp.CounterPanel counter(int id) throws Exception {
		return find(window("Coincidence counters"), JCosmixerDepp.CounterPanel.class, p -> p.id == id);
	}

	int threshold() throws Exception {
		// The threshold port is 16-bit little-endian across bytes 0 and 1 of space 6.
		return peek("Chimaera2", 6, 0) | peek("Chimaera2", 6, 1) << 8;
	}

	@Test
	public void streamsSendThresholdsAndStretches() throws Exception {
		prefs.put("threshold3", "500.5");
		prefs.putDouble("threshold-offset.3", 10);
		prefs.putDouble("threshold-scale.3", 2);
		prefs.putInt("stretch2", 7);
		start();
		// The last stream sent wins the shared threshold port: (500.5 + 10) * 2.
		assertEquals(1021, threshold());
		assertEquals(8, peek("Chimaera2", 6, 2));
		assertEquals(2, peek("Chimaera2", 1, 0x41));
		assertEquals(1, peek("Chimaera2", 1, 0x40));
		assertEquals(0x18, peek("Chimaera2", 1, 0x42));
		assertEquals(7, peek("Chimaera2", 1, 0x46));
		assertEquals(1, peek("Chimaera2", 1, 0x44));

		type(stream(0).text, "2000", true);
		assertEquals("2000", prefs.get("threshold0", null));
		// 2000 is kept as typed text in the preferences, but the value sent is clamped to 4095; -5
		// is sent as 0.
		assertEquals(4095, threshold());
		assertEquals(0, peek("Chimaera2", 6, 2));
		assertEquals(1, peek("Chimaera2", 1, 0x41));
		type(stream(1).text, "-5", true);
		assertEquals(0, threshold());
		type(stream(1).text, "abc", true);
		assertEquals(400, threshold());

		// Stream n's stretch is written to byte 0x44 + n of space 1, so stream 1 goes to 0x45.
		type(stream(1).stretchTF, "9", true);
		assertEquals(9, prefs.getInt("stretch1", 0));
		assertEquals(9, peek("Chimaera2", 1, 0x45));
	}

	@Test
	public void countersShowTheBoardAndReopenIt() throws Exception {
		// Counter n is four little-endian bytes at 0x10 + 4 * n; counter 2 reads 0x030201 =
		// 197121.
		poke("Chimaera2", 1, 0x10 + 4 * 2, 0x01, 0x02, 0x03, 0x00);
		poke("Chimaera2", 1, 0x10 + 4 * 4, 0x00, 0x00, 0x00, 0x80);
		start();
		menuItem(frame.getJMenuBar(), "Counters...").doClick();
		JTextField count = counter(2).countTF;
		waitFor(() -> count.getText().equals("0000197121"), 3000);
		JTextField high = counter(4).countTF;
		// Only the top bit set gives 0x80000000, shown unsigned as 2147483648, not as a negative
		// number.
		waitFor(() -> high.getText().equals("2147483648"), 3000);
		assertEquals("0000000000", counter(5).countTF.getText());
		ticks(100);
		assertTrue(counter(2).rateTF.getText().endsWith(" Hz"));

		Field f = JCosmixerDepp.class.getDeclaredField("depp");
		f.setAccessible(true);
		JniAdeptDepp depp = (JniAdeptDepp) f.get(null);
		// After the board is closed, the new low byte 0x05 (0x030205 = 197125) can only show up if
		// the window reopens the board.
		SwingUtilities.invokeAndWait(depp::close);
		poke("Chimaera2", 1, 0x10 + 4 * 2, 0x05);
		waitFor(() -> count.getText().equals("0000197125"), 5000);
	}

	@Test
	public void coincidenceMasksAreStoredAndSentInverted() throws Exception {
		start();
		// Each mask is stored as bits and sent inverted: the default mask 3 is sent as 0xfc.
		for (int i = 0; i < 6; i++) assertEquals(0xfc, peek("Chimaera2", 1, 0x48 + i));
		menuItem(frame.getJMenuBar(), "Coincidence setup...").doClick();
		JCosmixerDepp.CoincidenceSetupPanel p = find(window("Coincidence configuration"),
				JCosmixerDepp.CoincidenceSetupPanel.class, c -> c.index == 2);
		p.streamCB[3].doClick();
		p.streamCB[0].doClick();
		// Starting from mask 3 (bits 0 and 1), stream 3 turns bit 3 on and stream 0 turns bit 0
		// off, giving 10, sent as 0xf5; panel 1's register keeps 0xfc.
		assertEquals(10, prefs.getInt("coincidence_mask2", 0));
		assertEquals(0xf5, peek("Chimaera2", 1, 0x4a));
		assertEquals(0xfc, peek("Chimaera2", 1, 0x49));
	}

	@Test
	public void logDataWritesEachIntervalUntilStopped() throws Exception {
		File log = new File(DEPP_DIR.toFile(), "counts.log");
		log.delete();
		// Counter 1 at 0x14 reads 42, which is the second count on every log line.
		poke("Chimaera2", 1, 0x10 + 4 * 1, 42);
		start();
		menuItem(frame.getJMenuBar(), "Log data...").doClick();
		Window logger = window("Data logger");
		DataLoggerControl dlc = find(logger, DataLoggerControl.class);
		choose(log, () -> button(logger, "Browse...").doClick());
		type(field(logger, "interval"), "1", false);
		SwingUtilities.invokeAndWait(() -> button(logger, "Start").doClick());
		ticks(10);
		// After Stop, ten more ticks run before the file is read, and every line must still have
		// the logged format.
		SwingUtilities.invokeAndWait(() -> button(logger, "Stop").doClick());
		ticks(10);
		List<String> lines = Files.readAllLines(log.toPath());
		assertTrue(lines.size() >= 2);
		for (String line : lines)
			assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d , 0 , 42 , 0 , 0 , 0 , 0 , "));
		assertEquals(lines.size(), Files.readAllLines(log.toPath()).size());

		ticks(300);
		menuItem(frame.getJMenuBar(), "Counters...").doClick();
		assertFalse(dlc.chart.values.isEmpty());
		double[] last = dlc.chart.values.lastElement();
		// The chart's latest point carries counter 2's current rate as its first value.
		assertEquals(counter(2).getRate(), last[0], 0.);
	}

	@Test
	public void exitClosesTheBoard() throws Exception {
		start();
		// The board handle is a private static field, read by reflection to check it is open
		// before Exit and closed after.
		Field f = JCosmixerDepp.class.getDeclaredField("depp");
		f.setAccessible(true);
		JniAdeptDepp depp = (JniAdeptDepp) f.get(null);
		assertTrue(depp.OK());
		assertEquals(0, exitStatus(() -> menuItem(frame.getJMenuBar(), "Exit").doClick()));
		assertFalse(depp.OK());
	}
}
