package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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
 * With Subscription-URL in the JAD the MIDlet asks the stand-in server (it refuses, with
 * Content-Length here) before any game screen: "Validating subscription" with growing dots, then
 * "Invalid subscription"; '#' ends the MIDlet.
 */
public class SubscriptionValidationTest {

	static Process server;
	/**
	 * Shared with the other subscription tests and never cleared, so it holds the output of every
	 * start in this JVM.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	static int freePort() throws Exception {
		// Port 0 picks a free port. The socket closes on return, so the port is free only until
		// something else binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the stand-in server as the README does; gives its URL. */
	static String serve() throws Exception {
		int port = freePort();
		// Runs the source file with this JDK's java launcher. Each call replaces server, so
		// stopServer stops only the last one.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/subscription/RefusingServer.java", "" + port).inheritIO().start();
		// The server counts as ready once a connection to it succeeds.
		Emu.waitFor("the stand-in server", () -> { new Socket("127.0.0.1", port).close(); return true; });
		return "http://127.0.0.1:" + port;
	}

	/** Starts the MIDlet with a JAD whose Subscription-URL is url. */
	static void startAgainst(String url) throws Exception {
		File jad = File.createTempFile("subscription", ".jad");
		jad.deleteOnExit();
		// The JAD keys are appended to bloons.jad as it stands, so that file must end with a
		// newline.
		Files.write(jad.toPath(), (new String(Files.readAllBytes(new File("bloons.jad").toPath()))
				+ "Subscription-URL: " + url + "\nMserver-SKU-Id: 1\nMserver-Carrier-Id: 2\n"
				+ "HOM_arSource: s\nHOM_arPrefix: p\nCarrierDeviceId: 3\nMserver-User-Id: 4\n").getBytes());
		System.setOut(new PrintStream(out, true)); // MainScreen.onData prints the status and body it got
		Emu.startJad(jad.getPath());
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.destroy();
	}

	/** The texts MainScreen.render draws. */
	static List<String> drawn() {
		List<String> texts = new ArrayList<>();
		// Records only the strings; colours, fonts and fills are dropped.
		Emu.screen.render(new Graphics() {
			public Font getFont() { return Font.getDefaultFont(); }
			public void setFont(Font f) { }
			public void setColor(int c) { }
			public void fillRect(int x, int y, int w, int h) { }
			public void drawString(String s, int x, int y, int a) { texts.add(s); }
		});
		return texts;
	}

	/** Waits for "Invalid subscription"; gives every text drawn until then. */
	static List<String> waitRefused() {
		List<String> seen = new ArrayList<>();
		// Keeps the text of every frame, so short-lived frames such as the one-dot frame stay
		// available for the assertion below.
		Emu.waitFor("the refusal", () -> {
			List<String> texts = drawn();
			seen.addAll(texts);
			return texts.contains("Invalid subscription");
		});
		return seen;
	}

	@Test
	public void refusalShowsInvalidAndPoundEndsTheMidlet() throws Exception {
		startAgainst(serve() + "/");
		List<String> seen = waitRefused();
		// Seeing both one and three dots shows that the dots grew while the reply was pending.
		assertTrue(seen.toString(), seen.contains("Validating subscription .") && seen.contains("Validating subscription ..."));
		assertTrue(out.toString(), out.toString().contains("complete 200,X"));
		assertEquals("no game screen ran", 0, Emu.screen.gameBoard.state);
		Emu.press(Emu.POUND);
		// The MIDlet counts as ended once the current MIDlet is no longer a BloonsMIDlet.
		Emu.waitFor("the MIDlet ends", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof game.BloonsMIDlet));
	}
}
