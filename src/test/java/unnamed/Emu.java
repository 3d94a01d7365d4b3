package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet headless in MicroEmulator, sharing classes with the tests
 * (--usesystemclassloader), with the project's JAD and device file, and sends it key codes the
 * way the emulator's keys do. Each test class runs in a JVM of its own (see pom.xml).
 */
public class Emu {

	/**
	 * Key codes as MicroEmulator sends them; STAR and POUND are the '*' and '#' character codes,
	 * and digits are sent as their characters.
	 */
	public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22,
			STAR = 42, POUND = 35;

	public static MainScreen screen;

	public static MainScreen start(String... extra) {
		return startJad("bloons.jad", extra);
	}

	/** As start, with another JAD's properties. */
	public static MainScreen startJad(String jad, String... extra) {
		// The system class loader makes the MIDlet's statics (GameState, MainScreen) the same ones
		// the tests read and set.
		String[] base = { "--usesystemclassloader", "--propertiesjad", jad, "--device",
				"device/device.xml" };
		// One more place for the MIDlet class, which must come after all options.
		String[] args = new String[base.length + extra.length + 1];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(extra, 0, args, base.length, extra.length);
		args[args.length - 1] = "game.BloonsMIDlet";
		Headless.main(args);
		// The canvas may not be current yet when main returns, hence the wait.
		waitFor("the MIDlet shows its canvas", () -> display() != null && display().getCurrent() instanceof MainScreen);
		return screen = (MainScreen) display().getCurrent();
	}

	static Display display() {
		// Null until a MIDlet is running, so conditions can call this before start-up ends.
		return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, leaving the game loop time to see both. */
	public static void press(int keyCode) {
		hold(keyCode, 150);
	}

	public static void hold(int keyCode, int ms) {
		access().keyPressed(keyCode);
		sleep(ms);
		access().keyReleased(keyCode);
		// The pause after release keeps two presses of one key from running together into one
		// hold.
		sleep(150);
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition c) {
		waitFor(what, 20000, c);
	}

	public static void waitFor(String what, int ms, Condition c) {
		long end = System.currentTimeMillis() + ms;
		Throwable last = null;
		while (System.currentTimeMillis() < end) {
			try {
				// A condition that throws counts as not yet true; the last exception becomes the
				// cause on timeout.
				if (c.holds())
					return;
			} catch (Throwable t) {
				last = t;
			}
			sleep(50);
		}
		throw new AssertionError("timed out waiting until " + what, last);
	}

	/** From the start to the main menu: the first language, the sound prompt answered with soundKey
	 * (SOFT_RIGHT: sound on, SOFT_LEFT: off), then the title. */
	public static void toMenu(int soundKey) {
		start();
		waitState(4);
		press(SELECT);
		waitState(5);
		// Keys are sent only once the prompt's panel has slid into place.
		waitFor("the sound prompt", () -> screen.gameBoard.slideX == 0);
		press(soundKey);
		waitState(6);
		press(SELECT);
		waitState(7);
	}

	public static Object field(Object o, String name) throws Exception {
		return field(o, o.getClass(), name);
	}

	/** A field of o (of class c), private ones too. */
	public static Object field(Object o, Class<?> c, String name) throws Exception {
		// getDeclaredField sees only fields declared by c itself, so pass the declaring class when
		// o's runtime class is another.
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Waits for GameFlow's state, the screen the player sees. */
	public static void waitState(int state) {
		// The message shows -1 while there is no GameFlow yet.
		waitFor("GameFlow state " + state + " (now " + (screen.gameBoard == null ? -1 : screen.gameBoard.state) + ")",
				() -> screen.gameBoard != null && screen.gameBoard.state == state);
	}
}
