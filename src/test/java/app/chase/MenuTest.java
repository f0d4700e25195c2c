/*
 * Drives the main menu by keys and checks the splash tune, cursor wrap-round, the help and about
 * dialogs with their scrolling, and the info line printed by the MIDlet's main method. Menu state
 * is read from the private fields selected, mode and dialog through Phone.field.
 */
package app.chase;

import static app.chase.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import text.ScrollText;

/** Jobs 1, 2, 10 and 14: the start, the menu cursor, help and about, the info line. */
public class MenuTest {

	@BeforeClass
	public static void startPhone() {
		start();
	}

	private static int selected() {
		// The private cursor index of the menu view, read by reflection; it is boxed, so it is
		// unwrapped here.
		return ((Integer) field(menu(), "selected")).intValue();
	}

	@Test
	public void startShowsSplashAndTuneThenTheMenu() {
		// State 1 is the value start() waits for as the main menu; the 146-byte line comes from
		// the Sound stub's play.
		assertEquals(1, state());
		assertTrue(output().contains("Sound: a tune of 146 bytes played"));
	}

	@Test
	public void cursorWrapsRoundTheSixItems() {
		// The test starts from whatever item is current, so every expected index is taken modulo
		// the six items.
		int first = selected();
		press(KEY_8);
		waitFor("the next item", () -> selected() == (first + 1) % 6);
		// KEY_8 and DOWN both move down: from item 0, one KEY_8 gives 1, then five DOWNs give 6 %
		// 6 = 0.
		for (int i = 0; i < 5; i++) press(DOWN);
		waitFor("the first item again", () -> selected() == first);
		// KEY_2 and UP move up, so from 0 they give 5 and then 4.
		press(KEY_2);
		waitFor("the last item", () -> selected() == (first + 5) % 6);
		press(UP);
		waitFor("the item before", () -> selected() == (first + 4) % 6);
	}

	private static String[] openDialog(int item) {
		while (selected() != item) press(KEY_8);
		// Mode 1 is the dialog and mode 0 the plain menu, as the two waits show.
		press(KEY_5);
		waitFor("the dialog", () -> ((Integer) field(menu(), "mode")).intValue() == 1);
		return (String[]) field(field(menu(), "dialog"), "lines");
	}

	private static void closeDialog() {
		// SELECT closes the dialog.
		press(SELECT);
		waitFor("the menu", () -> ((Integer) field(menu(), "mode")).intValue() == 0);
	}

	@Test
	public void helpAndAboutShowTheirLinesAndScroll() {
		// Item 2 opens the help text and item 4 the about text, each checked by the start of its
		// first line.
		String[] help = openDialog(2);
		assertTrue(help[0].startsWith("Steuerung"));
		ScrollText dialog = (ScrollText) field(menu(), "dialog");
		// KEY_8 scrolls the open dialog down one line and KEY_2 scrolls it back to the top.
		press(KEY_8);
		waitFor("the help to scroll", () -> ((Integer) field(dialog, "scrollPos")).intValue() == 1);
		press(KEY_2);
		waitFor("the help to scroll back", () -> ((Integer) field(dialog, "scrollPos")).intValue() == 0);
		closeDialog();

		String[] about = openDialog(4);
		assertTrue(about[0].startsWith("Ein Auto"));
		closeDialog();
	}

	@Test
	public void infoLineIsPrinted() throws Exception {
		// Fire lies in the default package, which no named package can import
		Class.forName("Fire").getMethod("main", String[].class).invoke(null, (Object) new String[] { "info" });
		assertTrue(output().contains("for more information: info@mail.example"));
		int printed = output().length();
		// Only the output printed after the first call is searched, so the second call, made with
		// no arguments, must print the info line itself.
		Class.forName("Fire").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		assertTrue(output().substring(printed).contains("for more information: info@mail.example"));
	}
}
