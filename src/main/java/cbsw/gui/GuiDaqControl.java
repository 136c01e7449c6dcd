/*
 * Lays out a one-column form of text fields bound to the given node with an empty prefix, so each
 * field's name is also its stored key. Every edit is written at once through GuiJPanel's document
 * listeners, and the defaults apply only while a key is unset.
 */
package cbsw.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Expert DAQ settings of the data-taking PC, stored at every change in the given node: MAC address
 * (hex, net.mac.5 first as printed), IP address, IP protocol and TTL, dummy ingress size and MEP
 * truncation high water mark (hex), MEP events per packet. Dismiss hides the frame.
 */
public class GuiDaqControl extends GuiJPanel
{
/**
 * Window that Dismiss hides; it is not disposed, so it can be shown again with the fields as they
 * were.
 */
JFrame frame;

ActionListener dismissAL=new ActionListener()
{
  public void actionPerformed(ActionEvent ev)
  {
    frame.setVisible(false);
  }
};

public GuiDaqControl(Preferences node, JFrame frame)
{
  super(node, "");
  this.frame=frame;

  setLayout(new GridBagLayout());
  GridBagConstraints constraints=new GridBagConstraints();
  constraints.fill=GridBagConstraints.BOTH;
  constraints.anchor=GridBagConstraints.CENTER;
  constraints.insets=new Insets(2,2,2,2);
  constraints.weightx=1.; constraints.weighty=1.;
  // REMAINDER ends the row at every add, so each group below takes its own full-width row.
  constraints.gridwidth=GridBagConstraints.REMAINDER;

  JPanel mac=new JPanel();
  mac.setBorder(BorderFactory.createTitledBorder("MAC address (hex)"));
  // Counting down puts net.mac.5 leftmost; with no title the field itself is returned and added,
  // without a wrapping panel.
  for(int i=5; i>=0; i--)
    mac.add(makeTF("net.mac."+i, "00", 2, null, "net.mac."+i, true));
  add(mac, constraints);

  JPanel ip=new JPanel();
  ip.setBorder(BorderFactory.createTitledBorder("IP address"));
  for(int i=3; i>=0; i--)
    ip.add(makeTF(new DecimalFormat("#"), "net.ip."+i, "0", 3, null, "net.ip."+i, true));
  add(ip, constraints);

  JPanel p=new JPanel();
  // With a title, initTF wraps the field in a titled JPanel, and getParent returns that panel for
  // adding.
  p.add(makeTF(new DecimalFormat("#"), "net.ip.protocol", "242", 8, "IP protocol", "IP protocol", true).getParent());
  p.add(makeTF(new DecimalFormat("#"), "net.ip.ttl", "64", 8, "IP TTL", "IP time to live", true).getParent());
  add(p, constraints);

  p=new JPanel();
  p.add(makeTF("runtime.dummy-ingress-size", "10", 14, "Dummy ingress size (hex)", "Dummy ingress size", true).getParent());
  p.add(makeTF("mep.truncation-hwm", "1000", 14, "Truncation HWM (hex)", "MEP truncation high water mark", true).getParent());
  p.add(makeTF(new DecimalFormat("#"), "mep.events", "1", 8, "MEP events", "Events per MEP", true).getParent());
  add(p, constraints);

  JButton jb=new JButton("Dismiss");
  jb.addActionListener(dismissAL);
  // NONE keeps the button at its preferred size instead of stretching across the row.
  constraints.fill=GridBagConstraints.NONE;
  add(jb, constraints);
}
}
