package unnamed;

import org.junit.AfterClass;
import org.junit.Test;

/** A refusal sent without Content-Length (chunked) is read to its end, through ChunkReader. */
public class SubscriptionChunkedTest {

	@AfterClass
	public static void stopServer() {
		// serve() keeps its process in that shared field, so this stops the server started below.
		SubscriptionValidationTest.stopServer();
	}

	@Test
	public void chunkedReplyIsRead() throws Exception {
		SubscriptionValidationTest.startAgainst(SubscriptionValidationTest.serve() + "/chunked");
		Emu.waitFor("the chunked reply read", () -> SubscriptionValidationTest.out.toString().contains("complete 200,X"));
	}
}
