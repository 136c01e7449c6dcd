/*
 * Shows the control panel's scan frame whenever an action event arrives, exactly as
 * ScanFrameShowListener does.
 */
package cbsw.lhcb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ScanFrameShowListener2 implements ActionListener {
	final JRichEcControl parent;
	ScanFrameShowListener2(JRichEcControl p) {
		parent = p;
	}
	public void actionPerformed(ActionEvent e) {
		parent.scanFrame.setVisible(true);
	}
}
