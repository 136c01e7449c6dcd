package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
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

//! The application window and top level logic.
public class DBJP extends GuiJPanel {
	//! My root Preferences node. based of the type of the board.
	Preferences typePrefs;
	//! The timer object.
	Timer timer;
	//! The DEPP interface.
	JniAdeptDepp depp;
	//! Instance counter.
	int iDB;
	//! GUI for buffers.
	GuiTable guiTables[];
	//! GBTX registers.
	ByteArrayOutputStream gbtxRegs;

	//! Constructor.
	/*!
	 * Configure the window, the GBTX control panels the refresh timer and three control panels.
	 * @param iDB Instance counter.
	 * @param mb The menu bar of the JFrame.
	 */
	public DBJP(int iDB, JMenuBar mb) {
		// Each instance keeps its own preferences node, "DBJP.0", "DBJP.1" and so on, so the
		// device choice is stored per core.
		super(Preferences.userNodeForPackage(DBJP.class).node("DBJP." + iDB), "");
		this.iDB= iDB;

		// Select the device.
		JMenu mainMenu= new JMenu("Main");
		// The Devices submenu lists the child nodes of Hardware/Xilinx. If the preferences store
		// cannot be read, the submenu is left empty.
		JMenu deviceMenu= new JMenu("Devices");
		Preferences root= Preferences.userRoot();
		try {
			for(String key: root.node("Hardware/Xilinx").childrenNames()){
				JMenuItem mi= new JMenuItem(key);
				// Picking a device only stores its name in "hardwareId". It takes effect the next
				// time a DBJP is constructed.
				mi.addActionListener(deviceAL);
				deviceMenu.add(mi);
			}
		} catch(BackingStoreException e){
			// Nothing.
		}
		mainMenu.add(deviceMenu);
		mb.add(mainMenu);
		// The device name is read once here. With no stored choice, the "default" node is used.
		String deviceName= prefs.get("hardwareId", "default");

		// Connect to the device.
		Preferences hwPrefs= Preferences.userRoot().node("Hardware/Xilinx").node(deviceName);
		String type= hwPrefs.get("typeName", "pdmdb");
		// Table layout and labels come from a node named after the board type, so boards of the
		// same type share them.
		typePrefs= Preferences.userNodeForPackage(DBJP.class).node("JPDMDBDepp").node(type);
		String connectionName= hwPrefs.get("connectionName", "pdmdb");
		System.out.println("Connecting to " + connectionName);
		depp= new JniAdeptDepp(connectionName);
		// A failed open is reported. The panels are still built on the same depp object, and its
		// later calls report their own errors.
		try { depp.open();
		} catch(JniAdeptDepp.DeppException e){
			System.out.println("Open error: " + connectionName);
		}

		// Buffer status panel.
		setLayout(new GridBagLayout());
		GridBagConstraints c= new GridBagConstraints();
		c.fill= GridBagConstraints.NONE;
		c.anchor= GridBagConstraints.CENTER;
		c.insets= new Insets(1, 1, 1, 1);
		c.weightx= 1.0f;
		c.weighty= 1.0f;
		int nTables= typePrefs.getInt("tables", 6);
		guiTables= new GuiTable[nTables];
		for(int iTable= 0; iTable < nTables; ++iTable){
			// Each table is set up from the per-index keys "base.N", "size.N", "width.N" and
			// "title.N". The defaults are base 0, 64 entries, width 2, and the title "Buffer N".
			guiTables[iTable]= new GuiTable(depp, typePrefs.getInt("base." + iTable, 0x0), typePrefs.getInt("size." + iTable, 64));
			JTable table= guiTables[iTable].makeStatusTable(typePrefs.getInt("width." + iTable, 2));
			JScrollPane sp= new JScrollPane(table);
			JPanel p= new JPanel();
			p.add(sp);
			p.setBorder(BorderFactory.createTitledBorder(typePrefs.get("title." + iTable, "Buffer " + iTable)));
			// Only the last table ends the grid row, so all nTables tables sit on one row.
			c.gridwidth= (iTable < (nTables - 1) ? 1 : GridBagConstraints.REMAINDER);
			add(p, c);
		}

		// Toggle buttons and check boxes.
		ActionsPanel actionsPanel= new ActionsPanel();
		c.gridwidth= GridBagConstraints.REMAINDER;
		add(actionsPanel, c);

		// Four TX control register text fields.
		JPanel tfPanel= new JPanel();
		for(int i= 0; i < 4; ++i){
			JTextField tf= new JTextField(2);
			tf.addActionListener(txTFAL);
			tf.setName("txtf." + i);
			tfPanel.add(tf);
		}
		c.gridwidth= GridBagConstraints.REMAINDER;
		add(tfPanel, c);

		// Check boxes for RX and TX reset.
		JCheckBox rxResetCb= makeCheckBox("rx.reset", "rxReset", false, true);
		rxResetCb.addActionListener(cbAL);
		c.gridwidth= 1;
		add(rxResetCb, c);
		JCheckBox txResetCb= makeCheckBox("tx.reset", "txReset", false, true);
		txResetCb.addActionListener(cbAL);
		c.gridwidth= GridBagConstraints.REMAINDER;
		add(txResetCb, c);

		// The link control window is separate from this panel and is shown as soon as it is built.
		JFrame linkFrame= new JFrame("Link control");
		linkFrame.getContentPane().setLayout(new GridBagLayout());
		GbtxDepp gbtxDepp0= new GbtxDepp("PDMDB0 VTRX I2C", depp, 0x2);
		// The two GBTX panels share one config base and trigger offset 5 but use different
		// receive/send buffers: 0xc0/0x40 and 0xa0/0x20.
		gbtxDepp0.setDeppSmbBase(0xc0, 0x40);
		gbtxDepp0.setDeppConfigBase(DeppBuffer.CONFIG.base, 0x5);
		// A width of 3 leaves the row open, so the second GBTX panel, which ends the row, sits
		// beside the first.
		c.gridwidth= 3;
		linkFrame.getContentPane().add(gbtxDepp0, c);

		GbtxDepp gbtxDepp1= new GbtxDepp("PDMDB1 VTRX I2C", depp, 0x2);
		gbtxDepp1.setDeppSmbBase(0xa0, 0x20);
		gbtxDepp1.setDeppConfigBase(DeppBuffer.CONFIG.base, 0x5);
		c.gridwidth= GridBagConstraints.REMAINDER;
		linkFrame.getContentPane().add(gbtxDepp1, c);

		ScaPanel scaPanel= new ScaPanel(depp);
		c.gridwidth= GridBagConstraints.REMAINDER;
		linkFrame.getContentPane().add(scaPanel, c);

		MGTPanel mgtPanel0= new MGTPanel(depp, iDB, 0);
		c.gridwidth= 3;
		linkFrame.getContentPane().add(mgtPanel0, c);

		MGTPanel mgtPanel1= new MGTPanel(depp, iDB, 1);
		c.gridwidth= GridBagConstraints.REMAINDER;
		linkFrame.getContentPane().add(mgtPanel1, c);

		linkFrame.pack();
		linkFrame.setVisible(true);

		// Refresh timer.
		timer= new Timer(1000, timerAL);
		timer.addActionListener(timerAL);
		timer.setInitialDelay(1000);
		timer.setCoalesce(false);
		timer.start();
	}

	//! Controls panel class.
	/*!
	 * Control panel.
	 * 8 toggle buttons, 8 check boxes.
	 */
	public class ActionsPanel extends GuiJPanel {
		//! Constructor.
		public ActionsPanel() {
			super(typePrefs, "");
			setLayout(new GridBagLayout());
			GridBagConstraints c= new GridBagConstraints();
			c.fill= GridBagConstraints.VERTICAL;
			c.anchor= GridBagConstraints.CENTER;
			c.insets= new Insets(1, 1, 1, 1);
			c.weightx= 1.0f;
			c.weighty= 1.0f;
			c.fill= GridBagConstraints.BOTH;
			for(int iButton= 0; iButton < 8; ++iButton){
				// Button labels come from "tog-button.label.N", with "ToggleN" as the default.
				JButton b= new JButton(typePrefs.get("tog-button.label." + iButton, "Toggle" + iButton));
				b.setName("tog" + iButton);
				b.addActionListener(ctlButtonAL);
				// The eighth button ends the row, and the check boxes start on the next one.
				c.gridwidth= (iButton < 7 ? 1 : GridBagConstraints.REMAINDER);
				add(b, c);
			}
			for(int iCb= 0; iCb < 8; ++iCb){
				c.gridwidth= (iCb < 7 ? 1 : GridBagConstraints.REMAINDER);
				JCheckBox cb= makeCheckBox("cb" + iCb, Integer.toString(iCb), false, false);
				cb.addActionListener(ctlCheckBoxAL);
				add(cb, c);
			}
		}

		//! Action for the controls.
		ActionListener ctlButtonAL= new ActionListener(){
			public void actionPerformed(ActionEvent ae)
			{
				JButton b= (JButton)ae.getSource();
				try {
					for(int iButton= 0; iButton < 8; ++iButton){
						// Each button writes a one-hot value to CONFIG register 0. For example,
						// tog3 writes 1<<3 = 0x08.
						if(b.getName().equals("tog" + iButton)) depp.putByte(DeppBuffer.CONFIG.base, 0x0, 1<<iButton);
					}
				} catch(JniAdeptDepp.DeppException e){
					System.out.println("ctlButtonAL(): Depp error.");
				}
			}
		};

		ActionListener ctlCheckBoxAL= new ActionListener(){
			public void actionPerformed(ActionEvent ae)
			{
				JCheckBox cb= (JCheckBox)ae.getSource();
				try {
					for(int iButton= 0; iButton < 8; ++iButton){
						if(cb.getName().equals("cb" + iButton)){
							// Each box writes the whole CONFIG register 1 with the bit of every
							// selected box: cb2 and cb5 selected write 0x24.
							int value= 0x0;
							for(Component comp : getComponents()){
								for(int iBit= 0; iBit < 8; ++iBit){
									if(("cb" + iBit).equals(comp.getName()) && ((JCheckBox)comp).isSelected()) value|= 1<<iBit;
								}
							}
							depp.putByte(DeppBuffer.CONFIG.base, 0x1, value);
						}
					}
				} catch(JniAdeptDepp.DeppException e){
					System.out.println("ctlCheckBoxAL(): Depp error.");
				}
			}
		};
	}

	//! Action from the timer.
	/*!
	 * Update each status (counter panel) separately.
	 */
	ActionListener timerAL= new ActionListener(){
		public void actionPerformed(ActionEvent ae)
		{
			// The null check keeps a tick that arrives before guiTables is assigned from touching
			// the array.
			if(guiTables == null) return;
			// The table count is read from preferences again on every tick. The loop also stops at
			// the first missing table.
			for(int iTab= 0; iTab < typePrefs.getInt("tables", 6) && guiTables[iTab] != null; ++iTab){
				// A table with "enable.N" set to false is skipped and keeps its last values.
				if(typePrefs.getBoolean("enable." + iTab, true)){
					guiTables[iTab].updateStatusTable();
				}
			}
		}
	};

	//! Action from the check boxes for the RX and TX reset.
	/*!
	 * Set or reset the RX, TX reset depending on the check box selection.
	 */
	ActionListener cbAL= new ActionListener(){
		public void actionPerformed(ActionEvent ae)
		{
			JCheckBox cb= (JCheckBox)ae.getSource();
			// CONFIG offsets 3 and 4 hold RX and TX reset, and 1 holds the reset while 0 releases
			// it.
			byte reg= (byte)(cb.isSelected() ? 0x01 : 0x00);
			try {
			if(cb.getName().equals("rx.reset"))	depp.putByte(DeppBuffer.CONFIG.base, 0x3, reg);
			if(cb.getName().equals("tx.reset"))	depp.putByte(DeppBuffer.CONFIG.base, 0x4, reg);
			} catch(JniAdeptDepp.DeppException e){
				System.out.println("DBJP.cbAL()(): Depp exception for " + cb.getName());
			}
		}
	};

	//! The four action to control the TX control registers.
	ActionListener txTFAL= new ActionListener(){
		public void actionPerformed(ActionEvent ae)
		{
			JTextField tf= (JTextField)ae.getSource();
			String name= tf.getName();
			// Integer.decode takes decimal, "0x"/"#" hex and leading-zero octal. For example,
			// "0x1f" and "31" both give 31. Other text is reported and nothing is written.
			int value;
			try {
				value= Integer.decode(tf.getText());
			} catch(NumberFormatException e){
				System.out.println("txTFAL(): not a number: " + tf.getText());
				return;
			}
			// Fields txtf.0 to txtf.3 map to CONFIG offsets 8 to 11. Offset 8 is also the
			// fallback.
			int i= 8;
			if(name.equals("txtf.0")) i= 8;
			if(name.equals("txtf.1")) i= 9;
			if(name.equals("txtf.2")) i= 10;
			if(name.equals("txtf.3")) i= 11;
			try {
				depp.putByte(DeppBuffer.CONFIG.base, i, value);
			} catch(JniAdeptDepp.DeppException e){
				System.out.println("txTFAL(): Depp error.");
			}
		}
	};

	//! Revise the hardware setting.
	ActionListener deviceAL= new ActionListener(){
		public void actionPerformed(ActionEvent ae)
		{
			JMenuItem mi= (JMenuItem)ae.getSource();
			prefs.put("hardwareId", mi.getText());
		}
	};
}
