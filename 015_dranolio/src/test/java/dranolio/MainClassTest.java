/*
 * Starts MainClass headless and waits up to about five seconds (50 × 100 ms) for a screen. Then
 * checks that it is a FrameCounter and that FrameCounter.count rises within half a second.
 */
package dranolio;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MainClassTest {

	@Test
	public void frameCountRisesOnTheScreen() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "dranolio.MainClass"});
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		for (int i = 0; i < 50 && display.getCurrent() == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(display.getCurrent() instanceof FrameCounter);
		int first = FrameCounter.count;
		Thread.sleep(500);
		assertTrue(FrameCounter.count > first);
	}
}
