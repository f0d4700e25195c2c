/*
 * Drives the running game by keys: starting a new game, accelerating, steering and reversing,
 * getting out and back in, and the question shown on leaving. Car keys are held with keyDown until
 * keyUp, while other keys are tapped with press. The @After step returns to the menu after each
 * test.
 */
package app.chase;

import static app.chase.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 4, 5 and 12: a new game, driving, on foot and in the car, leaving a game. */
public class PlayTest {

	@BeforeClass
	public static void startPhone() {
		start();
	}

	@After
	public void leave() {
		backToMenu();
	}

	@Test
	public void newGameStartsLevelOneWithItsFirstMessage() {
		// The cursor rests on item 0, New game.
		press(KEY_5);
		waitFor("the first message", () -> state() == -127);
		ChaseGame game = game();
		assertEquals(1, game.level);
		// The step index reaches 1 while the first message still shows.
		waitFor("the way to the first waypoint", () -> game.carStepIndex == 1);
		press(SELECT);
		waitFor("play", () -> state() == 7);
		// Level 1 starts on foot, with car.active true.
		assertTrue(game.car.active);
	}

	@Test
	public void carSpeedsUpScrollsTheMapSteersAndReverses() {
		ChaseGame game = inCar();
		int row = TileMapRenderer.tileRow, offset = TileMapRenderer.offsetY;
		// KEY_2 is held down, not tapped, so speed keeps building until keyUp.
		keyDown(KEY_2);
		waitFor("speed", () -> game.car.speed > 20);
		// The map scrolls either across a tile boundary or within a tile, so both the row and the
		// offset are checked.
		waitFor("the map to scroll", () -> TileMapRenderer.tileRow != row || TileMapRenderer.offsetY != offset);
		keyDown(KEY_6);
		waitFor("a turn", () -> game.car.heading != 0);
		keyUp(KEY_6);
		keyUp(KEY_2);
		// With KEY_2 released, holding KEY_8 pushes the speed below zero, into reverse.
		keyDown(KEY_8);
		waitFor("reverse", () -> game.car.speed < 0);
		keyUp(KEY_8);
	}

	@Test
	public void playerGetsOutWalksAndGetsBackIn() {
		ChaseGame game = inCar();
		press(KEY_0);
		waitFor("on foot", () -> game.car.active);
		// On foot, holding KEY_6 moves the walker's x to the right.
		int x = game.car.x;
		keyDown(KEY_6);
		waitFor("a step to the right", () -> game.car.x > x);
		keyUp(KEY_6);
		press(KEY_0);
		waitFor("in the car", () -> !game.car.active);
	}

	@Test
	public void leavingAsksAndResumesOnAnyKeyButZero() {
		newGame();
		press(SOFT_RIGHT);
		waitFor("the question", () -> state() == -126);
		// Any key other than KEY_0 answers the question by resuming play; here KEY_6 is used.
		press(KEY_6);
		waitFor("play", () -> state() == 7);
		// CLEAR asks the same question as the right soft key.
		press(CLEAR);
		waitFor("the question", () -> state() == -126);
		press(KEY_0);
		waitFor("the menu", () -> state() == 1);
	}
}
