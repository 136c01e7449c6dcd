/*
 * Drives the EC test stand: it maps each board dna to its preferences nodes, talks to an external
 * proxy process through that process's standard input and output, and starts or stops runs and
 * threshold or test-pulse scans. Every proxy request begins with a 12-byte little-endian header
 * from sendHeader, may carry a payload, and is answered by 4-byte sequence numbers that
 * readProxyResponse matches against proxyMsgSeq. Start, stop and scan actions rebuild the maps and
 * resend the board list before arming or resetting boards. The scan thread shares the buffer,
 * channels, counter and device objects, so run and scan buttons other than Interrupt do nothing
 * while it is alive.
 */
package cbsw.lhcb;

import cbsw.gui.GuiDaqControl;
import cbsw.gui.GuiJPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

/*
 * Master control of the EC testbeam stand.
 */

public class JRichEcControl extends GuiJPanel implements ActionListener {
	// Utility variables
	final static int bufSendSize = 388;
	/**
	 * Capacity of proxyMsg; every header, the 388-byte configuration block and the setupProxy list
	 * are staged in that one buffer before writing.
	 */
	final static int proxyMsgSize = 1024;
	/**
	 * Allocated little-endian in the constructor; each user clears and flips it around its own
	 * message, so nothing in it survives between messages.
	 */
	ByteBuffer proxyMsg;
	/**
	 * Advanced once per sendHeader; replies numbered below it are treated as stale and skipped by
	 * readProxyResponse.
	 */
	int proxyMsgSeq = 0;
	/**
	 * Set by logStart after a start entry is logged and cleared by logStop, so at most one
	 * end-of-run counter table follows each logged start.
	 */
	boolean logEnd = false;

	// IO handles
	OutputStream ostream;
	/**
	 * ostream and ochannel wrap the same process input from launchProxy: bytes go out through the
	 * channel and are flushed through the stream.
	 */
	WritableByteChannel ochannel;
	/**
	 * Carries the proxy's replies; only readProxyResponse reads from it.
	 */
	ReadableByteChannel ichannel;

	// DAQ
	ScanThread dth;

	/**
	 * Set by ScanControl just before a new scan thread starts and read by that thread to choose
	 * threshold or DAC stepping.
	 */
	boolean isThresholdScan = true;

	// GUI elements assigned in constructor
	JTextField tagTF;
	/**
	 * Shows runtime.runNumber after newRun advances it; tagTF shows the scan value or 0 and turns
	 * green during a recorded run, gray after endRun.
	 */
	JTextField runNumberTF;

	// Devices
	JniMAPMTFEB map;
	/**
	 * Both front-end objects always exist; runtime.feb-type decides which one is loaded from
	 * preferences and which one's registers sendConfiguration packs.
	 */
	JniMAROC3 mar;
	JniCLARO cla;
	
	// Maps
	Map<String, Preferences> prefsDBMap;
	/**
	 * Like the other maps, keyed by the dna exactly as read from RICH/EC, space included; the
	 * value is 0 for a db0 slot and 1 for db1.
	 */
	Map<String, Integer> dbSideMap;
	/**
	 * Every board maps to the same RICH/PC node.
	 */
	Map<String, Preferences> prefsPCMap;
	/**
	 * Both boards of one RICH/EC child share the node named by that child's preferences key.
	 */
	Map<String, Preferences> prefsFEMap;

	// Misc vars
	JRichTBTrigger trig;

	// Frames
	ScanFrame scanFrame;
	DbPulserFrame dbPulserFrame;
	DaqFrame daqFrame;
	/**
	 * Assigned inside the DaqFrame constructor rather than at declaration.
	 */
	GuiDaqControl daqCP;
	ConfiguratorFrame configuratorFrame;
	

	/*
	 * Prefs - common:
	 * tag (int)
	 * runNumber (int) Run number; advanced only when positive.
	 * recording (boolean)
	 * saveFileDestination (String) Must end in /
	 * dummy-ingress-reset (boolean) Value of dummy_ingres_reset used in set-state calls (true)
	 * latency 
	 * strobe length
	 * trigger delay
	 * feb-type (String)
	 * proxy.path (String) Full path (defaults to "feb-proxy")
	 * proxy.pbw.enable (boolean) Whether to pipe data to PBW
	 * proxy.pbw.fifo (String) Full path to named FIFO for PBW
	 *
	 * Prefs - scan:
	 * step (int)
	 * begin (int)
	 * end (int)
	 * maxEvents (int) Maximum number of events per step value
	 */
	Preferences countprefs = Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger");
	/**
	 * Node holding the trigger source name that logStart and ScanThread put into log text; elog
	 * opens the same node itself.
	 */
	Preferences runprefs = Preferences.userRoot().node("RICHTB");

	/**
	 * Run control panel; its Start and Stop buttons rebuild the maps, save the fields and resend
	 * the board list before starting or ending a run.
	 */
	private class RunJP extends JPanel implements ActionListener {
		public RunJP() {
			setBorder(BorderFactory.createTitledBorder("Run control"));

			setLayout(new GridBagLayout());
			GridBagConstraints grid = new GridBagConstraints();
			grid.fill = GridBagConstraints.VERTICAL;
			grid.anchor = GridBagConstraints.CENTER;
			grid.insets = new Insets(2, 2, 2, 2);
			grid.weightx = 1;
			grid.weighty = 1;

			// Read-only for the user; the code writes the scan value or 0 into it.
			tagTF = makeTF(new DecimalFormat("#"), "tag", "0", 10,
					"Tag", "Current tag value", false);
			tagTF.setEditable(false);
			add(tagTF.getParent(), grid);
			add(makeTF("saveFileDestination", "/data/", 25,
					"Folder", "Folder for saved data and preferences",
					false).getParent(), grid);
			runNumberTF = makeTF(new DecimalFormat("#"), "runNumber", "1", 6,
					"Run", "Run number (auto-increment)", false);
			grid.gridwidth = GridBagConstraints.REMAINDER;
			add(runNumberTF.getParent(), grid);

			JButton b;
			b = new JButton("Start");
			b.addActionListener(this);
			b.setActionCommand("start");
			grid.gridwidth = 1;
			add(b, grid);
			b = new JButton("Stop");
			b.addActionListener(this);
			b.setActionCommand("stop");
			grid.gridwidth = 1;
			add(b, grid);


			grid.gridwidth = 1;
			add(makeCheckBox("recording", "Recording",
					false, false), grid);
		}

		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			// A scan thread uses the same proxy messages and devices; Interrupt stops it.
			if (dth.isAlive()) {
				System.out.println("A scan still appears to be active."
						+ " No action taken.");
				return;
			}
			// With recording on, Cancel or an empty comment starts no run, although maps,
			// preferences and the proxy board list have already been refreshed by then.
			if (command.equals("start")) {
				makeMaps();
				savePreferences(prefs, this);
				setupProxy();
				if (prefs.getBoolean("runtime.recording", false)) {
					String msg = JOptionPane.showInputDialog(
							"Please enter a comment");
					if (msg != null && ! msg.equals(""))
						StartRun(msg);
				}
				else {
					StartRun(null);
				}
			} else if (command.equals("stop")) {
				// endRun walks the freshly rebuilt maps, so it resets the boards configured now,
				// which may differ from those present when the run started.
				makeMaps();
				savePreferences(prefs, this);
				setupProxy();
				endRun();
				// The counter table exists only while the trigger panel is enabled and trig was
				// created at start.
				if (prefs.getBoolean("runtime.triggerPanel", false) && trig != null) {
					StringBuffer table = makeCounterTable();
					logStop(table);
				}
			}
		}
	}

	ActionListener exitAL = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	};

	/**
	 * Only the two known labels are stored; the new type is read at the next configuration sent,
	 * while the frame title set in main keeps the type read at startup.
	 */
	ActionListener febTypeAL = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.getSource();
			if (item.getText().equals("CLARO"))
				prefs.put("runtime.feb-type", "CLARO");
			else if (item.getText().equals("MAROC3"))
				prefs.put("runtime.feb-type", "MAROC3");
		}
	};

	/**
	 * The component name is used as the preferences key, so any button wired here needs setName
	 * with the full key first. The trigger panel flag matters only at construction, where trig is
	 * created; enabling it later leaves trig null and counter handling skipped.
	 */
	ActionListener abstractButtonAL = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			final AbstractButton written = (AbstractButton) e.getSource();
			prefs.putBoolean(written.getName(), written.isSelected());
		}
	};

	/**
	 * Only an absolute path is stored; a relative entry is ignored, and Cancel returns null, which
	 * makes new File throw the NullPointerException caught below, so nothing changes. setupProxy
	 * reads the stored path the next time it builds the list.
	 */
	ActionListener pbwFifoPathAL = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String def = prefs.get("proxy.pbw.fifo", "/dev/shm/pbwrly");
			String input = JOptionPane.showInputDialog(
					"Please enter FIFO path", def);
			try {
				if (! new File(input).isAbsolute())
					return;
				else
					prefs.put("proxy.pbw.fifo", input);
			} catch (NullPointerException ex) {}
		}
	};

	/**
	 * Same rules as the FIFO path; the stored path is used only when launchProxy next runs, at
	 * construction or after an interrupted scan found the channels closed.
	 */
	ActionListener proxyPathAL = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String def = prefs.get("proxy.path", "/usr/bin/feb-proxy");
			String input = JOptionPane.showInputDialog(
					"Please enter full path to proxy program", def);
			try {
				if (! new File(input).isAbsolute())
					return;
				else
					prefs.put("proxy.path", input);
			} catch (NullPointerException ex) {}
		}
	};

	/**
	 * Blocks until a 4-byte little-endian reply numbered at least proxyMsgSeq arrives, reading and
	 * dropping lower-numbered ones; with proxyMsgSeq 5 and replies 3, 4, 5 queued it consumes all
	 * three and returns after 5. An interrupt, end of stream or read error ends the wait early,
	 * and the caller is not told.
	 */
	void readProxyResponse() {
		try {
			do {
				proxyMsg.clear();
				// A read may return fewer than 4 bytes, so reading repeats until the whole reply
				// has arrived; the limit leaves a following reply for the next read.
				proxyMsg.limit(4);
				while (proxyMsg.position() != 4)
					if (ichannel.read(proxyMsg) < 0)
						throw new IOException("proxy closed its output");
				// Flip makes the four received bytes readable for the getInt in the loop test.
				proxyMsg.flip();
			}
			while (proxyMsg.getInt() < proxyMsgSeq);
		} catch (ClosedByInterruptException ex) {
			// The waiting thread was interrupted; stop waiting for the proxy
		} catch (IOException ex) {
			System.out.println("readProxyResponse(): IOException at seq=" + proxyMsgSeq);
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Same import as ImportListener, except the stream is closed by try-with-resources whether or
	 * not the import succeeds.
	 */
	ActionListener importAL = new ActionListener() {
		public void actionPerformed(ActionEvent e) { 
			JFileChooser chooser = new JFileChooser();
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Preferences (XML)", "xml");
			chooser.setFileFilter(filter);
			int returnVal = chooser.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				try (FileInputStream in = new FileInputStream(chooser.getSelectedFile())) {
					// Imports into whichever nodes the XML names.
					Preferences.importPreferences(in);
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (InvalidPreferencesFormatException ex) {
					ex.printStackTrace();
				}
			}
		}
	};


	/**
	 * Writes a 12-byte header: size and code as shorts, payload and the new sequence number as
	 * ints, little-endian. Callers use code 1 before a configuration block, 2 with the run number,
	 * 3 to end the run and 4 before the board list; size is the length of what follows, 0 when
	 * nothing does. The number advances before writing, so even a failed write consumes one.
	 */
	void sendHeader(short size, short code, int payload, boolean checkResponse) {
		try {
			proxyMsgSeq++;
			proxyMsg.clear();
			proxyMsg.putShort(size);
			proxyMsg.putShort(code);
			proxyMsg.putInt(payload);
			proxyMsg.putInt(proxyMsgSeq);
			proxyMsg.flip();
			ochannel.write(proxyMsg);
			ostream.flush();
			// Only payload-free requests wait here; when a payload follows, its sender reads the
			// reply after writing the payload.
			if (checkResponse)
				readProxyResponse();
		} catch (IOException ex) {
			System.out.println("sendHeader(): IOException at seq=" + proxyMsgSeq);
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * One scan per instance; a Thread cannot be started twice, so ScanControl makes a new one for
	 * every scan.
	 */
	public class ScanThread extends Thread {
		public void run() {
			// Limits are read once when the thread starts, so field edits during a scan apply to
			// the next scan.
			final int step = prefs.getInt("scan.step", 2);
			final int begin = prefs.getInt("scan.begin", 0);
			final int end = prefs.getInt("scan.end", 63);
			final int maxEvents = prefs.getInt("scan.maxEvents", 100);
			String trigMsg = runprefs.get("RunControl.trigsource", "unknown");

			// The board list is resent and, when recording, a new run number is taken before any
			// step is configured.
			setupProxy();
			int runNumber = newRun();

			String title = (isThresholdScan ? "Threshold" : "DAC") + " scan: Run " + runNumber;
			String msg = "increment = " + step + "; start value = " + begin
					+ "; end value = " + end + "; trigger = " + trigMsg
					+ "; max events = " + maxEvents;
			logStart(title, msg);

			// Clear trigger panel counts
			if (prefs.getBoolean("runtime.triggerPanel", false) && trig != null) {
				trig.countersPanel.resetCounts();
			}

				// Steps from begin while the distance from begin is at most |end - begin|: begin
				// 0, end 63, step 2 gives 0, 2, ..., 62, 32 steps, since 64 is past 63; begin 63,
				// end 0, step -2 gives 63, 61, ..., 1. With step 0 the value never moves and only
				// Interrupt ends the loop.
				for (int value = begin; Math.abs(value - begin) <= Math.abs(end - begin) && !this.isInterrupted(); value += step) {

					// An explicit iterator rather than for-each, so it.hasNext() below can tell
					// which board is the last one.
					Iterator<String> it = prefsDBMap.keySet().iterator();
					while (it.hasNext()) {
						String dna = it.next();

						map.setStateFromPreferences(
								prefsDBMap.get(dna), prefsPCMap.get(dna), prefs);

						// The type is reread for each board, so a menu change during a scan
						// applies from the next board on.
						String febType = prefs.get("runtime.feb-type","CLARO");
						if (febType.equals("CLARO")) {
							cla.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna));
						} else if (febType.equals("MAROC3")) {
							mar.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna));	
						}

						map.setDaqReset(false);
						map.setDummyIngressReset(true);
						map.setGate(true);
						map.setMepTfcControl(false);
						map.setMepFixedDestination(true);
						map.setTfcDecoderEnable(true);
						map.setGbePollEnable(true);
						map.setMepEventCount(1);

						// Threshold values go into both front-end objects whatever the type; only
						// the selected type's registers are packed when the block is sent.
						if (isThresholdScan) {
							// Threshold scan
							for (int asic = 0; asic < 2; asic++) {
								mar.set_dac(0, value, asic);
							}
							for (int asic = 0; asic < cla.getNregisters(); asic++)
								for (int ipin = 0; ipin < 8; ipin++)
									cla.set_threshold(ipin, value, asic);
						} else {
							// TestPulse scan
							map.setDACval(value);
						}

						// The tag follows the scan value; StartRun and endRun set it to 0.
						map.setTag(value);

						// Boards before the last in HashMap order are sent with maxEvents 0 and no
						// extra wait; the last gets maxEvents and checkResponse true, so each step
						// waits for a further proxy reply after the whole set is configured.
						if (it.hasNext()) {
							sendConfiguration(dna, 0, false);
						}
						else {
							// Start acquisition for this loop iteration
							sendConfiguration(dna, maxEvents, true);
						}

					}

					// On exit the field keeps the last finished step's value.
					tagTF.setText(String.format("%1$d", value));
				} // End loop


			// Reached after the last step and after an interrupt alike, so the boards are reset
			// and the end header sent either way.
			endRun();
			System.out.println("Scan is stopping");

			if (prefs.getBoolean("runtime.triggerPanel", false) && trig != null) {
				StringBuffer table = makeCounterTable();
				logStop(table);
			}
		}
	} // End ScanThread


	/**
	 * Scan parameters use the same preferences node as the main panel with the scan. prefix, which
	 * ScanThread reads back as scan.step, scan.begin, scan.end and scan.maxEvents.
	 */
	public class ScanControl extends GuiJPanel implements ActionListener {
		public ScanControl() {
			super(Preferences.userNodeForPackage(JRichEcControl.class).node("JRichEcControl"), "scan.");

			setLayout(new GridBagLayout());
			GridBagConstraints grid = new GridBagConstraints();
			grid.insets = new Insets(2, 2, 2, 2);
			grid.weightx = 1;
			grid.weighty = 1;
			grid.fill = GridBagConstraints.NONE;
			grid.anchor = GridBagConstraints.CENTER;
			grid.gridwidth = 1;

			grid.gridwidth = GridBagConstraints.REMAINDER;
			add(makeTF(new DecimalFormat("#"), "maxEvents", "100", 20,
					"Max events per step", "Maximum number of events to store per step", true).getParent(), grid);

			grid.gridwidth = 1;
			add(makeTF(new DecimalFormat("#"), "step", "2", 10,
					"Increment", "Threshold (DAC) increment size [1,63] ([1,1023])", true).getParent(), grid);
			add(makeTF(new DecimalFormat("#"), "begin", "0", 10,
					"Begin value", "Threshold (DAC) lower limit [0,63] ([0,1023])", true).getParent(), grid);
			grid.gridwidth = GridBagConstraints.REMAINDER;
			add(makeTF(new DecimalFormat("#"), "end", "63", 10,
					"End value", "Threshold (DAC) upper limit [0,63] ([0,1023])", true).getParent(), grid);

			grid.gridwidth = 1;
			JButton jb = new JButton("Threshold scan");
			jb.addActionListener(this);
			jb.setActionCommand("threshScan");
			add(jb, grid);
			jb = new JButton("Test pulse scan");
			jb.addActionListener(this);
			jb.setActionCommand("DACscan");
			add(jb, grid);

			jb = new JButton("Interrupt");
			jb.setToolTipText("Use this button to interrupt a stuck or running scan");
			jb.addActionListener(this);
			jb.setActionCommand("stopScan");
			grid.gridwidth = GridBagConstraints.REMAINDER;
			add(jb, grid);


		}

		public void actionPerformed(ActionEvent e) {
			String action = e.getActionCommand();
			// Interrupt passes while a scan runs; every other button is ignored until the thread
			// has ended.
			if (dth.isAlive() && !action.equals("stopScan")) {
				System.out.println("Request for new scan ignored while scan is active");
				return;
			}

			if (action.equals("threshScan")) {
				// Threshold scan
				makeMaps();
				savePreferences(prefs, this);
				isThresholdScan = true;
				dth = new ScanThread();
				dth.start();
			} else if (action.equals("DACscan")) {
				// Test pulse scan
				makeMaps();
				savePreferences(prefs, this);
				isThresholdScan = false;
				dth = new ScanThread();
				dth.start();
			} else if (action.equals("stopScan")) {
				// The interrupt is seen by the loop test, or as ClosedByInterruptException inside
				// a blocked proxy read, which ends that wait. Either way the next proxy read or
				// write of the scan thread closes the channels, so the proxy is launched again.
				dth.interrupt();
				// At most three 2-second sleeps, with the liveness test made before each one; a
				// thread that ends mid-sleep is noticed only after that sleep, so the wait lasts
				// between 0 and 6 seconds.
				int waits = 3;
				System.out.println("Waiting 6s (max) for scan to stop...");
				while (dth.isAlive() && waits-- > 0)
					try { Thread.sleep(2000); }
				catch (InterruptedException ex) {};
				System.out.println("Scan is finished");
				// Relaunches only when the thread has ended and at least one channel is already
				// closed; both are closed first so the old pipes are released before launchProxy
				// replaces the fields.
				if (!dth.isAlive() && !(ichannel.isOpen() && ochannel.isOpen())) {
					try { ochannel.close(); ichannel.close(); }
					catch (IOException ex) {}
					launchProxy();
				}
			}
		}
	} // End ScanControl

	/**
	 * Built once in the constructor and shown from the menu; closing it only hides it, so the
	 * ScanControl inside and its field values persist.
	 */
	class ScanFrame extends JFrame implements ActionListener {
		public ScanFrame(String label)
		{
			super(label);
			getContentPane().add(new ScanControl());
			pack();
		}

		public void actionPerformed(ActionEvent e) {
			setVisible(true);
		}
	}

	/**
	 * The JRichEcConfigurator inside receives this frame's own menu bar.
	 */
	private class ConfiguratorFrame extends JFrame implements ActionListener {
		public ConfiguratorFrame(String label)
		{
			super(label);
			JMenuBar bar = new JMenuBar();
			setJMenuBar(bar);
			getContentPane().add(new JRichEcConfigurator(bar));
			pack();
		}

		public void actionPerformed(ActionEvent e) {
			setVisible(true);
		}
	}

	/**
	 * Its fields come from the outer panel's makeTF, so pulse count and delay are stored like the
	 * main panel's other fields.
	 */
	class DbPulserFrame extends JFrame implements ActionListener {
		public DbPulserFrame(String label)
		{
			super(label);
			Container cp = getContentPane();
			cp.setLayout(new FlowLayout());

			JTextField tf;
			tf = makeTF(new DecimalFormat("#"), "pulseCount", "100", 10,
					"Pulse count", "Number of pulses, stored as 4 bytes(!)", true);
			cp.add(tf.getParent());
			tf = makeTF(new DecimalFormat("#"), "pulseDelay", "100", 10,
					"Pulse delay", "Delay between pulses", true);
			cp.add(tf.getParent());

			pack();
		}

		public void actionPerformed(ActionEvent e) {
			setVisible(true);
		}
	}

	/**
	 * The DAQ panel built here works on RICH/PC, the same node makeMaps assigns to every board.
	 */
	class DaqFrame extends JFrame implements ActionListener {
		public DaqFrame(String label)
		{
			super(label);
			daqCP = new GuiDaqControl(Preferences.userRoot().node("RICH/PC"), this);
			getContentPane().add(daqCP);
			pack();
		}

		public void actionPerformed(ActionEvent e) {
			setVisible(true);
		}
	}

	/*
	 * Start a new run
	 * Advances run number and sets the feb run number when recording
	 * @return Run number for this run
	 */
	public int newRun() {
		int runNumber = prefs.getInt("runtime.runNumber", 1);
		// Without recording the stored number is reused unchanged and nothing is sent to the
		// proxy.
		if (!prefs.getBoolean("runtime.recording", false)) {
			return runNumber;
		}

		// Advance run number if it is positive
		if (runNumber > 0)
			runNumber++; // Increment runNumber for next run
		// A stored 7 becomes 8 and is saved and shown; 0 or a negative number is saved as is, so
		// such runs share one number.
		prefs.putInt("runtime.runNumber", runNumber);
		// The export below runs after the save, so its file names carry the new number; the proxy
		// then gets that number in a code 2 header and this waits for its reply.
		runNumberTF.setText(String.format("%1$d", runNumber));

		// Set tag TF background colour to indicate this run is in progress
		tagTF.setBackground(Color.green);

		// Dump prefs
		exportPreferences();

		// Set feb run number
		sendHeader((short) 0, (short) 2, runNumber, true);

		return runNumber; // Return (incremented) runNumber
	}


	/*
	 * Stop taking data
	 * Everything gets reset.
	 */
	public void endRun() {
		// Each board is reconfigured with reset on, gate and decoder off and tag 0 and sent
		// without the extra wait; only after all boards does the code 3 header wait for the
		// proxy's answer.
		for (String dna : prefsDBMap.keySet()) {
			map.setStateFromPreferences(
					prefsDBMap.get(dna), prefsPCMap.get(dna), prefs);
			map.setDaqReset(true);
			map.setGate(false);
			map.setTag(0);
			map.setMepTfcControl(false);
			map.setMepFixedDestination(true);
			map.setTfcDecoderEnable(false);
			map.setGbePollEnable(false);

			String febType = prefs.get("runtime.feb-type","CLARO");
			if (febType.equals("CLARO")) {
				cla.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna));
			} else if (febType.equals("MAROC3")) {
				mar.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna));
			}
			sendConfiguration(dna, 0, false);
		}

		// End the test run
		sendHeader((short) 0, (short) 3, 0, true);

		// Reset tag TF background colour to mark run end
		tagTF.setBackground(Color.gray);
	}


	public void StartRun(String msg)
	{
		// The run number is taken and the start logged before any board is armed; each board then
		// gets gate and decoder on, event limit -1 and dummy-ingress-reset from preferences, sent
		// with maxEvents 0 and no extra wait.
		int runNo = newRun();
		logStart("New run started: Run " + runNo, msg);

		// Clear trigger panel counts
		if (prefs.getBoolean("runtime.triggerPanel", false) && trig != null) {
			trig.countersPanel.resetCounts();
		}

		for (String dna : prefsDBMap.keySet()) {

			map.setStateFromPreferences(
					prefsDBMap.get(dna), prefsPCMap.get(dna), prefs);

			map.setDaqReset(false);
			map.setDummyIngressReset(prefs.getBoolean("runtime.dummy-ingress-reset", true));
			map.setGate(true);
			map.setTag(0);
			map.setMepTfcControl(false);
			map.setMepFixedDestination(true);
			map.setTfcDecoderEnable(true);
			map.setGbePollEnable(true);
			map.setEventLimit(-1);

			String febType = prefs.get("runtime.feb-type","CLARO");
			if (febType.equals("CLARO")) {
				cla.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna));
			} else if (febType.equals("MAROC3")) {
				mar.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna));
			}
			sendConfiguration(dna, 0, false);
		}
		tagTF.setText("0");
	}

	public void logStart(String fPrefix, String msg)
	{
		// Only recorded runs are logged, and only then is logEnd set.
		if (!prefs.getBoolean("runtime.recording", false)) {
			return;
		}

		// Puts trigger parameters in logbook
		String str = "runtime.";
		int latency = prefs.getInt(str+"latency", 16);
		int delay =  prefs.getInt(str+"triggerDelay", 16);
		int width =  prefs.getInt(str+"strobeLength", 7);
		String trigMsg = runprefs.get("RunControl.trigsource", "unknown");
		// With msg null and default settings the body is "New run" followed on the next line by
		// "trigger=unknown; latency=16; triggerDelay=16; strobeLength=7".
		if (msg == null) {
			msg = String.format("New run" + "%n"
					+ "trigger=%1$s; latency=%2$d; triggerDelay=%3$d; strobeLength=%4$d",
					trigMsg, latency, delay, width);
		} else {
			msg = String.format("%1$s%n"
					+ "trigger=%2$s; latency=%3$d; triggerDelay=%4$d; strobeLength=%5$d",
					msg, trigMsg, latency, delay, width);
		}
		elog(fPrefix, msg, false);

		// finally, enable writing of the final table
		logEnd = true;

		return;
	}

	public StringBuffer makeCounterTable()
	{
		// Make table containing trigger counter values
		StringBuffer table = new StringBuffer(
				"<table>"
				+ "<tr>"
				+ "<th>Counter</th>"
				+ "<th>Count</th>"
				+ "</tr>");
		// Six counters, labelled from the trigger preferences; a counter with no stored label
		// shows "Counter A" to "Counter F", as in JRichTBTrigger.
		for (int cii = 0; cii < 6; cii++) {
			// Counts come from trig, so both callers check that trig is not null before building
			// the table.
			int ci = trig.countersPanel.getCount(cii);
			String str = countprefs.get("counter" + cii
					+ "_label", "Counter " + (char) ('A' + cii));
			table.append("<tr><td>" + str + "</td><td>" + ci + "</td></tr>");
		}
		table.append("</table>");
		return table;
	}

	public void logStop(StringBuffer sb)
	{
		// A stop without a logged start, or a second stop after one table, writes nothing.
		if (!logEnd)
			return;

		logEnd = false;

		elog("End of run counters", sb.toString(), true);
	}

	public void setupProxy() {
		// Sends one NUL-separated list: MAC, IP and output file pattern for each board, then a
		// "--" marker, the PBW FIFO path when enabled, and a closing "--". It goes as a code 4
		// header, then the bytes, then one reply wait; an empty board map still sends both
		// markers.
		Vector<String> fileNames = new Vector<String>();
		Vector<String> mac = new Vector<String>();
		Vector<String> ip = new Vector<String>();
		String prefix = prefs.get("runtime.saveFileDestination", "/data/");

		for (String dna : prefsDBMap.keySet()) {

			Preferences db = prefsDBMap.get(dna);
			Preferences pc = prefsPCMap.get(dna);

			// Spaces are stripped only after the lookups above, which need the key as stored; the
			// %06d in the file pattern is sent unformatted for the proxy.
			dna = dna.replaceAll("\\s+",""); //Remove spaces
			fileNames.add(prefix + "feb-" + dna + "-%06d.mdf");

			String macTmp = "";
			// Parts are read from net.mac.5 down to net.mac.0 and joined with colons, so net.mac.5
			// comes first; a missing part prints as 00.
			for (int cii = 5; cii >= 0; cii--) {
				macTmp += db.get("net.mac." + cii, "00");
				if (cii != 0)
					macTmp += ":";
			}
			mac.add(macTmp);

			String ipTmp = "";
			// Parts go from net.ip.3 down to net.ip.0, joined with dots; a missing part prints as
			// 0.
			for (int cii = 3; cii >= 0; cii--) {
				ipTmp += db.get("net.ip." + cii, "0");
				if (cii != 0)
					ipTmp += '.';
			}
			ip.add(ipTmp);

		}

		if (mac.size() != fileNames.size() || ip.size() != fileNames.size())
			System.out.println("Don't have equal number of filenames, source ip's and source mac addresses");

		StringBuilder sb = new StringBuilder();

		for (int cii = 0; cii < fileNames.size(); cii++) {

			sb.append(mac.get(cii));
			sb.append('\0');

			sb.append(ip.get(cii));
			sb.append('\0');

			sb.append(fileNames.get(cii));
			sb.append('\0');

		}

		sb.append("--");
		sb.append('\0');

		if (prefs.getBoolean("proxy.pbw.enable", false)) {
			sb.append(prefs.get("proxy.pbw.fifo", "/dev/shm/pbwrly"));
			sb.append('\0');
		}
		sb.append("--");
		sb.append('\0');

		// The size is the char count, which equals the bytes written while the text is single-byte
		// in the default charset; the whole list has to fit the 1024-byte proxyMsg.
		sendHeader((short) sb.length(), (short) 4, 0, false);
		try {
			proxyMsg.clear();
			proxyMsg.put(sb.toString().getBytes());
			proxyMsg.flip();
			ochannel.write(proxyMsg);
			ostream.flush();
			readProxyResponse();

		} catch (IOException ex) {
			System.out.println("setupProxy(): IOException at seq=" + proxyMsgSeq);
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Starts startProxy.sh with the proxy path and protocol option and points the stream and
	 * channel fields at the new process's pipes. If exec fails the fields keep their previous
	 * values.
	 */
	public void launchProxy() {
		String proxyPath = prefs.get("proxy.path", "feb-proxy");
		String[] cmdline = {
				"startProxy.sh", proxyPath, "--protocol", "0xf4"
		};

		try {
			Process msgr = Runtime.getRuntime().exec(cmdline);
			ostream = msgr.getOutputStream();
			ochannel = Channels.newChannel(msgr.getOutputStream());
			ichannel = Channels.newChannel(msgr.getInputStream());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes three XML files named from saveFileDestination and the zero-padded run number: /data/
	 * with run 42 gives /data/prefs_000042.xml, /data/FEprefs_000042.xml and
	 * /data/DBprefs_000042.xml. Each file has its own try block, so one failure does not stop the
	 * others.
	 */
	public void exportPreferences() {
		if (!prefs.getBoolean("runtime.recording", true))
			return;

		String prefix = prefs.get("runtime.saveFileDestination", "/data/");
		int runNumber = prefs.getInt("runtime.runNumber", 1);

		FileOutputStream ostream;
		File file;

		try {

			file = new File(String.format("%1$sprefs_%2$06d.xml", prefix, runNumber));
			ostream = new FileOutputStream(file);
			prefs.exportSubtree(ostream);
			ostream.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (BackingStoreException ex) {
			ex.printStackTrace();
		}

		try {

			file = new File(String.format("%1$sFEprefs_%2$06d.xml", prefix, runNumber));
			ostream = new FileOutputStream(file);

			// Each board's subtree goes into the same stream, so the file holds one XML document
			// per board back to back, repeated when boards share an FE node.
			for (String dna : prefsFEMap.keySet())
				prefsFEMap.get(dna).exportSubtree(ostream);
			ostream.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (BackingStoreException ex) {
			ex.printStackTrace();
		}

		try {

			file = new File(String.format("%1$sDBprefs_%2$06d.xml", prefix, runNumber));
			ostream = new FileOutputStream(file);

			for (String dna : prefsDBMap.keySet())
				prefsDBMap.get(dna).exportSubtree(ostream);
			ostream.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (BackingStoreException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sends a code 1 header with maxEvents as payload, then the 388-byte block: dna bytes, the
	 * board register image, then front-end registers. One reply is read after the block; with
	 * checkResponse true a second reply is awaited as well.
	 */
	public void sendConfiguration(String dna, int maxEvents, boolean checkResponse) {
		byte[] buf = new byte[bufSendSize];

		sendHeader((short) buf.length, (short) 1, maxEvents, false);

		// Set up buffer
		buf[3] = (byte) Integer.parseInt(dna.substring(0,2),16); //Byte is signed so can't use cast to byte until after parseInt (value is greater than max byte value of 127)
		// The dna has to be two 4-hex-digit groups with a separator at index 4, as in the "----
		// ----" form; "0a1b 2c3d" fills buf[0..3] with 3d, 2c, 1b, 0a, the value 0x0a1b2c3d
		// little-endian. A shorter or non-hex dna throws here, uncaught.
		buf[2] = (byte) Integer.parseInt(dna.substring(2,4),16);
		buf[1] = (byte) Integer.parseInt(dna.substring(5,7),16);
		buf[0] = (byte) Integer.parseInt(dna.substring(7,9),16);

		map.getRegisterArray(buf, 72, 4);

		String febType = prefs.get("runtime.feb-type","CLARO");

		if (febType.equals("CLARO")) {
			// Sixteen CLARO register sets at offsets 132, 148, ..., 372; 372 + 16 = 388, the end
			// of buf. For any other feb-type value the front-end part stays zero.
			for (int cii = 0; cii < 16; cii++)
				cla.getRegisterArray(cii, buf, 16, 132 + (cii * 16));
		} else
			if (febType.equals("MAROC3")) {
				// Two MAROC3 sets at offsets 132 and 260; 260 + 104 = 364.
				for (int cii = 0; cii < 2; cii++)
					mar.getRegisterArray(cii, buf, 104, 132 + (cii * 128));
			}

		// Send to proxy
		try {
			proxyMsg.clear();
			proxyMsg.put(buf);
			proxyMsg.flip();
			ochannel.write(proxyMsg);
			ostream.flush();
			readProxyResponse();
		} catch (IOException ex) {
			System.out.println("sendConfiguration(): IOException at seq=" + proxyMsgSeq);
			System.out.println(ex.getMessage());
		}

		if (checkResponse)
			readProxyResponse();
	}

	/*
	 * Creates the device objects, launches the proxy and builds the
	 * menus and the main panel.
	 */

	public JRichEcControl(JMenuBar bar) {
		super(Preferences.userNodeForPackage(JRichEcControl.class).node("JRichEcControl"), "runtime.");
		
		map = new JniMAPMTFEB();
		mar = new JniMAROC3();
		cla = new JniCLARO();

		// Little-endian order applies to every header field and every reply number.
		proxyMsg = ByteBuffer.allocate(proxyMsgSize);
		proxyMsg.order(ByteOrder.LITTLE_ENDIAN);

		// Maps must exist before any send, and the buffer before the proxy is used.
		makeMaps();

		// The proxy is launched once here; later only the Interrupt path in ScanControl relaunches
		// it.
		launchProxy();

		// Created but not started, so isAlive is false and the handlers' checks never meet a null
		// dth.
		dth = new ScanThread();

		// trig exists only if the panel was enabled when this constructor ran.
		if (prefs.getBoolean("runtime.triggerPanel", false)) {
			trig = new JRichTBTrigger();
			trig.setVisible(true);
		}

		// Tool menu
		JMenu jm = new JMenu("Main");
		JMenuItem jmi = new JMenuItem("Import...");
		jmi.addActionListener(importAL);
		jm.add(jmi);
		jm.addSeparator();
		// Each frame is built once and is its own menu listener, showing itself when chosen.
		configuratorFrame = new ConfiguratorFrame("Configurator");
		jmi = new JMenuItem("Configurator");
		jmi.addActionListener(configuratorFrame);
		jm.add(jmi);
		jmi = new JMenuItem("Exit");
		jmi.addActionListener(exitAL);
		jm.add(jmi);
		bar.add(jm);

		// Settings menu
		jm = new JMenu("Settings");
		daqFrame = new DaqFrame("DAQ expert settings");
		jmi = new JMenuItem("Expert DAQ...");
		jmi.addActionListener(daqFrame);
		jm.add(jmi);
		dbPulserFrame = new DbPulserFrame("DB pulser settings");
		jmi = new JMenuItem("DB pulser...");
		jmi.addActionListener(dbPulserFrame);
		jm.add(jmi);
		scanFrame = new ScanFrame("Threshold/Testpulse scans");
		jmi = new JMenuItem("Threshold/Testpulse scan...");
		jmi.addActionListener(scanFrame);
		jm.add(jmi);

		// Feb options
		JMenu feb = new JMenu("FEB type");
		// The radio items start selected from the stored type; later choices are stored by
		// febTypeAL.
		boolean thisFebSet = prefs.get("runtime.feb-type","CLARO").equals("CLARO");
		JRadioButtonMenuItem claro = new JRadioButtonMenuItem("CLARO", thisFebSet);
		claro.addActionListener(febTypeAL);
		feb.add(claro);
		thisFebSet = prefs.get("runtime.feb-type","CLARO").equals("MAROC3");
		JRadioButtonMenuItem maroc = new JRadioButtonMenuItem("MAROC3", thisFebSet);
		maroc.addActionListener(febTypeAL);
		feb.add(maroc);
		jm.add(feb);

		// Proxy menu
		JMenu proxy = new JMenu("Proxy");
		JMenuItem proxypath = new JMenuItem("Proxy path...");
		proxypath.addActionListener(proxyPathAL);
		proxy.add(proxypath);
		JRadioButtonMenuItem pbwen = new JRadioButtonMenuItem("PBW Enable", prefs.getBoolean("proxy.pbw.enable", false));
		// The component name is the preferences key that abstractButtonAL writes.
		pbwen.setName("proxy.pbw.enable");
		pbwen.addActionListener(abstractButtonAL);
		proxy.add(pbwen);
		JMenuItem pbwfifo = new JMenuItem("PBW FIFO path...");
		pbwfifo.addActionListener(pbwFifoPathAL);
		proxy.add(pbwfifo);
		jm.add(proxy);

		// Trigger panel menu
		JMenu triggerPanel = new JMenu("Trigger panel");
		JRadioButtonMenuItem triggerPanelEnable = new JRadioButtonMenuItem("Enable", prefs.getBoolean("runtime.triggerPanel", false));
		triggerPanelEnable.setName("runtime.triggerPanel");
		triggerPanelEnable.addActionListener(abstractButtonAL);
		triggerPanel.add(triggerPanelEnable);
		jm.add(triggerPanel);
		bar.add(jm);


		// Mainline display
		setLayout(new GridBagLayout());

		GridBagConstraints grid = new GridBagConstraints();
		grid.fill = GridBagConstraints.VERTICAL;
		grid.anchor = GridBagConstraints.CENTER;
		grid.insets = new Insets(2, 2, 2, 2);
		grid.weightx = 1;
		grid.weighty = 1;

		grid.fill = GridBagConstraints.BOTH;

		grid.gridwidth = 1;
		JTextField tf;
		tf = makeTF(new DecimalFormat("#"), "latency", "16", 10,
				"Latency", "Latency, 1=25ns", true);
		add(tf.getParent(), grid);
		tf = makeTF(new DecimalFormat("#"), "triggerDelay", "16", 10,
				"Trigger delay", "Trigger delay, 1=25ns", true);
		add(tf.getParent(), grid);
		grid.gridwidth = GridBagConstraints.REMAINDER;
		tf = makeTF(new DecimalFormat("#"), "strobeLength", "7", 10,
				"Strobe length", "Strobe length, 1 to 7", true);
		add(tf.getParent(), grid);

		grid.gridwidth = GridBagConstraints.REMAINDER;
		add(new RunJP(), grid);
	} // End of ctor


	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		if (dth.isAlive()) {
			System.out.println("A scan still appears to be active."
					+ " No action taken.");
			return;
		}

	}

	/**
	 * Builds an elog command line from the RICHTB logging preferences with a fixed port 8080 and
	 * runs it only when RICHTB autolog is true; the process is neither waited for nor read.
	 * incTable picks the -n argument, 2 when true and 1 otherwise.
	 */
	public void elog (String subject, String body, Boolean incTable)
	{
		Preferences head = Preferences.userRoot().node("RICHTB");

		String logsrv = head.get("logging.server", "lblogbook.cern.ch");
		String logusr = head.get("logging.user", "guest");
		String logpwd = head.get("logging.password", "");
		String logbook = head.get("logging.logbook-name", "RICH+upgrade+testbeam");
		String system = head.get("logging.system-name", "Rich");
		String author = head.get("logging.author", "TBTrigger");

		String nmodeval = incTable ? "2" : "1";

		String [] cmd = {
				"elog",
				"-h", logsrv,
				"-p", "8080",
				"-l", logbook,
				"-u", logusr, logpwd,
				"-x",
				"-a", "Subject=" + subject,
				"-a", "System=" + system,
				"-a", "Author=" + author,
				"-n", nmodeval,
				body
		};
		try {
			if (!head.getBoolean("autolog", false))
				return;

			Runtime.getRuntime().exec(cmd);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	
	/*
	 * Builds the maps from board dna to its DB, PC and FE preferences
	 * nodes and to its side (0 or 1).
	 */
	public void makeMaps()
	{
		// All 'Preferences' nodes in the EC test stand
		Preferences boss = Preferences.userRoot().node("RICH/EC");
		
		// DNA of db map
		prefsDBMap = new HashMap<String, Preferences>();
		
		// DNA of pc map
		prefsPCMap = new HashMap<String, Preferences>();
		
		// DNA of fe map
		prefsFEMap = new HashMap<String, Preferences>();
		
		// DNA to side map
		dbSideMap = new HashMap<String, Integer>();
		
		// New maps are made on every call, so boards removed from preferences drop out. "----
		// ----", also the default for a missing key, marks an empty slot; a dna seen twice keeps
		// the last child's nodes and side. Any exception silently ends the walk, leaving the
		// boards read so far.
		try {
			for (final String chNode : boss.childrenNames()) {
				String febpreffile = boss.node(chNode).get("preferences", "default"); 
				String dna;
				
				dna = boss.node(chNode).get("db0.dna", "---- ----");
				if (!dna.equals("---- ----")) {
					prefsDBMap.put(dna, Preferences.userRoot().node("RICH/DB").node(dna));
					prefsPCMap.put(dna, Preferences.userRoot().node("RICH/PC"));
					prefsFEMap.put(dna, Preferences.userRoot().node("RICH/preferences").node(febpreffile));
					dbSideMap.put(dna, 0);
				}
	
				dna = boss.node(chNode).get("db1.dna", "---- ----");
				if (!dna.equals("---- ----")) {
					prefsDBMap.put(dna, Preferences.userRoot().node("RICH/DB").node(dna));
					prefsPCMap.put(dna, Preferences.userRoot().node("RICH/PC"));
					prefsFEMap.put(dna, Preferences.userRoot().node("RICH/preferences").node(febpreffile));
					dbSideMap.put(dna, 1);
				}
			}
		} catch (Exception ex) {	
		}
	}

	/**
	 * Waits one second, applies the platform look and feel, and shows the panel in a frame whose
	 * title ends with the FEB type read at startup.
	 */
	public static void main(String[] args) {

		// Short delay before starting
		try { Thread.sleep(1000); } 
		catch (InterruptedException ex) {
			System.err.println("Warning: " + ex.getMessage()); 
		}
		String lfName = UIManager.getSystemLookAndFeelClassName();
		try { UIManager.setLookAndFeel(lfName); }
		catch (UnsupportedLookAndFeelException ex) {
			System.err.println("Warning: UnsupportedLookAndFeel: " + lfName); 
		}
		catch (Exception ex) { System.err.println("Error loading " + lfName + ": " + ex); }
		JFrame frame = new JFrame("JRichEcControl");
		frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		Container pane = frame.getContentPane();
		pane.setLayout(new BorderLayout());
		JMenuBar bar = new JMenuBar();
		frame.setJMenuBar(bar);
		pane.add(new JRichEcControl(bar), BorderLayout.NORTH);
		frame.setTitle(frame.getTitle() + " - " 
				+ Preferences.userNodeForPackage(JRichEcControl.class).node("JRichEcControl").get("runtime.feb-type", "CLARO"));
		frame.pack();
		frame.setVisible(true);
	}

}
