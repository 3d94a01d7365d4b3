/*
 * Reaches the main menu with sound on, then checks MusicPlayer's private player and slot against
 * MicroEmulator's player registry. waitPlaying requires the slot, a STARTED player and a registry
 * holding only that player. waitSilent requires no player and an empty registry. end closes a
 * player and then reports endOfMedia, the order a real loop end gives, so looping music can be
 * told apart from one-shot sounds.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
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
		Emu.toMenu(Emu.SOFT_RIGHT);
		// The cast to MusicPlayer lets the helpers read its private fields by that class.
		music = (MusicPlayer) Emu.screen.musicPlayer;
	}

	static Player player() throws Exception {
		return (Player) Emu.field(music, MusicPlayer.class, "player");
	}

	static List<?> registered() throws Exception {
		return (List<?>) Emu.field(null, MIDletBridge.class, "players");
	}

	static void waitPlaying(int slot) {
		// Comparing the registry to a list of just this player also proves that no player from an
		// earlier sound was left running.
		Emu.waitFor("slot " + slot + " plays", () -> (Integer) Emu.field(music, MusicPlayer.class, "currentIndex") == slot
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
		byte[][] sounds = (byte[][]) Emu.field(music, MusicPlayer.class, "sounds");
		for (byte[] s : sounds)
			assertEquals(1, MidiSystem.getSequence(new ByteArrayInputStream(s)).getTracks().length);
		assertEquals("audio/midi", ((String[]) Emu.field(music, MusicPlayer.class, "mimeTypes"))[0]);
		Player first = player();
		end(first);
		// Slot 0 loops, so its end creates a new Player that differs from the first.
		Emu.waitFor("the menu music again", () -> player() != first);
		waitPlaying(0);
		MainScreen.playSound(2);
		waitPlaying(2);
		Player over = player();
		end(over);
		Emu.sleep(300);
		// Slot 2 plays once: after its end no new player appears, the closed one stays in the
		// field, and the registry is empty.
		assertSame(over, player());
		assertTrue(registered().isEmpty());
	}

	@Test
	public void menuSoundToggleStopsAndRestartsMusic() throws Exception {
		MainScreen.playSound(0);
		waitPlaying(0);
		// Item 12 is the sound toggle, so selecting it stops the music.
		while (Emu.screen.gameBoard.selection != 12)
			Emu.press(Emu.DOWN);
		Emu.press(Emu.SELECT);
		waitSilent();
		MainScreen.playSound(0);
		Emu.sleep(300);
		// While sound is off, playSound creates no player.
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
