/*
 * Plays the first level with sound on and follows which MusicPlayer slot sounds. The level starts
 * in silence, and slot 4 plays once the three intro messages are passed. Opening the in-game menu
 * silences it, turning sound off and on again starts slot 3, and a pause with resume brings the
 * game back inside the menu with no player.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Sound in a level: the shot sound, the in-game menu's toggle, and a pause that opens that menu. */
public class MusicLevelTest {

	@Test
	public void shotInGameToggleAndPause() throws Exception {
		MusicTest.menuWithSoundOn();
		Emu.press(Emu.SELECT);
		Emu.press(Emu.SELECT);
		Emu.waitFor("the level", () -> Emu.screen.screenState == 1);
		MusicTest.waitSilent();
		Emu.sleep(1500);
		for (int i = 1; i <= 3; i++) {
			int wave = i;
			Emu.waitFor("message " + i, () -> GameState.introStep == wave && Emu.screen.gameBoard.slideX == 0);
			Emu.press(Emu.SELECT);
		}
		MusicTest.waitPlaying(4);
		Emu.sleep(3000);
		Emu.press(Emu.SOFT_RIGHT);
		// The menu counts as open only once its slide reaches two thirds of twice the screen
		// width, so the key presses that follow reach its items.
		Emu.waitFor("the in-game menu", () -> GameState.inMenu
				&& Emu.screen.gameController.slideProgress >= (MainScreen.screenWidth << 1) / 3);
		MusicTest.waitSilent();
		Emu.press(Emu.DOWN);
		Emu.press(Emu.SELECT);
		assertFalse(MainScreen.soundEnabled);
		Emu.press(Emu.SELECT);
		MusicTest.waitPlaying(3);
		Emu.press(Emu.UP);
		Emu.press(Emu.SELECT);
		Emu.waitFor("play again", () -> !GameState.inMenu);
		MIDletBridge.getMIDletAccess().pauseApp();
		MusicTest.waitSilent();
		MIDletBridge.getMIDletAccess().startApp();
		Emu.sleep(500);
		assertTrue(GameState.inMenu);
		assertNull(MusicTest.player());
	}
}
