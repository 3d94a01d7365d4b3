/*
 * Drives the real MIDlet through its menu screens in MicroEmulator, with every test sharing the
 * one GameFlow kept in flow, so each test starts from the screen the previous one left. The
 * helpers find what a test checks. open presses DOWN until the wanted item is selected, then waits
 * for GameFlow's state. shownText reads the message bar's text by reflection. pixel reads the
 * frame MicroEmulator last painted. The asserts compare these, together with string keys and
 * static flags, against the French strings and the JAD's values.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.device.j2se.J2SEMutableImage;

import game.BloonsMIDlet;

/**
 * The menu screens from the real start. The tests run in name order: the first picks French and
 * reaches the main menu; each later one starts and ends there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Static and set once in start, so every later test reads the same GameFlow the MIDlet built.
	 */
	static GameFlow flow;

	@BeforeClass
	public static void start() {
		Emu.start();
		// State 4 is the language list, which waits for a key, so the first test can still choose
		// a language.
		Emu.waitState(4);
		flow = Emu.screen.gameBoard;
	}

	/** The screen's pixel (RGB) as MicroEmulator last painted it. */
	static int pixel(int x, int y) throws Exception {
		// Common keeps the emulator context in a private field, so reflection is the only way to
		// reach the display image; the 0xffffff mask drops the alpha byte, so 0 means pure black.
		Field f = Common.class.getDeclaredField("emulatorContext");
		f.setAccessible(true);
		EmulatorContext c = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
		return ((BufferedImage) ((J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
	}

	/** Steps the main menu with down until the item is selected, then selects it. */
	static void open(int item, int state) {
		// Only one DOWN is pressed per poll, and the selection is checked again afterwards, so the
		// press cannot overshoot; an item that is never reached ends in waitFor's timeout rather
		// than an endless loop.
		Emu.waitFor("menu item " + item, () -> {
			if (flow.selection != item)
				Emu.press(Emu.DOWN);
			return flow.selection == item;
		});
		Emu.press(Emu.SELECT);
		Emu.waitState(state);
	}

	static String shownText() throws Exception {
		// The message bar keeps its whole text with line breaks as newlines, which the help and
		// about tests rely on.
		return (String) Emu.field(Emu.screen.gameBoard.messageBar.textLayout, "text");
	}

	static void keys(int... codes) {
		for (int c : codes)
			Emu.press(c);
	}

	@Test
	public void a_languageListLoadsTheChosenLanguage() {
		// One DOWN moves from the first language to the second, which the asserts show is French.
		Emu.press(Emu.DOWN);
		Emu.press(Emu.SELECT);
		Emu.waitState(5);
		assertEquals("fr-FR", BloonsMIDlet.forcedLocale);
		assertEquals("Activer le son ?", Emu.screen.getString(1));
		// The more-games URL is built per language and ends in the chosen locale.
		assertEquals("http://127.0.0.1/more-games/fr-FR", BloonsMIDlet.moreGamesUrl);
	}

	@Test
	public void b_soundPromptShowsTextTurnsSoundOnAndTitleLeadsToMenu() throws Exception {
		Emu.waitFor("the panel in", () -> flow.slideX == 0);
		Emu.waitFor("the prompt's text, black on the white panel", () -> {
			// Counts pure black pixels in a 136 by 25 box where the prompt is drawn; more than 20
			// means its text is on the panel.
			int dark = 0;
			for (int x = 20; x < 156; x++)
				for (int y = 90; y < 115; y++)
					dark += pixel(x, y) == 0 ? 1 : 0;
			return dark > 20;
		});
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(6);
		assertTrue(MainScreen.soundEnabled);
		Emu.press(Emu.SELECT);
		Emu.waitState(7);
		// Item 11, the first menu item, is selected when the title gives way to the menu.
		assertEquals(11, flow.selection);
	}

	@Test
	public void c_mainMenuTogglesSoundOpensPlayAndHighScores() {
		// Item 12 toggles sound and leaves the menu in state 7, so the sound turned on by the
		// previous test goes off.
		open(12, 7);
		assertFalse(MainScreen.soundEnabled);
		open(13, 10);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
		open(11, 8); // down wraps from 16, the more-games item, to 11
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
	}

	@Test
	public void d_helpShowsWrappedTextScrollsAndGoesBack() throws Exception {
		open(14, 11);
		// The wrapped help starts with its French heading and then the first word of its text.
		assertTrue(shownText().startsWith("COMMENT JOUER\nÉclatez"));
		assertTrue(flow.messageBar.textLayout.getLineCount() > 10);
		Emu.press(Emu.DOWN);
		// A negative scroll offset after one DOWN shows the text has moved up.
		assertTrue((Integer) Emu.field(flow.messageBar, "scrollOffset") < 0);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
		assertEquals(14, flow.selection);
	}

	@Test
	public void e_aboutShowsJadValuesAndCheatCodesToggle() throws Exception {
		open(15, 14);
		assertEquals("Dart Pop version 1.0.0<br>par Northwind Studio<br><br>Éclatez les ballons avec vos dards !",
				shownText().replace("\n", "<br>"));
		// The MIDP key codes 49 to 57 are the digits 1 to 9, so this enters 1 4 7 4 7 6 and then
		// '#'.
		keys(49, 52, 55, 52, 55, 54, Emu.POUND);
		assertTrue(GameState.cheatsEnabled);
		assertEquals(Emu.screen.getString(66), Emu.field(flow, "cheatMessage"));
		Emu.press(Emu.SELECT);
		assertEquals(false, Emu.field(flow, "cheatShowing"));
		Emu.sleep(1200);
		// The same code starting with 3 instead of 1 turns cheats off again, and string 62
		// replaces string 66.
		keys(51, 52, 55, 52, 55, 54, Emu.POUND);
		assertFalse(GameState.cheatsEnabled);
		assertEquals(Emu.screen.getString(62), Emu.field(flow, "cheatMessage"));
		Emu.press(Emu.SELECT);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
	}

	@Test
	public void f_moreGamesAsksThePlatformToOpenTheUrl() throws Exception {
		List<String> asked = new ArrayList<>();
		// MicroEmulator reports a platform request as a message, so collecting every message's
		// text shows which URL was asked for.
		Message.addListener((level, title, text, t) -> asked.add(text));
		open(16, 12);
		assertTrue(shownText().endsWith("more-games/fr-FR"));
		Emu.waitFor("the panel in", () -> flow.slideX == 0);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the platform request", () -> asked.toString().contains("http://127.0.0.1/more-games/fr-FR"));
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(7);
	}

	@Test
	public void g_demoBannerBlinksOverTheMenu() throws Exception {
		assertEquals(7, flow.state);
		Emu.waitFor("the banner box", () -> pixel(1, 1) == 0x61737F);
		Emu.waitFor("the border red", () -> pixel(0, 4) == 0xff0000);
		Emu.waitFor("the border black", () -> pixel(0, 4) == 0);
	}
}
