/*
 * Loads a short, quiet stereo file, paints a row offscreen, moves the mouse over a text row,
 * places one label and saves, then checks that the saved end time falls from 1.000 s up to, but
 * not including, 1.200 s.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StereoTest {
	@Test
	void aQuietStereoMp3IsDrawnAndSavedWithItsRealLength(@TempDir Path dir) throws Exception
	{
		EditUI ui = Gui.start();
		Gui.loadMp3(ui, "stereo.mp3"); // one second at 22050 Hz, its peak lower than a row
		WavePanel wp = EditUI.wavePanel[0];
		// Paints into an offscreen image so the drawing code runs for a wave whose peak is lower
		// than a row.
		Gui.edt(() -> wp.paint(new BufferedImage(wp.getWidth(), wp.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
		Gui.mouse(EditUI.textPanel[0], MouseEvent.MOUSE_MOVED, 10, MouseEvent.NOBUTTON, 0);
		Gui.mouse(EditUI.textPanel[0], MouseEvent.MOUSE_MOVED, 12, MouseEvent.NOBUTTON, 0);
		Gui.edt(() -> EditUI.textArea.setText("甲"));
		Gui.click(EditUI.textPanel[0], 20, MouseEvent.BUTTON1, 2);
		File srt = dir.resolve("stereo.srt").toFile();
		Gui.save(ui, srt);
		String times = Files.readAllLines(srt.toPath()).get(1);
		// The end time follows the arrow on the second line of the saved file.
		String end = times.substring(times.indexOf("--> ") + 4);
		assertTrue(end.compareTo("00:00:01,000") >= 0 && end.compareTo("00:00:01,200") < 0, times);
	}
}
