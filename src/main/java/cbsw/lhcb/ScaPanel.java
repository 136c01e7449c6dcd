package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.GuiTable;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

//! GBT-SCA link control over HDLC.
/*!
 * A button per HdlcControl code sends one frame to the HDLCTX buffer, from offset 0:
 * length of what follows, SCA address (0), control code; an information frame adds transaction
 * id, channel, data length (4), command and four data bytes, LSB first. CONFIG register 6 = 1 then
 * triggers the transfer, and the HDLCRX buffer is shown.
 */
public class ScaPanel extends GuiJPanel implements ActionListener {
//! The DEPP interface.
	JniAdeptDepp depp;
//! GUI for the receive buffer.
	GuiTable guiTable;
//! Transaction id of the last information frame, 1 to 254.
	int transactionId;

	public ScaPanel(JniAdeptDepp theDepp) {
		super(Preferences.userNodeForPackage(ScaPanel.class).node("ScaPanel"), "");
		depp= theDepp;

		setBorder(BorderFactory.createTitledBorder("GBT-SCA"));
		setLayout(new GridBagLayout());
		GridBagConstraints c= new GridBagConstraints();
		c.fill= GridBagConstraints.BOTH;
		c.anchor= GridBagConstraints.CENTER;
		c.insets= new Insets(1, 1, 1, 1);
		c.weightx= 1.0f;
		c.weighty= 1.0f;

		c.gridwidth= 1;
		add(makeTF("sca.channel", "0", 4, "Channel", "SCA channel", true).getParent(), c);
		add(makeTF("sca.command", "0", 4, "Command", "SCA command", true).getParent(), c);
		c.gridwidth= GridBagConstraints.REMAINDER;
		add(makeTF("sca.data", "0", 10, "Data", "Four data bytes, 0x for hex", true).getParent(), c);

		for(HdlcControl code: HdlcControl.values()){
			JButton b= new JButton(code.name());
			b.setActionCommand(code.name());
			b.addActionListener(this);
			c.gridwidth= (code.ordinal() < HdlcControl.values().length - 1 ? 1 : GridBagConstraints.REMAINDER);
			add(b, c);
		}

		guiTable= new GuiTable(depp, DeppBuffer.HDLCRX.base, 64);
		JPanel statusPanel= new JPanel();
		statusPanel.add(new JScrollPane(guiTable.makeStatusTable(8)));
		statusPanel.setBorder(BorderFactory.createTitledBorder("HDLC receive"));
		c.gridwidth= GridBagConstraints.REMAINDER;
		add(statusPanel, c);
	}

//! Send the frame of the button's code, then show the receive buffer.
	public void actionPerformed(ActionEvent ae) {
		HdlcControl code= HdlcControl.valueOf(ae.getActionCommand());
		ByteArrayOutputStream frame= new ByteArrayOutputStream();
		// The SCA address byte is always 0. The length byte goes in front later, once the frame
		// size is known.
		frame.write(0);
		frame.write(code.code);
		if(code == HdlcControl.IF_INFO){
			// Long.decode accepts values up to 0xFFFFFFFF, which Integer.decode would reject;
			// intValue keeps the low 32 bits.
			int data= Long.decode(prefs.get("sca.data", "0")).intValue();
			// Cycles 1 to 254 and never gives 0: 0 gives 1, 253 gives 254, and 254 wraps back to
			// 1.
			transactionId= transactionId % 254 + 1;
			frame.write(transactionId);
			frame.write(Integer.decode(prefs.get("sca.channel", "0")));
			frame.write(4);
			frame.write(Integer.decode(prefs.get("sca.command", "0")));
			// write keeps only the low 8 bits of each shift, so 0x01020304 goes out as 04 03 02
			// 01.
			for(int i= 0; i < 4; ++i) frame.write(data >> 8*i);
		}
		byte data[]= new byte[frame.size() + 1];
		// The length counts only the bytes after it: 2 for a control frame, 10 for an information
		// frame.
		data[0]= (byte)frame.size();
		System.arraycopy(frame.toByteArray(), 0, data, 1, frame.size());
		try {
			depp.putBytes(DeppBuffer.HDLCTX.base, 0, data);
			// The trigger follows the buffer write, so the frame is complete when the transfer
			// starts.
			depp.putByte(DeppBuffer.CONFIG.base, 6, 0x1);
			// As for a GBTX read, the reply gets 100 ms to arrive.
			Thread.sleep(100);
		} catch(JniAdeptDepp.DeppException e){
			System.out.println("ScaPanel.actionPerformed(): Depp exception for " + code);
		} catch(InterruptedException e){
			System.out.println("Sleep interrupted");
		}
		// The table is refreshed even when the send failed, showing whatever the receive buffer
		// holds.
		guiTable.updateStatusTable();
	}
}
