/*
 * Binds Java to a native library that keeps register images for MAROC3 ASICs and exposes setters
 * for their chip-wide and per-channel fields. The static block loads that library when the class
 * is initialised, so every native method depends on it being found. setStateFromPreferences walks
 * a preferences tree of PD nodes and their MAROC3 children. It looks up each entry's board, asic
 * and channel in a separate mapping tree under the user root. For entries on the requested board,
 * it pushes the per-channel values and then the chip-wide values into the native setters.
 */
package cbsw.lhcb;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class JniMAROC3 {

	//define native method
	public native void getRegisterArray(int register, byte[] buf_data);
	/**
	 * Copies len bytes of the register image of ASIC asic into buf_data at offset off.
	 */
	public native void getRegisterArray(int asic, byte[] buf_data, int len, int off);
	/**
	 * Chip-wide setters take the value first and the asic index last; setStateFromPreferences
	 * sends each boolean preference as 1 for true and 0 for false.
	 */
	public native void set_small_dac(int value, int asic);
	public native int  get_small_dac(int asic);
	public native void set_enb_outADC(int value, int asic);
	public native void set_inv_startCmptGray(int value, int asic);
	public native void set_ramp_8bit(int value, int asic);
	public native void set_ramp_10bit(int value, int asic);
	public native void set_cmd_CK_mux(int value, int asic);
	public native void set_d1_d2(int value, int asic);
	public native void set_inv_discriADC(int value, int asic);
	public native void set_polar_discri(int value, int asic);
	public native void set_enb_tristate(int value, int asic);
	public native void set_valid_dc_fsb2(int value, int asic);
	public native void set_sw_fsb2_50f(int value, int asic);
	public native void set_sw_fsb2_100f(int value, int asic);
	public native void set_sw_fsb2_100k(int value, int asic);
	public native void set_sw_fsb2_50k(int value, int asic);
	public native void set_valid_dc_fs(int value, int asic);
	public native void set_cmd_fsb_fsu(int value, int asic);
	public native void set_sw_fsb1_50f(int value, int asic);
	public native void set_sw_fsb1_100f(int value, int asic);
	public native void set_sw_fsb1_100k(int value, int asic);
	public native void set_sw_fsb1_50k(int value, int asic);
	public native void set_sw_fsu_100k(int value, int asic);
	public native void set_sw_fsu_50k(int value, int asic);
	public native void set_sw_fsu_25k(int value, int asic);
	public native void set_sw_fsu_40f(int value, int asic);
	public native void set_sw_fsu_20f(int value, int asic);
	public native void set_h1h2_choice(int value, int asic);
	public native void set_en_adc(int value, int asic);
	public native void set_sw_ss_1200f(int value, int asic);
	public native void set_sw_ss_600f(int value, int asic);
	public native void set_sw_ss_300f(int value, int asic);
	public native void set_onoff_ss(int value, int asic);
	public native void set_swb_buf_2p(int value, int asic);
	public native void set_swb_buf_1p(int value, int asic);
	public native void set_swb_buf_500f(int value, int asic);
	public native void set_swb_buf_250f(int value, int asic);
	public native void set_cmd_fsb(int value, int asic);
	public native void set_cmd_ss(int value, int asic);
	public native void set_cmd_fsu(int value, int asic);
	/**
	 * Per-channel setters take the channel (set_dac: the DAC number) first, then the value, then
	 * the asic. The order differs from the chip-wide setters, so swapping arguments still compiles.
	 */
	public native void set_cmd_sum(int channel, int value, int asic);
	public native void set_gain(int channel, int value, int asic);
	public native void set_dac(int dac, int value, int asic);
	public native void set_ctest(int channel, int value, int asic);
	public native void set_mask_or1(int channel, int value, int asic);
	public native void set_mask_or2(int channel, int value, int asic);
	
	/**
	 * Writes settings from pref into the native register images of every entry mapped to board
	 * plane. The mapping is read from a different tree than pref, so a PD or MAROC3 name absent
	 * there reads db 0, asic 0 and channel 0 from the defaults. Such an entry is then applied to
	 * channel 0 of asic 0 when plane is 0.
	 */
	public void setStateFromPreferences(Preferences pref, int plane) {
		try {
			// sync pulls in changes from the backing store before any reads; if it fails, the
			// exception is only printed and loading continues with the values already in memory.
			pref.sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		System.out.println("Setting preferences from "+pref.absolutePath()+" for PDMDB "+plane);
		try {
			// Any exception inside these loops is printed by the catch below and ends the whole
			// pass. Entries already written stay in the native images, so a failure leaves a
			// partly loaded state.
			for(String pd : pref.childrenNames()) {
				for(String maroc3 : pref.node(pd).childrenNames()) {
					// channel mapping (board, asic, channel) is kept under RICH/MAROC3/PD
					Preferences pref_channel
					    = Preferences.userRoot().node("RICH/MAROC3/PD").node(pd).node(maroc3);
					// Entries whose mapped db differs from plane are skipped; for example, with
					// plane 1 an entry mapped to db 1 is applied and one mapped to db 0 is not.
					if(plane == pref_channel.getInt("db",0)) {
						// asic and channel fall back to 0 when the mapping node lacks them, so
						// unmapped entries land on asic 0, channel 0.
						int nasic = pref_channel.getInt("asic",0);
						int nchannel = pref_channel.getInt("channel",0);

						Preferences pref_pd = pref.node(pd);
						Preferences pref_maroc3 = pref_pd.node(maroc3);

						// Gain defaults to 0x80 when unset; the four flags below default to false
						// and are therefore sent as 0.
						set_gain(nchannel, pref_maroc3.getInt("maroc.gain", 0x80), nasic);
						set_cmd_sum(nchannel, pref_maroc3.getBoolean("maroc.sum", false)?1:0, nasic);
						set_ctest(nchannel, pref_maroc3.getBoolean("maroc.ctest", false)?1:0, nasic);
						set_mask_or1(nchannel, pref_maroc3.getBoolean("maroc.mask-or1", false)?1:0, nasic);
						set_mask_or2(nchannel, pref_maroc3.getBoolean("maroc.mask-or2", false)?1:0, nasic);

						// do_once has two slots indexed by nasic, so nasic must be 0 or 1. An asic
						// of 2 throws ArrayIndexOutOfBoundsException, which the outer catch turns
						// into the end of the pass.
						boolean[] do_once = { true, true };
						// Chip-wide keys are read from the PD node, not from the MAROC3 node.
						// Every MAROC3 entry under one PD therefore supplies the same chip-wide
						// values to its asic.
						Preferences pref_asic = pref.node(pd);

						if(do_once[nasic]) {
							do_once[nasic] = false;
							set_small_dac(pref_asic.getBoolean("maroc.small_dac", false)?1:0, nasic);
							set_small_dac(pref_asic.getBoolean("maroc.small_dac", false)?1:0, nasic);
							set_enb_outADC(pref_asic.getBoolean("maroc.enb_outADC", false)?1:0, nasic);
							set_inv_startCmptGray(pref_asic.getBoolean("maroc.inv_startCmptGray", false)?1:0, nasic);
							set_ramp_8bit(pref_asic.getBoolean("maroc.ramp_8bit", false)?1:0, nasic);
							set_ramp_10bit(pref_asic.getBoolean("maroc.ramp_10bit", false)?1:0, nasic);
							set_cmd_CK_mux(pref_asic.getBoolean("maroc.cmd_CK_mux", false)?1:0, nasic);
							set_d1_d2(pref_asic.getBoolean("maroc.d1_d2", false)?1:0, nasic);
							set_inv_discriADC(pref_asic.getBoolean("maroc.inv_discriADC", false)?1:0, nasic);
							set_polar_discri(pref_asic.getBoolean("maroc.polar_discri", false)?1:0, nasic);
							set_enb_tristate(pref_asic.getBoolean("maroc.enb_tristate", false)?1:0, nasic);
							set_valid_dc_fsb2(pref_asic.getBoolean("maroc.valid_dc_fsb2", false)?1:0, nasic);
							set_sw_fsb2_50f(pref_asic.getBoolean("maroc.sw_fsb2_50f", false)?1:0, nasic);
							set_sw_fsb2_100f(pref_asic.getBoolean("maroc.sw_fsb2_100f", false)?1:0, nasic);
							set_sw_fsb2_100k(pref_asic.getBoolean("maroc.sw_fsb2_100k", false)?1:0, nasic);
							set_sw_fsb2_50k(pref_asic.getBoolean("maroc.sw_fsb2_50k", false)?1:0, nasic);
							set_valid_dc_fs(pref_asic.getBoolean("maroc.valid_dc_fs", false)?1:0, nasic);
							set_cmd_fsb_fsu(pref_asic.getBoolean("maroc.cmd_fsb_fsu", false)?1:0, nasic);
							set_sw_fsb1_50f(pref_asic.getBoolean("maroc.sw_fsb1_50f", false)?1:0, nasic);
							set_sw_fsb1_100f(pref_asic.getBoolean("maroc.sw_fsb1_100f", false)?1:0, nasic);
							set_sw_fsb1_100k(pref_asic.getBoolean("maroc.sw_fsb1_100k", false)?1:0, nasic);
							set_sw_fsb1_50k(pref_asic.getBoolean("maroc.sw_fsb1_50k", false)?1:0, nasic);
							set_sw_fsu_100k(pref_asic.getBoolean("maroc.sw_fsu_100k", false)?1:0, nasic);
							set_sw_fsu_50k(pref_asic.getBoolean("maroc.sw_fsu_50k", false)?1:0, nasic);
							set_sw_fsu_25k(pref_asic.getBoolean("maroc.sw_fsu_25k", false)?1:0, nasic);
							set_sw_fsu_40f(pref_asic.getBoolean("maroc.sw_fsu_40f", false)?1:0, nasic);
							set_sw_fsu_20f(pref_asic.getBoolean("maroc.sw_fsu_20f", false)?1:0, nasic);
							set_h1h2_choice(pref_asic.getBoolean("maroc.h1h2_choice", false)?1:0, nasic);
							set_en_adc(pref_asic.getBoolean("maroc.en_adc", false)?1:0, nasic);
							set_sw_ss_1200f(pref_asic.getBoolean("maroc.sw_ss_1200f", false)?1:0, nasic);
							set_sw_ss_600f(pref_asic.getBoolean("maroc.sw_ss_600f", false)?1:0, nasic);
							set_sw_ss_300f(pref_asic.getBoolean("maroc.sw_ss_300f", false)?1:0, nasic);
							set_onoff_ss(pref_asic.getBoolean("maroc.onoff_ss", false)?1:0, nasic);
							set_swb_buf_2p(pref_asic.getBoolean("maroc.swb_buf_2p", false)?1:0, nasic);
							set_swb_buf_1p(pref_asic.getBoolean("maroc.swb_buf_1p", false)?1:0, nasic);
							set_swb_buf_500f(pref_asic.getBoolean("maroc.swb_buf_500f", false)?1:0, nasic);
							set_swb_buf_250f(pref_asic.getBoolean("maroc.swb_buf_250f", false)?1:0, nasic);
							set_cmd_fsb(pref_asic.getBoolean("maroc.cmd_fsb", false)?1:0, nasic);
							set_cmd_ss(pref_asic.getBoolean("maroc.cmd_ss", false)?1:0, nasic);
							set_cmd_fsu(pref_asic.getBoolean("maroc.cmd_fsu", false)?1:0, nasic);
							// Both DAC thresholds default to 0x80 when unset; set_dac takes the
							// DAC number first, then the value, then the asic.
							set_dac(0, pref_asic.getInt("maroc.dac.0", 0x80), nasic);
							set_dac(1, pref_asic.getInt("maroc.dac.1", 0x80), nasic);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static {
		// Runs once when the class is initialised. If the library is not on the library path,
		// UnsatisfiedLinkError is thrown and the class cannot be used.
		System.loadLibrary("JniMAROC3");
    }

}
