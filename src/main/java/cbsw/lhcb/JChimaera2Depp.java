/*
 * Builds a Swing monitor and control panel for one board reached over a JniAdeptDepp connection.
 * The constructor first picks a hardware node and a type node from user preferences, then opens
 * the connection, then fills the menu bar, the hidden Actions frame and the buffer panel. The depp
 * and typePrefs fields are shared by every listener, so both must be set before makeActionsFrame
 * and DBJP run. A one-second Swing timer refreshes the six status tables. The buttons, check boxes
 * and text field in the Actions frame each send a byte packet through depp.put, and the SEARRAY
 * button runs a fixed register write and readback test.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JChimaera2Depp extends GuiJPanel
{
//////////////////////////////////////////////////
// Data members and referenced objects
final int nDB=1;
/**
 * Created at the end of the constructor, once the tables it refreshes exist; its ticks run timerAL
 * on the Swing event thread.
 */
Timer timer;
/**
 * Child of this panel's preference node, named by the hardware node's typeName; supplies buffer
 * layout, titles, enable flags, button labels and the control address.
 */
Preferences typePrefs;
/**
 * The only connection; every listener reads or writes through it, and only exitAL closes it.
 */
JniAdeptDepp depp;

/**
 * Built once and kept hidden; actionsAL shows it and the dismiss button hides it, so check box
 * states survive between showings.
 */
JFrame actionsJF;

//----------------------------------------//
// Data-buffer JPanel
public class DBJP extends JPanel
{
  /**
   * Index of this panel within dbJP.
   */
  int iDB;
  /**
   * One table per buffer slot 0 to 5; timerAL walks the same six indices.
   */
  GuiTable guiTables[]=new GuiTable[6];

  /**
   * Reads base, size, width and title for each slot from typePrefs, so depp and typePrefs must
   * already be set; with no stored keys, slot 3 gets base 0, size 0x40 (64), width 2 and the title
   * "Buffer 3".
   */
  public DBJP(int iDB)
  {
    this.iDB=iDB;
    for(int i=0; i<6; i++)
    {
      guiTables[i]=new GuiTable(depp, typePrefs.getInt("base."+i, 0), typePrefs.getInt("size."+i, 0x40));
      JTable statusTable=guiTables[i].makeStatusTable(typePrefs.getInt("width."+i, 2));
      // Fixes each viewport at 120 by 400 pixels, so long tables scroll instead of growing the
      // panel.
      statusTable.setPreferredScrollableViewportSize(new Dimension(120, 400));
      JScrollPane scrollPane=new JScrollPane(statusTable);
      // Each scroll pane gets its own wrapper panel, so the titled border frames that one table.
      JPanel jp=new JPanel(); jp.add(scrollPane); jp.setBorder(
        BorderFactory.createTitledBorder(typePrefs.get("title."+i, "Buffer "+i)));
      // The six wrappers go into this panel's default flow layout.
      add(jp);
    }
  }
}

//----------------------------------------//
// Arrays of data buffer JFrames and JPanels
JFrame [] dbJF=new JFrame[nDB];
/**
 * nDB is 1, so only index 0 is filled, by the constructor.
 */
DBJP    [] dbJP=new DBJP [nDB];

//----------------------------------------//
// Timer/update ActionListener
ActionListener timerAL=new ActionListener()
{
  // Refreshes every table whose enable.i preference is true, which is the default; a disabled slot
  // keeps its last contents.
  public void actionPerformed(ActionEvent ev)
  {
    for(int iDB=0; iDB<nDB; iDB++)
    {
      for(int iBuf=0; iBuf<6; iBuf++)
        if(typePrefs.getBoolean("enable."+iBuf, true))
          dbJP[iDB].guiTables[iBuf].updateStatusTable();
    }
  }
};

//----------------------------------------//
// Control register ActionListener's
ActionListener ctlButtonAL=new ActionListener()
{
  // Handles the eight pulse buttons and the dismiss button, telling them apart by component name.
  public void actionPerformed(ActionEvent ev)
  {
    JButton button=(JButton) ev.getSource();

    try
    {
      for(int j=0; j<8; j++)
      {
        // Only a name from tog0 to tog7 matches; for tog3 the packet's data byte is 1<<3 = 8.
        if(button.getName().equals("tog"+j))
        {
          // Three pairs, with register 1 left at 0 (the check box packet sets it to 1); for j=7
          // the cast turns 128 into -128 while keeping bit pattern 0x80.
          byte dp[]={0,0, 1,0, 2,(byte)(1<<j)};
          depp.put(dp);
        }
      }
      // Dismiss hides the frame and writes nothing to the device.
      if(button.getName().equals("dismiss"))
      {
        actionsJF.setVisible(false);
      }
    }
    catch(JniAdeptDepp.DeppException de)
    {
      // A failed write is reported only on standard output; no state is rolled back.
      System.out.println("DEPP IO error");
    }
  }
};

ActionListener searrayButtonAL=new ActionListener()
{
  // For each group the test drives the outputs (0x40 = 0), sets the group's first register to 1
  // and its others to 0, and reads the group back expecting all of its bits set. It then clears
  // the first register and expects zeros, then tri-states (0x40 = -1) and expects all bits set
  // again. Mismatches are printed and the test goes on to the next group.
  public void actionPerformed(ActionEvent ev)
  {
    JButton button=(JButton) ev.getSource();

    try
    {
      // Register 0x40: 0 drives the groups, -1 tri-states them
      byte gba[]=new byte[3];

      // Group 0
      // Assert
      depp.putByte(0, 0x40, 0);
      // Group 0 uses registers 0x44 to 0x46 and is read back from address 0; the expected 0xff,
      // 0xff, 3 is 8+8+2 = 18 set bits.
      depp.putByte(0, 0x44, 1);
      depp.putByte(0, 0x45, 0);
      depp.putByte(0, 0x46, 0);
      // Overwrites all three bytes of gba, so nothing from an earlier readback leaks into the
      // comparison.
      depp.getBytes(0, 0, gba);
      // gba holds signed bytes, so 0xff reads back as -1; the (byte) cast makes the constant -1
      // too, while a bare int 255 would never match.
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 0 assert high error");

      // Deassert
      depp.putByte(0, 0x44, 0);
      // 0x40 is still 0 here, so outputs are driven and the cleared register should read as zeros.
      depp.getBytes(0, 0, gba);
      if((gba[0]!=0) ||
         (gba[1]!=0) ||
         (gba[2]!=0))
      System.out.println("Group 0 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      // Tri-stated lines are expected to read the same all-ones pattern as the asserted state.
      depp.getBytes(0, 0, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 0 tri-state error");

      // Group 1
      // Assert
      depp.putByte(0, 0x40, 0);
      // Each three-byte group moves its registers up by 4 and its readback address up by 3; for
      // example, group 4 uses 0x54 and address 12.
      depp.putByte(0, 0x48, 1);
      depp.putByte(0, 0x49, 0);
      depp.putByte(0, 0x4a, 0);
      depp.getBytes(0, 3, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 1 assert high error");

      // Deassert
      depp.putByte(0, 0x48, 0);
      depp.getBytes(0, 3, gba);
      if((gba[0]!=0) ||
         (gba[1]!=0) ||
         (gba[2]!=0))
      System.out.println("Group 1 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 3, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 1 tri-state error");

      // Group 2
      // Assert
      depp.putByte(0, 0x40, 0);
      depp.putByte(0, 0x4c, 1);
      depp.putByte(0, 0x4d, 0);
      depp.putByte(0, 0x4e, 0);
      depp.getBytes(0, 6, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 2 assert high error");

      // Deassert
      depp.putByte(0, 0x4c, 0);
      depp.getBytes(0, 6, gba);
      if((gba[0]!=0) ||
         (gba[1]!=0) ||
         (gba[2]!=0))
      System.out.println("Group 2 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 6, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 2 tri-state error");

      // Group 3
      // Assert
      depp.putByte(0, 0x40, 0);
      depp.putByte(0, 0x50, 1);
      depp.putByte(0, 0x51, 0);
      depp.putByte(0, 0x52, 0);
      depp.getBytes(0, 9, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 3 assert high error");

      // Deassert
      depp.putByte(0, 0x50, 0);
      depp.getBytes(0, 9, gba);
      if((gba[0]!=0) ||
         (gba[1]!=0) ||
         (gba[2]!=0))
      System.out.println("Group 3 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 9, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 3 tri-state error");

      // Group 4
      // Assert
      depp.putByte(0, 0x40, 0);
      depp.putByte(0, 0x54, 1);
      depp.putByte(0, 0x55, 0);
      depp.putByte(0, 0x56, 0);
      depp.getBytes(0, 12, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 4 assert high error");

      // Deassert
      depp.putByte(0, 0x54, 0);
      depp.getBytes(0, 12, gba);
      if((gba[0]!=0) ||
         (gba[1]!=0) ||
         (gba[2]!=0))
      System.out.println("Group 4 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 12, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 4 tri-state error");

      // Group 5
      // Assert
      depp.putByte(0, 0x40, 0);
      depp.putByte(0, 0x58, 1);
      depp.putByte(0, 0x59, 0);
      depp.putByte(0, 0x5a, 0);
      depp.getBytes(0, 15, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 5 assert high error");

      // Deassert
      depp.putByte(0, 0x58, 0);
      depp.getBytes(0, 15, gba);
      if((gba[0]!=0) ||
         (gba[1]!=0) ||
         (gba[2]!=0))
      System.out.println("Group 5 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 15, gba);
      if((gba[0]!=(byte)0xff) ||
         (gba[1]!=(byte)0xff) ||
         (gba[2]!=3))
      System.out.println("Group 5 tri-state error");

      // Single byte groups
      byte gbx[]=new byte[1];

      // Group 6
      // Assert
      depp.putByte(0, 0x40, 0);
      // Single-byte groups 6 and 7 expect 63, the low six bits; group 8 below expects 0xf, four
      // bits.
      depp.putByte(0, 0x5c, 1);
      depp.getBytes(0, 18, gbx);
      if(gbx[0]!=63)
      System.out.println("Group 6 assert high error");

      // Deassert
      depp.putByte(0, 0x5c, 0);
      depp.getBytes(0, 18, gbx);
      if(gbx[0]!=0)
      System.out.println("Group 6 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 18, gbx);
      if(gbx[0]!=63)
      System.out.println("Group 6 tri-state error");

      // Group 7
      // Assert
      depp.putByte(0, 0x40, 0);
      depp.putByte(0, 0x5d, 1);
      depp.getBytes(0, 19, gbx);
      if(gbx[0]!=63)
      System.out.println("Group 7 assert high error");

      // Deassert
      depp.putByte(0, 0x5d, 0);
      depp.getBytes(0, 19, gbx);
      if(gbx[0]!=0)
      System.out.println("Group 7 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 19, gbx);
      if(gbx[0]!=63)
      System.out.println("Group 7 tri-state error");

      // Group 8
      // Assert
      depp.putByte(0, 0x40, 0);
      depp.putByte(0, 0x5e, 1);
      depp.getBytes(0, 20, gbx);
      if(gbx[0]!=0xf)
      System.out.println("Group 8 assert high error");

      // Deassert
      depp.putByte(0, 0x5e, 0);
      depp.getBytes(0, 20, gbx);
      if(gbx[0]!=0)
      System.out.println("Group 8 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 20, gbx);
      if(gbx[0]!=0xf)
      System.out.println("Group 8 tri-state error");

      // Group 8 ended tri-stated, and group 9 starts without its own 0x40 write, so the outputs
      // are driven again here.
      depp.putByte(0, 0x40, 0);

      // Two byte groups
      byte gbw[]=new byte[2];

      // Group 9
      // Assert
      depp.putByte(0, 0x60, 1);
      // Two-byte groups read from addresses 21, 23 and 25; groups 9 and 10 expect 0xff and 3 (10
      // bits).
      depp.putByte(0, 0x61, 0);
      depp.getBytes(0, 21, gbw);
      if((gbw[0]!=(byte)0xff) ||
         (gbw[1]!=3))
      System.out.println("Group 9 assert high error");

      // Deassert
      depp.putByte(0, 0x60, 0);
      depp.getBytes(0, 21, gbw);
      if((gbw[0]!=0) ||
         (gbw[1]!=0))
      System.out.println("Group 9 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 21, gbw);
      if((gbw[0]!=(byte)0xff) ||
         (gbw[1]!=3))
      System.out.println("Group 9 tri-state error");

      // Group 10
      // Assert
      depp.putByte(0, 0x40, 0);
      depp.putByte(0, 0x62, 1);
      depp.putByte(0, 0x63, 0);
      depp.getBytes(0, 23, gbw);
      if((gbw[0]!=(byte)0xff) ||
         (gbw[1]!=3))
      System.out.println("Group 10 assert high error");

      // Deassert
      depp.putByte(0, 0x62, 0);
      depp.getBytes(0, 23, gbw);
      if((gbw[0]!=0) ||
         (gbw[1]!=0))
      System.out.println("Group 10 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 23, gbw);
      if((gbw[0]!=(byte)0xff) ||
         (gbw[1]!=3))
      System.out.println("Group 10 tri-state error");

      // Group 11
      // Assert
      depp.putByte(0, 0x40, 0);
      // Group 11 expects 0xff and 63, which is 14 bits.
      depp.putByte(0, 0x64, 1);
      depp.putByte(0, 0x65, 0);
      depp.getBytes(0, 25, gbw);
      if((gbw[0]!=(byte)0xff) ||
         (gbw[1]!=63))
      System.out.println("Group 11 assert high error");

      // Deassert
      depp.putByte(0, 0x64, 0);
      depp.getBytes(0, 25, gbw);
      if((gbw[0]!=0) ||
         (gbw[1]!=0))
      System.out.println("Group 11 assert low error");

      // Tri-State
      depp.putByte(0, 0x40, -1);
      depp.getBytes(0, 25, gbw);
      // After this last check 0x40 stays at -1, so the test ends with the groups tri-stated.
      if((gbw[0]!=(byte)0xff) ||
         (gbw[1]!=63))
      System.out.println("Group 11 tri-state error");
    }
    catch(JniAdeptDepp.DeppException de)
    {
      // Any I/O exception ends the whole test at that step, leaving 0x40 as it was last written.
      System.out.println("DEPP IO error");
    }
  }
};

ActionListener ctlCheckBoxAL=new ActionListener()
{
  public void actionPerformed(ActionEvent ev)
  {
    // Only the check boxes cb0 to cb7 are registered with this listener.
    JCheckBox checkBox=(JCheckBox) ev.getSource();

    try
    {
      for(int j=0; j<8; j++)
      {
        if(checkBox.getName().equals("cb"+j))
        {
          // Same pair layout as the toggle packet but with register 1 set to 1; the data byte
          // holds bit i for every checked box cbi, so the other latched bits are kept.
          int value=0;
          // Scans every sibling in the Actions panel and matches on name, so buttons and text
          // fields are skipped before any cast; with cb0 and cb5 checked, value is 1 + 32 = 33.
          for(Component c : checkBox.getParent().getComponents())
            for(int i=0; i<8; i++)
              if(("cb"+i).equals(c.getName()) && ((JCheckBox) c).isSelected())
                value|=1<<i;
          // value is at most 255, so the byte cast keeps all eight bits.
          byte dp[]={0,1, 1,0, 2,(byte) value};
          depp.put(dp);
        }
      }
    }
    catch(JniAdeptDepp.DeppException de)
    {
      System.out.println("DEPP IO error");
    }
  }
};

ActionListener ctlTFAL=new ActionListener()
{
  // Parses the value field as a signed decimal and writes it to the control register address.
  public void actionPerformed(ActionEvent ev)
  {
    JTextField textField=(JTextField) ev.getSource();
    // Non-numeric text is reported and nothing is written.
    int val;
    try
    {
      // Integer.parseInt accepts a leading minus sign.
      val=Integer.parseInt(textField.getText());
    }
    catch(NumberFormatException nfe)
    {
      System.out.println("Not a number: "+textField.getText());
      return;
    }

    // The address is read from the preference key ctl-addr.0, the key the address field was made
    // with, at each write, with a default of 0.
    int addr=typePrefs.getInt("ctl-addr.0", 0);
    System.out.println("addr="+addr+"val="+val);

    // Only the low byte of each number is sent: an address of 0x123 becomes 0x23, a value of 300
    // becomes 44, and -1 becomes 0xff.
    byte dp[]={0, (byte)(addr&0xff), 1,0, 2, (byte)(val&0xff)};
    try
    {
      depp.put(dp);
    }
    catch(JniAdeptDepp.DeppException de)
    {
      System.out.println("DEPP IO error");
    }
  }
};

//----------------------------------------//
// Menu ActionListeners
ActionListener actionsAL=new ActionListener()
{
  public void actionPerformed(ActionEvent ev)
  {
    actionsJF.setVisible(true);
  }
};

ActionListener deviceAL=new ActionListener()
{
  public void actionPerformed(ActionEvent ev)
  {
    // Stores the chosen hardware node name as hardwareId; the constructor reads it only at
    // startup, so the choice applies on the next start.
    JMenuItem mi=(JMenuItem) ev.getSource();
    prefs.put("hardwareId", mi.getText());
  }
};
ActionListener exitAL=new ActionListener()
{
  public void actionPerformed(ActionEvent ev)
  {
    // Closes the connection before the process ends.
    depp.close();
    System.exit(0);
  }
};

/////////////////////////////////////////////////////////////////
// Construct/populate action (control register) frame
public JFrame makeActionsFrame()
{
  // Lays out a row of eight pulse buttons, a row of eight latch check boxes, the address and value
  // fields, the test button and the dismiss button. Called once from the constructor, after
  // typePrefs is set, because labels and field keys come from it.
  JFrame jf=new JFrame("Actions");
  GuiJPanel jp=new GuiJPanel(typePrefs, "");
  jp.setLayout(new GridBagLayout());
  GridBagConstraints constraints=new GridBagConstraints();
  constraints.fill=GridBagConstraints.VERTICAL;
  constraints.anchor=GridBagConstraints.CENTER;
  constraints.insets=new Insets(2,2,2,2);
  constraints.weightx=1.; constraints.weighty=1.;
  constraints.fill=GridBagConstraints.BOTH;

  // 8 bit "pulse" control register
  for(int i=0; i<8; i++)
  {
    // Labels come from tog-button.label.i, with a default such as Toggle0.
    JButton jb=new JButton(typePrefs.get("tog-button.label."+i, "Toggle"+i));
    // ctlButtonAL uses this name to choose the bit.
    jb.setName("tog"+i);
    jb.addActionListener(ctlButtonAL);
    // The eighth item uses REMAINDER to end its row.
    constraints.gridwidth=(i<7 ? 1 : GridBagConstraints.REMAINDER);
    jp.add(jb, constraints);
  }
  // 8 bit "latched" control register
  for(int i=0; i<8; i++)
  {
    constraints.gridwidth=(i<7 ? 1 : GridBagConstraints.REMAINDER);
    // ctlCheckBoxAL identifies boxes by the names cb0 to cb7.
    JCheckBox jcb=jp.makeCheckBox("cb"+i, ""+i, false, false);
    jcb.addActionListener(ctlCheckBoxAL);
    jp.add(jcb, constraints);
  }

  // TextField for control register
  JTextField ctlAddrTF=jp.makeTF("ctl-addr.0", "0", 4,
      "Control register", "Control register", true);
  // The two text fields span 3 columns each, then the test button takes 1 and dismiss takes the
  // rest of the row.
  constraints.gridwidth=3;
  jp.add(ctlAddrTF, constraints);
  JTextField ctlValTF=jp.makeTF("ctl-val.0", "0", 4,
      "Control register", "Control register", false);
  // Only the value field has a listener, so pressing Enter there performs the write; the address
  // field has none.
  ctlValTF.addActionListener(ctlTFAL);
  constraints.gridwidth=3;
  jp.add(ctlValTF, constraints);
  constraints.gridwidth=1;

  // Searray Group Test
  JButton jb=new JButton("SEARRAY test");
  jb.setName("searray");
  jb.addActionListener(searrayButtonAL);
  jp.add(jb, constraints);

  // Dismiss button
  constraints.gridwidth=GridBagConstraints.REMAINDER;
  // Reuses jb; dismiss shares ctlButtonAL, which hides the frame.
  jb=new JButton("Dismiss");
  jb.setName("dismiss");
  jb.addActionListener(ctlButtonAL);
  jp.add(jb, constraints);

  jf.getContentPane().add(jp);
  // The frame is packed but stays hidden until the Actions menu item is chosen.
  jf.pack();
  return jf;
}

/////////////////////////////////////////////////////////////////
// Constructor
public JChimaera2Depp(JMenuBar menuBar)
{
  // Sets up the inherited prefs node that the lines below read.
  super(Preferences.userNodeForPackage(
      JChimaera2Depp.class).node("JChimaera2Depp"), "");

  String hardwareId=prefs.get("hardwareId", "default");
  // Hardware settings live under Hardware/Xilinx/<hardwareId> in the user root, the same parent
  // the Devices menu lists.
  Preferences hardwarePrefs=Preferences.userRoot().
      node("Hardware/Xilinx").node(hardwareId);
  // typePrefs is a child of this panel's node, so buffer and control settings are kept separately
  // for each type name.
  String typeName=hardwarePrefs.get("typeName", "chimaera2v3");
  typePrefs=prefs.node(typeName);
  String connectionName=hardwarePrefs.get("connectionName", "Chimaera2");
  System.out.println("Connecting to "+connectionName);

  // Initialize the COMM layer
  depp=new JniAdeptDepp(connectionName);
  try
  {
    // An open failure is reported; later reads and writes then fail individually.
    depp.open();
  }
  catch(JniAdeptDepp.DeppException de)
  {
    System.out.println("Open error: "+connectionName);
  }

  // Main level menu
  JMenu jmFile=new JMenu("Main");

  JMenu deviceMenu=new JMenu("Devices");
  try
  {
    Preferences xilinxRoot=Preferences.userRoot().node("Hardware/Xilinx");
    // Adds one item per child node; if the preference store can't be read, the menu stays empty or
    // partly filled.
    for(String s : xilinxRoot.childrenNames())
    {
      JMenuItem mi=new JMenuItem(s);
      mi.addActionListener(deviceAL);
      deviceMenu.add(mi);
    }
  }
  catch(BackingStoreException bse)
  {}
  jmFile.add(deviceMenu);

  JMenuItem jmiActions=new JMenuItem("Actions...");
  jmiActions.addActionListener(actionsAL);
  jmFile.add(jmiActions);
  JMenuItem jmiExit=new JMenuItem("Exit");
  jmiExit.addActionListener(exitAL);
  jmFile.add(jmiExit);

  menuBar.add(jmFile);

  // Must come after typePrefs and depp are set, since the frame's labels, keys and listeners
  // depend on them.
  actionsJF=makeActionsFrame();

  // DBJP reads depp and typePrefs through this outer instance, so it must come after both are
  // assigned.
  dbJP[0]=new DBJP(0); add(dbJP[0]);

  // Start update timer
  timer=new Timer(1000, timerAL);
  timer.addActionListener(timerAL);
  // The first refresh comes one second after start; with coalescing off, ticks that queue up while
  // the event thread is busy are each delivered instead of being merged.
  timer.setInitialDelay(1000);
  timer.setCoalesce(false);
  // Started last so dbJP[0] exists before the first tick.
  timer.start();
}

/////////////////////////////////////////////////////////////////
// Main

public static void main(String[] argv)
{
  try
  {
    // An interrupt during this one-second pause only prints a warning, and startup continues.
    Thread.sleep(1000);
  }
  catch(InterruptedException ie)
  {
    System.err.println("Warning: "+ie.getMessage());
  }
  // If the system look and feel can't be set, a warning is printed and Swing's default stays in
  // place.
  String laf=UIManager.getSystemLookAndFeelClassName();
  try
  {
    UIManager.setLookAndFeel(laf);
  }
  catch(UnsupportedLookAndFeelException exc)
  {
    System.err.println("Warning: UnsupportedLookAndFeel: "+laf);
  }
  catch(Exception exc)
  {
    System.err.println("Error loading "+laf+": "+exc);
  }
  JFrame jf=new JFrame("JChimaera2Depp");
  // Closing the window ends the process; the Exit menu item also closes the connection first.
  jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  Container contentPane=jf.getContentPane();
  contentPane.setLayout(new BorderLayout());
  JMenuBar menuBar=new JMenuBar();
  jf.setJMenuBar(menuBar);

  // The constructor adds the Main menu to this bar, and the pack that follows sizes the frame
  // around the panel.
  contentPane.add(new JChimaera2Depp(menuBar), BorderLayout.NORTH);
  jf.pack();
  jf.setVisible(true);
}

}
