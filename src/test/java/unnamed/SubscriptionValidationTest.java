package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * With Subscription-URL in the JAD the MIDlet asks the stand-in server (which refuses) before any
 * game screen: "Validating subscription" with growing dots, then "Invalid subscription"; '#' ends it.
 */
public class SubscriptionValidationTest {

	static Process server;

	/** Starts the stand-in server as the README does and the MIDlet with a JAD pointing at path on it. */
	static MainScreen startAgainst(String path) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/subscription/RefusingServer.java", "" + port).inheritIO().start();
		Emu.waitFor("the stand-in server", () -> { new Socket("127.0.0.1", port).close(); return true; });
		File jad = File.createTempFile("subscription", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), (new String(Files.readAllBytes(new File("bloons.jad").toPath()))
				+ "Subscription-URL: http://127.0.0.1:" + port + path + "\nMserver-SKU-Id: 1\nMserver-Carrier-Id: 2\n"
				+ "HOM_arSource: s\nHOM_arPrefix: p\nCarrierDeviceId: 3\nMserver-User-Id: 4\n").getBytes());
		return Emu.startJad(jad.getPath());
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/** The texts MainScreen.render draws. */
	static List<String> drawn() {
		List<String> texts = new ArrayList<>();
		Emu.screen.render(new Graphics() {
			public Font getFont() { return Font.getDefaultFont(); }
			public void setFont(Font f) { }
			public void setColor(int c) { }
			public void fillRect(int x, int y, int w, int h) { }
			public void drawString(String s, int x, int y, int a) { texts.add(s); }
		});
		return texts;
	}

	@Test
	public void refusalShowsInvalidAndPoundEndsTheMidlet() throws Exception {
		startAgainst("/");
		List<String> seen = new ArrayList<>();
		Emu.waitFor("the refusal", () -> {
			List<String> texts = drawn();
			seen.addAll(texts);
			return texts.contains("Invalid subscription");
		});
		assertTrue(seen.toString(), seen.contains("Validating subscription .") && seen.contains("Validating subscription ..."));
		assertEquals("no game screen ran", 0, Emu.screen.gameBoard.state);
		Emu.press(Emu.POUND);
		Emu.waitFor("the MIDlet ends", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof game.BloonsMIDlet));
	}
}
