import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the running editor as a user does: buttons, file choosers and mouse events. */
class Gui {
	static EditUI start() throws Exception
	{
		EditUI.main(new String[0]);
		waitFor(() -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing());
		return (EditUI) Frame.getFrames()[0];
	}

	static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	static File resource(String name)
	{
		return new File("src/test/resources/" + name);
	}

	/** Finds a showing component of the type among the open windows, or null. */
	static <T> T find(Class<T> type, Component c)
	{
		if (type.isInstance(c) && c.isShowing())
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				T found = find(type, child);
				if (found != null)
					return found;
			}
		return null;
	}

	static <T> T showing(Class<T> type) throws InterruptedException
	{
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (found[0] == null)
					found[0] = find(type, w);
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** Answers the file chooser that the program shows with the file. */
	static void choose(File file) throws Exception
	{
		JFileChooser chooser = showing(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	static void answer(int option) throws Exception
	{
		JOptionPane pane = showing(JOptionPane.class);
		edt(() -> pane.setValue(option));
	}

	/** Presses 載入Mp3 and chooses the file; returns once the new rows are laid out. */
	static void loadMp3(EditUI ui, String name) throws Exception
	{
		Component before = ui.statPanel.getComponents()[0];
		edt(ui.loadMediaButton::doClick);
		choose(resource(name));
		waitFor(() -> {
			Component[] stat = ui.statPanel.getComponents();
			return stat.length == 1 && stat[0] != before && ui.loadTextButton.isEnabled()
					&& EditUI.wavePanel[0].isShowing() && EditUI.wavePanel[0].getWidth() > 0;
		});
	}

	/** Presses 儲存字幕 and saves to the file; returns once it is written. */
	static void save(EditUI ui, File file) throws Exception
	{
		SwingUtilities.invokeLater(ui.saveButton::doClick);
		choose(file);
		edt(() -> {});
	}

	static void mouse(Component c, int id, int x, int button, int clicks) throws Exception
	{
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_MOVED ? 0 : mask, x, 10, clicks, button == MouseEvent.BUTTON3, button)));
	}

	static void click(Component c, int x, int button, int clicks) throws Exception
	{
		mouse(c, MouseEvent.MOUSE_CLICKED, x, button, clicks);
	}
}
