/*
 * Checks that the sound choice silences every play call, is written to storage when the game
 * exits, and is read back by loadSettings. The menu is driven by keys from the cursor position
 * left by start(), and stored values are read back through RecordStorage.
 */
package app.chase;

import static app.chase.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import text.RecordStorage;

/** Jobs 11 and 13: sound on and off, kept at exit; exit saves and ends the MIDlet. */
public class ExitTest {

	@BeforeClass
	public static void startPhone() {
		start();
	}

	@Test
	public void soundChoiceIsObeyedStoredAtExitAndReadAtStart() {
		press(KEY_8);
		press(KEY_8);
		press(KEY_8);
		press(KEY_5);
		// Three steps down and a select switch the sound off; the test waits on the flag itself
		// because the key is handled on another thread.
		waitFor("sound off", () -> !GameConfig.SOUND);
		String before = output();
		SoundPlayer.playBeep();
		SoundPlayer.playCrash();
		new SoundPlayer().playIntro();
		// With SOUND off the Sound stub is never reached, so nothing new is printed and the output
		// stays equal to its earlier copy.
		assertEquals(before, output());

		press(KEY_8);
		press(KEY_8);
		press(KEY_5);
		// Two more steps down reach the exit item, and the MIDlet is gone once no GameCanvas is
		// current.
		waitFor("the MIDlet to end", () -> canvas() == null);
		assertEquals("0", new RecordStorage().getValue("_sound_"));
		assertEquals("1#64#64#64#64#2#2#1#1#1#1#1#1#64#64#", new RecordStorage().getValue("_sav_"));

		// SOUND is set to true first, so the false read afterwards can only come from the stored
		// "0".
		GameConfig.SOUND = true;
		GameConfig.loadSettings();
		assertFalse(GameConfig.SOUND);
	}
}
