/*
 * Plays one chain of levels through the real MIDlet, sharing flow and the LevelScreen in level
 * between tests and reading GameState's statics directly. aim presses a turn key until the heading
 * passes a test. throwUp holds SELECT until the pulsing power reaches a value and then releases
 * it. play walks from the main menu into a level and caches its LevelScreen. The asserts follow
 * popped tiles into the HUD label, percent, score, unlocked levels and record store, then through
 * game over, the in-game menu, cheats and the last demo level.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * Play from the real start, one chain in name order: level select, the first level's tutorial,
 * the HUD, level complete, replay, perfect, game over, the in-game menu, cheats and the demo end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static GameFlow flow;
	static LevelScreen level;

	@BeforeClass
	public static void start() {
		Emu.toMenu(Emu.SOFT_LEFT);
		flow = Emu.screen.gameBoard;
	}

	static void shows(int key) {
		// The test waits for the panel to slide in as well as for the text, so a key pressed next
		// reaches the panel rather than its animation.
		Emu.waitFor("string " + key, () -> Emu.screen.getString(key).equals(Emu.field(flow.messageBar.textLayout, "text")));
		Emu.waitFor("the panel in", () -> flow.slideX == 0);
	}

	static void aiming() {
		Emu.waitFor("aiming", () -> GameState.awaitingShot && !GameState.showingTitle);
	}

	/** Turns the aim (UP left, DOWN right) until its heading in degrees passes the test. */
	static void aim(int key, IntPredicate done) {
		aiming();
		Emu.waitFor("the aim", () -> {
			// heading is 16.16 fixed point, so shifting right by 16 gives whole degrees.
			boolean ok = done.test((Integer) Emu.field(level.mainSprite, "heading") >> 16);
			if (!ok)
				Emu.press(key);
			return ok;
		});
	}

	/** Throws straight up with at least the given power (1..35). */
	static void throwUp(int power) {
		aim(Emu.UP, h -> h == 0);
		// Press and release are split here so the key stays held while the power pulses; the wait
		// ends at the first frame at or above the asked power.
		Emu.access().keyPressed(Emu.SELECT);
		Emu.waitFor("power", () -> level.mainSprite.pulsePower >= power);
		Emu.access().keyReleased(Emu.SELECT);
		Emu.waitFor("the throw", () -> !GameState.awaitingShot);
	}

	static void bannerIn() {
		// The banner counts as in once baseX has reached the x that would center frame 1 on the
		// screen.
		Emu.waitFor("the banner", () -> GameState.levelComplete && level.frames != null
				&& GameState.baseX <= MainScreen.centerX - (level.frames[1].getTransformedWidth(0) >> 1));
	}

	/** Main menu: Play, then select on the level select's cursor, which must be on the cell. */
	static void play(int cell) {
		// pressed always returns true, so while Play is not selected the condition presses UP and
		// is false, and the next poll checks again.
		Emu.waitFor("Play", () -> flow.selection == 11 || !pressed(Emu.UP));
		Emu.press(Emu.SELECT);
		Emu.waitState(8);
		Emu.press(Emu.SELECT);
		// Level ids count up from 5133 for cell 0; the assignment inside the condition caches the
		// LevelScreen once it exists.
		Emu.waitFor("level " + cell, () -> Emu.screen.screenState == 1 && (level = Emu.screen.gameController) != null
				&& GameState.levelId == 5133 + cell && (GameState.showingTitle || GameState.introStep == 1));
	}

	static boolean pressed(int key) {
		Emu.press(key);
		return true;
	}

	@Test
	public void a_levelSelectOpensOnlyUnlockedCellsTogglesTheBoxAndGoesBack() throws Exception {
		Emu.press(Emu.SELECT);
		Emu.waitState(8);
		BlinkingIcon grid = flow.levelSelect;
		Emu.press(Emu.RIGHT);
		assertEquals(1, Emu.field(grid, "cursorCol"));
		Emu.press(Emu.SELECT);
		// At the first start only cell 0 is open, so selecting cell 1 leaves the game out of a
		// level.
		assertEquals(0, Emu.screen.screenState);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.UP);
		Emu.press(Emu.RIGHT);
		// LEFT, UP and RIGHT from cell 1 move the cursor onto the box, and selecting the box
		// toggles hideCount.
		assertTrue(grid.cursorOnBox);
		Emu.press(Emu.SELECT);
		assertTrue(grid.hideCount);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
		play(0);
	}

	@Test
	public void b_firstLevelShowsTutorialThenNameThenAims() {
		// Strings 46 to 48 are the three tutorial panels, each closed with SELECT.
		for (int key = 46; key <= 48; key++) {
			shows(key);
			Emu.press(Emu.SELECT);
		}
		Emu.waitFor("the name", () -> GameState.showingTitle && "First Pop".equals(level.label));
		aiming();
	}

	@Test
	public void c_hudCountsDownAndSpentDartsWithTheGoalCompleteTheLevel() {
		Emu.waitFor("HUD: 7 to pop", () -> " = 7".equals(level.label));
		throwUp(34);
		Emu.waitFor("HUD: goal reached", () -> " = 0".equals(level.label));
		// Once the goal is met, the remaining darts are thrown weakly until the level ends; 30
		// percent, a score of 30 and two unlocked levels follow.
		while (!GameState.levelComplete) {
			Emu.waitFor("the next dart", () -> GameState.awaitingShot || GameState.levelComplete);
			if (!GameState.levelComplete)
				throwUp(10);
		}
		assertEquals(30, level.levelInfo.percent);
		assertEquals(30, GameState.score);
		assertEquals(2, GameState.unlockedLevels);
	}

	@Test
	public void d_backOnTheBannerReplays() {
		bannerIn();
		// Back on the banner replays the same level with the score reset.
		Emu.press(Emu.SOFT_LEFT);
		assertFalse(GameState.levelComplete);
		assertEquals(0, GameState.score);
		assertEquals(5133, GameState.levelId);
	}

	@Test
	public void e_perfectShowsTheDialogAndSelectGoesOn() {
		aiming();
		// Only the start column's balloons are left, the others count as popped.
		Enemy[] tiles = new Enemy[level.levelInfo.tileMap.size];
		level.levelInfo.tileMap.copyTo(tiles);
		// Only the listed tile types are cleared, and tilesBroken goes up by one for each so the
		// counts stay in step.
		for (Enemy e : tiles)
			if (e.column != 5 && "1235689a".indexOf(e.type) >= 0) {
				e.alive = false;
				GameState.tilesBroken++;
			}
		throwUp(34);
		// A full clear ends in dialog 1 at 100 percent, and SELECT leads on to level 5134.
		Emu.waitFor("the perfect dialog", () -> GameState.levelComplete && level.dialog != null && level.dialog.index == 1);
		assertEquals(100, level.levelInfo.percent);
		Emu.press(Emu.SELECT);
		Emu.waitFor("the next level", () -> GameState.levelId == 5134 && GameState.showingTitle);
		assertEquals(100, GameState.score);
		// leaving the result saved the unlocked levels: the record store gives them back
		GameState.unlockedLevels = 1;
		// Building a HighScoreScreen reads the record store, which restores unlockedLevels.
		new HighScoreScreen(Emu.screen);
		assertEquals(2, GameState.unlockedLevels);
	}

	@Test
	public void f_dartsSpentShortOfTheGoalRestartTheLevel() {
		for (int i = level.levelInfo.shotLimit; i > 0; i--) {
			// Each dart is aimed between 85 and 179 degrees, so all darts are spent while the goal
			// is still unmet.
			aim(Emu.DOWN, h -> h >= 85 && h < 180);
			Emu.press(Emu.SELECT);
		}
		Emu.waitFor("the game-over banner", () -> GameState.gameOver);
		Emu.waitFor("the restart", () -> !GameState.gameOver && GameState.shotsUsed == 0);
		assertEquals(5134, GameState.levelId);
	}

	@Test
	public void g_menuOnSoftKeyAndPauseSoundHelpQuitWithScoreLeadsToNameEntry() {
		aiming();
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(GameState.inMenu);
		Emu.sleep(500);
		boolean sound = MainScreen.soundEnabled;
		Emu.press(Emu.DOWN);
		Emu.press(Emu.SELECT);
		assertEquals(!sound, MainScreen.soundEnabled);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.SELECT);
		Emu.waitState(11);
		Emu.press(Emu.SOFT_LEFT);
		// Coming back from help returns to the level's menu with item 41, the help item, still
		// selected.
		Emu.waitFor("back from help", () -> Emu.screen.screenState == 1 && GameState.inMenu && flow.selection == 41);
		Emu.press(Emu.UP);
		Emu.press(Emu.UP);
		Emu.press(Emu.SELECT);
		assertFalse(GameState.inMenu);
		// hideNotify and showNotify act as a pause, which reopens the in-game menu at item 39.
		Emu.screen.hideNotify();
		Emu.sleep(300);
		Emu.screen.showNotify();
		Emu.waitFor("the menu on pause", () -> GameState.inMenu && flow.selection == 39);
		Emu.sleep(500);
		// UP from item 39 reaches the item whose two prompts are strings 53 and 38; confirming
		// both opens name entry with the kept score of 100.
		Emu.press(Emu.UP);
		Emu.press(Emu.SELECT);
		shows(53);
		Emu.press(Emu.SOFT_RIGHT);
		shows(38);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(9);
		assertFalse("the quit prompt stays shut", level.quitPromptOpen);
		assertEquals(100, GameState.pendingScore);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
	}

	@Test
	public void h_cheatsThenDemoEndOpensTheUrl() {
		List<String> asked = new ArrayList<>();
		Message.addListener((lv, title, text, t) -> asked.add(text));
		// The same trick as Play, with DOWN, steps to About at item 15.
		Emu.waitFor("About", () -> flow.selection == 15 || !pressed(Emu.DOWN));
		Emu.press(Emu.SELECT);
		Emu.waitState(14);
		for (int c : new int[] { 49, 52, 55, 52, 55, 54, Emu.POUND })
			Emu.press(c);
		assertTrue(GameState.cheatsEnabled);
		Emu.press(Emu.SELECT);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
		play(1);
		aiming();
		// With cheats on, STAR raises the goal by one, POUND lowers it by one, and key 48, the
		// digit 0, skips to level 5135.
		Emu.press(Emu.STAR);
		assertEquals(13, level.levelInfo.goal);
		Emu.press(Emu.POUND);
		assertEquals(12, level.levelInfo.goal);
		Emu.press(48);
		assertEquals(5135, GameState.levelId);
		aiming();
		// Lowering the goal to 1 lets a single throw complete the level.
		while (level.levelInfo.goal > 1)
			Emu.press(Emu.POUND);
		throwUp(20);
		bannerIn();
		Emu.press(Emu.SELECT);
		// Completing the last demo level leads to state 18; the first SOFT_RIGHT shows the
		// full-version URL and the second asks the platform to open it.
		Emu.waitState(18);
		shows(58);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the URL", () -> ((String) Emu.field(flow.messageBar.textLayout, "text")).endsWith("/full-version")
				&& flow.slideX == 0);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the platform request", () -> asked.toString().contains("http://127.0.0.1/full-version"));
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
	}
}
