package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** High scores through the real MIDlet: the empty table, name entry, and saving at exit. One MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

	/**
	 * Reads the private entries array; an empty place is null.
	 */
	static Label entry(HighScoreScreen h, int i) throws Exception {
		java.lang.reflect.Field f = HighScoreScreen.class.getDeclaredField("entries");
		f.setAccessible(true);
		return ((Label[]) f.get(h))[i];
	}

	@BeforeClass
	public static void menu() {
		Emu.toMenu(Emu.SOFT_LEFT);
	}

	/** Selects the main menu's High scores item (the menu's own scrolling is tested elsewhere). */
	static void highScores() {
		// Sets the menu item directly instead of stepping to it.
		Emu.screen.gameBoard.selection = 13;
		Emu.press(Emu.SELECT);
	}

	/** Main menu's High scores with no score kept opens the table; the empty table's text is string 65. */
	@Test
	public void a_emptyTable() throws Exception {
		highScores();
		Emu.waitState(10);
		assertNull(entry(Emu.screen.gameBoard.textEntry, 0));
		assertEquals("No scores yet", Emu.screen.getString(65));
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
	}

	/** A kept score opens name entry: multi-tap letters, '#' deletes, refused names, caret, five-letter limit. */
	@Test
	public void b_nameEntry() throws Exception {
		HighScoreScreen t = Emu.screen.gameBoard.textEntry;
		// With a score kept, High scores opens name entry (state 9) instead of the table (state
		// 10).
		GameState.pendingScore = 120; // the score a quit level keeps
		highScores();
		Emu.waitState(9);
		// Waiting for on and then off sees the caret blink at least once.
		Emu.waitFor("caret on", () -> t.cursorVisible);
		Emu.waitFor("caret off", () -> !t.cursorVisible);
		Emu.press(Emu.SELECT); // empty name: refused
		t.start(" AB"); // a name starting with a space
		Emu.press(Emu.SELECT);
		assertEquals(9, Emu.screen.gameBoard.state);
		// The refused names leave the buffer empty.
		assertEquals("", t.getBuffer());
		// Both presses fall within the 1000 ms tap window, so the second '2' turns A into B; '3'
		// is another key and adds D.
		Emu.press('2');
		Emu.press('2');
		Emu.press('3');
		assertEquals("BD", t.getBuffer());
		// '#' deletes the last letter.
		Emu.press(Emu.POUND);
		assertEquals("B", t.getBuffer());
		for (char c = '4'; c <= '8'; c++)
			Emu.press(c); // the sixth letter ends the entry instead
		// B plus the letters of 4 to 7 gives the five-letter name.
		Emu.waitState(10);
		assertEquals("BGJMP", entry(t, 0).text);
		assertEquals(120, entry(t, 0).score);
		// The kept score is used up once the name is entered.
		assertEquals(0, GameState.pendingScore);
	}

	/** At exit the table and the unlocked-level count go to the record store; the next start reads them back. */
	@Test
	public void c_savedAtExit() throws Exception {
		// Set before exit so that it is saved; set to 1 after, so 4 can only come back from the
		// record store.
		GameState.unlockedLevels = 4;
		((game.BloonsMIDlet) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		GameState.unlockedLevels = 1;
		// Making the screen reads the table and the level count back from the record store.
		HighScoreScreen again = new HighScoreScreen(Emu.screen);
		assertEquals(4, GameState.unlockedLevels);
		assertEquals("BGJMP", entry(again, 0).text);
		assertEquals(120, entry(again, 0).score);
	}
}
