/*
 * Lets the user pick an XML file and loads it into the Java preferences store with
 * Preferences.importPreferences, which writes into whichever nodes the file itself names. Read and
 * format errors are printed and otherwise dropped.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

class ImportListener implements ActionListener {
	final JRichEcControl parent;
	ImportListener(JRichEcControl p) {
		parent = p;
	}
	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Preferences (XML)", "xml");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(null);
		// Cancel or a dialog error leaves the preferences untouched, since only the Open choice
		// reaches the import.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				FileInputStream in = new FileInputStream(chooser.getSelectedFile());
				Preferences.importPreferences(in);
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (InvalidPreferencesFormatException ex) {
				ex.printStackTrace();
			}
		}
	}
}
