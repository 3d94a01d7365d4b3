package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.BloonsMIDlet;

/** With one language in the JAD: no language list, sound off, then the exit prompt ends the MIDlet. */
public class MenuExitTest {

	@Test
	public void oneLanguageSkipsTheListAndExitEndsTheMidlet() throws Exception {
		Path jad = Files.createTempFile("one-language", ".jad");
		// Each test class has a JVM of its own, so the file goes when this test ends.
		jad.toFile().deleteOnExit();
		// A copy of the project's JAD with one language added to HO-LangList.
		Files.write(jad, (new String(Files.readAllBytes(Paths.get("bloons.jad")), "UTF-8") + "HO-LangList: de-DE\n")
				.getBytes("UTF-8"));
		Emu.startJad(jad.toString());
		GameFlow flow = Emu.screen.gameBoard;
		Emu.waitState(5); // a shown list would wait for a key in state 4
		assertEquals("Ton einschalten?", Emu.screen.getString(1));
		Emu.waitFor("the panel in", () -> flow.slideX == 0);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(6);
		assertFalse(MainScreen.soundEnabled);
		Emu.press(Emu.SELECT);
		Emu.waitState(7);

		// The first exit prompt is turned down with SOFT_LEFT and leads back to the menu; the
		// second is accepted with SOFT_RIGHT.
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(16);
		assertEquals("Spiel beenden?", MenuTest.shownText());
		Emu.waitFor("the panel in", () -> flow.slideX == 0);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(16);
		Emu.waitFor("the panel in", () -> flow.slideX == 0);
		Emu.press(Emu.SOFT_RIGHT);
		// State 19 comes before the MIDlet ends.
		Emu.waitState(19);
		// Once the MIDlet ends MicroEmulator's current MIDlet is no longer the game.
		Emu.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof BloonsMIDlet));
	}
}
