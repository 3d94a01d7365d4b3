package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The table's rules (HighScoreScreen.addEntry); the MIDlet runs only to give the screen a canvas. */
public class HighScoreTableTest {

	HighScoreScreen h;

	@BeforeClass
	public static void canvas() {
		Emu.start();
		Emu.waitState(4);
		Emu.press(Emu.SELECT); // strings loaded, for painting the table
		Emu.waitState(5);
	}

	@Before
	public void emptyTable() {
		// HighScoreScreen reads the record store when made, so the store is set first to give
		// every test an empty table.
		AppCanvas.saveRecords(null);
		h = new HighScoreScreen(Emu.screen);
		h.ensureButtons(); // the game may be painting the last test's table
		// The game then paints this screen's table, not the last test's.
		Emu.screen.gameBoard.textEntry = h;
	}

	void assertEntry(int i, String name, int score) throws Exception {
		Label l = HighScoreTest.entry(h, i);
		assertEquals(name + " " + score, l.text + " " + l.score);
	}

	@Test
	public void highestFirstAndKnownNameKeepsItsBetterScore() throws Exception {
		h.addEntry("AA", 10);
		h.addEntry("BB", 30);
		h.addEntry("CC", 20);
		// A lower score for a known name is dropped; a higher one replaces it and moves it up.
		h.addEntry("BB", 5);
		h.addEntry("AA", 40);
		assertEntry(0, "AA", 40);
		assertEntry(1, "BB", 30);
		assertEntry(2, "CC", 20);
		assertNull(HighScoreTest.entry(h, 3));
	}

	@Test
	public void fullTableTakesNewNameOnlyOverLastWithHigherScore() throws Exception {
		// Eight names fill places 0 to 7.
		for (int i = 1; i <= 8; i++)
			h.addEntry("N" + i, i * 10);
		// 5 is below the last place's 10, so X is refused.
		h.addEntry("X", 5);
		assertEntry(7, "N1", 10);
		// 15 beats 10: N1 drops out and X takes the last place under N2.
		h.addEntry("X", 15);
		assertEntry(6, "N2", 20);
		assertEntry(7, "X", 15);
		assertEntry(0, "N8", 80);
	}
}
