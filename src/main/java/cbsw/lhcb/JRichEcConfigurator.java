package cbsw.lhcb;

import cbsw.gui.GuiJPanel;

import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/*
 * Editor of the elementary cells under RICH/EC that makeMaps reads: a row per cell with the DNA of
 * its two boards ("xxxx xxxx" hex, "---- ----" for none) and its front-end preferences name, each
 * stored at every change. The Cells menu adds a cell by name.
 */
public class JRichEcConfigurator extends JPanel {
	/**
	 * Same RICH/EC node that JRichEcControl.makeMaps walks. Each child node is one cell holding up
	 * to two boards.
	 */
	Preferences boss = Preferences.userRoot().node("RICH/EC");

	ActionListener addCellAL = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// A cancelled dialog gives null and empty text is ignored. An existing name adds a
			// second row bound to the same node.
			String name = JOptionPane.showInputDialog("Name of the new cell");
			if (name == null || name.equals(""))
				return;
			addCell(name);
			// No window ancestor exists before the panel is shown. Otherwise pack grows the window
			// to fit the new row.
			Window w = SwingUtilities.getWindowAncestor(JRichEcConfigurator.this);
			if (w != null)
				w.pack();
		}
	};

	public JRichEcConfigurator(JMenuBar bar) {
		setLayout(new GridLayout(0, 1));
		try {
			// On a backing store failure the rows added before it are kept.
			for (String cell : boss.childrenNames())
				addCell(cell);
		} catch (BackingStoreException ex) {
			ex.printStackTrace();
		}

		JMenu jm = new JMenu("Cells");
		JMenuItem jmi = new JMenuItem("Add cell...");
		jmi.addActionListener(addCellAL);
		jm.add(jmi);
		bar.add(jm);
	}

	void addCell(String name) {
		// node(name) creates the cell if it is missing, so a cell added here is found by makeMaps'
		// childrenNames.
		GuiJPanel row = new GuiJPanel(boss.node(name), "");
		row.setBorder(BorderFactory.createTitledBorder(name));
		row.add(row.makeTF("db0.dna", "---- ----", 9, "DB 0 DNA",
				"xxxx xxxx (hex), ---- ---- for none", true).getParent());
		row.add(row.makeTF("db1.dna", "---- ----", 9, "DB 1 DNA",
				"xxxx xxxx (hex), ---- ---- for none", true).getParent());
		row.add(row.makeTF("preferences", "default", 15, "Preferences",
				"Front-end preferences node under RICH/preferences", true).getParent());
		add(row);
		revalidate();
	}
}
