/*
 * Drives shots through the running MIDlet under Emu: the class setup walks the menus into a level,
 * and before each test the ball must be aiming again. grid() swaps a freshly parsed Stats into the
 * live controller, and shoot() sets the heading, then holds and releases select at a chosen pulse
 * power. Flight polls the shared GameState and the ball's private fields every millisecond until
 * the next aim. All tests share one level and the static GameState, so leftovers from one shot can
 * reach the next.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shot jobs through the real MIDlet, on level 5134 reached from the start. Each test lays its
 * own tiles (LevelParser's format) into the live level; a shut-in '1' in the corner keeps the
 * level from completing.
 */
public class ShotTest {
	/**
	 * Rows are twelve characters, one per column; START and SHUT are laid as the last two rows by
	 * most grids.
	 */
	static final String E = "000000000000", START = "0000040000k1", SHUT = "0000000000kk";

	@BeforeClass
	public static void toLevel() {
		Emu.toMenu(Emu.SOFT_LEFT);
		GameState.unlockedLevels = 2; // the level select's cursor starts on the last open level, 5134
		Emu.press(Emu.SELECT);
		// Waits for this state before the second select, so that press lands on the screen it is
		// meant for.
		Emu.waitState(8);
		Emu.press(Emu.SELECT);
		// Only the controller and the title are awaited here; the per-test setup waits for the
		// title to go.
		Emu.waitFor("the level's intro", () -> Emu.screen.gameController != null && GameState.showingTitle);
	}

	@Before
	public void aiming() {
		// Precondition for every test: the ball is aiming, a shot is awaited and no title covers
		// the level.
		Emu.waitFor("aiming", () -> (Boolean) get(ball(), "aiming") && GameState.awaitingShot && !GameState.showingTitle);
		// Clears extras armed by an earlier test's tiles, so they cannot change this test's shot.
		GameState.multiBallArmed = GameState.arcArmed = false;
	}

	static UiHelper ball() {
		return Emu.screen.gameController.mainSprite;
	}

	/**
	 * Reflective failures are rethrown unchecked so this can run inside waitFor lambdas.
	 */
	static Object get(Object o, String name) {
		try {
			Field f = UiHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Heading and speed read through here are fixed point, whole units shifted left 16 (85 degrees
	 * is 85 << 16).
	 */
	static int num(String name) {
		return (Integer) get(ball(), name);
	}

	static void set(Object o, String name, Object v) throws Exception {
		Field f = UiHelper.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	/** Rows top to bottom, as in tools/make_resources.py. */
	static Stats grid(String... rows) throws Exception {
		// The map is built column by column: index x * 9 + y. So rows[8].charAt(0) lands at index
		// 8 and rows[0].charAt(1) at index 9. Needs nine rows of at least twelve characters.
		String map = "";
		for (int x = 0; x < 12; x++)
			for (int y = 0; y < 9; y++)
				map += rows[y].charAt(x);
		Stats s = new Stats();
		Method m = LevelParser.class.getDeclaredMethod("parseLevelString", String.class, Stats.class);
		m.setAccessible(true);
		// darts=50 becomes the shot limit; tileKinds expects 53 after three extra-shot tiles.
		m.invoke(null, "level=0&name=T&darts=50&goal=99&map=" + map, s);
		// Replaces the live level's tiles, so the next shot flies against this grid.
		return Emu.screen.gameController.levelInfo = s;
	}

	/**
	 * Walks every bucket chain for the key (column << 8) + row, e.g. (5, 3) is 1283. Returns null
	 * when no tile is there, and callers dereference it directly.
	 */
	static Enemy tile(int column, int row) {
		for (ListNode n : Emu.screen.gameController.levelInfo.tileMap.buckets)
			for (; n != null; n = n.next)
				if (n.key == (column << 8) + row)
					return (Enemy) n.payload;
		return null;
	}

	/** Aims (heading in degrees; 0 flies straight up), holds select until the pulse reaches power, releases. */
	static void shoot(int degrees, int power) throws Exception {
		set(ball(), "heading", degrees == 0 ? 4 : degrees << 16);
		// Released as soon as the pulse is seen at or above power, so the fired power can exceed
		// it a little.
		Emu.access().keyPressed(Emu.SELECT);
		Emu.waitFor("power " + power, () -> ball().pulsePower >= power);
		Emu.access().keyReleased(Emu.SELECT);
		Emu.waitFor("the shot", () -> !GameState.awaitingShot);
	}

	/** Watches a shot until the next aim. */
	static class Flight {
		/**
		 * minX/maxX bound targetX while flying; restY is the first targetY once aiming resumes;
		 * the counters keep their highest values.
		 */
		int minX = 999, maxX = -999, restY = -1, sparks, bombs, sides;
		boolean shake, arc, landed;

		Flight() {
			// A shot that has not returned to aiming within 20 seconds fails the test.
			long end = System.currentTimeMillis() + 20000;
			while (!GameState.awaitingShot) {
				assertTrue("the shot ends", System.currentTimeMillis() < end);
				boolean aiming = (Boolean) get(ball(), "aiming");
				if (!aiming) {
					minX = Math.min(minX, num("targetX"));
					maxX = Math.max(maxX, num("targetX"));
				} else if (restY < 0)
					restY = num("targetY");
				sparks = Math.max(sparks, GameState.sparks.size());
				bombs = Math.max(bombs, GameState.bombs.size());
				shake |= GameState.shaking;
				arc |= (Boolean) get(ball(), "arcFlight");
				UiHelper left = Emu.screen.gameController.leftSprite, right = Emu.screen.gameController.rightSprite;
				// Side-ball spread is sampled only while multiball is in play and both side balls
				// are flying.
				if (GameState.multiBallInPlay && left != null && !(Boolean) get(left, "aiming") && !(Boolean) get(right, "aiming"))
					sides = Math.max(sides, Math.abs((Integer) get(left, "targetX") - (Integer) get(right, "targetX")));
				Emu.sleep(1);
			}
			// Read after the loop; a missing simulation counts as not landed.
			Camera c = (Camera) get(ball(), "simulation");
			landed = c != null && c.landed;
		}
	}

	@Test
	public void aimTurnsInFiveDegreeStepsAndTheArrowFollows() throws Exception {
		set(ball(), "heading", 90 << 16);
		// Pairs of key code and expected heading; 48 + n is the digit key n. From 90: '8' gives
		// 95, '2' gives 90 then 85, UP gives 80, DOWN gives 85.
		int[][] steps = { { 48 + 8, 95 }, { 48 + 2, 90 }, { 48 + 2, 85 }, { Emu.UP, 80 }, { Emu.DOWN, 85 } };
		for (int[] s : steps) {
			Emu.press(s[0]);
			assertEquals(s[1] << 16, num("heading"));
		}
		// Waiting for the redrawn arrow makes the frameX1 sample below belong to 85 degrees.
		Emu.waitFor("the dart frame for 85 degrees", () -> GameState.ballFrame == 17 && GameState.ballTransform == 0);
		int corner = num("frameX1");
		Emu.hold(Emu.LEFT, 600); // held keys repeat, at most one step per 60 ms
		int turned = 85 - (num("heading") >> 16);
		// 600 ms at one step per 60 ms allows about ten or eleven steps; the bounds accept 10 to
		// 55 in whole steps.
		assertTrue(turned + " degrees", turned >= 10 && turned <= 55 && turned % 5 == 0);
		assertNotEquals(corner, num("frameX1"));
		// '6' and RIGHT must both turn back toward 85.
		Emu.press(48 + 6);
		Emu.press(Emu.RIGHT);
		assertTrue(85 - (num("heading") >> 16) < turned);
	}

	@Test
	public void heldSelectPulsesAndReleaseFiresThatPower() throws Exception {
		grid(E, E, E, E, E, E, E, SHUT, START);
		int shots = GameState.shotsUsed;
		set(ball(), "heading", 4);
		Emu.access().keyPressed(Emu.SELECT);
		long end = System.currentTimeMillis() + 5000;
		int top = 0;
		// Loops until the pulse has reached at least 33 and then fallen under 20, so release
		// happens on the way down.
		while (top < 33 || ball().pulsePower >= 20) { // up to 35, then back down
			top = Math.max(top, ball().pulsePower);
			assertTrue(top <= 35 && System.currentTimeMillis() < end);
			Emu.sleep(1);
		}
		Emu.access().keyReleased(Emu.SELECT);
		int power = ball().pulsePower;
		Emu.waitFor("the shot", () -> !GameState.awaitingShot);
		assertEquals(shots + 1, GameState.shotsUsed);
		// The pulse can move between release and launch, hence the tolerance of 4.
		assertTrue(power + " vs " + ball().pulsePower, Math.abs(ball().pulsePower - power) <= 4);
		assertTrue(Math.abs((num("speed") >> 16) - ball().pulsePower) <= 3);
		// Waiting the shot out leaves the ball aiming for the next test.
		new Flight();
	}

	@Test
	public void flightDriftsDownBouncesOffWallsRestsAndEnds() throws Exception {
		// One wall column, column 8, in every row.
		String wall = "00000000l000";
		grid(wall, wall, wall, wall, wall, wall, wall, "00000000l0kk", "00000400l0k1");
		shoot(80, 20);
		Flight f = new Flight();
		assertTrue("stopped by the wall's face at 116: " + f.maxX, f.maxX <= 116);
		assertTrue("left the screen on the left: " + f.minX, f.minX < 20);
		String side = "000l0000000l";
		grid(side, side, side, side, side, side, "000ll00lllll", SHUT, START);
		shoot(10, 15); // up: only the drift brings it down
		f = new Flight();
		assertTrue("rests on the row 6 tops (y 124): " + f.restY, f.restY > 110 && f.restY <= 124);
	}

	@Test
	public void tileKinds() throws Exception {
		// Column 5 stacks tiles in rows 1 to 7 above the starting row.
		Stats level = grid(E, "000001000000", "00000k000000", "00000a000000", "000009000000", "000008000000",
				"000003000000", "0000010000kk", START);
		shoot(0, 33);
		Flight f = new Flight();
		for (int row = 3; row <= 7; row++)
			assertFalse(tile(5, row).type + " breaks", tile(5, row).alive);
		assertTrue("'k' stops the ball", tile(5, 2).alive && tile(5, 1).alive);
		// 50 darts from grid plus three.
		assertEquals("'3', '8', '9': one more shot each", 53, level.shotLimit);
		assertTrue(GameState.multiBallArmed && GameState.arcArmed && f.bombs > 0);
		GameState.multiBallArmed = GameState.arcArmed = false;
		// The '2' in row 7 sits between two '1's, and the '5' is in row 4 with tiles two cells
		// off.
		grid("000001000000", E, "000100000000", E, "000005000000", E, "000000010000", "0000121000kk", START);
		shoot(0, 33);
		f = new Flight();
		assertEquals(8, f.sparks);
		assertTrue("sparks break the neighbours", !tile(4, 7).alive && !tile(6, 7).alive);
		assertTrue("the blast breaks its 5x5 block and shakes", f.shake && !tile(3, 2).alive && !tile(7, 6).alive);
		assertTrue(tile(5, 0).alive);
		// Lays a '6' with neighbours for the walling check, a 'j' in column 5 and a '1' at the
		// top.
		grid("000001000000", E, E, "00000j000000", E, "000010000000", "000006100000", SHUT, START);
		shoot(0, 33);
		new Flight();
		assertTrue("'6' walls its neighbours", tile(4, 5).walled && tile(6, 6).walled && !tile(5, 6).alive);
		assertTrue("'j' stops the ball and breaks", !tile(5, 3).alive && tile(5, 0).alive);
	}

	@Test
	public void probesReachEveryCellOfTheirBlock() throws Exception {
		grid(E, E, "000001000000", E, "000000100000", E, E, SHUT, START);
		Enemy high = tile(5, 2), corner = tile(6, 4);
		// A separate UiHelper, so probing and stepping never touch the live ball.
		UiHelper probe = new UiHelper(Emu.screen, 0, 0);
		Method around = UiHelper.class.getDeclaredMethod("collectCellsAhead", int.class, int.class, int.class, int.class);
		around.setAccessible(true);
		// from cell (5, 5) up and to the right, a size 3 probe reaches three rows up
		Object[] cells = (Object[]) around.invoke(probe, high.x + 1, high.y + 3 * 19 + 1, 3, 45 << 16);
		assertTrue(Arrays.asList(cells).contains(high));
		// a slow ball (size 1) from cell (5, 5) that crosses into the diagonal cell (6, 4) hits it
		int broken = GameState.tilesBroken;
		set(probe, "aiming", false);
		set(probe, "heading", 45 << 16);
		set(probe, "speed", 5 << 16);
		set(probe, "targetX", corner.x - 2);
		set(probe, "targetY", corner.y + 19);
		// One update moves the probe a single step from just below and left of the corner tile.
		probe.update();
		assertEquals(broken + 1, GameState.tilesBroken);
	}

	@Test
	public void nineArmsThreeBallsAndEightTheArcThatLands() throws Exception {
		// A '9' above an '8' in column 5, both hit by one straight shot.
		grid(E, E, E, E, E, E, "000009000000", "0000080000kk", START);
		shoot(0, 33);
		new Flight();
		assertTrue(GameState.multiBallArmed && GameState.arcArmed && Emu.screen.gameController.leftSprite != null);
		grid(E, E, E, E, E, E, E, SHUT, START);
		// Fired at 330 degrees, sending the three balls off at an angle.
		shoot(330, 25);
		Flight f = new Flight();
		assertTrue("the side balls fly apart: " + f.sides, f.sides > 40);
		assertTrue(f.arc && f.landed);
	}
}
