/*
 * Loads the mono file, moves to its second page, then loads the stereo file in a window 20 pixels
 * wide, and checks that the six rows are rebuilt from row 0, that each one draws the new scaled
 * wave, and that paging starts over at 1 of 3.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class LoadAgainTest {
	@Test
	void aSecondMp3ReplacesTheRowsOfTheFirst() throws Exception
	{
		EditUI ui = Gui.start();
		// At 20 pixels a row, the mono wave needs two pages.
		Gui.edt(() -> ui.setSize(20, 768)); // two pages for each file
		Gui.loadMp3(ui, "mono.mp3");
		Gui.edt(ui.nextPageButton::doClick);
		Gui.loadMp3(ui, "stereo.mp3");
		assertEquals(6, ui.editPanel.getComponentCount());
		for (int i = 0; i < 6; i++)
		{
			assertSame(ui.editPanel.getComponent(i), EditUI.wavePanel[i].getParent());
			assertSame(ui.scaledWave, EditUI.wavePanel[i].scaledData);
			assertEquals(i, EditUI.wavePanel[i].getRowIndex());
		}
		Gui.waitFor(() -> ui.pageLabel.getText().equals("1/3"));
	}
}
