/*
 * Shows the control panel's scan frame, held in its scanFrame field, whenever an action event
 * arrives.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ScanFrameShowListener implements ActionListener {
	final JRichEcControl parent;
	ScanFrameShowListener(JRichEcControl p) {
		parent = p;
	}
	public void actionPerformed(ActionEvent e) {
		parent.scanFrame.setVisible(true);
	}
}
