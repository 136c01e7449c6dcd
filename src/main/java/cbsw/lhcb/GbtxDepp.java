package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

//! Application window class for GBTX control.
public class GbtxDepp extends GuiJPanel {
//! The DEPP interface.
	JniAdeptDepp depp;
//! DEPP base of the SMB receive buffer.
	int deppBaseRecv;
//! DEPP base of the SMB send buffer.
	int deppBaseSend;
//! DEPP configuration register base.
	int deppBaseConfig;
//! Offset of the transfer trigger in the configuration registers.
	int deppConfigOffset;
//! GBT device address
	int smbBase;
//! Data bytes output buffer.
	ByteArrayOutputStream smbData;
//! GUI for GBTX table.
	GuiTable guiTable;
//! Power-up state text field.
	JTextField puStateTF;

	/**
	 * Each field is given by register number, bit length and lowest bit offset within that
	 * register byte.
	 */
	public enum GbtxRegister {
		POWERUP_FSM_STATE(431, 5, 2);

		int id;
		int length;
		int offset;

		GbtxRegister(int id, int length, int offset)
		{
			this.id= id;
			this.length= length;
			this.offset= offset;
		}
	};

//! Constructor.
/*!
 * Configure the window.
 * @param title Border title.
 * @param theDepp Depp object.
 * @param base SMB device of GBTX.
 */
	public GbtxDepp(String title, JniAdeptDepp theDepp, int base) {
		super(Preferences.userNodeForPackage(GbtxDepp.class).node("JPDMDBDepp"), "");
		depp= theDepp;
		// Clearing bit 0 keeps the device address even. For example, 0x3 becomes 0x2.
		smbBase= base & 0xfe;

		// SMB control panel.
		setBorder(BorderFactory.createTitledBorder(title));
		setLayout(new GridBagLayout());
		GridBagConstraints c= new GridBagConstraints();
		c.fill= GridBagConstraints.VERTICAL;
		c.anchor= GridBagConstraints.CENTER;
		c.insets= new Insets(1, 1, 1, 1);
		c.weightx= 1.0f;
		c.weighty= 1.0f;
		c.fill= GridBagConstraints.BOTH;

		c.gridwidth= 1;
		JButton writeGbtx= new JButton("Write");
		writeGbtx.setName("writeGBTX");
		writeGbtx.addActionListener(readWriteAL);
		add(writeGbtx, c);

		c.gridwidth= 1;
		JButton readGbtx= new JButton("Read");
		readGbtx.setName("readGBTX");
		readGbtx.addActionListener(readWriteAL);
		add(readGbtx, c);

		c.gridwidth= GridBagConstraints.REMAINDER;
		JButton verifyGbtx= new JButton("Verify");
		verifyGbtx.setName("verifyGBTX");
		verifyGbtx.addActionListener(readWriteAL);
		add(verifyGbtx, c);

		puStateTF= new JTextField(10);
		puStateTF.setEditable(false);
		c.gridwidth= GridBagConstraints.REMAINDER;
		add(puStateTF, c);

		// Panel with GBTX top registers.
		guiTable= new GuiTable(depp, deppBaseRecv, 512);
		JTable table= guiTable.makeStatusTable(8);
		JScrollPane sp= new JScrollPane(table);
		JPanel statusPanel= new JPanel();
		statusPanel.add(sp);
		statusPanel.setBorder(BorderFactory.createTitledBorder("GBTX registers"));
		c.gridwidth= GridBagConstraints.REMAINDER;
		add(statusPanel, c);

	}

//! Modify the SMB address of the GBTX.
/*!
 * @param base SMB address of the GBTX.
 */
	public void setSmbBase(int base)
	{
		smbBase= base & 0xfe;
	}

//! Mutator for the GBTX DEPP registers.
/*!
 * @param recv DEPP base of the receive buffer.
 * @param send DEPP base of the send buffer.
 */
	public void setDeppSmbBase(int recv, int send)
	{
		deppBaseRecv= recv;
		deppBaseSend= send;
		// The table is moved together with the fields so that reads and display use the same
		// buffer.
		guiTable.setBaseAddress(deppBaseRecv);
	}

//! Mutator for the offset to the DEPP configuration registers for the transfer qualifier.
/*!
 * @param base Start of the DEPP configuration registers (to access the SC).
 * @param offset SC offset to the transfer qualifier.
 */
	public void setDeppConfigBase(int base, int offset)
	{
		deppBaseConfig= base;
		deppConfigOffset= offset;
	}

//! Mutator for the Preferences root node.
/*!
 * @param node Parent node for the Preferences.
 */
	public void setPreferencesRoot(Preferences node)
	{
		prefs= node;
	}

//! Send the SMB data.
/*!
 * Register offset 0.
 * @param type SMB write or read transaction.
 */
	void xfer(PDMDBDepp.Trigger type)
	{
		xfer(type, 0);
	}

//! Transfer to/from the SMB.
/*!
 * @param type SMB write or read transaction.
 * @param reg Register offset.
 */
	void xfer(PDMDBDepp.Trigger type, int reg)
	{
		try {
			if(type == PDMDBDepp.Trigger.SMBWRITE){
				// A write before any file has been loaded sends nothing.
				if(smbData == null) return;
				// The length includes the three placeholder bytes that load() writes ahead of the
				// file values.
				int nBytes= smbData.size();
				// The 5-byte header is a 16-bit little-endian length, the device address, and a
				// 16-bit little-endian register. For 436 (0x1b4) the length bytes are 0xb4, 0x01.
				byte data[]= new byte[5];					// Length, device address, register.
				data[0]= (byte)(nBytes & 0xff);				// Length.
				data[1]= (byte)((nBytes>>8) & 0xff);
				data[2]= (byte)(smbBase & 0xff);
				data[3]= (byte)(reg & 0xff);				// Register.
				data[4]= (byte)((reg>>8) & 0xff);
				depp.putBytes(deppBaseSend, 0, data);
				// The header must be in the send buffer before the trigger. Value 1 starts a write
				// and 2 starts a read.
				depp.putByte(deppBaseConfig, deppConfigOffset, 0x1);
			} else {
				int nBytes= 0x1b4;							// Read 436 registers.
				byte data[]= new byte[5];					// Length, device address, register.
				data[0]= (byte)(nBytes & 0xff);				// Length.
				data[1]= (byte)((nBytes>>8) & 0xff);
				data[2]= (byte)(smbBase & 0xff);
				data[3]= (byte)(reg & 0xff);				// Register.
				data[4]= (byte)((reg>>8) & 0xff);
				depp.putBytes(deppBaseSend, 0, data);
				depp.putByte(deppBaseConfig, deppConfigOffset, 0x2);
			}
		} catch(JniAdeptDepp.DeppException e){
			System.out.println("GbtxDepp::xfer() DEPP exception");
		}
	}

//! Load a GBT file specification.
/*!
 * The file values are preceded by three zero bytes.
 */
	void load()
	{
		JFileChooser fc= new JFileChooser(prefs.get("gbtx.path", "."));
		fc.setFileFilter(new FileNameExtensionFilter("GBTX settings (GBT)", "gbt"));
		if(fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
		if(!fc.getSelectedFile().isFile()) return;
		prefs.put("gbtx.path", fc.getSelectedFile().getParent());

		if(smbData == null) smbData= new ByteArrayOutputStream();
		smbData.reset();
		try(BufferedReader inFile= new BufferedReader(new FileReader(fc.getSelectedFile()))){
			// The file data is put at send offset 2. These three zeros fill offsets 2 to 4, which
			// the header from xfer() then overwrites, so the file values start at offset 5.
			smbData.write((byte)0);
			smbData.write((byte)0);
			smbData.write((byte)0);
			String line;
			for(;;){
				if((line = inFile.readLine()) == null) break;
				// Each line holds one hex value, and only its low byte is kept; blank lines are
				// skipped.
				line= line.trim();
				if(line.isEmpty()) continue;
				int value= Integer.parseInt(line, 16);
				smbData.write((byte)(value & 0xff));
			}
			byte data[]= smbData.toByteArray();
			// The data only reaches the device when xfer(SMBWRITE) triggers afterwards, as the
			// Write button does.
			depp.putBytes(deppBaseSend, 2, data);

		} catch(IOException e){
			e.printStackTrace();
		} catch(JniAdeptDepp.DeppException e){
			System.out.println("GbtxDepp::load() Depp exception");
		}
	}

//! Read a field from a GBTX register.
/*!
 * @param id Enum identifying register, the field length, and the field offset.
 */
	public byte getGbtxRegister(GbtxRegister id)
	{
		byte[] ba= new byte[1];
		try {
			// The register number is used directly as the byte index into the receive buffer.
			depp.getBytes(deppBaseRecv, id.id, ba);
		} catch(JniAdeptDepp.DeppException e){
			System.out.println("GbtxDepp::getGbtxRegister() DEPP exception");
			// -1 is no value of a field shorter than 8 bits, so no state name is shown for it.
			return -1;
		}
		byte reg= ba[0];
		if(id.length != 8){
			// The left shift drops the bits above the field, and the unsigned right shift drops
			// the bits below it. For POWERUP_FSM_STATE (length 5, offset 2), raw 0x7C << 1 = 0xF8,
			// then >>> 3 gives 0x1F.
			reg= (byte)((reg << (8 - id.length - id.offset))&0xff);
			reg= (byte)((reg & 0xff) >>> (8 - id.length));
		}
		return reg;
	}

//! Verify the device registers against a GBT file specification.
	void verify()
	{
		JFileChooser fc= new JFileChooser(prefs.get("gbtx.path", "."));
		fc.setFileFilter(new FileNameExtensionFilter("GBTX settings (GBT)", "gbt"));
		if(fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
		if(!fc.getSelectedFile().isFile()) return;

		// Only the first 366 received bytes are compared with the file lines, in order from
		// address 0.
		byte[] device= new byte[366];
		try(BufferedReader inFile= new BufferedReader(new FileReader(fc.getSelectedFile()))){
			depp.getBytes(deppBaseRecv, 0, device);
			String line;
			int addr= 0;
			for(;;){
				if(addr == device.length || (line = inFile.readLine()) == null) break;
				line= line.trim();
				if(line.isEmpty()) continue;
				byte value= (byte)(Integer.parseInt(line, 16) & 0xff);
				// Mismatches are printed as unsigned values and do not stop the comparison.
				if(value != device[addr]) System.out.println("[" + addr + "] " + (value & 0xff) + "!=" + (device[addr] & 0xff));
				++addr;
			}
		} catch(IOException e){
			e.printStackTrace();
		} catch(JniAdeptDepp.DeppException e){
			System.out.println("GbtxDepp::load() Depp exception");
		}
	}

//! Configuration button.
	ActionListener readWriteAL= new ActionListener(){
		public void actionPerformed(ActionEvent ae)
		{
			JButton b= (JButton)ae.getSource();
			if(b.getName().equals("writeGBTX")){
				load();
				xfer(PDMDBDepp.Trigger.SMBWRITE);
			} else if(b.getName().equals("readGBTX")){
				try {
					xfer(PDMDBDepp.Trigger.SMBREAD);
					// The 100 ms pause gives the triggered read time to fill the receive buffer
					// before the table and power-up state are read.
					Thread.sleep(100);
					guiTable.updateStatusTable();
					byte puState= getGbtxRegister(GbtxRegister.POWERUP_FSM_STATE);
					// The state number is looked up as "gbtx.powerup-state.N", and any unset state
					// shows "Unknown".
					String stateName= prefs.get("gbtx.powerup-state." + (puState & 0xff), "Unknown");
					puStateTF.setText(stateName);
				} catch(InterruptedException e){
					System.out.println("Sleep interrupted");
				}
			} else if(b.getName().equals("verifyGBTX")){
				xfer(PDMDBDepp.Trigger.SMBREAD);
				verify();
			}
		}
	};
}
