/*
 * Plays whole missions through the Phone helpers: it reaches waypoints, changes between walking
 * and driving, beats guards, and checks saved progress and Continue. Later levels are reached by
 * loading saved progress through continueAt. The @After step returns to the menu, so each test can
 * start from menu item 0 or 1.
 */
package app.chase;

import static app.chase.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import text.RecordStorage;

/** Jobs 6 and 9: the missions of the ten levels, and Continue where the last level was finished. */
public class MissionTest {

	@BeforeClass
	public static void startPhone() {
		start();
	}

	@After
	public void leave() {
		// Each test ends with the menu showing, whatever screen it stopped on.
		backToMenu();
	}

	@Test
	public void radarPointsToTheWaypointWhichShowsTheNextMessageAndEvent() {
		ChaseGame game = newGame();
		// Cell 2,1 is the marker that the radar rule test expects for a target straight to the
		// right.
		waitFor("the radar marker", () -> game.hud.direction[0] == 2 && game.hud.direction[1] == 1);
		assertFalse(MissionData.hasCar);
		// Reaching the first waypoint and closing its message advances the step to 2, gives the
		// player a car and sets the next target.
		arrive();
		assertEquals(2, game.carStepIndex);
		assertTrue(MissionData.hasCar);
		assertArrayEquals(new int[] { 447, 82 }, game.target);
	}

	@Test
	public void levelOneEndsInTheParkedCarAndContinueResumesThere() {
		ChaseGame game = newGame();
		arrive();
		arrive();
		arrive();
		// KEY_0 gets out of the car; car.active true means on foot.
		press(KEY_0);
		sleep(300);
		assertTrue("no car to take here", game.car.active);
		// The player is put at the parked car, and KEY_0 there gets in and finishes level 1.
		moveTo(102, 477);
		press(KEY_0);
		waitFor("the message that level 1 is done", () -> state() == -127);
		assertFalse(game.car.active);
		// The saved progress now begins with level 2.
		assertTrue(new RecordStorage().getValue("_sav_").startsWith("2#"));
		backToMenu();

		// One step down and a select choose Continue, which must restore level 2 and the map
		// position where level 1 ended, with the player in the car.
		press(KEY_8);
		press(KEY_5);
		waitFor("level 2", () -> state() == -127);
		assertEquals(2, game().level);
		assertEquals(1, TileMapRenderer.tileCol);
		assertEquals(5, TileMapRenderer.tileRow);
		assertFalse(game().car.active);
	}

	@Test
	public void guardsHoldTheHarbourUntilBothAreBeaten() {
		// Saved progress for level 4, loaded through Continue.
		ChaseGame game = continueAt(4, 64, 54, 6, 82, 5, 0, 0, 5, 0, 6, 82, 0, 62, 43);
		arrive();
		assertEquals(2, game.targetsLeft);
		moveTo(game.target[0], game.target[1]);
		sleep(500);
		// State 7 is play, so standing at the package shows no message while the guards remain.
		assertEquals("the package waits while guards stand", 7, state());
		press(KEY_0);
		waitFor("on foot", () -> game.car.active);
		for (int i = 0; i < game.cars.length; i++) {
			Car guard = game.cars[i];
			// Empty slots and cars that are not local are not guards.
			if (guard == null || !guard.local) continue;
			moveTo(guard);
			pressUntil(KEY_5, "the guard beaten", () -> guard.person.done);
			// Beating a guard can open a message, so 5 is pressed until play resumes or the next
			// step is reached.
			pressUntil(KEY_5, "the police alarm closed", () -> state() == 7 || game.carStepIndex == 3);
		}
		waitFor("the next message", () -> game.carStepIndex == 3);
	}

	@Test
	public void oldtimerMustStandAtJacksToEndLevelSix() {
		ChaseGame game = continueAt(6, 64, 54, 6, 82, 5, 0, 0, 5, 0, 6, 82, 0, 62, 43);
		arrive();
		arrive();
		arrive();
		assertEquals(4, game.carStepIndex);
		// The player drives there without the oldtimer first, and no message must appear.
		moveTo(763, 418);
		sleep(500);
		assertEquals("Jack wants the oldtimer", 7, state());
		press(KEY_0);
		waitFor("on foot", () -> game.car.active);
		// On foot, the player goes to the partner car and gets in; detached then marks the
		// oldtimer.
		moveTo(game.car.partner);
		press(KEY_0);
		waitFor("in the oldtimer", () -> game.car.detached);
		moveTo(763, 418);
		press(KEY_0);
		waitFor("the message that level 6 is done", () -> state() == -127 && game.level == 7);
	}

	@Test
	public void lastLevelEndsOnTheEndScreenAndSelectLeadsToTheMenu() {
		ChaseGame game = continueAt(10, 64, 54, 6, 82, 1, 0, 0, 1, 0, 6, 82, 0, 62, 43);
		// Each message is closed with 5 and each target is jumped to until state 8, the end
		// screen, shows after level 10.
		while (state() != 8) {
			if (state() == -127) press(KEY_5);
			else moveTo(game.target[0], game.target[1]);
			sleep(100);
		}
		assertEquals(11, game.level);
		press(KEY_5);
		waitFor("the menu", () -> state() == 1);
		// The menu cursor is still on New game, so 5 starts a game again.
		press(KEY_5);
		waitFor("a game again", () -> state() == -127);
	}
}
