/*
 * Runnable that calls platformRequest on the display's MIDlet with its demoModeUrl, printing the
 * stack trace if no handler is found.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

final class ReloadTask implements Runnable {
	private GameFlow flow;

	ReloadTask(GameFlow flow) {
		this.flow = flow;
	}

	public final void run() {
		try {
			((MIDlet) flow.display.bloonsMidlet).platformRequest(BloonsMIDlet.demoModeUrl);
		} catch (ConnectionNotFoundException connectionnotfoundexception) {
			connectionnotfoundexception.printStackTrace();
		}
	}
}
