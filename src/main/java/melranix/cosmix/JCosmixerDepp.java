/*
 * A Swing control panel for a counting device reached through a JniAdeptDepp connection. Four
 * stream panels push thresholds and stretch values, six coincidence panels push stream masks, and
 * six counter panels read 32-bit counts back. Settings live in preferences: each panel loads them
 * when built, writes them to the device at once if the connection is open, and writes them again
 * whenever the user edits them. A 200 ms Swing timer drives the reading side, and tick counts
 * decide when rates are recomputed, data is logged and the strip chart is fed. Every inner class
 * shares the static depp field, so it must be set before any panel is built.
 */
package melranix.cosmix;

import cbsw.gui.GuiJPanel;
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
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JCosmixerDepp extends GuiJPanel implements ActionListener {

  private         DataLoggerControl dataLoggerControl;
  private         JFrame            logDataFrame;
  private         CounterFrame      counterFrame;
  private         CoincidenceFrame  coincidenceFrame;
  /**
   * Filled by CounterFrame's constructor, not here; the timer indexes it 0..5 on every tick, so
   * that frame must exist before the timer starts.
   */
  private         CounterPanel[]    counterPanel;
  private         JButton           LogData;
  private         ThresholdPanel[]  thresholdPanel;
  private         CoincidenceSetupPanel[] coPanels;

  Preferences                 rootPrefs;

  private         Timer timer;
  /**
   * Counts timer ticks since start; every interval below is a multiple of ticks, and at 200 ms one
   * tick is 0.2 s.
   */
  int              ticks;
  /**
   * Timer period in ms; the intervals below use 1000/sleepyTime ticks per second, which is integer
   * division, so 200 gives exactly 5.
   */
  int		   sleepyTime = 200;

  /**
   * Static so the inner panels and the static usbOpenAL listener reach the same connection; the
   * constructor assigns it from its argument.
   */
  private         static JniAdeptDepp depp;


  /**
   * Six coincidences, each with a mask and a counter, over four input streams; a mask uses its low
   * nStreams bits, bit i for stream i.
   */
  final static int nCoincidences = 6;
  final static int nStreams      = 4;

  public class CoincidenceSetupPanel extends JPanel implements ActionListener {

      JCheckBox[] streamCB;
      int         index;
      int         mask;

      public CoincidenceSetupPanel(int index) {
	  
	  this.index = index;
	  this.streamCB     = new JCheckBox[nStreams];
	  // The default of 3 sets bits 0 and 1, so a coincidence with no saved mask uses streams 0 and
	  // 1.
	  this.mask = prefs.getInt(String.format("coincidence_mask%1$d", this.index), 3);

	  setLayout(new GridLayout(1, nStreams));
	  setBorder( BorderFactory.createTitledBorder(String.format("Coincidence %d", this.index)) );
	  
	  for (int i = 0; i < nStreams; i++) {
	      this.streamCB[i] = new JCheckBox(String.format("%d",i), false);
	      // Example: mask 5 (binary 101) ticks boxes 0 and 2.
	      this.streamCB[i].setSelected( (this.mask & (1 << i)) != 0 );
	      this.streamCB[i].addActionListener(this);
	      this.streamCB[i].setToolTipText("Select to include stream in coincidence");
	      add(this.streamCB[i]);
	  }

	  // Sent only when the connection is already open; CoincidenceFrame sends it again after
	  // building each panel.
	  if (depp.OK()) {
	      sendCoincidenceMask();
	  }
      }
   
    public void sendCoincidenceMask() {

        try {
            // Writes the bitwise complement of the mask, so a selected stream is a 0 bit: mask 3
            // goes out as ~3 = -4. Indexes 0..5 give addresses 0x48..0x4D, just past the stretch
            // addresses 0x44..0x47. A device error is only printed.
            depp.putByte(16, 0x48+this.index, ~this.mask);
        }
        catch( JniAdeptDepp.DeppException de ) {
            System.out.println("sendCoincidenceMask(): Exception writing device");
        }
    }

    public void actionPerformed(ActionEvent e) {
	// Rebuilds every stream bit from the boxes, not just the clicked one, so the mask always
	// matches the display; bits at or above nStreams keep their old values.
	for (int i = 0; i < nStreams; i++) {
	    this.mask = this.streamCB[i].isSelected() ? this.mask | (1 << i) : this.mask & ~(1 << i);
	}
	// Saved before sending, so the preference holds the new mask even if the device write fails.
	prefs.putInt(String.format("coincidence_mask%1$d", this.index), this.mask);
	sendCoincidenceMask();
    }
  }

  /**
   * Per-stream settings: a threshold in mV and a stretch count, each saved to preferences and
   * written to the device when Enter is pressed in its field.
   */
  public class ThresholdPanel extends JPanel implements ActionListener {

      JSlider    bar;
      JTextField text;
      JTextField stretchTF, delayTF;
      int        index;
      int        threshold;
      int        stretch, delay;

      public ThresholdPanel(int index) {
	  
	  this.index = index;
	  setLayout(new GridBagLayout());
	  setBorder( BorderFactory.createTitledBorder(String.format("Stream %1$d", this.index)) );
	  
	  GridBagConstraints melranixGBC = new GridBagConstraints();
	  melranixGBC.fill = GridBagConstraints.BOTH;
	  melranixGBC.anchor = GridBagConstraints.CENTER;
	  melranixGBC.insets = new Insets(1,1,1,1);
	  melranixGBC.weightx = 1.0;

	  text = new JTextField();
	  text.setEditable(true);
	  text.setFont( new Font("Monospaced", Font.BOLD, 20) );
	  text.setHorizontalAlignment( JTextField.CENTER );
	  text.addActionListener(this);
	  text.setActionCommand("threshold");
	  text.setBorder( BorderFactory.createTitledBorder("Vth [mV]")) ; 
	  add(text,melranixGBC);

	  stretchTF = new JTextField();
	  stretchTF.setEditable(true);
	  stretchTF.setFont( new Font("Monospaced", Font.BOLD, 20) );
	  stretchTF.setHorizontalAlignment( JTextField.CENTER );
	  stretchTF.addActionListener(this);
	  stretchTF.setActionCommand("stretch");
	  stretchTF.setBorder( BorderFactory.createTitledBorder("Nstr [20ns]")) ; 
	  // REMAINDER ends the row after the stretch field; gridwidth is then set back to 1.
	  melranixGBC.gridwidth = GridBagConstraints.REMAINDER;
	  add(stretchTF,melranixGBC);
	  melranixGBC.gridwidth = 1;

	  // The field shows the saved text, but sendTHold reads the value from preferences, not from
	  // the field.
	  this.text.setText( prefs.get(String.format("threshold%1$d", this.index),"100.0") );
	  if (depp.OK()) {
	      sendTHold();
	  }

	  // The stretch number and its displayed text come from the same key, read once as an int and
	  // once as a string.
	  stretch = prefs.getInt(String.format("stretch%1$d", this.index), 1);
	  stretchTF.setText( prefs.get(String.format("stretch%1$d", this.index),"1") );
	  if (depp.OK()) {
	      sendStretch();
	  }
	  
      }
      
      public void sendTHold() {

	  // Device units are (mV + offset) * scale, truncated toward zero. With the defaults, 100.0 mV
	  // gives (100.0 + 0.0) * 4.0 = 400.
	  this.threshold = (int) ((prefs.getDouble(String.format("threshold%1$d", this.index), 100.0) + 
					    prefs.getDouble(String.format("threshold-offset.%1$d", this.index),   0.0)) * 
					   prefs.getDouble(String.format("threshold-scale.%1$d", this.index),  4.0));

	  // Clamped to the 12-bit range 0..4095, so 1100 mV at scale 4 (4400) is sent as 4095, and a
	  // negative result is sent as 0.
	  this.threshold = this.threshold < 0    ? 0    : this.threshold;
	  this.threshold = this.threshold > 4095 ? 4095 : this.threshold;

	  try {
	      byte[] b = new byte[3];
	      // The value goes low byte first: 400 = 0x190 gives b[0] = 0x90 and b[1] = 0x01. b[2]
	      // uses only the low bit of the index, so it is 0 for streams 0 and 2 and 8 for streams 1
	      // and 3.
	      b[0] = (byte)(threshold&0xff);
	      b[1] = (byte)((threshold>>8)&0xff);
	      b[2] = (byte)((index&1)<<3);
	      depp.putBytes(96, 0x000, b); 

	      byte[] t = new byte[2];
	      t[0] = (byte)0x18;
	      t[1] = (byte)0x00;
	      // After the value, the fixed pair 0x18, 0x00 goes to 0x042. Then 0x41 gets 1 for streams
	      // 0–1 or 2 for streams 2–3, and 0x40 gets 1 last, in this order on every send.
	      depp.putBytes(16, 0x042, t); 


	      int d = (index < 2) ? 1 : 2;
	      depp.putByte(16, 0x41, d);
	      depp.putByte(16, 0x40, 1);

	  }
	  catch( JniAdeptDepp.DeppException de ) {
	      System.out.println("sendTHold(): Exception writing device");
	  }
      }

      public void sendStretch() {

        try {
        // Only the low 8 bits are sent, so 300 goes out as 44; streams 0..3 use addresses
        // 0x44..0x47.
        depp.putByte(16, 0x44+this.index, stretch & 0xff);
        }
        catch( JniAdeptDepp.DeppException de ) {
            System.out.println("sendStretch(): Exception writing device");
        }
      }

      public void actionPerformed(ActionEvent e) {
	  String command = e.getActionCommand();

	  // Each field sets its own action command, which picks the branch here.
	  if ( command.equals( "stretch" )) {

	      // Non-numeric text makes Integer.parseInt throw NumberFormatException before anything is
	      // stored or sent.
	      this.stretch = Integer.parseInt(((JTextField)e.getSource()).getText());
	      prefs.putInt(String.format("stretch%1$d", this.index), this.stretch);
	      sendStretch();

	  } else if ( command.equals( "threshold" )) {
	      String s = this.text.getText();
	      // The raw text is stored before sendTHold runs, because sendTHold reads the threshold
	      // back from preferences.
	      prefs.put(String.format("threshold%1$d", this.index), s);
	      sendTHold();

	  }
      }
  }
  

  /**
   * Shows one 32-bit device counter as a ten-digit count and a rate; the outer timer calls
   * updateCount on every tick and updateRate every 100 ticks.
   */
  public class CounterPanel extends JPanel implements ActionListener {
      
      JTextField countTF;
      JTextField rateTF;
      int        id;
      int        count=0;
      int        lastCount=0;
      double     rate=0.;
      /**
       * Count and time at the previous updateRate call. Both start at 0, so the first rate divides
       * by milliseconds since the epoch and comes out near 0.
       */
      int        lastRateCount = 0;
      long       lastRateTime=0;

      public CounterPanel(int id, String name, int fontSize, Color color, boolean inverted) {

	  this.id = id;

	  setLayout( new GridLayout(2,1) );
	  setBorder( BorderFactory.createTitledBorder( name ) );
	  
	  countTF = new JTextField();
	  countTF.setColumns( 10 );
	  countTF.setBackground( Color.black );
	  countTF.setFont( new Font("Monospaced", Font.BOLD, fontSize) );
	  countTF.setForeground( color );
	  countTF.setHorizontalAlignment( SwingConstants.RIGHT );
	  
	  add( countTF );

	  rateTF = new JTextField();
	  rateTF.setColumns( 10 );
	  rateTF.setBackground( Color.black );
	  rateTF.setFont( new Font("Monospaced", Font.BOLD, fontSize) );
	  rateTF.setForeground( color );
	  rateTF.setHorizontalAlignment( SwingConstants.RIGHT );
	  
	  add( rateTF );
      }
      
      public void actionPerformed(ActionEvent e) {
      }

      public void updateCount() {

	  // Allocated before the try, so it exists, zeroed, even when the read fails. %02x later
	  // prints each byte, negative ones included, as two unsigned hex digits: bytes 10 27 00 00
	  // parse to 0x00002710 = 10000.
	  byte[] b = new byte[4];

	  try {
	      byte[] t = new byte[4];
	      t[0] = (byte)16;
	      // The request is 16, 0x10+4*id, 17, 0; counters sit 4 apart, so id 2 gives 0x18. The
	      // four result bytes are then read into b.
	      t[1] = (byte)(0x10+4*this.id);
	      t[2] = (byte)17;
	      t[3] = 0x00;
	      JCosmixerDepp.depp.put( t );
	      JCosmixerDepp.depp.pop((byte)18, b); 
	  }
	  catch( JniAdeptDepp.DeppException de ) {
	      // A read error closes the shared connection rather than retrying.
	      JCosmixerDepp.depp.close();
	  }

	  // The four bytes are joined least-significant first, so b[0] is the low byte; if the read
	  // failed, b stays all zero and the count shows 0. The count is unsigned: 2^31 and above
	  // are kept in int's sign bit and shown and logged as unsigned.
	  count = Integer.parseUnsignedInt(String.format("%1$02x%2$02x%3$02x%4$02x", 
						 b[3],b[2],b[1],b[0]), 16);

	  lastCount = count;
	  // The count is masked into a long, so values from 2^31 up print as unsigned: bytes ff ff ff
	  // ff show 4294967295, zero-padded to ten digits.
	  countTF.setText(String.format("%1$010d", count & 0xffffffffL));
      }
      
      public void updateRate(Date now) {

	  long curTime = now.getTime();

	  // Counts per second since the last call: 10000 new counts in 20000 ms give 1000*10000/20000
	  // = 500 Hz. The subtraction is int, so a counter that wraps past 2^32 still gives the right
	  // difference if fewer than 2^31 counts arrived. Equal timestamps give 0 instead of dividing
	  // by zero.
	  rate = ( curTime-lastRateTime == 0 ? 0.0 : 1000.*(count-lastRateCount)/(curTime-lastRateTime) );
	  // %7.2g keeps two significant digits, so 500 Hz prints as 5.0e+02 Hz.
	  rateTF.setText(String.format("%1$7.2g Hz", rate));
	  lastRateCount = count;
	  lastRateTime = curTime;
	  
      }

      public int getCount() {
	  return count;
      }

      public double getRate() {
	  return rate;
      }
	  

      /**
       * Resets only the stored counts, not the rate baseline or the text fields; the next
       * updateCount replaces count with the device's value.
       */
      public void clear() {
	  count = 0;
          lastCount = 0;
      }
      public void writeData(FileWriter fstream) {
	  try {
	      // Writes the unsigned count followed by " , ", so a logged row holds the six counters in
	      // panel order after whatever writeTimestamp wrote.
	      fstream.write( String.format("%1$d , ",this.count & 0xffffffffL) );
	  }
	  catch( IOException e ) {
	      System.out.println("Logging exception");
	  }
      }
  }


  /**
   * A static listener handed to the JniAdeptDepp constructor in main. When run, it does nothing if
   * the connection is open; otherwise it closes and then reopens it, checking OK() before each
   * step.
   */
  static ActionListener usbOpenAL = new ActionListener() {

      public void actionPerformed(ActionEvent e) {

          if (JCosmixerDepp.depp.OK()) 
	      return;

          try {
              if (!JCosmixerDepp.depp.OK()) 
                  JCosmixerDepp.depp.close();
              if (!JCosmixerDepp.depp.OK())
          		JCosmixerDepp.depp.open();
          }
          catch( JniAdeptDepp.DeppException de ) {
              System.out.println("usbOpenAL(): Exception opening device");
          }
      }
  };
  
  
  
  public JCosmixerDepp(JMenuBar menuBar, JniAdeptDepp dn) {
    // The superclass gets the same preference node path that rootPrefs holds.
    super( Preferences.userNodeForPackage(JCosmixerDepp.class).node("JCosmixerDepp"),"");
    rootPrefs = Preferences.userNodeForPackage(JCosmixerDepp.class).node("JCosmixerDepp");
    
    setLayout( new BorderLayout() );
    // Set before initComponents, because the threshold and coincidence panels built there call
    // depp.OK() and write settings.
    depp = dn;

    JMenu mainMenu = new JMenu("Main");

    JMenuItem countersMI = new JMenuItem("Counters...");
    countersMI.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Each of these two menu items toggles its frame: a showing frame is hidden and a hidden
		// one is shown.
		counterFrame.setVisible(!counterFrame.isShowing());
	    }
	});
    mainMenu.add( countersMI );

    JMenuItem coincidenceMI = new JMenuItem("Coincidence setup...");
    coincidenceMI.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		coincidenceFrame.setVisible(!coincidenceFrame.isShowing());
	    }
	});
    mainMenu.add( coincidenceMI );

    JMenuItem logDataMI = new JMenuItem("Log data...");
    logDataMI.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		LogDataActionPerformed(e);
	    }
	});
    mainMenu.add( logDataMI );
    
    mainMenu.addSeparator();

    JMenuItem exitMI = new JMenuItem("Exit");
    exitMI.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      depp.close();
	      System.exit(0);
	    }
	  });
    mainMenu.add( exitMI );
    
    menuBar.add( mainMenu );

    initComponents();

    // Started last, after the counter panels and logger exist, because the first tick fires at
    // once (initial delay 0) and uses both. With coalescing off, late ticks are all delivered
    // rather than merged, so ticks keeps counting periods.
    timer = new Timer( sleepyTime, this);
    timer.setInitialDelay(0);
    timer.setCoalesce(false);
    timer.start();
  }
  
  /**
   * Timer tick: reads the counters, updates rates, logs data and feeds the strip chart.
   */

  public void actionPerformed(ActionEvent evt) {
      String s = evt.getActionCommand();

      // Swing Timer events carry a null action command unless one is set, so timer ticks pass and
      // any other event sent here with a command is ignored.
      if (s != null)
	  return;

      ticks++;

      Date now = new Date();

      for (int i = 0; i < nCoincidences; i++)
          counterPanel[i].updateCount();

      // Every 100 ticks, or 20 s at 200 ms, the rates are recomputed from the counts just read.
      if (ticks%100 == 0) {

          for (int i = 0; i < nCoincidences; i++)
	      counterPanel[i].updateRate(now);

      }

      // Ticks between log rows: 5 ticks per second times the logger's interval, so 10 gives 50
      // ticks. An interval of 0 would make the modulus throw ArithmeticException.
      int trigLogInterval = (1000/sleepyTime)*dataLoggerControl.getLoggingInterval();
      if (ticks%trigLogInterval == 0) {

	  // check if data logging

	  if (dataLoggerControl.isLogging()) {
	      
	      // Write time stamp (date time)

	      dataLoggerControl.writeTimestamp(now);
	
	      // Loop over counters and write data 

	      for (int i = 0; i < nCoincidences; i++)
		  counterPanel[i].writeData(dataLoggerControl.getStream());
	      
	      // Flushed once per row, after all six counters are written.
	      dataLoggerControl.flush();
	  }
      }

      // Update the strip chart

      int stripChartInterval = (1000/sleepyTime)*60;
      // Every 300 ticks, or 60 s, the chart gets Counter C's latest rate and a fixed 0 as its
      // second value.
      if (ticks%stripChartInterval == 0) {
	    dataLoggerControl.updateCharts(now,
	   				       counterPanel[2].getRate(), 
					       0. );
      }
  }
  
  /**
   * A separate window holding the six counter panels; building it fills the outer counterPanel
   * array that the timer reads.
   */
  public class CounterFrame {

    JFrame jF;
    
    public CounterFrame() {
	jF = new JFrame("Coincidence counters");

	Container c = jF.getContentPane();
       
	GridBagLayout gridBagLayout;
	GridBagConstraints melranixGBC = new GridBagConstraints();

	gridBagLayout = new GridBagLayout();
	c.setLayout(gridBagLayout);
	  
	melranixGBC.fill = GridBagConstraints.NONE;
	melranixGBC.anchor = GridBagConstraints.CENTER;
	melranixGBC.insets = new Insets(0,0,0,0);
	melranixGBC.weightx = 1.0;
	melranixGBC.weighty = 1.0;

	counterPanel = new CounterPanel[nCoincidences];

	// counts from coincidence inputs
	
	counterPanel[0] = new CounterPanel(0, "Counter A", 24, Color.yellow, false);
	// gridwidth alternates between 1 and REMAINDER, so the six counters lay out as three rows of
	// two: A B, C D, E F.
	melranixGBC.gridwidth = 1;
	gridBagLayout.setConstraints(counterPanel[0], melranixGBC);
	c.add(counterPanel[0]);

	counterPanel[1] = new CounterPanel(1, "Counter B", 24, Color.yellow, false);
	melranixGBC.gridwidth = GridBagConstraints.REMAINDER;
	gridBagLayout.setConstraints(counterPanel[1], melranixGBC);
	c.add(counterPanel[1]);

	counterPanel[2] = new CounterPanel(2, "Counter C", 24, Color.yellow, false);
	melranixGBC.gridwidth = 1;
	gridBagLayout.setConstraints(counterPanel[2], melranixGBC);
	c.add(counterPanel[2]);

	counterPanel[3] = new CounterPanel(3, "Counter D", 24, Color.yellow, false);
	melranixGBC.gridwidth = GridBagConstraints.REMAINDER;
	gridBagLayout.setConstraints(counterPanel[3], melranixGBC);
	c.add(counterPanel[3]);

	counterPanel[4] = new CounterPanel(4, "Counter E", 24, Color.yellow, false);
	melranixGBC.gridwidth = 1;
	gridBagLayout.setConstraints(counterPanel[4], melranixGBC);
	c.add(counterPanel[4]);

	counterPanel[5] = new CounterPanel(5, "Counter F", 24, Color.yellow, false);
	melranixGBC.gridwidth = GridBagConstraints.REMAINDER;
	gridBagLayout.setConstraints(counterPanel[5], melranixGBC);
	c.add(counterPanel[5]);
	
	jF.pack();
    }
    public void setVisible(boolean b) {
	jF.setVisible(b);
    }
    public boolean isShowing() {
	return jF.isShowing();
    }
  }
  
  /**
   * A window with the six coincidence panels in nCoincidences/2 rows of two columns; building it
   * fills coPanels.
   */
  public class CoincidenceFrame {

    JFrame jF;
    
    public CoincidenceFrame() {

	jF = new JFrame("Coincidence configuration");

	Container c = jF.getContentPane();
       
	c.setLayout(new GridLayout(nCoincidences/2,2));

	coPanels = new CoincidenceSetupPanel[nCoincidences];

	for (int i = 0; i < nCoincidences; i++ ) {
	    coPanels[i] = new CoincidenceSetupPanel(i);
	    c.add(coPanels[i]);
	    // The panel constructor already sent the mask if the connection was open, so an open
	    // device gets each mask twice.
	    coPanels[i].sendCoincidenceMask();
	}

	jF.pack();
    }
    public void setVisible(boolean b) {
	jF.setVisible(b);
    }
    public boolean isShowing() {
	return jF.isShowing();
    }
  }
  
  /**
   * Builds the threshold panels, the counter window, the logger window and the coincidence window
   * in that order. Each threshold and coincidence panel writes its saved settings to the device as
   * it is built, if the connection is open.
   */
  private void initComponents() {

    thresholdPanel = new ThresholdPanel[nStreams];
    thresholdPanel[0] = new ThresholdPanel(0);
    thresholdPanel[1] = new ThresholdPanel(1);
    thresholdPanel[2] = new ThresholdPanel(2);
    thresholdPanel[3] = new ThresholdPanel(3);

    counterFrame = new CounterFrame();

    logDataFrame = new JFrame("Data logger");
    dataLoggerControl = new DataLoggerControl();
    logDataFrame.getContentPane().add( dataLoggerControl );
    // Closing the logger window only hides it, so the menu item can show the same component again.
    logDataFrame.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
    logDataFrame.pack();

    GridBagLayout gridBagLayout;
    GridBagConstraints melranixGBC = new GridBagConstraints();

    gridBagLayout = new GridBagLayout();
    setLayout(gridBagLayout);
	  
    melranixGBC.fill = GridBagConstraints.NONE;
    melranixGBC.anchor = GridBagConstraints.CENTER;
    melranixGBC.insets = new Insets(0,0,0,0);
    melranixGBC.weightx = 1.0;
    melranixGBC.weighty = 1.0;

    melranixGBC.gridwidth = 1;

    melranixGBC.fill = GridBagConstraints.NONE;
    melranixGBC.anchor = GridBagConstraints.CENTER;

    // Each threshold panel gets gridwidth REMAINDER and fill BOTH, so the four stream panels stack
    // one per row and fill their cells.
    melranixGBC.gridwidth = GridBagConstraints.REMAINDER;
    melranixGBC.fill = GridBagConstraints.BOTH;

    gridBagLayout.setConstraints(thresholdPanel[0], melranixGBC);
    add(thresholdPanel[0]);

    melranixGBC.gridwidth = GridBagConstraints.REMAINDER;
    melranixGBC.fill = GridBagConstraints.BOTH;

    gridBagLayout.setConstraints(thresholdPanel[1], melranixGBC);
    add(thresholdPanel[1]);

    melranixGBC.gridwidth = GridBagConstraints.REMAINDER;
    melranixGBC.fill = GridBagConstraints.BOTH;

    gridBagLayout.setConstraints(thresholdPanel[2], melranixGBC);
    add(thresholdPanel[2]);

    melranixGBC.gridwidth = GridBagConstraints.REMAINDER;
    melranixGBC.fill = GridBagConstraints.BOTH;

    gridBagLayout.setConstraints(thresholdPanel[3], melranixGBC);
    add(thresholdPanel[3]);

    coincidenceFrame = new CoincidenceFrame();

}

  /**
   * Shows the logger window; unlike the other two window items it does not toggle.
   */
  private void LogDataActionPerformed(ActionEvent evt) {                
      logDataFrame.setVisible(true);
  }              

  private void exitForm(WindowEvent evt) {
    /* Exit the Application */
    depp.close();
    System.exit(0);
  }
  
  public static void main(String[] args) {

        try {
            Thread.sleep(1000);
        } catch ( InterruptedException ie) {
            System.err.println("Warning: " + ie.getMessage());
        }

        String systemLookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
        try {
            UIManager.setLookAndFeel(systemLookAndFeelClassName);
        } catch (UnsupportedLookAndFeelException e) {
            System.err.println("Warning: UnsupportedLookAndFeel: "
                + systemLookAndFeelClassName);
        } catch (Exception e) {
            System.err.println("Error loading "
                + systemLookAndFeelClassName + ": "  + e);
        }

	JFrame ff = new JFrame("JCosmixerDepp");
	ff.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
	Container content = ff.getContentPane();
	content.setLayout(new BorderLayout());
          
	JMenuBar menuBar = new JMenuBar();
	ff.setJMenuBar( menuBar );

        Preferences prefs = Preferences.userNodeForPackage(JCosmixerDepp.class).node("JCosmixerDepp");
	// The connection name comes from a per-hardware preferences node under the user root, keyed by
	// the saved hardwareId; both values fall back to defaults when unset.
	String d   = prefs.get( "hardwareId", "default" );
        String dn = Preferences.userRoot().node("Hardware/Xilinx").node(d).get("connectionName","Chimaera2");
	System.out.println("Connecting to "+dn);

	// This local is passed to the constructor, which stores it in the static field.
	JniAdeptDepp depp = new JniAdeptDepp(dn, usbOpenAL );
	// Open errors are ignored and the panel is still built; if OK() then reports the connection
	// closed, the panels skip their initial device writes.
	try { depp.open(); } catch( JniAdeptDepp.DeppException de ) {}


	// The device is opened before the panel is built so that panel constructors can push saved
	// settings; connect() runs only afterwards.
	content.add( new JCosmixerDepp(menuBar, depp), BorderLayout.NORTH);
	depp.connect();
	  
	ff.pack();
	ff.setVisible(true);
    }
}
