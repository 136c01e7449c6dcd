package cbsw.lhcb;

import cbsw.gui.GuiJPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

//! The class for the application window.
public class JPDMDBDepp extends GuiJPanel {
	//! Number of Xilinx cores on the board.
	final int nDB= 1;
	//! One frame per core.
	JFrame dbJF[]= new JFrame[nDB];
	//! One DBJP per core.
	DBJP dbJP[]= new DBJP[nDB];

	//! The top level constructor.
	/*!
	 * Adds the main menu and opens a frame for each core.
	 */
	public JPDMDBDepp(JMenuBar mb) {
		// This node is the same "JPDMDBDepp" node that the GBTX panels use for their file path and
		// state names.
		super(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp"), "");

		// Main menu.
		JMenu mainMenu= new JMenu("Main");
		JMenuItem mi= new JMenuItem("Exit");
		mi.addActionListener(exitAL);
		mainMenu.add(mi);
		mb.add(mainMenu);

		// Each core gets its own frame and menu bar, so each DBJP can add its own Devices menu.
		for(int iDB= 0; iDB < nDB; ++iDB){
			dbJF[iDB]= new JFrame("DB core " + iDB);
			JMenuBar dbMB= new JMenuBar();
			dbJF[iDB].setJMenuBar(dbMB);
			dbJP[iDB]= new DBJP(iDB, dbMB);
			dbJF[iDB].getContentPane().add(dbJP[iDB]);
			dbJF[iDB].pack();
			dbJF[iDB].setVisible(true);
		}

	}

	//! The program entry point.
	/*!
	 * Waits one second, then opens the main window.
	 */
	public static void main(String[] args)
	{
		try {
			// The one-second delay runs before any window is created. An interrupt only cuts it
			// short.
			Thread.sleep(1000);
		} catch(InterruptedException ex){
			System.err.println("Warning: " + ex.getMessage());
		}

		// The look and feel is set before any component is built, so every window uses it. A
		// failure leaves the default.
		String lookAndFeel= UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(lookAndFeel);
		} catch(UnsupportedLookAndFeelException e){
			System.err.println("Warning: UnsupportedLookAndFeel: " + lookAndFeel);
		} catch(Exception e){
			System.err.println("Error loading " + lookAndFeel + ": " + e);
		}

		// Top level frame.
		JFrame window= new JFrame("JPDMDBDepp");
		// Closing the top window ends the whole program, including the core frames and their
		// timers.
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Container cp= window.getContentPane();
		cp.setLayout(new BorderLayout());
		JMenuBar mb= new JMenuBar();
		window.setJMenuBar(mb);
		JPDMDBDepp dbPanel= new JPDMDBDepp(mb);
		cp.add(dbPanel, BorderLayout.NORTH);

		window.pack();
		window.setVisible(true);
	}

	//! Exit the program without further checks.
	ActionListener exitAL= new ActionListener(){
		public void actionPerformed(ActionEvent ae)
		{
			// This exits at once, with no device close and no preferences flush.
			System.exit(0);
		}
	};
}
