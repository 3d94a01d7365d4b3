package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Music through the real MIDlet: MusicPlayer's player and slot, and the players MicroEmulator
 * registers (MIDletBridge.players). With no sound device MicroEmulator's MIDI player makes no
 * sequencer and never reports endOfMedia, so the test reports it the way the player does.
 */
public class MusicTest {

	static MusicPlayer music;

	@BeforeClass
	public static void menuWithSoundOn() {
		Emu.start();
		Emu.waitState(4);
		Emu.press(Emu.SELECT);
		Emu.waitState(5);
		Emu.waitFor("the sound prompt", () -> Emu.screen.gameBoard.shakeX == 0);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(6);
		Emu.press(Emu.SELECT);
		Emu.waitState(7);
		music = (MusicPlayer) Emu.screen.task;
	}

	static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Player player() throws Exception {
		return (Player) field(music, MusicPlayer.class, "player");
	}

	static List<?> registered() throws Exception {
		return (List<?>) field(null, MIDletBridge.class, "players");
	}

	static void waitPlaying(int slot) {
		Emu.waitFor("slot " + slot + " plays", () -> (Integer) field(music, MusicPlayer.class, "currentIndex") == slot
				&& player().getState() == Player.STARTED && registered().equals(Arrays.asList(player())));
	}

	static void waitSilent() {
		Emu.waitFor("silence", () -> player() == null && registered().isEmpty());
	}

	/** What MicroEmulator's MIDI player does at the end of its last loop. */
	static void end(Player p) throws Exception {
		p.close();
		music.playerUpdate(p, "endOfMedia", null);
	}

	@Test
	public void menuMusicLoopsAndSoundsPlayOnce() throws Exception {
		MainScreen.playSound(0);
		waitPlaying(0);
		byte[][] sounds = (byte[][]) field(music, MusicPlayer.class, "sounds");
		for (byte[] s : sounds)
			assertEquals(1, MidiSystem.getSequence(new ByteArrayInputStream(s)).getTracks().length);
		assertEquals("audio/midi", ((String[]) field(music, MusicPlayer.class, "mimeTypes"))[0]);
		Player first = player();
		end(first);
		Emu.waitFor("the menu music again", () -> player() != first);
		waitPlaying(0);
		MainScreen.playSound(2);
		waitPlaying(2);
		Player over = player();
		end(over);
		Emu.sleep(300);
		assertSame(over, player());
		assertTrue(registered().isEmpty());
	}

	@Test
	public void menuSoundToggleStopsAndRestartsMusic() throws Exception {
		MainScreen.playSound(0);
		waitPlaying(0);
		while (Emu.screen.gameBoard.selection != 12)
			Emu.press(Emu.DOWN);
		Emu.press(Emu.SELECT);
		waitSilent();
		MainScreen.playSound(0);
		Emu.sleep(300);
		assertNull(player());
		Emu.press(Emu.SELECT);
		waitPlaying(0);
	}

	@Test
	public void pauseStopsAndResumeRestartsMusic() throws Exception {
		MainScreen.playSound(0);
		waitPlaying(0);
		MIDletBridge.getMIDletAccess().pauseApp();
		waitSilent();
		MIDletBridge.getMIDletAccess().startApp();
		waitPlaying(0);
	}
}
