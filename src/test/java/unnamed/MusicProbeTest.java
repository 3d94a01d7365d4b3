package unnamed;

import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MusicProbeTest {
	static Object get(Object o, Class<?> c, String n) throws Exception {
		Field f = c.getDeclaredField(n);
		f.setAccessible(true);
		return f.get(o);
	}
	static void show(String w) throws Exception {
		MusicPlayer mp = (MusicPlayer) Emu.screen.task;
		Object p = get(mp, MusicPlayer.class, "player");
		System.out.println("PROBE " + w + " player=" + p + " state=" + (p == null ? -1 : ((javax.microedition.media.Player) p).getState())
				+ " cur=" + get(mp, MusicPlayer.class, "currentIndex") + " players=" + get(null, MIDletBridge.class, "players")
				+ " en=" + MainScreen.soundEnabled + " gs=" + Emu.screen.gameBoard.state + " sel=" + Emu.screen.gameBoard.selection);
	}

	@Test
	public void probe() throws Exception {
		Emu.start();
		Emu.waitState(4);
		Emu.press(Emu.SELECT);
		Emu.waitState(5);
		Emu.waitFor("panel", () -> Emu.screen.gameBoard.shakeX == 0);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(6);
		Emu.sleep(1000);
		show("title");
		Emu.press(Emu.SELECT);
		Emu.waitState(7);
		Emu.sleep(1000);
		show("menu");
		Emu.press(Emu.DOWN);
		Emu.sleep(500);
		show("down");
		Emu.press(Emu.SELECT);
		Emu.sleep(500);
		show("toggled");
		Emu.press(Emu.SELECT);
		Emu.sleep(500);
		show("toggled2");
		MIDletBridge.getMIDletAccess().pauseApp();
		Emu.sleep(500);
		show("paused");
		MIDletBridge.getMIDletAccess().startApp();
		Emu.sleep(1000);
		show("resumed");
		Emu.press(Emu.UP);
		Emu.press(Emu.SELECT);
		Emu.sleep(3000);
		show("play");
		Emu.press(Emu.SELECT);
		Emu.sleep(3000);
		show("play2");
		System.out.println("PROBE screenState=" + Emu.screen.screenState);
	}
}
