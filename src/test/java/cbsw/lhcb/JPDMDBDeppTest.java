/*
 * Runs JPDMDBDepp on a board file and checks its three windows: the core window's tables and
 * config controls, and on the link window the GBTX panels, the SCA panel and an MGT panel. Each
 * test pokes bytes into blocks of the file, clicks or types, and peeks at what the program wrote
 * back.
 */
package cbsw.lhcb;

import static cbsw.TestStand.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JPDMDBDeppTest {
	/**
	 * Block of the file holding the config registers the controls write.
	 */
	static final int CONFIG = 8;
	Preferences typePrefs = Preferences.userRoot().node("cbsw/lhcb/JPDMDBDepp/pdmdb");
	JFrame main, core, link;
	DBJP db;

	@Before
	public void setUp() throws Exception {
		clearPrefs();
		board("pdmdb", true);
	}

	@After
	public void tearDown() throws Exception {
		// Stopped first, as disposing the windows does not stop a Swing Timer.
		if (db != null) db.timer.stop();
		closeWindows();
	}

	void start() throws Exception {
		JPDMDBDepp.main(new String[0]);
		main = (JFrame) window("JPDMDBDepp");
		core = (JFrame) window("DB core 0");
		link = (JFrame) window("Link control");
		db = find(core, DBJP.class);
	}

	GbtxDepp gbtx(String title) {
		// Several GBTX panels share the link window, so the wanted one is picked by its border
		// title.
		return find(link, GbtxDepp.class, g -> ((TitledBorder) g.getBorder()).getTitle().equals(title));
	}

	File gbtFile(String... lines) throws Exception {
		// Each call overwrites the same test.gbt, one value per line.
		File f = new File(DEPP_DIR.toFile(), "test.gbt");
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	@Test
	public void coreWindowShowsTheTypesTables() throws Exception {
		typePrefs.putInt("tables", 2);
		typePrefs.putInt("base.1", 0x20);
		typePrefs.putInt("size.1", 16);
		typePrefs.putInt("width.1", 4);
		typePrefs.put("title.1", "MIIM0");
		poke("pdmdb", 2, 5, 0x33);
		start();
		assertEquals(2, db.guiTables.length);
		// 16 bytes at 4 to a row give (16+3)/4 = 4 rows; word 5 falls in row 1, column 5-4+1 = 2.
		assertEquals(4, db.guiTables[1].getRowCount());
		assertNotNull(find(core, javax.swing.JPanel.class, p -> p.getBorder() instanceof TitledBorder
				&& ((TitledBorder) p.getBorder()).getTitle().equals("MIIM0")));
		waitFor(() -> "33".equals(db.guiTables[1].getValueAt(1, 2)), 3000);
		poke("pdmdb", 2, 5, 0x44);
		waitFor(() -> "44".equals(db.guiTables[1].getValueAt(1, 2)), 3000);
	}

	@Test
	public void controlsWriteTheConfigRegisters() throws Exception {
		start();
		button(core, "tog3").doClick();
		assertEquals(0x08, peek("pdmdb", CONFIG, 0));
		button(core, "cb2").doClick();
		button(core, "cb5").doClick();
		// cb2 and cb5 set bits 2 and 5, 0x04 | 0x20 = 0x24.
		assertEquals(0x24, peek("pdmdb", CONFIG, 1));
		button(core, "cb5").doClick();
		assertEquals(0x04, peek("pdmdb", CONFIG, 1));

		type(field(core, "txtf.2"), "0x1f", true);
		assertEquals(0x1f, peek("pdmdb", CONFIG, 10));
		type(field(core, "txtf.0"), "31", true);
		// Hex and decimal text are both accepted; txtf.0 lands in word 8 and txtf.2 in word 10.
		assertEquals(31, peek("pdmdb", CONFIG, 8));

		button(core, "rx.reset").doClick();
		assertEquals(1, peek("pdmdb", CONFIG, 3));
		assertTrue(Preferences.userRoot().node("cbsw/lhcb/DBJP.0").getBoolean("rx.reset", false));
		// Each click flips word 4; rx.reset's state was also stored in the DBJP.0 node.
		button(core, "tx.reset").doClick();
		assertEquals(1, peek("pdmdb", CONFIG, 4));
		button(core, "tx.reset").doClick();
		assertEquals(0, peek("pdmdb", CONFIG, 4));
	}

	@Test
	public void gbtxWriteLoadsTheFileAndTriggers() throws Exception {
		start();
		choose(gbtFile("1a", "2b", "103"), () -> button(gbtx("PDMDB0 VTRX I2C"), "writeGBTX").doClick());
		int[] send = new int[8];
		for (int i = 0; i < 8; i++) send[i] = peek("pdmdb", 4, i);
		// Each line is read as hex and only its low byte is kept, so "103" becomes 0x03; word 5 =
		// 1 then starts the transfer.
		assertArrayEquals(new int[] { 6, 0, 2, 0, 0, 0x1a, 0x2b, 0x03 }, send);
		assertEquals(1, peek("pdmdb", CONFIG, 5));

		choose(gbtFile("44"), () -> button(gbtx("PDMDB1 VTRX I2C"), "writeGBTX").doClick());
		// The second GBTX puts its frame in block 2 instead of block 4.
		assertEquals(4, peek("pdmdb", 2, 0));
		assertEquals(0x44, peek("pdmdb", 2, 5));
	}

	@Test
	public void gbtxReadShowsRegistersAndPowerUpState() throws Exception {
		Preferences.userRoot().node("cbsw/lhcb/JPDMDBDepp").put("gbtx.powerup-state.31", "Ready");
		poke("pdmdb", 10, 0, 0xab);
		poke("pdmdb", 10, 431, 0x7c);
		start();
		GbtxDepp g = gbtx("PDMDB1 VTRX I2C");
		button(g, "readGBTX").doClick();
		assertEquals(0xb4, peek("pdmdb", 2, 0));
		assertEquals(0x01, peek("pdmdb", 2, 1));
		// Word 5 = 2 starts the read, as it does for verify below.
		assertEquals(2, peek("pdmdb", CONFIG, 5));
		assertEquals("ab", g.guiTable.getValueAt(0, 1));
		// The state name is looked up in the program's node from register 431; a value with no
		// stored name shows Unknown.
		assertEquals("Ready", g.puStateTF.getText());
		poke("pdmdb", 10, 431, 0x00);
		button(g, "readGBTX").doClick();
		assertEquals("Unknown", g.puStateTF.getText());
	}

	@Test
	public void gbtxVerifyPrintsEachMismatch() throws Exception {
		poke("pdmdb", 12, 0, 1, 2, 3);
		start();
		File f = gbtFile("01", "05", "03");
		String out = stdout(() -> choose(f, () -> button(gbtx("PDMDB0 VTRX I2C"), "verifyGBTX").doClick()));
		// Only index 1 differs; the line gives the file's value, then the board's.
		assertEquals("[1] 5!=2", out.trim());
		assertEquals(2, peek("pdmdb", CONFIG, 5));
	}

	@Test
	public void scaSendsEachFrameType() throws Exception {
		poke("pdmdb", 14, 0, 0x5e);
		start();
		ScaPanel sca = find(link, ScaPanel.class);
		for (HdlcControl code : HdlcControl.values()) {
			if (code == HdlcControl.IF_INFO) continue;
			poke("pdmdb", CONFIG, 6, 0);
			button(sca, code.name()).doClick();
			// Each control frame is two bytes after its length byte: address 0, then the code.
			assertEquals(2, peek("pdmdb", 6, 0));
			assertEquals(code.code & 0xff, peek("pdmdb", 6, 2));
			assertEquals(1, peek("pdmdb", CONFIG, 6));
		}
		assertEquals("5e", sca.guiTable.getValueAt(0, 1));

		// Typed without Enter; the listeners store each edit, and ScaPanel reads prefs when it
		// sends.
		type(field(sca, "sca.channel"), "3", false);
		type(field(sca, "sca.command"), "0x10", false);
		type(field(sca, "sca.data"), "0x12345678", false);
		button(sca, "IF_INFO").doClick();
		button(sca, "IF_INFO").doClick();
		int[] frame = new int[12];
		for (int i = 0; i < 12; i++) frame[i] = peek("pdmdb", 6, i);
		// The second click carries transaction id 2, the data goes LSB first, and the trailing 0
		// lies past the frame.
		assertArrayEquals(new int[] { 10, 0, 0, 2, 3, 4, 0x10, 0x78, 0x56, 0x34, 0x12, 0 }, frame);
	}

	@Test
	public void mgtSendBuildsItsEightBytes() throws Exception {
		start();
		MGTPanel mgt1 = find(link, MGTPanel.class, m -> m.iMGT == 1);
		button(mgt1, "rx.polarity").doClick();
		type(field(mgt1, "loopback"), "5", false);
		type(field(mgt1, "rx.prbssel"), "3", false);
		type(field(mgt1, "rx.bitslip.nbr"), "0x7f", false);
		button(mgt1, "Send").doClick();
		int[] word = new int[8];
		for (int i = 0; i < 8; i++) word[i] = peek("pdmdb", CONFIG, 24 + i);
		// RXPOL and RXPRBSSEL share byte 0; nbr is not an int.
		assertArrayEquals(new int[] { 0x32, 0, 5, 0, 0, 0, 0, 0 }, word);
		assertEquals(0, peek("pdmdb", CONFIG, 16));
	}

	@Test
	public void deviceMenuAndExit() throws Exception {
		// Creating this node is enough for db7 to appear in the core window's device menu.
		Preferences.userRoot().node("Hardware/Xilinx/db7");
		start();
		menuItem(core.getJMenuBar(), "db7").doClick();
		assertEquals("db7", Preferences.userRoot().node("cbsw/lhcb/DBJP.0").get("hardwareId", null));
		assertEquals(0, exitStatus(() -> menuItem(main.getJMenuBar(), "Exit").doClick()));
	}
}
