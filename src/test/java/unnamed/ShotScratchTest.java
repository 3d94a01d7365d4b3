package unnamed;

import org.junit.Test;

public class ShotScratchTest {
	static Object f(Object o, String n) throws Exception {
		java.lang.reflect.Field fl = UiHelper.class.getDeclaredField(n);
		fl.setAccessible(true);
		return fl.get(o);
	}
	static void dump(String tag) throws Exception {
		LevelScreen l = Emu.screen.gameController;
		UiHelper u = l == null ? null : l.mainSprite;
		System.out.println(tag + " flow=" + Emu.screen.gameBoard.state + " ss=" + Emu.screen.screenState
			+ (u == null ? "" : " heading=" + ((Integer) f(u, "heading") >> 16) + " speed=" + f(u, "speed") + " aiming=" + f(u, "aiming")
			+ " paused=" + u.paused + " zoomMin=" + u.zoomMin + " target=" + f(u, "targetX") + "," + f(u, "targetY")
			+ " wave=" + GameState.waveIndex + " ended=" + GameState.gameEnded + " boss=" + GameState.bossActive
			+ " hud=" + GameState.hudHidden + " shots=" + GameState.timerTicks + "/" + l.levelInfo.width + " frame=" + GameState.frame + " lastKey=" + u.lastKey));
	}
	@Test
	public void explore() throws Exception {
		Emu.start();
		Emu.waitState(4);
		Emu.press(Emu.SELECT);
		Emu.waitState(5);
		Emu.waitFor("shake", () -> Emu.screen.gameBoard.shakeX == 0);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(6);
		Emu.press(Emu.SELECT);
		Emu.waitState(7);
		Emu.press(Emu.SELECT);
		GameState.gameMode = 3;
		Emu.press(Emu.SELECT);
		Emu.waitState(8);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.SELECT);
		Emu.waitFor("level", () -> Emu.screen.screenState == 1 && GameState.screenId == 5134 && !GameState.bossActive);
		dump("start");
		Emu.press(Emu.LEFT); dump("L1");
		Emu.press(Emu.LEFT); dump("L2");
		Emu.hold(Emu.LEFT, 500); dump("Lhold");
		Emu.press(Emu.RIGHT); dump("R1");
		Emu.press(Emu.UP); dump("U1");
		Emu.press(Emu.UP); dump("U2");
		Emu.press(Emu.DOWN); dump("D1");
		Emu.press(48+4); dump("4");
		Emu.press(48+6); dump("6");
		Emu.press(48+2); dump("2");
		Emu.press(48+2); dump("2");
		Emu.press(48+8); dump("8");
		for (int i = 0; i < 6; i++) Emu.press(Emu.RIGHT);
		dump("aimed");
		Emu.screen.gameController.mainSprite.paused = false;
		new Thread(() -> Emu.hold(Emu.SELECT, 1500)).start();
		for (int i = 0; i < 20; i++) { dump("p" + i); Emu.sleep(100); }
		for (int i = 0; i < 60; i++) { dump("f" + i); Emu.sleep(50); }
	}
}
