package unnamed;

import org.junit.Test;

/** With nothing listening at Subscription-URL the check fails closed: "Invalid subscription". */
public class SubscriptionNoConnectionTest {

	@Test
	public void noConnectionIsARefusal() throws Exception {
		// freePort closes its socket before returning, so nothing is expected to listen on that
		// port.
		SubscriptionValidationTest.startAgainst("http://127.0.0.1:" + SubscriptionValidationTest.freePort() + "/");
		SubscriptionValidationTest.waitRefused();
	}
}
