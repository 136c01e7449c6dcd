/*
 * Opens the chosen file for appending on Start, closes it on Stop, and plots pairs of values in a
 * strip chart. The open stream is the shared state: isLogging reports it, and a caller writes each
 * entry between writeTimestamp and flush. The file name and interval live in the panel's
 * Preferences node, kept current by the text fields on every edit.
 */
package melranix.cosmix;

import cbsw.gui.GuiJPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Data logger panel: the user picks the log file and the interval and starts or stops logging;
 * JCosmixerDepp writes a time stamp and its counts to the stream each interval and feeds the strip
 * chart.
 */
public class DataLoggerControl extends GuiJPanel implements ActionListener {

  /**
   * Null while not logging; Start opens it only when null and Stop sets it back to null, so
   * repeated clicks do nothing.
   */
  private FileWriter fstream;
  private JTextField fileTF;
  StripChart         chart;

  /**
   * The two values over time, scaled to the largest value shown.
   */
  class StripChart extends JPanel {
      Vector<Date>     times  = new Vector<Date>();
      Vector<double[]> values = new Vector<double[]>();

      StripChart() {
	  setPreferredSize(new Dimension(400, 150));
	  setBackground(Color.black);
      }

      void add(Date t, double a, double b) {
	  times.add(t);
	  values.add(new double[] { a, b });
	  repaint();
      }

      protected void paintComponent(Graphics g) {
	  super.paintComponent(g);
	  int n = values.size();
	  // A line needs two points, so a single sample draws nothing.
	  if (n < 2)
	      return;
	  double max = 0.;
	  for (double[] v : values)
	      max = Math.max(max, Math.max(v[0], v[1]));
	  long t0 = times.get(0).getTime();
	  // The floor of 1 ms avoids dividing by zero when all samples share one time.
	  long dt = Math.max(1, times.get(n-1).getTime() - t0);
	  Color[] colors = { Color.yellow, Color.green };
	  for (int j = 0; j < 2; j++) {
	      g.setColor(colors[j]);
	      for (int i = 1; i < n; i++) {
		  g.drawLine(x(times.get(i-1), t0, dt), y(values.get(i-1)[j], max),
			     x(times.get(i), t0, dt), y(values.get(i)[j], max));
	      }
	  }
      }

      int x(Date t, long t0, long dt) {
	  // Maps the time span onto 0..width-1: with width 401 and dt 10000 ms, a sample 5000 ms in
	  // lands at x 200.
	  return (int) ((t.getTime() - t0) * (getWidth() - 1) / dt);
      }

      int y(double v, double max) {
	  // Larger values sit higher: with height 151, max 8 and v 4 the point is at y 150-75 = 75;
	  // max 0 puts every point on the bottom row.
	  return getHeight() - 1 - (max == 0. ? 0 : (int) (v / max * (getHeight() - 1)));
      }
  }

  public DataLoggerControl() {
    super( Preferences.userNodeForPackage(DataLoggerControl.class).node("DataLoggerControl"), "" );
    setLayout( new BorderLayout() );

    JPanel controls = new JPanel();
    fileTF = makeTF("file", "cosmix.log", 25, "Log file", "File the counts are appended to", true);
    controls.add( fileTF.getParent() );
    controls.add( button("Browse...", "browse") );
    controls.add( makeTF(new DecimalFormat("#"), "interval", "10", 4,
			 "Interval [s]", "Seconds between log entries", true).getParent() );
    controls.add( button("Start", "start") );
    controls.add( button("Stop", "stop") );
    add( controls, BorderLayout.NORTH );

    chart = new StripChart();
    add( chart, BorderLayout.CENTER );
  }

  private JButton button(String label, String command) {
    JButton b = new JButton(label);
    b.setActionCommand(command);
    b.addActionListener(this);
    return b;
  }

  public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();

      if ( command.equals("browse") ) {
	  // The chosen path goes into fileTF, whose listener stores it under "file", the key Start
	  // reads.
	  JFileChooser fc = new JFileChooser(fileTF.getText());
	  if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
	      fileTF.setText(fc.getSelectedFile().getPath());
      } else if ( command.equals("start") && fstream == null ) {
	  try {
	      // Append mode keeps earlier entries; if opening fails fstream stays null and logging has
	      // not started.
	      fstream = new FileWriter(prefs.get("file", "cosmix.log"), true);
	  }
	  catch( IOException ex ) {
	      System.out.println("Logging exception: " + ex.getMessage());
	  }
      } else if ( command.equals("stop") && fstream != null ) {
	  try {
	      fstream.close();
	  }
	  catch( IOException ex ) {
	      System.out.println("Logging exception");
	  }
	  // Cleared even when close failed, so Start can open the file again.
	  fstream = null;
      }
  }

  /**
   * Seconds between log entries, never below 1.
   */
  public int getLoggingInterval() {
      // A stored interval that getInt cannot parse gives the default 10, and 0 or less gives 1.
      return Math.max(1, prefs.getInt("interval", 10));
  }

  public boolean isLogging() {
      return fstream != null;
  }

  public FileWriter getStream() {
      return fstream;
  }

  public void writeTimestamp(Date now) {
      try {
	  // Needs logging on, as fstream is null otherwise; writes the date and time and " , ", which
	  // opens an entry that flush ends.
	  fstream.write( String.format("%1$tF %1$tT , ", now) );
      }
      catch( IOException e ) {
	  System.out.println("Logging exception");
      }
  }

  /**
   * Ends the entry and writes it out.
   */
  public void flush() {
      try {
	  fstream.write( String.format("%n") );
	  fstream.flush();
      }
      catch( IOException e ) {
	  System.out.println("Logging exception");
      }
  }

  public void updateCharts(Date now, double a, double b) {
      chart.add(now, a, b);
  }
}
