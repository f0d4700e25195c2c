/*
 * Checks traffic and the weapon in a running game: cars spawn near the player, drive, and free
 * their slots when far off; crashes drain energy; police arrest during the alarm; and the attack
 * key on foot hits or shoots. Cars are found and moved by writing their tile fields directly, and
 * the test waits up to 60 seconds because traffic spawns at random.
 */
package app.chase;

import static app.chase.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 8: traffic, crashes and police; the weapon on foot. */
public class TrafficTest {

	@BeforeClass
	public static void startPhone() {
		start();
	}

	@After
	public void leave() {
		// A test that already returned to the menu is left there.
		if (state() != 1) backToMenu();
	}

	private static Car spawned(ChaseGame game, boolean police) {
		for (int i = 0; i < game.cars.length; i++) {
			Car car = game.cars[i];
			// A slot counts when its status is 1, its car is not a person on foot, it lies on the
			// map, and for police it is armed.
			if (car != null && game.slotStatus[i] == 1 && !car.active && (car.armed || !police) && car.tileX >= 0) return car;
		}
		return null;
	}

	/** Puts the car onto the player, as if it had driven there. */
	private static void crashInto(ChaseGame game, Car car) {
		// The car's map position is set to the player's view position, so the next frame treats it
		// as a collision.
		car.tileX = TileMapRenderer.tileCol;
		car.tileY = TileMapRenderer.tileRow;
		car.offsetX = TileMapRenderer.worldX;
		car.offsetY = TileMapRenderer.worldY;
	}

	/** Level 3 in the car at a crossing, where a new game starts. */
	private static ChaseGame atCrossing() {
		// Level 3, with the player in the car at a crossing.
		return continueAt(3, 64, 64, 0, 0, 2, 2, 0, 2, 2, 0, 0, 0, 64, 64);
	}

	@Test
	public void carsDriveNearByCrashesCostEnergyAndNoEnergyEndsTheGame() {
		ChaseGame game = atCrossing();
		waitFor("a car in the traffic", 60, () -> spawned(game, false) != null && spawned(game, false).speed > 0);
		Car car = spawned(game, false);
		// New traffic appears within two tiles of the player.
		assertTrue(Math.abs(car.tileX - TileMapRenderer.tileCol) <= 2 && Math.abs(car.tileY - TileMapRenderer.tileRow) <= 2);
		// x plus 1000 times y packs the map position into one number, so any movement changes it.
		int place = car.tileX * TileMapRenderer.tileSize + car.offsetX + 1000 * (car.tileY * TileMapRenderer.tileSize + car.offsetY);
		waitFor("the car to drive", () -> car.tileX * TileMapRenderer.tileSize + car.offsetX
				+ 1000 * (car.tileY * TileMapRenderer.tileSize + car.offsetY) != place);

		// The energy bar is almost empty, so one crash ends the game.
		game.hud.barFill = 2;
		car.speed = car.maxSpeed2 = 40;
		crashInto(game, car);
		waitFor("the end of the game", () -> state() == 8);
		assertTrue(game.gameOver);
		// The crash ends on the 14-byte tune, and 5 leads from the end screen to the menu.
		assertTrue(output().contains("Sound: a tune of 14 bytes played"));
		press(KEY_5);
		waitFor("the menu", () -> state() == 1);
	}

	@Test
	public void carsFarAwayLeaveTheirSlotsTheFirstToo() {
		ChaseGame game = atCrossing();
		waitFor("a car in the first slot", 60, () -> game.cars[0] != null && game.slotStatus[0] == 1);
		Car car = game.cars[0];
		// Five tiles from the player is far enough for the slot to be freed.
		car.tileX = TileMapRenderer.tileCol + 5;
		waitFor("the slot to be free", () -> game.cars[0] != car);
	}

	@Test
	public void aCarSetDownByAnEventMarksItsOwnSlotOnItsTile() {
		ChaseGame game = atCrossing();
		// The last argument, 6, is the slot whose bit must be set in the tile's flags.
		Car parked = new Car(game, 1, 2 * TileMapRenderer.tileSize, 2 * TileMapRenderer.tileSize, false, true, 6);
		assertTrue(parked.tileX >= 0);
		assertTrue((game.getTileFlags(parked.tileX, parked.tileY) & 1 << 6) != 0);
	}

	@Test
	public void policeArrestsDuringTheAlarm() {
		ChaseGame game = atCrossing();
		// With the alarm on, armed cars spawn, and their crash ends the game as an arrest with the
		// 25-byte tune.
		MissionData.alarm = true;
		waitFor("a police car", 60, () -> spawned(game, true) != null);
		Car police = spawned(game, true);
		police.speed = police.maxSpeed2 = 40;
		crashInto(game, police);
		waitFor("the arrest", () -> state() == 8);
		assertTrue(game.arrestedYou);
		assertTrue(output().contains("Sound: a tune of 25 bytes played"));
	}

	private static Car personAtPlayer(ChaseGame game) {
		press(KEY_0);
		waitFor("on foot", () -> game.car.active);
		// Type 4 is spawned at the player's own map position, and lastCarIndex gives its slot.
		game.spawn(4, TileMapRenderer.tileCol * TileMapRenderer.tileSize + TileMapRenderer.worldX,
				TileMapRenderer.tileRow * TileMapRenderer.tileSize + TileMapRenderer.worldY);
		return game.cars[game.lastCarIndex];
	}

	@Test
	public void fiveOnFootHitsThePersonInReach() {
		ChaseGame game = inCar();
		Car target = personAtPlayer(game);
		sleep(300);
		// Standing next to the person does not hit it; only the key does.
		assertFalse(target.person.done);
		press(KEY_5);
		waitFor("the hit", () -> target.person.done);
	}

	@Test
	public void fromLevelFiveFiveOnFootShoots() {
		// From level 5 the player has the weapon, so 5 on foot fires a shot instead of hitting.
		ChaseGame game = continueAt(5, 64, 54, 6, 82, 5, 0, 0, 5, 0, 6, 82, 0, 62, 43);
		press(KEY_0);
		waitFor("on foot", () -> game.car.active);
		press(KEY_5);
		waitFor("a shot", () -> game.car.person.shots[0] != null);
	}
}
