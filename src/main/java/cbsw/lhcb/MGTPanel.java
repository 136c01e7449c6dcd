/*
 * Lays out a titled panel of polarity, PRBS, loopback, driver and bitslip controls for one MGT on
 * one DBJP, each tied to a preference key. Pressing Send reads those keys back and packs them into
 * a 64-bit BitSet at the bit positions given by PdmdbGbt. It then writes the result as 8 bytes
 * over the DEPP link into the CONFIG buffer, in the slot chosen by the MGT number.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.instrument.adept.JniAdeptDepp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.BitSet;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * GUI panel for each MGT on DBJP
 */
public class MGTPanel extends GuiJPanel implements ActionListener {

	/**
	 * Each constant places one field in the configuration word by byte index, bit offset within
	 * that byte and width in bits, so its first bit sits at 8*index+offset.
	 */
	public enum PdmdbGbt {
		RXRESET   (3,0,1),
		TXRESET   (4,0,1),
		TXD0      (8,0,8),
		TXD1      (9,0,8),
		TXD2     (10,0,8),
		TXD3     (11,0,8),
		RXPOL     (0,1,1),
		TXPOL     (1,1,1),
		RXPRBSSEL (0,4,3),
		TXPRBSSEL (1,4,3),
		LOOPBACK  (2,0,3),
		PRECURSOR (3,0,5),
		POSTCURSOR(4,0,5),
		DIFFCTRL  (5,0,4),
		BSENABLE  (6,0,1),
		BSCTRL    (6,1,1),
		BSRUN     (6,2,1),
		BSODDRSTEN(6,3,1),
		BSNBR     (7,0,6);

		int offset;
		int size;
		int index;
		/**
		 * Arguments come in the order index, offset, size, which differs from the order the fields
		 * are declared.
		 */
		PdmdbGbt(int i,int o, int s) {
			index  = i;
			offset = o;
			size   = s;
		}

	}

	/**
	 * Copies the low en.size bits of the integer preference into bs, starting at bit
	 * 8*index+offset. Higher bits are dropped, and a missing key reads as 0, so nothing is set.
	 * For example, RXPRBSSEL with value 5 sets bits 4 and 6, and LOOPBACK with value 9 sets only
	 * bit 16.
	 */
	public void set(BitSet bs,String name,PdmdbGbt en) {
		int value = prefs.getInt(name,0);
		for(int i=0;i<en.size;i++) {
			if((value & (1<<i))!=0)
				bs.set(8*en.index + en.offset +i);
		}
		
	}

	/**
	 * Link used by Send; iMGT picks the 8-byte slot written.
	 */
	JniAdeptDepp depp;
	int  iMGT;

	public MGTPanel(JniAdeptDepp depp,int iDBJP,int iMGT) {
		// Preferences live under a node per DBJP and MGT, such as DBJP.1/MGT.3, so each panel
		// keeps its own settings under the same keys.
		super(Preferences.userNodeForPackage(MGTPanel.class).node("DBJP."+iDBJP).node("MGT."+iMGT),"");

		this.depp = depp;
		this.iMGT = iMGT;

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill       = GridBagConstraints.NONE;
		c.anchor     = GridBagConstraints.CENTER;
		c.insets     = new Insets(0,0,0,0);
		c.weightx    = 1.0;
		c.weighty    = 1.0;

		setBorder(BorderFactory.createTitledBorder("MGT."+iMGT));

		c.gridwidth  = 1;
		add(makeCheckBox("rx.polarity","rxPol",false,true),c);
		c.gridwidth  = 1;
		add(makeCheckBox("tx.polarity","txPol",false,true),c);

		c.gridwidth  = 1;
		add(makeTF("rx.prbssel"  ,"0",2,"PRBS Rx",       "PRBS RX Select",true).getParent(),c);
		// REMAINDER closes the current grid row after this component.
		c.gridwidth  = GridBagConstraints.REMAINDER;
		add(makeTF("tx.prbssel"  ,"0",2,"PRBS Tx",       "PRBS TX Select",true).getParent(),c);

		c.gridwidth  = 1;
		add(makeTF("loopback"    ,"0",2,"Loopback",      "Loopback mode", true).getParent(),c);
		c.gridwidth  = 1;
		add(makeTF("tx.precursor","0",2,"Precursor",     "Precursor",true).getParent(),c);
		c.gridwidth  = 1;
		add(makeTF("tx.postcursor","0",2,"Postcursor",   "Postcursor",true).getParent(),c);
		c.gridwidth  = GridBagConstraints.REMAINDER;
		add(makeTF("tx.diffctrl","0",2,"Diff ctrl",      "Differential control",true).getParent(),c);

		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder("Bitslip"));
		p.add(makeCheckBox("rx.bitslip.enable","Enable",true,true));
		p.add(makeCheckBox("rx.bitslip.ctrl","Ctrl",false,true));
		p.add(makeCheckBox("rx.bitslip.run","Run",false,true));
		p.add(makeCheckBox("rx.bitslip.oddrsten","OddRstEn",false,true));
		p.add(makeTF("rx.bitslip.nbr","0",2,"Nbr",      "Nbr",true).getParent());

		c.gridwidth  = GridBagConstraints.REMAINDER;
		add(p,c);

		JButton b = new JButton("Send");
		b.addActionListener(this);
		b.setActionCommand("send");
		c.gridwidth  = 1;
		add(b,c);
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd    = ae.getActionCommand();

		if(cmd.equals("send")) {
			BitSet bs = new BitSet(64);


			// One-bit flags are set directly from the boolean preferences with the same keys as
			// the check boxes.
			if(prefs.getBoolean("rx.polarity",false))
				bs.set(8*PdmdbGbt.RXPOL.index+PdmdbGbt.RXPOL.offset);
			if(prefs.getBoolean("tx.polarity",false))
				bs.set(8*PdmdbGbt.TXPOL.index+PdmdbGbt.TXPOL.offset);

			if(prefs.getBoolean("rx.bitslip.enable",false))
				bs.set(8*PdmdbGbt.BSENABLE.index+PdmdbGbt.BSENABLE.offset);
			if(prefs.getBoolean("rx.bitslip.ctrl",false))
				bs.set(8*PdmdbGbt.BSCTRL.index+PdmdbGbt.BSCTRL.offset);
			if(prefs.getBoolean("rx.bitslip.run",false))
				bs.set(8*PdmdbGbt.BSRUN.index+PdmdbGbt.BSRUN.offset);
			if(prefs.getBoolean("rx.bitslip.oddrsten",false))
				bs.set(8*PdmdbGbt.BSODDRSTEN.index+PdmdbGbt.BSODDRSTEN.offset);

			set(bs,"loopback"     ,PdmdbGbt.LOOPBACK);
			set(bs,"rx.prbssel"   ,PdmdbGbt.RXPRBSSEL);
			set(bs,"tx.prbssel"   ,PdmdbGbt.TXPRBSSEL);
			set(bs,"tx.precursor" ,PdmdbGbt.PRECURSOR);
			set(bs,"tx.postcursor",PdmdbGbt.POSTCURSOR);
			set(bs,"tx.diffctrl"  ,PdmdbGbt.DIFFCTRL);
			set(bs,"rx.bitslip.nbr"  ,PdmdbGbt.BSNBR);

			// toByteArray is little-endian and omits trailing zero bytes, so it is copied into a
			// fixed 8-byte buffer that keeps the missing high bytes at zero.
			byte[] b = new byte[8];
			System.arraycopy(bs.toByteArray(),0,b,0,bs.toByteArray().length);

			try {
				// The slot offset is 8*iMGT+16, so iMGT 2 writes bytes 32 to 39.
				depp.putBytes(DeppBuffer.CONFIG.base, 8*iMGT+16,b);
			} catch(JniAdeptDepp.DeppException de) {
				// A failed write is only logged, and the panel keeps its settings.
				System.out.println("MGTPanel.actionPerformed(): Depp exception for command "+cmd);
			}

		}
	}

}
