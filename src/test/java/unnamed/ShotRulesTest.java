/*
 * Tests the shot maths on the classes alone, without starting the MIDlet. One test checks where
 * two segments cross, and the others check UiHelper's bounce, power pulse and arc, reading and
 * setting its private fields through ShotTest's helpers.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules under the shots, on the classes alone. */
public class ShotRulesTest {
	/**
	 * Returns the crossing of the path AB with the face CD; the asserts below show that a miss
	 * comes back as -1 coordinates.
	 */
	static Point cross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
		SegmentIntersector path = new SegmentIntersector(), face = new SegmentIntersector();
		path.setSegment(new Point(ax, ay), new Point(bx, by));
		face.setSegment(new Point(cx, cy), new Point(dx, dy));
		return SegmentIntersector.intersect(path, face);
	}

	@Test
	public void segmentsMeetWhereTheyCross() {
		// The path rises 10 over 20, so at x 14 it is at 5 + 14 / 2 = 12.
		Point p = cross(0, 5, 20, 15, 14, 0, 14, 19);
		assertEquals(14, p.x);
		assertEquals(12, p.y);
		p = cross(20, 15, 0, 5, 14, 0, 14, 19); // the same path flown the other way
		assertEquals(14, p.x);
		assertEquals(12, p.y);
		p = cross(0, 5, 10, 5, 14, 0, 14, 19); // stops short of the face
		assertEquals(-1, p.x);
		p = cross(0, 5, 20, 5, 0, 8, 20, 8); // parallel
		assertEquals(-1, p.y);
	}

	static Object call(UiHelper u, String name) throws Exception {
		Method m = UiHelper.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(u);
	}

	@Test
	public void bounceMirrorsTheHeadingAndKeepsSixSevenths() throws Exception {
		UiHelper u = new UiHelper(null, 0, 0);
		ShotTest.set(u, "heading", 45 << 16);
		ShotTest.set(u, "speed", 35 << 16);
		ShotTest.set(u, "hitSide", 1); // a left face
		// Off a left face 45 degrees becomes 360 - 45 = 315, and the speed drops by a seventh, 35
		// * 6 / 7 = 30.
		call(u, "mirrorAngle");
		assertEquals(315 << 16, ShotTest.get(u, "heading"));
		assertEquals(30, (Integer) ShotTest.get(u, "speed") / 65536.0, 0.01);
		ShotTest.set(u, "heading", 135 << 16);
		ShotTest.set(u, "hitSide", 3); // a top face
		// Off a top face 135 degrees becomes 180 - 135 = 45, and the speed drops by another
		// seventh to about 25.71.
		call(u, "mirrorAngle");
		assertEquals(45 << 16, ShotTest.get(u, "heading"));
		assertEquals(30 * 6 / 7.0, (Integer) ShotTest.get(u, "speed") / 65536.0, 0.01);
	}

	@Test
	public void powerPulsesFromOneToThirtyFiveAndBack() throws Exception {
		UiHelper u = new UiHelper(null, 0, 0);
		String seen = "";
		// In 102 calls the power reaches 35, falls to 1 and reaches 35 again, and touches each end
		// only once per visit.
		for (int i = 0; i < 102; i++) {
			call(u, "pulseScale");
			if (u.pulsePower == 1 || u.pulsePower == 35)
				seen += u.pulsePower + " ";
		}
		assertEquals("35 1 35 ", seen);
	}

	@Test
	public void arcLandsWhereItIsAimed() throws Exception {
		UiHelper u = new UiHelper(null, 0, 0);
		ShotTest.set(u, "targetX", 85);
		ShotTest.set(u, "targetY", -70);
		u.pulsePower = 35;
		GameState.ballX = 80;
		GameState.ballY = 160;
		Camera c = null;
		// Steps flyArc up to 100 times until the simulated flight lands; at full power the landing
		// must be within 3 pixels of the ball's position.
		for (int i = 0; i < 100 && (c == null || !c.landed); i++) {
			call(u, "flyArc");
			c = (Camera) ShotTest.get(u, "simulation");
		}
		assertTrue(c.landed);
		assertEquals(80, c.screenPos.x, 3);
		assertEquals(160, c.screenPos.y, 3);
	}
}
