package unnamed;
import org.junit.Test;
public class SubscriptionScratchNTest {
	@Test
	public void probe() throws Exception {
		String url = System.getProperty("probeUrl");
		java.io.File jad = java.io.File.createTempFile("probe", ".jad");
		java.nio.file.Files.write(jad.toPath(), (new String(java.nio.file.Files.readAllBytes(new java.io.File("bloons.jad").toPath())) + "Subscription-URL: " + url + "\n").getBytes());
		Emu.startJad(jad.getPath());
		for (int i = 0; i < 25; i++) { java.util.List<String> d = SubscriptionValidationTest.drawn(); System.err.println("TST " + d); Emu.sleep(200); }
	}
}
