import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StereoTest {
	@Test
	void aStereoMp3IsSavedWithItsRealLength(@TempDir Path dir) throws Exception
	{
		EditUI ui = Gui.start();
		Gui.loadMp3(ui, "stereo.mp3"); // one second at 22050 Hz
		Gui.edt(() -> EditUI.textArea.setText("甲"));
		Gui.click(EditUI.textPanel[0], 20, MouseEvent.BUTTON1, 2);
		File srt = dir.resolve("stereo.srt").toFile();
		Gui.save(ui, srt);
		String times = Files.readAllLines(srt.toPath()).get(1);
		String end = times.substring(times.indexOf("--> ") + 4);
		assertTrue(end.compareTo("00:00:01,000") >= 0 && end.compareTo("00:00:01,200") < 0, times);
	}
}
