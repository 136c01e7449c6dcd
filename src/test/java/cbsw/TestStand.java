package cbsw;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Helpers for the program tests: board files, Preferences, windows, dialogs and exit. */
public class TestStand {
	/**
	 * DEPP_DIR must be set in the environment; Paths.get fails on null and the class does not
	 * initialise.
	 */
	public static final Path DEPP_DIR = Paths.get(System.getenv("DEPP_DIR"));

	/** A fresh board: an empty file, or with create false no file (an unplugged board). */
	public static void board(String name, boolean create) throws Exception {
		Files.createDirectories(DEPP_DIR);
		// Deleting first means a board never keeps bytes from an earlier test.
		Files.deleteIfExists(DEPP_DIR.resolve(name));
		if (create) Files.createFile(DEPP_DIR.resolve(name));
	}

	public static int peek(String name, int block, int word) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(DEPP_DIR.resolve(name).toFile(), "r")) {
			// Each block is 65536 bytes, so block 16, word 0x48 is offset 1048648. The long
			// literal keeps large block numbers from overflowing int.
			f.seek(block * 65536L + word);
			// Returns -1 for an offset past the end of the file, as on an empty board never
			// written there.
			return f.read();
		}
	}

	public static void poke(String name, int block, int word, int... bytes) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(DEPP_DIR.resolve(name).toFile(), "rw")) {
			f.seek(block * 65536L + word);
			// write keeps the low 8 bits of each value; writing past the end grows the file.
			for (int b : bytes) f.write(b);
		}
	}

	/** Disposes every window, on the Swing thread. */
	public static void closeWindows() throws Exception {
		// invokeAndWait, so every window is gone when this returns.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/** Clears every stored setting; the nodes stay, as programs still running read them. */
	public static void clearPrefs() throws Exception {
		clear(Preferences.userRoot());
	}

	private static void clear(Preferences node) throws Exception {
		node.clear();
		for (String child : node.childrenNames()) clear(node.node(child));
	}

	public static void waitFor(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			// The condition is tried at least once, even with ms 0, and then every 50 ms.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/** The first component of type t under root (menus included) that matches p. */
	public static <T> T find(Component root, Class<T> t, Predicate<T> p) {
		// Depth first, a parent before its children; root itself can match.
		if (t.isInstance(root) && p.test(t.cast(root))) return t.cast(root);
		// A JMenu keeps its items in a popup, so they come from getMenuComponents, not
		// getComponents.
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component c : children) {
			T found = find(c, t, p);
			if (found != null) return found;
		}
		return null;
	}

	public static <T> T find(Component root, Class<T> t) {
		return find(root, t, c -> true);
	}

	public static AbstractButton button(Component root, String text) {
		// Matches either the visible text or the component name.
		return find(root, AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getName()));
	}

	public static JMenuItem menuItem(JMenuBar bar, String text) {
		return find(bar, JMenuItem.class, m -> text.equals(m.getText()));
	}

	public static JTextField field(Component root, String name) {
		return find(root, JTextField.class, f -> name.equals(f.getName()));
	}

	/** Types text into f on the Swing thread, and with enter set presses Enter in it. */
	public static void type(JTextField f, String text, boolean enter) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			f.setText(text);
			// postActionEvent fires the field's action listeners, as Enter would.
			if (enter) f.postActionEvent();
		});
	}

	/** The newest showing window with this title, waiting for it. */
	public static Window window(String title) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				String t = w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle()
						: w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
				// Every window is checked, so the last match in getWindows order wins.
				if (w.isShowing() && title.equals(t)) found[0] = w;
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	/** Runs action on the Swing thread and picks file in the file dialog it opens. */
	public static void choose(File file, Runnable action) throws Exception {
		// invokeLater, so the test thread is not held while the action's modal dialog is open.
		SwingUtilities.invokeLater(action);
		JFileChooser[] fc = new JFileChooser[1];
		waitFor(() -> (fc[0] = dialogPart(JFileChooser.class)) != null, 10000);
		SwingUtilities.invokeAndWait(() -> {
			fc[0].setSelectedFile(file);
			fc[0].approveSelection();
		});
		// The empty task waits until events queued by the approval have run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Runs action on the Swing thread and answers the input dialog it opens (null: Cancel). */
	public static void answer(String text, Runnable action) throws Exception {
		SwingUtilities.invokeLater(action);
		JOptionPane[] op = new JOptionPane[1];
		waitFor(() -> (op[0] = dialogPart(JOptionPane.class)) != null, 10000);
		SwingUtilities.invokeAndWait(() -> {
			if (text != null) find(op[0], JTextField.class).setText(text);
			button(op[0], text != null ? "OK" : "Cancel").doClick();
		});
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static <T> T dialogPart(Class<T> t) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) {
				T part = find(w, t);
				// A dialog counts only once it also holds a JButton.
				if (part != null && find(w, JButton.class) != null) return part;
			}
		return null;
	}

	/** A step of a test. */
	public interface Action {
		void run() throws Exception;
	}

	/** Runs action and returns the status it passed to System.exit, or -1 when it did not exit. */
	@SuppressWarnings("removal")
	public static int exitStatus(Action action) throws Exception {
		// A SecurityException subclass, so checkExit can throw it out of System.exit.
		class Exit extends SecurityException {
			final int status;
			Exit(int status) { this.status = status; }
		}
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so only exit is intercepted.
			public void checkPermission(Permission perm) {}
			public void checkExit(int status) { throw new Exit(status); }
		});
		try {
			action.run();
			return -1;
		} catch (Exit e) {
			return e.status;
		} finally {
			// The old manager is restored even when action throws something other than Exit.
			System.setSecurityManager(old);
		}
	}

	/** What action prints on System.out. */
	public static String stdout(Action action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on. If action throws, the exception propagates and the captured text is
		// dropped.
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		// Decoded with the default charset.
		return bytes.toString();
	}
}
