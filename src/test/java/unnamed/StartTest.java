package unnamed;

import org.junit.Test;

/** The real MIDlet starts headless in MicroEmulator and, past the loading and logo screens, shows the language list. */
public class StartTest {

	@Test
	public void startReachesLanguageList() {
		Emu.start();
		// There is no assertion: reaching state 4 in Emu.waitState is the whole test.
		Emu.waitState(4);
	}
}
