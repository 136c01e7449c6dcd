/*
 * Runs the JChimaera2Depp program on a board file and checks what its tables show and what its
 * controls write into the file. Preferences are cleared and an empty board file is made before
 * each test, and every window is disposed after.
 */
package cbsw.lhcb;

import static cbsw.TestStand.*;
import static org.junit.Assert.*;

import java.util.prefs.Preferences;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JChimaera2DeppTest {
	@Before
	public void setUp() throws Exception {
		clearPrefs();
		board("Chimaera2", true);
	}

	@After
	public void tearDown() throws Exception {
		closeWindows();
	}

	/**
	 * Starts the program as from the command line and returns its panel once the titled window
	 * shows.
	 */
	static JChimaera2Depp start() throws Exception {
		JChimaera2Depp.main(new String[0]);
		JFrame f = (JFrame) window("JChimaera2Depp");
		return find(f, JChimaera2Depp.class);
	}

	static String cell(JChimaera2Depp p, int table, int row, int col) {
		return (String) p.dbJP[0].guiTables[table].getValueAt(row, col);
	}

	@Test
	public void tablesShowAndFollowTheBoard() throws Exception {
		// Table 1 gets base 0x10 in the board type's node; the test then expects the byte poked
		// into block 1 in its row 0.
		Preferences.userRoot().node("cbsw/lhcb/JChimaera2Depp/chimaera2v3").putInt("base.1", 0x10);
		poke("Chimaera2", 0, 4, 0x5a);
		poke("Chimaera2", 1, 0, 0x77);
		JChimaera2Depp p = start();
		// Word 4 showing in row 2, addressed "0004", means table 0 holds two bytes per row.
		waitFor(() -> cell(p, 0, 2, 1).equals("5a") && cell(p, 1, 0, 1).equals("77"), 5000);
		assertEquals("0004", p.dbJP[0].guiTables[0].getValueAt(2, 0));
		poke("Chimaera2", 0, 4, 0xa5);
		// The new byte appears without any click, so the tables are re-read from the board over
		// time.
		waitFor(() -> cell(p, 0, 2, 1).equals("a5"), 5000);
	}

	@Test
	public void startsWithoutABoard() throws Exception {
		board("Chimaera2", false);
		JChimaera2Depp p = start();
		assertFalse(p.depp.OK());
		Thread.sleep(1500);
		// With no file every read fails, and failed reads keep the zeros the table started with.
		assertEquals("00", cell(p, 0, 0, 1));
	}

	@Test
	public void actionsWriteTheControlRegisters() throws Exception {
		JChimaera2Depp p = start();
		menuItem(((JFrame) window("JChimaera2Depp")).getJMenuBar(), "Actions...").doClick();
		assertTrue(p.actionsJF.isVisible());
		button(p.actionsJF, "tog3").doClick();
		assertEquals(0x08, peek("Chimaera2", 0, 0));
		button(p.actionsJF, "cb3").doClick();
		button(p.actionsJF, "cb6").doClick();
		// cb3 and cb6 set bits 3 and 6, 0x08 | 0x40 = 0x48; the second cb6 click clears bit 6
		// again.
		assertEquals(0x48, peek("Chimaera2", 0, 1));
		button(p.actionsJF, "cb6").doClick();
		assertEquals(0x08, peek("Chimaera2", 0, 1));
		type(field(p.actionsJF, "ctl-addr.0"), "9", false);
		type(field(p.actionsJF, "ctl-val.0"), "77", true);
		// The value is sent on Enter, as decimal 77, to the address typed into ctl-addr.0.
		assertEquals(77, peek("Chimaera2", 0, 9));
		button(p.actionsJF, "dismiss").doClick();
		assertFalse(p.actionsJF.isVisible());
	}

	static int count(String text, String line) {
		// Limit -1 keeps trailing empty pieces, so "a x b x" split on "x" gives 3 pieces, that is
		// 2 matches; line is a regular expression.
		return text.split(line, -1).length - 1;
	}

	@Test
	public void searrayTestReportsFailingChecks() throws Exception {
		JChimaera2Depp p = start();
		String out = stdout(() -> button(p.actionsJF, "searray").doClick());
		// An empty board gives 12 assert high and 12 tri-state errors; after the pokes below only
		// 12 assert low errors remain.
		assertEquals(12, count(out, "assert high error"));
		assertEquals(12, count(out, "tri-state error"));
		assertEquals(0, count(out, "assert low error"));

		for (int g = 0; g < 6; g++) poke("Chimaera2", 0, 3 * g, 0xff, 0xff, 3);
		poke("Chimaera2", 0, 18, 63, 63, 0xf, 0xff, 3, 0xff, 3, 0xff, 63);
		out = stdout(() -> button(p.actionsJF, "searray").doClick());
		assertEquals(0, count(out, "assert high error"));
		assertEquals(0, count(out, "tri-state error"));
		assertEquals(12, count(out, "assert low error"));
		assertEquals(0xff, peek("Chimaera2", 0, 0x40));
	}

	@Test
	public void deviceMenuChoosesTheNextBoard() throws Exception {
		Preferences.userRoot().node("Hardware/Xilinx/other").put("connectionName", "Other");
		board("Other", true);
		poke("Other", 0, 1, 0x42);
		start();
		menuItem(((JFrame) window("JChimaera2Depp")).getJMenuBar(), "other").doClick();
		assertEquals("other", Preferences.userRoot().node("cbsw/lhcb/JChimaera2Depp").get("hardwareId", null));
		JChimaera2Depp next = start();
		// The second start opens the board stored as hardwareId, so the byte poked into file Other
		// shows.
		waitFor(() -> cell(next, 0, 0, 2).equals("42"), 5000);
	}

	@Test
	public void exitClosesTheBoard() throws Exception {
		JChimaera2Depp p = start();
		assertTrue(p.depp.OK());
		JFrame f = (JFrame) window("JChimaera2Depp");
		int status = exitStatus(() -> menuItem(f.getJMenuBar(), "Exit").doClick());
		assertEquals(0, status);
		assertFalse(p.depp.OK());
	}
}
