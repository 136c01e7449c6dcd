/*
 * Builds register images straight from JniMAPMTFEB, JniCLARO and JniMAROC3 using preference nodes,
 * laying them out in a 388-byte message at the offsets JRichEcControl uses: the FEB image at 4,
 * the ASIC images from 132. Each test changes one setting and checks through bits() and changed()
 * that the value lands in the expected field and that no bits outside it differ from the previous
 * image.
 */
package cbsw.lhcb;

import static cbsw.TestStand.clearPrefs;
import static org.junit.Assert.*;

import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;

/** The native register images, loaded through the front ends as JRichEcControl sends them. */
public class RegisterImageTest {
	Preferences root = Preferences.userRoot();

	@Before
	public void setUp() throws Exception {
		clearPrefs();
	}

	/** The first and last bit of img that differ from before, as "first-last", or "" when none. */
	static String changed(byte[] before, byte[] img) {
		// Bits are numbered LSB-first inside each byte, so bit i is bit i % 8 of byte i / 8;
		// before must be at least as long as img. Example: bytes differing only by 0x02 in byte 0
		// give "1-1".
		int first = -1, last = -1;
		for (int i = 0; i < img.length * 8; i++)
			if (((before[i / 8] ^ img[i / 8]) >> (i % 8) & 1) != 0) {
				if (first < 0) first = i;
				last = i;
			}
		return first < 0 ? "" : first + "-" + last;
	}

	static int bits(byte[] img, int pos, int width) {
		int v = 0;
		// Reads a little-endian bit field whose bit i comes from bit pos + i; pos 38 * 8 with
		// width 16 reads bytes 38 and 39.
		for (int i = 0; i < width; i++) v |= (img[(pos + i) / 8] >> ((pos + i) % 8) & 1) << i;
		return v;
	}

	// ---- JniMAPMTFEB: the 72-byte FEB image at offset 4 of the configuration message

	JniMAPMTFEB feb = new JniMAPMTFEB();
	Preferences db = root.node("RICH/DB/aaaa bbbb"), pc = root.node("RICH/PC"), args = root.node("test/args");

	byte[] febImage() {
		byte[] msg = new byte[388];
		feb.setStateFromPreferences(db, pc, args);
		feb.getRegisterArray(msg, 72, 4);
		byte[] img = new byte[72];
		System.arraycopy(msg, 4, img, 0, 72);
		// Nothing past the 72-byte FEB image, byte 76 onwards, may be written.
		for (int i = 76; i < msg.length; i++) assertEquals(0, msg[i]);
		return img;
	}

	@Test
	public void febSettingLandsInItsField() {
		byte[] before = febImage();
		args.putInt("runtime.latency", 0x1234);
		byte[] img = febImage();
		assertEquals(0x1234, bits(img, 38 * 8, 16));
		// Only bits 2 to 12 of the latency field differ from the default image, so no neighbouring
		// field is touched.
		assertEquals("" + (38 * 8 + 2) + "-" + (38 * 8 + 12), changed(before, img));

		pc.put("net.mac.0", "1a");
		db.putInt("net.ip.3", 192);
		img = febImage();
		assertEquals(0x1a, img[0] & 0xff);
		assertEquals(192, img[19] & 0xff);
		args.putInt("scan.maxEvents", -1);
		// A limit of -1 fills the 32-bit field at byte 28 with ones.
		assertEquals(-1, bits(febImage(), 28 * 8, 32));
	}

	@Test
	public void febTypeChoosesClaroOrMarocSettings() {
		db.putInt("db.bb.version", 5);
		db.putInt("db.maroc.hold-delay", 9);
		db.putBoolean("db.maroc.adc-enable.2", true);
		args.put("runtime.feb-type", "CLARO");
		byte[] img = febImage();
		assertEquals(5, img[50]);
		assertEquals(0, img[53]);
		assertEquals(0, img[59]);
		// The CLARO branch also sets WREN (default on).
		assertEquals(1 << 5, img[58]);

		db.putInt("db.bb.version", 6);
		args.put("runtime.feb-type", "MAROC3");
		img = febImage();
		assertEquals(5, img[50]);
		// The MAROC branch writes the hold delay to byte 53 and ADC enable 2 as bit 5 of byte 59;
		// under CLARO both stay 0.
		assertEquals(9, img[53]);
		assertEquals(1 << 5, img[59]);
	}

	// ---- JniCLARO: 16 ASICs of 16 bytes from offset 132

	JniCLARO claro = new JniCLARO();
	Preferences fe = root.node("RICH/preferences/test-claro");

	byte[] claroImage(int side) {
		byte[] msg = new byte[388];
		claro.setStateFromPreferences(fe, side);
		// Sixteen ASICs of 16 bytes from 132 fill the message up to byte 388.
		for (int i = 0; i < claro.getNregisters(); i++) claro.getRegisterArray(i, msg, 16, 132 + 16 * i);
		return msg;
	}

	void placeClaro(String pmt, String ch, int side, int feb, int asic, int channel) {
		// Maps a photodetector channel to side, FEB, ASIC and channel, and creates the matching
		// node under fe.
		Preferences p = root.node("RICH/CLARO/PD").node(pmt).node(ch);
		p.putInt("db", side);
		p.putInt("feb", feb);
		p.putInt("asic", asic);
		p.putInt("channel", channel);
		fe.node(pmt).node(ch);
	}

	@Test
	public void claroSettingLandsInItsField() {
		assertEquals(16, claro.getNregisters());
		placeClaro("pmt0", "ch3", 0, 1, 2, 3);
		byte[] before = claroImage(0);
		// asicId 1*8 + 2 = 10: its byte 3 holds channel 3's threshold, default 0x3f.
		assertEquals(0x3f, before[132 + 160 + 3] & 0x3f);
		fe.node("pmt0").node("ch3").putInt("claro.threshold", 0x15);
		byte[] img = claroImage(0);
		assertEquals(0x15, img[132 + 160 + 3] & 0x3f);
		int bit = (132 + 160 + 3) * 8;
		// 0x3f and 0x15 differ in bits 1, 3 and 5 (0x2a), so the changed range runs from bit + 1
		// to bit + 5.
		assertEquals(bit + 1 + "-" + (bit + 5), changed(before, img));
	}

	@Test
	public void claroEntryOfTheOtherSideIsSkipped() {
		placeClaro("pmt1", "ch0", 1, 0, 5, 0);
		fe.node("pmt1").node("ch0").putInt("claro.attenuation", 3);
		byte[] img = claroImage(0);
		// The entry is placed on side 1, so it reaches byte 11 of ASIC 5 only in the side-1 image.
		assertEquals(0, img[132 + 5 * 16 + 11]);
		img = claroImage(1);
		assertEquals(3, img[132 + 5 * 16 + 11]);
	}

	// ---- JniMAROC3: 2 ASICs of 104 bytes at offsets 132 and 260

	JniMAROC3 maroc = new JniMAROC3();
	Preferences mfe = root.node("RICH/preferences/test-maroc");

	byte[] marocImage(int side) {
		byte[] msg = new byte[388];
		maroc.setStateFromPreferences(mfe, side);
		// The two 104-byte images start 128 bytes apart, at 132 and 260.
		for (int i = 0; i < 2; i++) maroc.getRegisterArray(i, msg, 104, 132 + 128 * i);
		return msg;
	}

	void placeMaroc(String pd, String ch, int side, int asic, int channel) {
		Preferences p = root.node("RICH/MAROC3/PD").node(pd).node(ch);
		p.putInt("db", side);
		p.putInt("asic", asic);
		p.putInt("channel", channel);
		mfe.node(pd).node(ch);
	}

	@Test
	public void marocSettingLandsInItsField() {
		placeMaroc("pd0", "ch5", 0, 1, 5);
		byte[] before = marocImage(0);
		// ASIC 1 starts at byte 260; per-channel fields start at bit 59 and are 12 bits each, so
		// channel 5 starts at bit 119 of the ASIC, with an 8-bit gain defaulting to 0x80.
		int gain = 260 * 8 + 59 + 12 * 5;
		assertEquals(0x80, bits(before, gain, 8));
		mfe.node("pd0").node("ch5").putInt("maroc.gain", 0x33);
		byte[] img = marocImage(0);
		assertEquals(0x33, bits(img, gain, 8));
		assertEquals(gain + "-" + (gain + 7), changed(before, img));

		mfe.node("pd0").putInt("maroc.dac.1", 1000);
		// DAC 1 is a 10-bit field at bit 49 of the ASIC image.
		assertEquals(1000, bits(marocImage(0), 260 * 8 + 49, 10));
	}

	@Test
	public void marocEntryOfTheOtherSideIsSkipped() {
		placeMaroc("pd1", "ch9", 1, 0, 9);
		mfe.node("pd1").node("ch9").putBoolean("maroc.mask-or2", true);
		// The OR2 mask is bit 11 of channel 9's 12-bit field in ASIC 0, set only in the side-1
		// image.
		int bit = 132 * 8 + 59 + 12 * 9 + 11;
		assertEquals(0, bits(marocImage(0), bit, 1));
		assertEquals(1, bits(marocImage(1), bit, 1));
	}
}
