/*
 * Drives the running editor through its user actions on one loaded mono file: seeking, playback,
 * pasting, placing and taking back subtitle labels, dragging their starts, font size, saving and
 * loading SRT files, paging and mouse lines. One window and the editor's static state are shared
 * by every test, so each test starts from an emptied label list and text box, and any test that
 * changes the font or window size sets it back. The helpers turn pixel positions on the first text
 * row into placements and read the labels back as start times and texts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Editing on one loaded MP3: mono, 16000 Hz, so one pixel (200 samples) is 12.5 ms. */
class EditingTest {
	/**
	 * Set once for the whole class, so every test acts on the same window and file.
	 */
	static EditUI ui;
	@TempDir
	Path dir;

	@BeforeAll
	static void loadMp3() throws Exception
	{
		ui = Gui.start();
		Gui.loadMp3(ui, "mono.mp3");
	}

	/**
	 * The label list, text box and punctuation check box are static and outlive a test, so they
	 * are reset before each test; punctuation is kept by default.
	 */
	@BeforeEach
	void clear() throws Exception
	{
		Gui.edt(() -> {
			EditUI.subtitleList.clear();
			EditUI.textArea.setText("");
			EditUI.swapCharCheckBox.setSelected(true);
		});
	}

	static TextPanel row(int i)
	{
		return EditUI.textPanel[i];
	}

	/**
	 * A double click on the first text row places the next sentence of the text box as a label
	 * starting at pixel x; at 12.5 ms a pixel, x = 20 gives 250 ms.
	 */
	static void place(int x) throws Exception
	{
		Gui.click(row(0), x, MouseEvent.BUTTON1, 2);
	}

	/**
	 * Placement may show up later than the click, so this waits until label i exists and sits in
	 * the first row.
	 */
	static SubtitleLabel label(int i) throws Exception
	{
		Gui.waitFor(() -> EditUI.subtitleList.size() > i && EditUI.subtitleList.get(i).getParent() == row(0));
		return EditUI.subtitleList.get(i);
	}

	/**
	 * Gives "start text;" for each label in list order, for example "250 甲,;" for one label.
	 */
	static String texts()
	{
		StringBuilder sb = new StringBuilder();
		for (SubtitleLabel sl : EditUI.subtitleList)
			sb.append(sl.getSubtitleElement().getStartTimeMs()).append(' ').append(sl.getSubtitleElement().getText()).append(';');
		return sb.toString();
	}

	@Test
	void loadShowsSixRowsTheTextBoxAndEnablesTheButtons() throws Exception
	{
		assertEquals(6, ui.editPanel.getComponentCount());
		assertSame(EditUI.textArea, ((JScrollPane) ui.statPanel.getComponent(0)).getViewport().getView());
		for (JButton b : List.of(ui.playButton, ui.loadMediaButton, ui.loadTextButton, ui.saveButton, ui.lastPageButton, ui.nextPageButton))
			assertTrue(b.isEnabled(), b.getText());
		Gui.waitFor(() -> ui.pageLabel.getText().equals("1/1"));
	}

	@Test
	void leftClickOnAWaveRowSetsThePlayPosition() throws Exception
	{
		Gui.click(EditUI.wavePanel[0], 40, MouseEvent.BUTTON1, 1);
		// Pixel 40 times 200 samples is sample 8000, which is 500 ms at 16000 Hz, as the info
		// label shows.
		assertEquals(40 * 200, EditUI.playPoint);
		assertEquals(40, EditUI.wavePanel[0].playLineX);
		assertEquals("Time/Pix: 00:00:00,500/40", EditUI.infoLabel.getText());
	}

	@Test
	void playMarksThePlayedRegionUntilPaused() throws Exception
	{
		WavePanel wp = EditUI.wavePanel[0];
		Gui.click(wp, 4, MouseEvent.BUTTON1, 1);
		Gui.edt(ui.playButton::doClick);
		assertEquals("暫停", ui.playButton.getText());
		// The region runs 100 ms ahead of the device: past 50 + 100 + 300 ms, the sound has played 300 ms.
		Gui.waitFor(() -> wp.getPlayedRegionStart() == 4 && wp.getPlayedRegionEnd() > wp.getMsToGlobalPix(450));
		Gui.edt(ui.playButton::doClick);
		assertEquals("播放", ui.playButton.getText());
		// Once paused, the region's end must stay where it is for the next 300 ms.
		int end = wp.getPlayedRegionEnd();
		Thread.sleep(300);
		assertEquals(end, wp.getPlayedRegionEnd());
	}

	@Test
	void pasteFromTheTextBoxMenuInsertsAtTheCaret() throws Exception
	{
		Gui.edt(() -> {
			EditUI.textArea.setText("前後");
			EditUI.textArea.setCaretPosition(1);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("中"), null);
		});
		// A right click on the text box opens its menu; the first item pastes at caret 1, between
		// the two characters.
		Gui.click(EditUI.textArea, 5, MouseEvent.BUTTON3, 1);
		assertTrue(EditUI.popMenu.isVisible());
		Gui.edt(((JMenuItem) EditUI.popMenu.getComponent(0))::doClick);
		assertEquals("前中後", EditUI.textArea.getText());
	}

	@Test
	void doubleClickPlacesTheNextSentenceKeepingItsPunctuation() throws Exception
	{
		Gui.edt(() -> EditUI.textArea.setText("他說：「好。」再見"));
		place(20);
		place(40);
		place(30); // before the last subtitle
		// With punctuation kept, the full-width colon and full stop come out as ":" and ".", and
		// the third click adds no label.
		assertEquals("250 他說:;500 「好.」;", texts());
		assertEquals("再見", EditUI.textArea.getText());

		Gui.edt(() -> EditUI.textArea.setText("，\n"));
		// A text box holding only a separator and a line break adds no label, so the count stays
		// at two.
		place(60);
		assertEquals(2, EditUI.subtitleList.size());
	}

	@Test
	void withoutPunctuationTheLastSentenceComesOutWhole() throws Exception
	{
		Gui.edt(() -> {
			EditUI.swapCharCheckBox.setSelected(false);
			EditUI.textArea.setText("第三句 最後一句");
		});
		place(20);
		place(40);
		assertEquals("250 第三句;500 最後一句;", texts());
		// Without separators left, the rest of the text box becomes one label and the box is
		// emptied.
		assertEquals("", EditUI.textArea.getText());
	}

	@Test
	void dragMovesTheStartKeptFiveApartFromItsNeighbours() throws Exception
	{
		Gui.edt(() -> EditUI.textArea.setText("一，二，三"));
		place(20);
		place(60);
		place(100);
		SubtitleLabel second = label(1);
		assertEquals(60, second.getX());
		// The press lands 2 pixels into the second label, at pixel 60; dragging by 20 pixels moves
		// its start to pixel 80, which is 1000 ms.
		Gui.mouse(row(0), MouseEvent.MOUSE_PRESSED, 62, MouseEvent.BUTTON1, 1);
		Gui.mouse(row(0), MouseEvent.MOUSE_DRAGGED, 82, MouseEvent.BUTTON1, 0);
		assertEquals(1000, second.getSubtitleElement().getStartTimeMs());
		assertEquals("Time/Pix: 00:00:01,000/80", EditUI.infoLabel.getText());
		assertEquals(79, EditUI.wavePanel[0].mouseLine);
		// The label turns cyan while dragged and black again after the release.
		Gui.waitFor(() -> second.getForeground().equals(Color.cyan));

		Gui.mouse(row(0), MouseEvent.MOUSE_DRAGGED, 12, MouseEvent.BUTTON1, 0);
		// Pixel 25 is 312.5 ms, stored as 312.
		assertEquals(312, second.getSubtitleElement().getStartTimeMs()); // pixel 20 + 5
		Gui.mouse(row(0), MouseEvent.MOUSE_DRAGGED, 300, MouseEvent.BUTTON1, 0);
		// Pixel 95 is 1187.5 ms, stored as 1187.
		assertEquals(1187, second.getSubtitleElement().getStartTimeMs()); // pixel 100 - 5
		Gui.mouse(row(0), MouseEvent.MOUSE_RELEASED, 300, MouseEvent.BUTTON1, 1);
		Gui.waitFor(() -> second.getForeground().equals(Color.black));

		// After a plain click on a label, a drag from an empty spot moves nothing.
		Gui.mouse(row(0), MouseEvent.MOUSE_PRESSED, 22, MouseEvent.BUTTON1, 1);
		Gui.mouse(row(0), MouseEvent.MOUSE_RELEASED, 22, MouseEvent.BUTTON1, 1);
		Gui.mouse(row(0), MouseEvent.MOUSE_PRESSED, 400, MouseEvent.BUTTON1, 1);
		Gui.mouse(row(0), MouseEvent.MOUSE_DRAGGED, 450, MouseEvent.BUTTON1, 0);
		// The first label still starts at pixel 20.
		assertEquals(250, label(0).getSubtitleElement().getStartTimeMs());
	}

	@Test
	void rightClickOnTheLastLabelTakesItBack() throws Exception
	{
		Gui.edt(() -> EditUI.textArea.setText("甲，乙，丙，丁"));
		place(20);
		place(60);
		label(1);
		Gui.click(row(0), 22, MouseEvent.BUTTON3, 1); // not the last: nothing happens
		assertEquals(2, EditUI.subtitleList.size());
		// Taking back the last label puts its sentence, with its full-width comma, in front of the
		// text box again.
		Gui.click(row(0), 62, MouseEvent.BUTTON3, 1);
		assertEquals("250 甲,;", texts());
		assertEquals("乙，丙，丁", EditUI.textArea.getText());
		place(60);
		assertEquals("250 甲,;750 乙,;", texts());

		// Without punctuation kept, a line break takes the place of the dropped separator.
		Gui.edt(() -> EditUI.swapCharCheckBox.setSelected(false));
		// Places "丙" without its comma; taking it back then joins it to "丁" with a line break.
		place(100);
		Gui.click(row(0), 102, MouseEvent.BUTTON3, 1);
		assertEquals("丙\n丁", EditUI.textArea.getText());
	}

	@Test
	void fontSizeMenuSizesEveryLabel() throws Exception
	{
		Gui.edt(() -> EditUI.textArea.setText("甲，乙"));
		place(20);
		label(0);
		// A right click on an empty spot of the row opens the font size menu.
		Gui.click(row(0), 300, MouseEvent.BUTTON3, 1);
		assertTrue(EditUI.popup.isVisible());
		Gui.edt(EditUI.fontSize[2]::doClick); // 字型大小[12]
		place(60);
		// Both the label placed before and the one placed after the choice are 12 points.
		assertEquals(12, label(0).getFont().getSize());
		assertEquals(12, label(1).getFont().getSize());
		// Sets the size back so later tests in the shared window see the first choice again.
		Gui.edt(EditUI.fontSize[0]::doClick);
	}

	@Test
	void saveWritesSrtWithTheTextBoxAsLastEntry() throws Exception
	{
		Gui.edt(() -> EditUI.textArea.setText("甲，乙，丙\n丁"));
		place(20);
		place(60);
		Gui.save(ui, dir.resolve("out").toFile());
		// Saving to "out" writes "out.SRT".
		Path srt = dir.resolve("out.SRT");
		// The last placed label ends at the wave's length in ms; the long keeps samples times 1000
		// from overflowing an int.
		String end = EditUI.getMsToHMS((int) (ui.wave.length * 1000L / 16000));
		String written = "1\r\n00:00:00,250 --> 00:00:00,750\r\n甲,\r\n\r\n"
				+ "2\r\n00:00:00,750 --> " + end + "\r\n乙,\r\n\r\n"
				+ "3\r\n99:99:99,999 --> 99:99:99,999\r\n\"丙\\n丁\"\r\n";
		assertEquals(written, Files.readString(srt));

		// Overwriting asks first; No keeps the file.
		Gui.edt(() -> EditUI.textArea.setText(""));
		// The button press shows a modal chooser, so it is queued rather than waited for, leaving
		// this thread free to answer it.
		SwingUtilities.invokeLater(ui.saveButton::doClick);
		Gui.choose(srt.toFile());
		Gui.answer(JOptionPane.NO_OPTION);
		// An empty task on the event thread waits until the save handler has returned.
		Gui.edt(() -> {});
		assertEquals(written, Files.readString(srt));
	}

	@Test
	void loadSubtitlesReplacesTheOldOnesAndRestoresTheTextBox() throws Exception
	{
		Gui.edt(() -> EditUI.textArea.setText("舊"));
		place(20);
		File srt = dir.resolve("in.srt").toFile();
		// Three entries: one with text, one with an empty text, and the 99:99:99,999 entry holding
		// the text box with its line break escaped inside quotes.
		Files.writeString(srt.toPath(), "1\r\n00:00:01,000 --> 00:00:02,000\r\n甲\r\n\r\n"
				+ "2\r\n00:00:02,000 --> 00:00:03,000\r\n\r\n\r\n"
				+ "3\r\n99:99:99,999 --> 99:99:99,999\r\n\"乙\\n丙\"\r\n", StandardCharsets.UTF_8);
		Gui.edt(ui.loadTextButton::doClick);
		Gui.choose(srt);
		Gui.waitFor(() -> EditUI.textArea.getText().equals("乙\n丙"));
		// The old label is gone and the empty entry still gives a label.
		assertEquals("1000 甲;2000 ;", texts());
	}

	@Test
	void pageButtonsShowTheRowsOfThePage() throws Exception
	{
		// In a window 20 pixels wide the 160 pixels of wave take two pages of 6 rows.
		Gui.edt(() -> ui.setSize(20, 768));
		Gui.waitFor(() -> EditUI.wavePanel[0].getWidth() == 20);
		Gui.edt(ui.nextPageButton::doClick);
		Gui.edt(ui.nextPageButton::doClick); // past the last page: nothing changes
		for (int i = 0; i < 6; i++)
		{
			assertEquals(6 + i, row(i).getRowIndex());
			assertEquals(6 + i, EditUI.wavePanel[i].getRowIndex());
		}
		assertTrue(ui.pageLabel.getText().startsWith("2"));
		Gui.edt(ui.lastPageButton::doClick);
		// Back on page 1, each row index is its position again.
		assertEquals(3, row(3).getRowIndex());
		assertEquals(3, EditUI.wavePanel[3].getRowIndex());
		assertTrue(ui.pageLabel.getText().startsWith("1"));
		// Restores the width so later tests in the shared window get full rows.
		Gui.edt(() -> ui.setSize(1024, 768));
		Gui.waitFor(() -> EditUI.wavePanel[0].getWidth() > 1000);
	}

	@Test
	void mouseOverATextStripDrawsALineOnTheWaveAbove() throws Exception
	{
		Gui.mouse(row(2), MouseEvent.MOUSE_MOVED, 50, MouseEvent.NOBUTTON, 0);
		// A move at pixel 50 on text row 2 sets the line on wave row 2 to the same pixel.
		assertEquals(50, EditUI.wavePanel[2].mouseLine);
	}
}
