/*
 * Asks the platform, through the MIDlet held by the given GameFlow, to open the more-games URL,
 * printing the stack trace when the request fails.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.io.ConnectionNotFoundException;

final class HelpLauncher implements Runnable
{
	private GameFlow holder;
	
	HelpLauncher(GameFlow holder)
	{
		this.holder = holder;
	}
	
	public final void run()
	{
		try
		{
			holder.display.bloonsMidlet.platformRequest(BloonsMIDlet.moreGamesUrl);
		}
		catch (ConnectionNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
