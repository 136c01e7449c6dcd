/*
 * Declares JNI bindings to the native board library, covering network, MEP, TFC, throttle, pulse
 * and trigger settings, status flags, and per-(feb, link) counters. The only Java logic,
 * setStateFromPreferences, pushes configuration from three Preferences nodes into the native
 * setters. ndp supplies destination network and MEP settings, dbp supplies source network, board
 * flags, source masks and I2C settings, and args supplies run parameters and the board type. It
 * ends with either a CLARO or a MAROC3 block, chosen by the runtime.feb-type string. The native
 * library loads at class initialization.
 */
package cbsw.lhcb;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class JniMAPMTFEB {

	public native void getRegisterArray(int[] out);
	public native void getRegisterArray(byte[] b, int len, int off);

	public native void setCLAROMISOCaptureEnable(boolean enable);
	public native boolean getCLAROMISOCaptureEnable();
	public native void setCLAROWRENEnable(boolean enable);
	public native boolean getCLAROWRENEnable();
	public native void setCLAROPOREnable(boolean enable);
	public native boolean getCLAROPOREnable();

	public native void setBBVersion(int bbVersion);
	public native int getBBVersion();
	public native void setFEBVersion(int febVersion);
	public native int getFEBVersion();

	public native void setClaroBaseAddr(int base);

	public native void setDACBaseAddr(int base);
	public native void setDACval(int val);

	public native boolean getSkipSmb();
	public native void setSkipSmb(boolean on);

	public native boolean getTestPulseEnable();
	public native void setTestPulseEnable(boolean on);

	/**
	 * MAROC settings taking a unit are addressed as units 1 and 2 by setStateFromPreferences.
	 */
	public native boolean getMarCmuxrpt(int unit);
	public native void setMarCmuxrpt(boolean on, int unit);
	public native boolean getMarAdcEnable(int unit);
	public native void setMarAdcEnable(int unit, boolean on);
	public native int getMarCmuxStop();
	public native void setMarCmuxStop(int cmux);
	public native boolean getMarSkipCfg(int unit);
	public native void setMarSkipCfg(boolean on, int unit);
	public native int getMarHoldDelay();
	public native void setMarHoldDelay(int delay);

	public native void setStrobeLength(int strobeLength);
	public native int getStrobeLength();

	public native void setInvertFE(boolean on);
	public native boolean getInvertFE();
	public native void setEnableMIIM(boolean on);
	public native boolean getEnableMIIM();

	public native void setSourcesComplement(int msk);
	public native int getSourcesComplement();
	public native void setSourcesEnable(int msk);
	public native int getSourcesEnable();
	public native void setSourcesTrigger(int msk);
	public native int getSourcesTrigger();

	/**
	 * MAC addresses pass as six ints and IP addresses as four, one per byte or octet, matching the
	 * buffers that setStateFromPreferences fills.
	 */
	public native void setSourceMacAddress(int[] mac);
	public native void getSourceMacAddress(int[] out);
	public native void setDestinationMacAddress(int[] mac);
	public native void getDestinationMacAddress(int[] out);

	public native void setSourceIpAddress(int[] ip);
	public native void getSourceIpAddress(int[] out);
	public native void setDestinationIpAddress(int[] ip);
	public native void getDestinationIpAddress(int[] out);

	public native void setIpProtocol(int protocol);
	public native int getIpProtocol();
	public native void setIpTtl(int ttl);
	public native int getIpTtl();

	public native void setEventLimit(int eventLimit);
	public native int getEventLimit();

	public native void setMepFixedDestination(boolean on);
	public native boolean getMepFixedDestination();
	public native void setMepTfcControl(boolean on);
	public native boolean getMepTfcControl();
	public native void setMepEventCount(int nevt);
	public native int getMepEventCount();

	public native void setThrottleAEnable(boolean enable);
	public native boolean getThrottleAEnable();
	public native void setThrottleBEnable(boolean enable);
	public native boolean getThrottleBEnable();

	public native void setInvertedThrottleAPolarity(boolean polarity);
	public native boolean getInvertedThrottleAPolarity();
	public native void setInvertedThrottleBPolarity(boolean polarity);
	public native boolean getInvertedThrottleBPolarity();

	public native void setTfcDecoderEnable(boolean enable);
	public native boolean getTfcDecoderEnable();
	public native void setGbePollEnable(boolean enable);
	public native boolean getGbePollEnable();
	public native void setGbePort(int port);
	public native int getGbePort();
	public native void setGbeFixedPort(boolean enable);
	public native boolean getGbeFixedPort();

	public native void setPartitionId(int partitionId);
	public native int getPartitionId();
	public native void setTag(int tag);
	public native int getTag();
	public native void setLatencyCompensation(int latCompensation);
	public native int getLatencyCompensation();
	public native void setL1Id(int l1Id);
	public native int getL1Id();
	public native void setIngressInhibit(int inhibit);
	public native int getIngressInhibit();
	public native void setDummyIngressSize(int qwords);
	public native int getDummyIngressSize();
	public native void setTruncationHwm(int hwm);
	public native int getTruncationHwm();
	public native void setAliceMode(boolean aliceMode);
	public native boolean getAliceMode();

	public native void setPulseCount(int pulseCount);
	public native int getPulseCount();
	public native void setPulseDelay(int pulseDelay);
	public native int getPulseDelay();

	public native void setLatency(int latency);
	public native int getLatency();

	public native void setTriggerDelay(int triggerDelay);
	public native int getTriggerDelay();

	public native void setDaqReset(boolean on);
	public native boolean getDaqReset();
	public native void setDummyIngressReset(boolean on);
	public native boolean getDummyIngressReset();
	public native void setGate(boolean on);
	public native boolean getGate();

	// **bool flags**
	public native boolean isReset();
	public native boolean isReady();

	public native boolean isUpDCMLocked();
	public native boolean isDownDCMLocked();
	public native boolean isDCMsLocked();

	public native boolean isTfcFifoReady();
	public native boolean isTfcFifoFull();
	public native boolean isRxSignalDetect();
	// **bool flags**

	public native int getL0MuxWriteAddress();
	public native int getL0MuxReadAddress();
	public native int getL0MuxTfcFifoWriteAddress();
	public native int getL0MuxTfcFifoReadAddress();

	public native int getL0MuxOccupancy();
	public native int getL0MuxTfcFifoOccupancy();

	// **bool flags**
	public native boolean isTfcFifoDataRequestAsserted();
	public native boolean isTtcReady();
	public native boolean isSpi3TxBusy();
	public native boolean isMepFifoFull();

	public native boolean isThrottleAsserted();
	public native boolean isTfcL0ResetAsserted();
	public native boolean isTfcL1ResetAsserted();
	// **bool flags**

	public native int getTfcBShort();
	public native int getTpa();

	// **bool flags**
	public native boolean isFragmentReady();
	public native boolean isMepReady();
	public native boolean isFragmentRequestAsserted();
	public native boolean isEventQValidAsserted();
	public native boolean isEthernetQValidAsserted();
	public native boolean isTfcSequenceErrorAsserted();
	// **bool flags**

	public native int getTfcBLong();
	public native int getMepFifoOccupancy();
	public native int getTfcFifoOccupancy();
	public native int getTfcFifoInCount();
	public native int getTfcFifoOutCount();

	public native int getE100RxInCount();
	public native int getE100RxOutCount();
	public native int getE100TxInCount();
	public native int getE100TxOutCount();

	public native int getParityErrorCount(int feb, int link);
	public native int getIngressCount(int feb, int link);
	public native int getCosynchroCount(int feb, int link);
	public native int getClockCorrectionCount(int feb, int link);
	public native int getBufferErrorCount(int feb, int link);

	public native int getZSCount(int feb, int link);
	public native int getZSFifoReadAddress(int feb, int link);
	public native int getZSFifoWriteAddress(int feb, int link);
	public native int getZSA(int feb, int link);
	public native int getZSB(int feb, int link);

	public native int getL0TimeOfArrival(int feb, int link);
	public native int getTfcTimeOfArrival(int feb, int link);
	public native int getRxLos(int feb, int link);

	// **bool flags**
	public native boolean getRxBufferHalfFull(int feb, int link);
	public native boolean getRxBufferOverflow(int feb, int link);
	public native boolean getGtInhibit(int feb, int link);
	public native boolean getCosynchroError(int feb, int link);
	public native boolean getIngressBufferReady(int feb, int link);
	public native boolean getIngressBufferFull(int feb, int link);
	// **bool flags**

	// JNI 'configuration'
	public void setStateFromPreferences(Preferences dbp, Preferences ndp, Preferences args) {
		// The mc and ip buffers are reused: destination values are passed first, then overwritten
		// with source values. A malformed hex string throws an uncaught NumberFormatException, so
		// every setter after it is skipped.
		int[] mc = new int[6];
		int[] ip = new int[4];

		// Only dbp and ndp are synced, and a sync failure is printed while cached values are still
		// used; args is read as it stands.
		try { dbp.sync(); ndp.sync(); } catch (BackingStoreException e) { e.printStackTrace(); }

		// network (configuration)
		for (int i = 0; i < mc.length; i++)
			mc[i] = Integer.parseInt(ndp.get(String.format("net.mac.%d", i), "00"), 16);
		// Each net.mac.i value is parsed as base 16, so "1a" gives 26 and a missing key gives 0
		// from the "00" default.
		setDestinationMacAddress(mc);
		// Preferences.getInt parses decimal and falls back to 0 for a missing or unparseable
		// octet, unlike the MAC bytes, which throw.
		for (int i = 0; i < ip.length; i++)
			ip[i] = ndp.getInt(String.format("net.ip.%d", i), 0);
		setDestinationIpAddress(ip);

		// network (local)
		for (int i = 0; i < mc.length; i++)
			mc[i] = Integer.parseInt(dbp.get(String.format("net.mac.%d", i), "00"), 16);
		// The same key names as the destination are read from dbp here, so ndp describes the
		// remote end and dbp this board.
		setSourceMacAddress(mc);
		for (int i = 0; i < ip.length; i++)
			ip[i] = dbp.getInt(String.format("net.ip.%d", i), 0);
		setSourceIpAddress(ip);
		// Protocol defaults to 0xf2 (242) and TTL to 64.
		setIpProtocol(ndp.getInt("net.ip.protocol", 0xf2));
		setIpTtl(ndp.getInt("net.ip.ttl", 64));

		// These two are parsed as hex: the default "10" gives 16 and "1000" gives 4096. mep.events
		// just below is parsed as decimal, and a bad string in any of the three throws.
		setDummyIngressSize(Integer.parseInt(ndp.get("runtime.dummy-ingress-size", "10"), 16));
		setTruncationHwm(Integer.parseInt(ndp.get("mep.truncation-hwm", "1000"), 16));

		setMepEventCount(Integer.parseInt(ndp.get("mep.events", "1")));

		// Run parameters come from args; the 0x10 defaults equal 16.
		setEventLimit(args.getInt("scan.maxEvents", 100000000));
		setPulseCount(args.getInt("runtime.pulseCount", 100));
		setPulseDelay(args.getInt("runtime.pulseDelay", 100));
		setLatency(args.getInt("runtime.latency", 0x10));
		setTriggerDelay(args.getInt("runtime.triggerDelay", 0x10));
		setStrobeLength(args.getInt("runtime.strobeLength", 7));

		setInvertFE(dbp.getBoolean("db.invert-fe", false));
		setEnableMIIM(dbp.getBoolean("db.enable-miim", false));

		// Bit i of each mask is set when the matching db.source flag with suffix i is true, for i
		// from 0 to 7, so higher bits stay clear. For example, enable0 and enable3 true give
		// enable_msk 0b1001 = 9.
		int enable_msk = 0;
		int complement_msk = 0;
		int trigger_msk = 0;
		for (int i = 0; i < 8; i++) {
			enable_msk |= (dbp.getBoolean("db.source.enable" + i, false)? 1: 0) << i;
			complement_msk |= (dbp.getBoolean("db.source.complement" + i, false)? 1: 0) << i;
			trigger_msk |= (dbp.getBoolean("db.source.trigger" + i, false)? 1: 0) << i;
		}
		setSourcesEnable(enable_msk);
		setSourcesComplement(complement_msk);
		setSourcesTrigger(trigger_msk);

		// I2C addresses and the DAC value default to 0 when absent.
		setSkipSmb(dbp.getBoolean("db.skip-smb", false));
		setClaroBaseAddr(dbp.getInt("db.bb.claro-select.i2caddr", 0));
		setDACBaseAddr(dbp.getInt("db.bb.dac.i2caddr", 0));
		setDACval(dbp.getInt("db.bb.dac.value", 0));
		setTestPulseEnable(dbp.getBoolean("db.testpulse", false));

		// The comparison is exact and case-sensitive, so any other type string skips both
		// board-specific blocks and leaves those native settings unchanged by this call.
		String feb_type = args.get("runtime.feb-type", "CLARO");
		if (feb_type.equals("CLARO")) {
			// CLARO defaults are bb version 1, feb version 2, WREN on, and MISO capture and POR
			// off.
			setBBVersion(dbp.getInt("db.bb.version", 1));
			setFEBVersion(dbp.getInt("db.feb.version", 2));
			setCLAROMISOCaptureEnable(dbp.getBoolean("db.claro.miso-capture", false));
			setCLAROWRENEnable(dbp.getBoolean("db.claro.wren",  true));
			setCLAROPOREnable(dbp.getBoolean("db.claro.por", false));
		} else if (feb_type.equals("MAROC3")) {
			// One cmuxrpt key and one skipcfg key drive both units 1 and 2, while ADC enable has a
			// key per unit. setMarAdcEnable takes the unit first, the reverse of setMarCmuxrpt and
			// setMarSkipCfg.
			setMarCmuxrpt(dbp.getBoolean("db.maroc.cmuxrpt", false), 1);
			setMarCmuxrpt(dbp.getBoolean("db.maroc.cmuxrpt", false), 2);
			setMarCmuxStop(dbp.getInt("db.maroc.cmuxstop", 127));
			setMarSkipCfg(dbp.getBoolean("db.maroc.skipcfg", false), 1);
			setMarSkipCfg(dbp.getBoolean("db.maroc.skipcfg", false), 2);
			setMarAdcEnable(1, dbp.getBoolean("db.maroc.adc-enable.1", false));
			setMarAdcEnable(2, dbp.getBoolean("db.maroc.adc-enable.2", false));
			// Both cmux stop and hold delay default to 127.
			setMarHoldDelay(dbp.getInt("db.maroc.hold-delay", 127));
		}
	}

	static {
		// Runs once when the class initializes. If the library cannot be found, loadLibrary throws
		// UnsatisfiedLinkError and no native method can be used.
		System.loadLibrary("JniMAPMTFEB");
	}
}
