/*
 * Checks the window before any file is loaded, its title, the order of the toolbar items and that
 * only the media load button starts enabled, and checks how sentences are split.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts its own window and shares it between both tests.
 */
class StartTest {
	static EditUI ui;

	@BeforeAll
	static void start() throws Exception
	{
		ui = Gui.start();
	}

	@Test
	void startShowsTheToolbarWithOnlyLoadMp3Enabled()
	{
		assertEquals("字幕編輯器 - ver.6", ui.getTitle());
		List<String> tools = new ArrayList<>();
		List<String> enabled = new ArrayList<>();
		for (Component c : ui.toolsPanel.getComponents())
		{
			if (c instanceof AbstractButton)
			{
				tools.add(((AbstractButton) c).getText());
				// The punctuation check box is left out of the enabled list, so only buttons that
				// need a loaded file are checked here.
				if (c.isEnabled() && c != EditUI.swapCharCheckBox)
					enabled.add(((AbstractButton) c).getText());
			}
			else if (c == ui.pageLabel)
				tools.add("page " + ((JLabel) c).getText());
		}
		assertEquals(List.of("播放", "載入Mp3", "載入字幕", "儲存字幕", "上一頁", "page 1", "下一頁", "保留標點符號"), tools);
		assertEquals(List.of("載入Mp3"), enabled);
	}

	@Test
	void sentenceFilterSplitsAtEveryRunOfSeparators()
	{
		// Runs of spaces and line breaks count as one split, so the two line breaks leave no empty
		// piece.
		assertArrayEquals(new String[] { "ab", "cd", "ef" }, ui.sentenceFilter("ab cd\n\nef"));
	}
}
