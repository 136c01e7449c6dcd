/*
 * Shows the control panel's DAQ frame, held in its daqFrame field, whenever an action event
 * arrives.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DaqFrameShowListener implements ActionListener {
	final JRichEcControl parent;
	DaqFrameShowListener(JRichEcControl p) {
		parent = p;
	}
	public void actionPerformed(ActionEvent e) {
		parent.daqFrame.setVisible(true);
	}
}
