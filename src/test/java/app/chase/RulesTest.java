/*
 * Checks the rules beneath the game by calling classes directly: key-value storage, progress
 * saving, font widths, text wrapping and scrolling, vehicle speed and heading, map scrolling and
 * road collision, level flags, walking directions and the radar marker. The phone is started first
 * so that storage and game classes have a running MIDlet. Tests that change TileMapRenderer's
 * static view call reset before and after, so they leave it as they found it.
 */
package app.chase;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import text.BitmapFont;
import text.RecordStorage;
import text.ScrollText;

/** The rules that the jobs rest on: storage, settings, text, vehicles, the map, missions, weapon and radar. */
public class RulesTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void storageFindsValuesByKeyAndOverwritesThem() {
		RecordStorage storage = new RecordStorage();
		// A key never stored reads as an empty string.
		assertEquals("", storage.getValue("_none_"));
		storage.putValue("abc", "_one_");
		storage.putValue("1", "_two_");
		// Storing under an existing key replaces its value; the later read gives "xyz".
		storage.putValue("xyz", "_one_");
		assertEquals("xyz", storage.getValue("_one_"));
		assertEquals("1", storage.getValue("_two_"));
		// a key that stands inside another key
		storage.putValue("3", "_one_two_");
		storage.putValue("4", "two_");
		// "_one_two_" contains "_two_" and "two_", yet each lookup returns only its own value.
		assertEquals("3", storage.getValue("_one_two_"));
		assertEquals("4", storage.getValue("two_"));
		assertEquals("1", storage.getValue("_two_"));
	}

	@Test
	public void progressIsSavedAndReadBack() {
		int[] progress = { 7, 10, 20, 30, 40, 3, 4, 1, 5, 6, 7, 8, 900, 50, 60 };
		GameConfig.setValues(progress);
		GameConfig.saveSettings();
		// Zeroing the values before loading shows that the equal array comes from storage.
		GameConfig.setValues(new int[15]);
		GameConfig.loadSettings();
		assertArrayEquals(progress, GameConfig.savedValues);
	}

	@Test
	public void fontMeasuresUpperCaseGlyphsAndSpaces() {
		// A glyph is 7 wide and a space 3, so "A B" measures 7 + 3 + 7 = 17.
		assertEquals(7 + 3 + 7, BitmapFont.measureWidth("A B"));
		// Lower case measures like upper case.
		assertEquals(BitmapFont.measureWidth("AB"), BitmapFont.measureWidth("ab"));
	}

	@Test
	public void textBreaksAtMarksAndWrapsWithinItsWidthAndScrollsWithinItsLines() {
		ScrollText dialog = new ScrollText(0, 48, 128, 80, 2);
		dialog.setText("eins<br/>zwei drei vier fuenf sechs sieben acht neun zehn elf zwoelf dreizehn"
				+ "<br/>a<br/>b<br/>c<br/>d<br/>e<br/>f<br/>g");
		String[] lines = (String[]) Phone.field(dialog, "lines");
		assertEquals("eins", lines[0]);
		// The long second line wraps into more than one line, so "a" is pushed past index 2.
		assertTrue(lines[2] != null && !lines[2].equals("a"));
		int count = ((Integer) Phone.field(dialog, "lineCount")).intValue();
		for (int i = 0; i < count; i++) {
			// Every wrapped line fits within the 128 width less 6 and 4.
			assertTrue(lines[i], BitmapFont.measureWidth(lines[i]) <= 128 - 6 - 4);
		}
		// Scrolling up at the top stays at 0.
		dialog.scroll(-1);
		assertEquals(0, ((Integer) Phone.field(dialog, "scrollPos")).intValue());
		for (int i = 0; i < 20; i++) dialog.scroll(1);
		// Twenty steps down stop at count - 8, which leaves the last eight lines in view.
		assertEquals(count - 8, ((Integer) Phone.field(dialog, "scrollPos")).intValue());

		dialog.setText("eins<br/>zwei");
		assertEquals(2, ((Integer) Phone.field(dialog, "lineCount")).intValue());
		assertEquals(0, ((Integer) Phone.field(dialog, "scrollPos")).intValue());
		// New text resets the count and the scroll position and clears the old third line.
		assertNull(((String[]) Phone.field(dialog, "lines"))[2]);
	}

	@Test
	public void speedHasFrictionAndLimitsAndHeadingWrapsRound() {
		Vehicle car = new Vehicle();
		car.accelerate(10);
		assertEquals(10, car.speed);
		car.accelerate(0);
		// With no input, friction takes 10 down to 8.
		assertEquals(8, car.speed);
		for (int i = 0; i < 20; i++) car.accelerate(10);
		// Forward speed stops at 62, and a speedBonus of 4 raises that limit to 66.
		assertEquals(62, car.speed);
		car.speedBonus = 4;
		car.accelerate(10);
		assertEquals(66, car.speed);
		for (int i = 0; i < 30; i++) car.accelerate(-10);
		// Reverse speed stops at -62.
		assertEquals(-62, car.speed);

		car.speed = 62;
		car.heading = 3590;
		car.turn(1);
		// At speed 62 one turn step adds 93: 3590 + 93 = 3683, which wraps past 3600 to 83.
		assertEquals(83, car.heading);
		car.turn(-1);
		car.turn(-1);
		// Two steps back give 83 - 186 = -103, which wraps to 3497.
		assertEquals(3497, car.heading);
		// 3599 maps to frame 0 and 225 to frame 1.
		assertEquals(0, Vehicle.angleToFrame(3599));
		assertEquals(1, Vehicle.angleToFrame(225));
	}

	@Test
	public void eachVehicleMovesAlongItsOwnHeading() {
		Vehicle right = new Vehicle(), up = new Vehicle();
		right.speed = up.speed = 40;
		right.heading = 900;
		// turn(0) leaves the heading as it is, but the car then moves along heading 900.
		right.turn(0);
		up.turn(0);
		right.move();
		// At heading 900 and speed 40, one move changes only x, which ends at 54 with y at 50.
		assertEquals(54, right.x);
		assertEquals(50, right.y);
	}

	@Test
	public void mapScrollWrapsOneTileAtATime() {
		TileMapRenderer.reset();
		TileMapRenderer.offsetX = 80;
		// Scrolling by 10 and -60 from an x offset of 80 crosses one tile each way, and worldX and
		// worldY change along with the tile.
		TileMapRenderer.scroll(10, -60);
		assertEquals(6, TileMapRenderer.offsetX);
		assertEquals(1, TileMapRenderer.tileCol);
		assertEquals(84, TileMapRenderer.worldX);
		assertEquals(78, TileMapRenderer.offsetY);
		assertEquals(3, TileMapRenderer.tileRow);
		assertEquals(-84, TileMapRenderer.worldY);
		// centerY follows offsetY.
		assertEquals(TileMapRenderer.offsetY, TileMapRenderer.centerY);
		TileMapRenderer.reset();
	}

	@Test
	public void carKeepsToTheRoadsAndStopsOffThem() {
		TileMapRenderer.reset();
		// cell 2,2 has roads on its top and left edges, which cross at its corner
		assertTrue(TileMapRenderer.collides(2, 2, TileMapRenderer.offsetX, TileMapRenderer.offsetY, false));
		assertFalse(TileMapRenderer.collides(2, 2, TileMapRenderer.offsetX + 40, TileMapRenderer.offsetY + 40, false));

		Follower car = new Follower();
		car.x = TileMapRenderer.offsetX;
		car.y = TileMapRenderer.offsetY;
		// The first clamp is made at a road position, where nothing changes.
		car.clampToHouse();
		car.speed = 30;
		car.x += 40;
		car.y += 40;
		// After a 40 by 40 jump off the road, the clamp returns the car to its last position and
		// sets speed to 0.
		car.clampToHouse();
		assertEquals(TileMapRenderer.offsetX, car.x);
		assertEquals(TileMapRenderer.offsetY, car.y);
		assertEquals(0, car.speed);
		TileMapRenderer.reset();
	}

	@Test
	public void levelsStartWithTheirOwnFlags() {
		// Level 1 has no car, weapon or clock; level 2 adds the car and clock; level 5 has car and
		// weapon without clock; only level 10 gives 12 extra reach.
		MissionData.applyLevelFlags(1);
		assertFalse(MissionData.hasCar || MissionData.hasWeapon || MissionData.clockRunning);
		MissionData.applyLevelFlags(2);
		assertTrue(MissionData.hasCar && MissionData.clockRunning);
		assertFalse(MissionData.hasWeapon);
		MissionData.applyLevelFlags(5);
		assertTrue(MissionData.hasCar && MissionData.hasWeapon);
		assertFalse(MissionData.clockRunning);
		assertEquals(0, MissionData.extraReach);
		MissionData.applyLevelFlags(10);
		assertEquals(12, MissionData.extraReach);
	}

	@Test
	public void walkingTakesEightDirectionsUnlessBlocked() {
		Spark walker = new Spark(false, false, false);
		// Each input pair yields a unit step and a direction number from 0 to 7, as these cases
		// show.
		assertArrayEquals(new int[] { 0, 1 }, walker.computeMove(10, 0, false));
		assertEquals(0, walker.direction);
		assertArrayEquals(new int[] { -1, 0 }, walker.computeMove(0, -1, false));
		assertEquals(6, walker.direction);
		assertArrayEquals(new int[] { 1, -1 }, walker.computeMove(-10, 1, false));
		assertEquals(3, walker.direction);
		assertArrayEquals(new int[] { -1, 1 }, walker.computeMove(10, -1, false));
		assertEquals(7, walker.direction);
		// Once blocked, the walker stands still unless the third argument is true.
		walker.blocked = true;
		assertArrayEquals(new int[] { 0, 0 }, walker.computeMove(10, 0, false));
		assertArrayEquals(new int[] { 0, 1 }, walker.computeMove(10, 0, true));
	}

	private static void assertMarker(int column, int row, int dx, int dy) {
		// The hud stands at 100,100 and the target lies dx, dy away; direction is the column and
		// row of a 3 by 3 compass grid.
		RadarHud hud = new RadarHud();
		hud.computeDirection(100, 100, 100 + dx, 100 + dy);
		assertArrayEquals(dx + "," + dy, new int[] { column, row }, hud.direction);
	}

	@Test
	public void radarMarkerTakesTheCompassCellOfTheTarget() {
		assertMarker(1, 0, 0, -100);
		assertMarker(2, 0, 100, -100);
		assertMarker(2, 1, 100, 0);
		assertMarker(2, 2, 100, 100);
		assertMarker(1, 2, 0, 100);
		assertMarker(0, 2, -100, 100);
		// A small vertical offset of 5 still counts as the middle row.
		assertMarker(0, 1, -100, 5);
		assertMarker(0, 0, -100, -100);
	}
}
