/*
 * Runs a trigger board over a USB link from a Swing window. It opens the device named in
 * preferences, pushes the stored trigger settings to it, and builds controls whose actions write
 * register bytes through the shared static usb handle. A Swing timer calls actionPerformed with a
 * null command every 200 ms; each call polls every counter and the gate register, and every
 * hundredth call also recomputes rates. Settings are kept in a user preferences node, so
 * initTrigger can replay them when the link is opened again. Separate frames hold the counters,
 * the GBTX I2C panels and a scintillator panel.
 */
package cbsw.lhcb;

import melranix.cosmix.JCosmixerDepp;

import cbsw.gui.CellArray;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.Date;
import java.util.Random;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JRichTBTrigger extends JFrame implements ActionListener  {
    /**
     * rootPrefs and prefs resolve to the same node; prefs is the one every setting key is read
     * from and written to.
     */
    Preferences rootPrefs = Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger");
    Preferences prefs = Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger");
    /**
     * Shared run-control node: elog reads its logging settings here, and a trigger-source change
     * writes RunControl.trigsource here.
     */
    Preferences runprefs = Preferences.userRoot().node("RICHTB");

    CosmixerFrame cosmixerFrame;
    GbtxFrame gbtxFrame;

    private Timer timer;
    /**
     * Counts timer firings so that only every hundredth firing updates rates; at 200 ms per
     * firing, that is 100 × 200 ms = 20 s between rate updates when the timer keeps pace.
     */
    private int ticks;
    private int sleepyTime = 200;

    /**
     * Static so the inner panels and frames share the one device handle; it is assigned in the
     * constructor before any of them is built.
     */
    private static JniAdeptDepp usb;
    private static boolean isUsbOpen = false;

    static final int nCounters = 10;

    /**
     * switches mirrors the byte written at address 3 and gateMask the byte at address 1.
     * setAuxBits and setGates edit these copies and write the whole byte, because the registers
     * are never read back before a write.
     */
    private int switches;
    private int gateMask;

    // GUI stuff
    private CellArray gateCA;

    private JRadioButton []dbRB;
    private JRadioButton []trgRB;
    private JRadioButton ledRB;

    public CountersPanel countersPanel;

    /**
     * Given to the device object as its listener. It does nothing while usb.OK() is true;
     * otherwise it closes, reopens and replays all settings through initTrigger, and only prints a
     * failure.
     */
    ActionListener usbOpenAL = new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                if (usb.OK()) return;
                try {
                    if (!usb.OK()) usb.close();
                    if (!usb.OK()) usb.open();
                    initTrigger();
                } catch (JniAdeptDepp.DeppException ex) {
                    System.out.println("usbOpenAL(): Exception opening device");
                }
            }
        };

    /**
     * Polls the gate state and mirrors it into gateCA, so it must only run after initComponents
     * has created gateCA. Device errors are swallowed, which leaves the previous display in place.
     */
    private void updateGateCA () {
        byte []buf = new byte[1];
        byte []bufout = { 0, 46, 1, 0 };

        try {
            usb.put(bufout);

            // read back gate state register
            usb.pop((byte) 2, buf);
            // Bit i drives cell (i, 0); for example, a byte of 0x05 lights cells 0 and 2 and turns
            // off the other six.
            for (int i=0; i<8; i++) {
                if ((buf[0] & (1<<i)) == 0) {
                    gateCA.setCellOff(i, 0);
                } else {
                    gateCA.setCellOn(i, 0);
                }
            }

        } catch (JniAdeptDepp.DeppException ex) {
        }
    }

    /**
     * Hosts a JCosmixerDepp panel on the shared device with its own menu bar; it is registered as
     * a menu-item listener, so every click only shows the frame.
     */
    public class CosmixerFrame extends JFrame implements ActionListener {
        private Container cP = getContentPane();
        public CosmixerFrame(String title, JniAdeptDepp u) {
            super(title);
            cP.setLayout(new BorderLayout());
            JMenuBar menuBar = new JMenuBar();
            setJMenuBar(menuBar);

            JCosmixerDepp cosmixer = new JCosmixerDepp(menuBar, u);
            cP.add(cosmixer, BorderLayout.NORTH);

            pack();
        }

        public void actionPerformed(ActionEvent event) {
            setVisible(true);
        }

    }

    /**
     * Shows one hardware counter's value and its rate. id selects the counter address in
     * updateCount.
     */
    private class CounterPanel extends JPanel {
        private int count = 0;
        private int lastCount = 0;
        private double rate = 0.0;
        private int lastRateCount = 0;
        private long lastRateTime = 0;
        private int id;
        private JTextField countTF;
        private JTextField rateTF;

        public CounterPanel(int id_in, String title, int fontSize, Color color) {
            Random rand = new Random();
            // The field starts with a random number up to 999999, zero-padded to ten digits, while
            // count is still 0; the first accepted read replaces it.
            int n = rand.nextInt(1000000);

            id = id_in;
            setLayout(new GridLayout(2, 1));
            setBorder(BorderFactory.createTitledBorder(title));

            countTF = new JTextField(String.format("%1$010d", n));
            countTF.setColumns(10);
            countTF.setBackground(Color.darkGray);
            countTF.setFont(new Font("Monospaced", Font.BOLD, fontSize));
            countTF.setForeground(color);
            countTF.setHorizontalAlignment(JTextField.RIGHT);
            countTF.setEditable(false);
            this.add(countTF);

            rateTF = new JTextField();
            rateTF.setColumns(10);
            rateTF.setBackground(Color.darkGray);
            rateTF.setFont(new Font("Monospaced", Font.BOLD, fontSize));
            rateTF.setForeground(color);
            rateTF.setHorizontalAlignment(JTextField.RIGHT);
            rateTF.setEditable(false);
            this.add(rateTF);
        }

        public void updateCount() {
            byte []buf = new byte[4];
            // The request's second byte is id × 4; for example, counter 3 sends 12.
            byte []bufout = { 0, (byte) (id*4), 1, 0 };

            try {
                usb.put(bufout);
                usb.pop((byte) 2, buf);

                // The bytes arrive least significant first, so they are printed in reverse order;
                // for example, {0x10, 0x27, 0, 0} becomes "00002710", which is 10000.
                String str = String.format("%1$02x%2$02x%3$02x%4$02x", buf[3], buf[2], buf[1], buf[0]);

                // only accept the value when the top bit is clear
                if ((buf[3] & 0x80) == 0) {
                    count = Integer.parseInt(str, 16);
                    countTF.setText(String.format("%1$010d", count));
                }

            } catch (JniAdeptDepp.DeppException ex) {
            }
        }

        /**
         * Rate in Hz is the count change times 1000 over the elapsed milliseconds; for example,
         * 4000 counts in 20000 ms gives 200 Hz. On the first call lastRateTime is 0, so the whole
         * epoch time is the divisor and the result is near zero. Zero elapsed time gives 0.0, and
         * a counter reset between calls gives a negative value.
         */
        public void updateRate(Date date) {
            long datems = date.getTime();
            rate = (datems-lastRateTime)==0 ? 0.0 : 1000.0*(count-lastRateCount)/(datems-lastRateTime);
            rateTF.setText(String.format("%1$7.2g Hz", rate));
            lastRateCount = count;
            lastRateTime = datems;
        }

        public int getCount() {
            return count;
        }

        public double getRate() {
            return rate;
        }
    }

    /**
     * Replays the stored settings to the device: trigger source, then the LED bit (only ever set
     * here, never cleared), then one gate write per board, then deadtime (default 0xff) and pulse
     * delay (default 100). An enabled board clears its gate bit and a disabled one sets it.
     */
    public void initTrigger() {
            System.out.println("initTrigger()");
            setTriggers(prefs.getInt("trgsrc", 0));
            if (prefs.getBoolean("led_en", false)) {
                setAuxBits(1<<6, 1<<6);
            }
            for (int i=0; i<8; i++) {
                int mask = 1<<i;
                if (prefs.getBoolean("db"+i, true)) {
                    setGates(0, mask);
                } else {
                    setGates(mask, mask);
                }
            }
            setDeadtime(prefs.getInt("deadtime", 0xff));
            setPulseDelay(prefs.getInt("pulse_delay", 100));
    }

    /**
     * Only stores the chosen device name; the constructor is the only reader of hardwareId, so the
     * choice applies at the next start.
     */
    ActionListener deviceAL =  new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                JMenuItem item = (JMenuItem) ev.getSource();
                prefs.put("hardwareId", item.getText());
            }
        };
    ActionListener exitAL =  new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                usb.close();
                System.exit(0);
            }
        };

    /**
     * Imports an XML file into the preference store only. Hardware and widgets pick the values up
     * when initTrigger or the constructor next reads them. Read or format errors are printed.
     */
    ActionListener importAL =  new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setFileFilter(new FileNameExtensionFilter("Preferences (XML)", "xml"));
                int returnVal = fileChooser.showOpenDialog(null);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    try (FileInputStream is = new FileInputStream (fileChooser.getSelectedFile ())) {
                        Preferences.importPreferences(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InvalidPreferencesFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

    /**
     * Order matters here. usb must exist before the GBTX and scintillator frames take it.
     * countersPanel must exist before the timer polls it. initTrigger runs before initComponents
     * because it touches no widgets. The timer starts last, once gateCA exists.
     */
    public JRichTBTrigger() {
        super("JRichTBTrigger");

        String id = prefs.get("hardwareId", "default");
        Preferences hardwarePrefs = Preferences.userRoot().node("Hardware/Xilinx");
        // The connection name comes from Hardware/Xilinx/<hardwareId>, falling back to "Chimaera2"
        // when that node has no entry.
        Preferences devicePrefs = hardwarePrefs.node(id);
        String name = devicePrefs.get("connectionName", "Chimaera2");
        System.out.println("Connecting to "+name);

        usb = new JniAdeptDepp(name, usbOpenAL);

        try {
            // An open failure is only printed; construction goes on, and connect is still called.
            usb.open();
        } catch (JniAdeptDepp.DeppException e) {
            System.out.println("Open error");
        }
        usb.connect();

        // add a menus
        getContentPane().setLayout(new BorderLayout());
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        JMenu mainMenu = new JMenu("Main");
        JMenuItem menuItem;
        JMenu devices = new JMenu("Devices");
        try {
            Preferences hwPrefs = Preferences.userRoot().node("Hardware/Xilinx");
            // One menu item per child of the hardware node; if the backing store fails, the
            // Devices menu is simply left empty.
            for (String child : hwPrefs.childrenNames()) {
                menuItem = new JMenuItem(child);
                menuItem.addActionListener(deviceAL);
                devices.add(menuItem);
            }
        } catch (BackingStoreException e) {
        }

        mainMenu.add(devices);

        menuItem = new JMenuItem("Import...");
        menuItem.addActionListener(importAL);
        mainMenu.add(menuItem);

        // Both tool frames are built now but stay hidden until their menu item fires.
        gbtxFrame = new GbtxFrame("GBTX I2C");
        menuItem = new JMenuItem("GBTX I2C...");
        menuItem.addActionListener(gbtxFrame);
        mainMenu.add(menuItem);

        cosmixerFrame = new CosmixerFrame("Scintillator trigger", usb);
        menuItem = new JMenuItem("Scintillators...");
        menuItem.addActionListener(cosmixerFrame);
        mainMenu.add(menuItem);

        menuItem = new JMenuItem("Exit");
        menuItem.addActionListener(exitAL);
        mainMenu.add(menuItem);

        menuBar.add(mainMenu);

        // The counters live in their own frame, shown at once rather than inside the main window.
        JFrame frame = new JFrame("JRichTbTrigger Counters");
        countersPanel = new CountersPanel();
        frame.getContentPane().add(countersPanel);
        frame.pack();
        frame.setVisible(true);

        initTrigger();

        initComponents();
        pack();

        timer = new Timer(sleepyTime, this);
        // A zero initial delay polls right away. Turning coalescing off queues every late firing
        // instead of merging them, so ticks counts each one.
        timer.setInitialDelay(0);
        timer.setCoalesce(false);
        timer.start();
    }

    public void updateStatus() {
    }

    /**
     * Builds an argument array for an external elog command, with each setting defaulted from
     * runprefs, and runs it only when autolog is true. attr is "2" for important entries and "1"
     * otherwise. exec returns without waiting for the process, and an IOException is only printed.
     */
    public void elog(String subject, String text, Boolean important) {
        String server = runprefs.get("logging.server", "logbook.example");
        String user = runprefs.get("logging.user", "guest");
        String password = runprefs.get("logging.password", "");
        String logbook = runprefs.get("logging.logbook-name", "RICH+upgrade+testbeam");
        String sysName = runprefs.get("logging.system-name", "Rich");
        String author = runprefs.get("logging.author", "RICH TB robot");
        String attr = important ? "2" : "1";
        String[] cmd = {"elog", "-h", server, "-l", logbook, "-u", user, password, "-x", "-a", "Subject="+subject, "-a", "System="+sysName, "-a", "Author="+author, "-n", attr, text};
        try {
            if (runprefs.getBoolean("autolog", false)) Runtime.getRuntime().exec(cmd);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Timer events carry a null action command, which separates polling from widget commands;
     * widget commands are matched by prefix or exact text.
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        Object o = event.getSource();

        if (command == null) {
            ticks ++;
            Date date = new Date();

            // Counts are read on every tick, before the rate update, so the rate uses the freshest
            // count.
            countersPanel.updateCount();
            if (ticks % 100 == 0) {
                countersPanel.updateRate(date);
            }

            updateStatus();

            updateGateCA();
        } else if (command.startsWith("trgsrc.")) {
            // "trgsrc.12" gives "12" after the 7-character prefix, which decodes to 12. The source
            // is stored, written to the device, and the full command is copied for run control.
            int s = Integer.decode(command.substring(7));
            prefs.putInt("trgsrc", s);
            setTriggers(s);
            runprefs.put("RunControl.trigsource", command);
        } else if (command.equals("ledEn")) {
            prefs.putBoolean("led_en", ledRB.isSelected());
            if (ledRB.isSelected()) {
                setAuxBits(1<<6, 1<<6);
            } else {
                // 0<<6 is 0, so this clears only bit 6 and keeps the other aux bits.
                setAuxBits(0<<6, 1<<6);
            }
        } else if (command.startsWith("enDB")) {
            // "enDB5" gives board 5; indexes outside 0..7 return with nothing changed.
            int b = Integer.parseInt(command.substring(4));
            if (b < 0 || b >= 8) return;
            prefs.putBoolean("db"+b, dbRB[b].isSelected());
            int mask = 1<<b;
            if (dbRB[b].isSelected()) {
                setGates(0, mask);
            } else {
                setGates(mask, mask);
            }
        } else if (command.equals("triggerDeadtime")) {
            // The text is parsed in base 10 and clamped by setDeadtime, which also stores it.
            setDeadtime(Integer.parseInt(((JTextField) o).getText(), 10));
        } else if (command.equals("pulseDelay")) {
            setPulseDelay(Integer.parseInt(((JTextField) o).getText(), 10));
        }
    }

    /**
     * Clamps to 1..0x1ff (1..511), stores the clamped value, and writes it least significant byte
     * first at address 6. It then writes 0x80 to address 2, the same address toggleButtonBits
     * writes. For example, 300 is sent as {0x2c, 0x01}.
     */
    private void setDeadtime(int deadtime) {
        byte []buf = new byte[2];

        if (deadtime < 1) deadtime = 1;
        if (deadtime > 0x1ff) deadtime = 0x1ff;
        prefs.putInt("deadtime", deadtime);

        buf[0] = (byte) (deadtime & 0xff);
        buf[1] = (byte) ((deadtime>>8) & 0xff);
        try {
            usb.putBytes(0, 6, buf);
            usb.putByte(0, 2, 0x80);
        } catch (JniAdeptDepp.DeppException ex) {
            System.out.println("deadtime exception: deadtime="+deadtime);
        }
    }

    /**
     * Clamps to 10..0xffff, stores the clamped value, and writes two bytes least significant first
     * at address 8; for example, 1000 is sent as {0xe8, 0x03}.
     */
    private void setPulseDelay(int delay) {
        byte []buf = new byte[2];

        if (delay < 10) delay = 10;
        if (delay > 0xffff) delay = 0xffff;
        prefs.putInt("pulse_delay", delay);

        buf[0] = (byte) (delay & 0xff);
        buf[1] = (byte) ((delay>>8) & 0xff);
        try {
            usb.putBytes(0, 8, buf);
        } catch (JniAdeptDepp.DeppException ex) {
            System.out.println("pulseDelay exception: delay="+delay);
        }
    }

    /**
     * Only the low byte reaches address 0, so 0x10c would be written as 0x0c.
     */
    private void setTriggers(int sel) {
        try {
            usb.putByte(0, 0, sel&0xff);
        } catch (JniAdeptDepp.DeppException ex) {
            System.out.println("setTriggers() exception: sel="+sel);
        }
    }

    /**
     * Clears the mask bits, then ORs in bits, so callers pass bits inside mask. For example, with
     * gateMask 0x00, setGates(0x04, 0x04) gives 0x04, and setGates(0, 0x04) returns it to 0x00.
     */
    private void setGates(int bits, int mask) {
        gateMask &= ~mask;
        gateMask |= bits;
        try {
            usb.putByte(0, 1, gateMask & 0xff);
        } catch (JniAdeptDepp.DeppException ex) {
            System.out.println("setGates() exception: bits="+bits+" mask="+mask);
        }
    }

    /**
     * Same read-modify-write scheme as setGates, on the switches copy, written to address 3.
     */
    private void setAuxBits(int bits, int mask) {
        switches &= ~mask;
        switches |= bits;
        try {
            usb.putByte(0, 3, switches & 0xff);
        } catch (JniAdeptDepp.DeppException ex) {
            System.out.println("setGates() exception: bits="+bits+" mask="+mask);
        }
    }

    /**
     * Writes bits as two bytes, least significant first, starting at address 2; the counter resets
     * send 1, 2 or 4.
     */
    private void toggleButtonBits(int bits) {
        try {
            byte []buf = new byte[2];
            buf[0] = (byte) (bits & 0xff);
            buf[1] = (byte) ((bits>>8) & 0xff);
            usb.putBytes(0, 2, buf);
        } catch (JniAdeptDepp.DeppException ex) {
            System.out.println("toggleButtonBits() exception");
        }
    }

    /**
     * Holds nCounters counter panels and the buttons for logging and resetting them; the timer
     * drives its updateCount and updateRate.
     */
    public class CountersPanel extends JPanel implements ActionListener {
        private CounterPanel[] counterPanel;

        CountersPanel() {
            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;

            // Each title comes from a counterN_label preference, with letters A to J as defaults.
            counterPanel = new CounterPanel[nCounters];
            counterPanel[0] = new CounterPanel(0, prefs.get("counter0_label", "Counter A"), 32, Color.red);
            counterPanel[1] = new CounterPanel(1, prefs.get("counter1_label", "Counter B"), 32, Color.red);
            counterPanel[2] = new CounterPanel(2, prefs.get("counter2_label", "Counter C"), 32, Color.red);
            counterPanel[3] = new CounterPanel(3, prefs.get("counter3_label", "Counter D"), 32, Color.red);
            counterPanel[4] = new CounterPanel(4, prefs.get("counter4_label", "Counter E"), 32, Color.red);
            counterPanel[5] = new CounterPanel(5, prefs.get("counter5_label", "Counter F"), 32, Color.red);
            counterPanel[6] = new CounterPanel(6, prefs.get("counter6_label", "Counter G"), 32, Color.red);
            counterPanel[7] = new CounterPanel(7, prefs.get("counter7_label", "Counter H"), 32, Color.red);
            counterPanel[8] = new CounterPanel(8, prefs.get("counter8_label", "Counter I"), 32, Color.red);
            counterPanel[9] = new CounterPanel(9, prefs.get("counter9_label", "Counter J"), 32, Color.red);

            // gridwidth 1 followed by REMAINDER pairs the counters two per row, giving five rows;
            // the log button and the reset panel share the last row.
            gbc.gridwidth = 1;
            add(counterPanel[0], gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[1], gbc);
            gbc.gridwidth = 1;
            add(counterPanel[2], gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[3], gbc);

            gbc.gridwidth = 1;
            add(counterPanel[4], gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[5], gbc);
            gbc.gridwidth = 1;
            add(counterPanel[6], gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[7], gbc);

            gbc.gridwidth = 1;
            add(counterPanel[8], gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(counterPanel[9], gbc);

            JButton logCountersB = new JButton("Log counters");
            logCountersB.setActionCommand("logCounters");
            logCountersB.addActionListener(this);
            gbc.gridwidth = 1;
            add(logCountersB, gbc);

            JPanel p = new JPanel();
            p.setBorder(BorderFactory.createTitledBorder("Counter resets"));
            JButton resetB = new JButton("All");
            resetB.setActionCommand("resetCounterAll");
            resetB.addActionListener(this);
            p.add(resetB);
            resetB = new JButton("Pulser");
            resetB.setActionCommand("resetCounterPulser");
            resetB.addActionListener(this);
            p.add(resetB);
            resetB = new JButton("Beam");
            resetB.setActionCommand("resetCounterBeam");
            resetB.addActionListener(this);
            p.add(resetB);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(p, gbc);
        }

        /**
         * i must be in 0..nCounters-1, otherwise the array access throws.
         */
        public int getCount(int i) {
            return counterPanel[i].getCount();
        }

        public void resetCounts() {
            toggleButtonBits(1);
        }

        public void updateRate(Date date) {
            for (int i=0; i<nCounters; i++) {
                counterPanel[i].updateRate(date);
            }
        }

        /**
         * One device round trip per counter, so each timer tick costs ten reads.
         */
        public void updateCount() {
            for (int i=0; i<nCounters; i++) {
                counterPanel[i].updateCount();
            }
        }

        public void actionPerformed(ActionEvent event) {
            String command = event.getActionCommand();

            // All, Pulser and Beam send bits 1, 2 and 4 respectively.
            if (command.equals("resetCounterAll")) {
                toggleButtonBits(1);
            } else if (command.equals("resetCounterPulser")) {
                toggleButtonBits(2);
            } else if (command.equals("resetCounterBeam")) {
                toggleButtonBits(4);
            } else if (command.equals("logCounters")) {
                StringBuffer s = new StringBuffer();

                s.append("<table><tr><th>Counter</th><th>Count</th></tr>");
                for (int i=0; i<nCounters; i++) {
                    int n = counterPanel[i].getCount();
                    // The default label is 'A' + i, so i = 2 gives "Counter C", the same default
                    // the constructor uses.
                    String label = prefs.get("counter"+i+"_label", "Counter "+(char) ('A'+i));
                    s.append("<tr><td>"+label+"</td><td>"+n+"</td></tr>");
                }
                s.append("</table>");

                // Sent as an HTML table marked important, which passes "2" to elog.
                elog("Trigger counters", s.toString(), true);
            }
        }
    }

    /**
     * Places two GbtxDepp panels side by side on the shared device, both with 0x02 but with
     * different SMB and config bases. Each menu click shows the frame.
     */
    public class GbtxFrame extends JFrame implements ActionListener {
        private Container cP = getContentPane();
        public GbtxFrame(String title) {
            super(title);
            cP.setLayout(new GridLayout(1, 2));

            // Set up GBTX I2C interfaces
            GbtxDepp pdmdb0 = new GbtxDepp("PDMDB0 VTRX I2C", usb, 0x02);
            pdmdb0.setDeppSmbBase(0xc0, 0x40);
            pdmdb0.setDeppConfigBase(0x00, 0x0e);
            cP.add(pdmdb0);
            GbtxDepp pdmdb1 = new GbtxDepp("PDMDB1 VTRX I2C", usb, 0x02);
            pdmdb1.setDeppSmbBase(0xa0, 0x20);
            pdmdb1.setDeppConfigBase(0x00, 0x0f);
            cP.add(pdmdb1);

            pack();
        }

        public void actionPerformed(ActionEvent event) {
            setVisible(true);
        }

    }

    /**
     * Builds the main control panel. Closing the window closes the device and exits.
     */
    private void initComponents() {
        Container cP = getContentPane();
        JPanel pane = new JPanel();
        pane.setLayout (new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;

        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    exitForm(evt);
                }
            });

        // Trigger sources
        trgRB = new JRadioButton[16];
        JPanel p;
        p = new JPanel();
        p.setLayout(new GridLayout(2,6));
        p.setBorder(BorderFactory.createTitledBorder("Trigger source"));
        ButtonGroup group = new ButtonGroup();
        int trg = prefs.getInt("trgsrc", 0);
        // In the 2×6 grid, five buttons and one blank label fill the first row and six buttons
        // fill the second. setSelected fires no action event, so restoring the stored source
        // writes nothing to the device. A stored source matching no button leaves all of them
        // unselected.
        for (int i=0; i<5; i++) {
            trgRB [i] = new JRadioButton(prefs.get("trgsrc."+i+".label", "trg."+i));
            trgRB [i].setActionCommand("trgsrc."+i);
            trgRB [i].addActionListener(this);
            group.add(trgRB [i]);
            p.add(trgRB [i]);
            trgRB [i].setSelected(i == trg);
        }
        p.add(new JLabel(""));
        for (int i=8; i<14; i++) {
            trgRB [i] = new JRadioButton(prefs.get("trgsrc."+i+".label", "trg."+i));
            trgRB [i].setActionCommand("trgsrc."+i);
            trgRB [i].addActionListener(this);
            group.add(trgRB [i]);
            p.add(trgRB [i]);
            trgRB [i].setSelected(i == trg);
        }
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(p, gbc);

        // Gates
        p = new JPanel();
        p.setBorder(BorderFactory.createTitledBorder("Gates"));
        // Eight cells in one row, one per gate bit that updateGateCA reads back.
        gateCA = new CellArray(null, 8, 1, 20, 20);
        p.add(gateCA);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(p, gbc);

        p = new JPanel();
        p.setBorder(BorderFactory.createTitledBorder(prefs.get("connected-boards-border-label", "Connected DBs")));
        // Not in a ButtonGroup, so each board toggles on its own; the "enDB<i>" command carries
        // the index to actionPerformed.
        dbRB  = new JRadioButton[8];
        for (int i=0; i<8; i++) {
            dbRB [i] = new JRadioButton(prefs.get("connected-board-label-"+i, "DB "+i));
            dbRB [i].setSelected(prefs.getBoolean("db"+i, true));
            dbRB [i].setActionCommand(String.format("enDB%1$d", i));
            dbRB [i].addActionListener(this);
            p.add(dbRB [i]);
        }
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(p, gbc);

        gbc.gridwidth = 1;
        ledRB = new JRadioButton("LED");
        ledRB.setSelected(prefs.getBoolean("led_en", false));
        ledRB.setActionCommand("ledEn");
        ledRB.addActionListener(this);
        pane.add(ledRB, gbc);

        gbc.gridwidth = 1;
        // save is false, so the field stores nothing itself; setDeadtime stores the clamped value.
        // getParent is the titled panel that makeTF wrapped the field in.
        JTextField myTF = makeTF(new DecimalFormat("#"), "deadtime", "255", 10, "Deadtime", "Trigger deadtime", false);
        myTF.setActionCommand("triggerDeadtime");
        myTF.addActionListener(this);
        pane.add(myTF.getParent(), gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        myTF = makeTF(new DecimalFormat("#"), "pulse_delay", "100", 10, "Pulse delay", "Delay between pulses", false);
        myTF.setActionCommand("pulseDelay");
        myTF.addActionListener(this);
        pane.add(myTF.getParent(), gbc);

        cP.add(pane, BorderLayout.NORTH);
    }

    /**
     * Creates a formatted field filled from prefs under key. The key is also the field's name, so
     * the optional save listener can store the raw text back under that name. With a non-null
     * title the field is wrapped in a titled panel, which callers reach through getParent.
     */
    public JTextField makeTF(Format f, String key, String def, int columns, String title, String tt, boolean save) {
        JFormattedTextField myTF = new JFormattedTextField(f);
        myTF.setColumns(columns);
        myTF.setText(prefs.get(key, def));
        myTF.setName(key);

        if (save) {
            myTF.addActionListener(new ActionListener() {
                    // Not used
                    public void actionPerformed(ActionEvent event) {
                        JTextField tf = (JTextField) event.getSource();
                        prefs.put(tf.getName(), tf.getText());
                    }
                });
        }

        myTF.setToolTipText(tt);
        if (title != null) {
            JPanel p = new JPanel();
            p.setBorder(BorderFactory.createTitledBorder(title));
            p.add(myTF);
        }

        return myTF;
    }

    private void exitForm(WindowEvent evt) {
        usb.close();
        System.exit(0);
    }

    // Main
    public static void main (String args[]) {
        // The window is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JRichTBTrigger window = new JRichTBTrigger();
                    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    window.setVisible(true);
                }
            });
    }

}
