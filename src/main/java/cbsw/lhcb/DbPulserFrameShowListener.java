/*
 * Shows the control panel's DB pulser frame, held in its dbPulserFrame field, whenever an action
 * event arrives.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DbPulserFrameShowListener implements ActionListener {
	final JRichEcControl parent;
	DbPulserFrameShowListener(JRichEcControl p) {
		parent = p;
	}
	public void actionPerformed(ActionEvent e) {
		parent.dbPulserFrame.setVisible(true);
	}
}
