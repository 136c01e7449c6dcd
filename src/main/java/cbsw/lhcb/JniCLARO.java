/*
 * Exposes native CLARO ASIC setters through JNI and applies settings stored in a Java Preferences
 * tree to them. setStateFromPreferences walks two levels of child nodes and keeps only channels
 * whose mapping entry matches the requested db. For each such channel it calls six per-channel
 * setters and six per-ASIC setters, all keyed by a flat ASIC index.
 */
package cbsw.lhcb;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class JniCLARO {
	public native int getNregisters();
	public native void getRegisterArray(int[] b, int n);
	public native void getRegisterArray(int asic, byte[] b, int len, int off);

	public native void set_mux(int si, int asic);
	public native void set_SEUEn(int si, int asic);
	public native void set_internCorr(int si, int asic);
	public native void set_auxTP(int si, int asic);
	public native void set_TPEn(int si, int asic);
	public native void set_SEUreset(int si, int asic);

	public native void set_threshold(int channel, int th, int asic);
	public native void set_attenuation(int channel, int val, int asic);
	public native void set_inputEnabled(int channel, int si, int asic);
	public native void set_hysteresisEnabled(int channel, int si, int asic);
	public native void set_thresholdOffset(int channel, int si, int asic);
	public native void set_TPDisabled(int channel, int si, int asic);

	/**
	 * Any exception inside the walk is printed and ends the whole walk, so channels after the
	 * failing one are not set.
	 */
	public void setStateFromPreferences(Preferences dbp, int db) {
		try { dbp.sync(); } catch (BackingStoreException e) { e.printStackTrace(); }
		try {
			for (String nn: dbp.childrenNames()) {
				Preferences nd = dbp.node(nn);
				for (String fn: dbp.node(nn).childrenNames()) {
					{
						// Feb, ASIC, channel and db come from a separate mapping tree under the
						// user root at the same child names, not from dbp, and missing keys read
						// as 0.
						Preferences b = Preferences.userRoot().node("RICH/CLARO/PD").node(nn).node(fn);
						if (db != b.getInt("db", 0))
							continue;
						int feb = b.getInt("feb",  0);
						int asic = b.getInt("asic", 0);
						int chan = b.getInt("channel",  0);
						// Each feb holds eight ASIC slots, so feb 2, asic 3 gives index 19.
						int asicId = feb * 8 + asic;
						Preferences c = dbp.node(nn).node(fn);
						set_TPDisabled(chan, c.getBoolean("claro.testpulse-disable",  true)? 1: 0, asicId);
						set_hysteresisEnabled(chan, c.getBoolean("claro.hysteresis-enable", false)? 1: 0, asicId);
						set_inputEnabled(chan, c.getBoolean("claro.input-enable", true)? 1: 0, asicId);
						set_attenuation(chan, c.getInt("claro.attenuation", 0), asicId);
						set_threshold(chan, c.getInt("claro.threshold",  0x3f), asicId);
						set_thresholdOffset(chan, c.getBoolean("claro.threshold-offset", false)? 1: 0, asicId);
						// Per-ASIC values come from the parent node, so they are re-sent unchanged
						// for every matching channel under it.
						set_mux(nd.getInt("claro.mux",  0), asicId);
						set_SEUEn(nd.getBoolean("claro.SEU-enb",  false)? 1: 0, asicId);
						set_internCorr(nd.getBoolean("claro.intern-corr",  false)? 1: 0, asicId);
						set_auxTP(nd.getBoolean("claro.aux-TP", false)? 1: 0, asicId);
						set_TPEn(nd.getBoolean("claro.TP-enb", false)? 1: 0, asicId);
						set_SEUreset(nd.getBoolean("claro.SEU-reset", false)? 1: 0, asicId);
					}
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	static {
		// Runs once at class initialization, before any native call can succeed.
		System.loadLibrary("JniCLARO");
	}
}
