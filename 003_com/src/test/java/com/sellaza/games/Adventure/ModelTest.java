package com.sellaza.games.Adventure;

import static com.sellaza.games.Adventure.Phone.*;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// The game on a phone whose model plays no MIDI
public class ModelTest {

	@Test
	public void aNokia3660StartsWithMidiOff() throws Exception {
		start();
		System.setProperty("microedition.platform", "Nokia3660/4.09");
		assertFalse(new AdventureCanvas(AdvMain.instance).midiEnabled);
	}
}
