package app.chase;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the game in MicroEmulator's headless mode, as the phone does, and plays it by its keys. */
final class Phone {

	static final int UP = -1, DOWN = -2, SELECT = -5, SOFT_RIGHT = -7, CLEAR = -8;
	static final int KEY_0 = 48, KEY_2 = 50, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** Starts the MIDlet Fire and waits for the main menu; what the game prints is kept for output(). */
	static void start() {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				synchronized (printed) { printed.write(b); }
				console.write(b);
			}
		}, true));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Fire" });
		waitFor("the main menu", () -> canvas() != null && state() == 1 && field(canvas(), "screen") != null);
	}

	static String output() {
		synchronized (printed) { return printed.toString(); }
	}

	static GameCanvas canvas() {
		Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		return current instanceof GameCanvas ? (GameCanvas) current : null;
	}

	static int state() {
		return ((Byte) field(canvas(), "state")).intValue();
	}

	static MenuView menu() {
		return (MenuView) field(canvas(), "screen");
	}

	static ChaseGame game() {
		return canvas().game;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	static void keyDown(int key) { display().keyPressed(key); }

	static void keyUp(int key) { display().keyReleased(key); }

	static void press(int key) {
		keyDown(key);
		keyUp(key);
		sleep(150);
	}

	/** Presses the key until the condition holds, as a player presses on until the screen changes. */
	static void pressUntil(int key, String what, BooleanSupplier condition) {
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
			press(key);
		}
		waitFor(what, condition);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 15, condition);
	}

	/** The traffic comes at random: a car spawns in about one frame of forty. */
	static void waitFor(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("waited in vain for " + what);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** Menu item 0: a new game, its first message closed. */
	static ChaseGame newGame() {
		press(KEY_5);
		waitFor("the first message", () -> state() == -127);
		press(KEY_5);
		waitFor("play", () -> state() == 7);
		return game();
	}

	/** Menu item 1 after the given progress was saved: the game goes on there, its first message closed. */
	static ChaseGame continueAt(int... saved) {
		GameConfig.setValues(saved);
		press(KEY_8);
		press(KEY_5);
		waitFor("the level's first message", () -> state() == -127);
		press(KEY_5);
		waitFor("play", () -> state() == 7);
		return game();
	}

	/** Level 3 in the car, where level 2 ends. */
	static ChaseGame inCar() {
		return continueAt(3, 64, 54, 16, 46, 1, 5, 0, 1, 5, 16, 46, 0, 62, 43);
	}

	/** Leaves a game by its question, back to the menu. */
	static void backToMenu() {
		pressUntil(SELECT, "play or the menu", () -> state() != -127 && state() != 8);
		if (state() == 1) return;
		if (state() == 7) {
			press(SOFT_RIGHT);
			waitFor("the question", () -> state() == -126);
		}
		press(KEY_0);
		waitFor("the menu", () -> state() == 1);
	}

	/** Moves the view so that the player stands at the map position x, y. */
	static void moveTo(int x, int y) {
		Follower car = game().car;
		TileMapRenderer.tileCol = x / TileMapRenderer.tileSize;
		TileMapRenderer.tileRow = y / TileMapRenderer.tileSize;
		TileMapRenderer.offsetX = car.x - x % TileMapRenderer.tileSize;
		TileMapRenderer.offsetY = car.y - y % TileMapRenderer.tileSize;
		TileMapRenderer.centerX = TileMapRenderer.offsetX;
		TileMapRenderer.centerY = TileMapRenderer.offsetY;
		sleep(300);
	}

	/** Moves the view so that the player stands on the car. */
	static void moveTo(Car car) {
		moveTo(car.tileX * TileMapRenderer.tileSize + car.offsetX, car.tileY * TileMapRenderer.tileSize + car.offsetY);
	}

	/** Goes to the next waypoint, unless its message already shows, and closes the message. */
	static void arrive() {
		ChaseGame game = game();
		if (state() != -127) {
			moveTo(game.target[0], game.target[1]);
			waitFor("the message at " + game.target[0] + "," + game.target[1], () -> state() == -127);
		}
		press(KEY_5);
	}

	static Object field(Object owner, String name) {
		try {
			for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(owner);
				} catch (NoSuchFieldException e) {
					if (c.getSuperclass() == null) throw e;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
