/*
 * Runs the MIDlet lifecycle around a single MainScreen controller. On the first startApp it reads
 * application properties into shared static fields (subscription link, more-games link, name,
 * version, locale, language list, demo mode) and then shows the controller; on later starts it
 * only calls showNotify. pauseApp hides the controller, and destroyApp saves high-score entries
 * when not subscribed before switching the controller to state 3.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainScreen;

public class BloonsMIDlet extends MIDlet
{	
	private MainScreen gameController;

    public static String		moreGamesUrl;
    public static String		forcedLocale;

    public static String		gameVersion;
    public static String		gameName;
    public static String		gameVendor;

    public static boolean		demoMode;
    public static String		demoModeUrl;
    public static boolean		hasDemoUrl;

    public static boolean hasMoreGamesUrl;
    
    
    private static boolean		firstStart = true;
    
    public static boolean		subscribed = false;
    
    public static Vector		languages = null;
	
	public void startApp() 
	{
		// The controller is created once and kept across pause and resume, so later startApp calls
		// reuse it.
		if(gameController == null)
			gameController = new MainScreen(this);
 
		// firstStart is static, so property parsing and the initial setCurrent happen once per
		// run, not on every resume.
		if(firstStart)
		{
	        String pt;
	        firstStart = false;

	        // Only a non-empty Subscription-URL marks the user as subscribed and builds the
	        // subscription link.
	        if ((pt = getAppProperty("Subscription-URL")) != null && 
	        pt.length() > 0)
	        {
	            subscribed = true;

	            StringBuffer	urlBuffer = new StringBuffer();
	            urlBuffer.append(getAppProperty("Subscription-URL"));
	            // Each parameter carries its own leading ampersand, so the query begins with "?&".
	            // A missing property is concatenated as the text "null".
	            urlBuffer.append("?");
	            urlBuffer.append("&p=" + getAppProperty("Mserver-SKU-Id"));
	            urlBuffer.append("&c=" + getAppProperty("Mserver-Carrier-Id"));
	            urlBuffer.append("&source=" + getAppProperty("HOM_arSource"));
	            urlBuffer.append("&uuid=" + getAppProperty("HOM_arPrefix"));
	            // The device id follows the uuid prefix with no separator, so a prefix "ab" and id
	            // "77" give "&uuid=ab77".
	            urlBuffer.append(getAppProperty("CarrierDeviceId"));
	            urlBuffer.append("&msisdn=" + getAppProperty("Mserver-User-Id"));
	            urlBuffer.append("&subid=" + getAppProperty("CarrierDeviceId"));

	            gameController.subscriptionUrl = urlBuffer.toString();
	        }//pt
	        else
	            subscribed = false;	            
	        
	        moreGamesUrl = getAppProperty("more_games_url");	       
	        
	        System.out.println("url " + moreGamesUrl);
	        
	        // A null or empty more_games_url both leave hasMoreGamesUrl false.
	        if(moreGamesUrl != null && !moreGamesUrl.equals(""))
	        {
	        	hasMoreGamesUrl = true;
	        }	        	
	        else
	        	hasMoreGamesUrl = false;
	        
	        System.out.println(hasMoreGamesUrl);

	        // Missing name or version properties fall back to fixed defaults.
	        if ((gameName = getAppProperty("MIDlet-Name")) == null)
	            gameName = "Bloons";

		    gameVendor = "Northwind Studio";
		    
	        if ((gameVersion = getAppProperty("MIDlet-Version")) == null)
	            gameVersion = "1.0.0";

	        forcedLocale = getAppProperty("Force-Locale");
	        
	        languages = getLanguageList();

		    // With exactly one language listed and no Force-Locale property, that language becomes
		    // the forced locale.
		    if( languages.size() == 1 && forcedLocale == null )
		    {
		        forcedLocale = (String) languages.elementAt(0);
		        System.out.println("single language provided is "+forcedLocale);
		    }//languages.size()		
		    
		    // Demo mode is on unless the Demo-Mode property is present and equal to one exact
		    // string; a missing property therefore means demo.
		    if (((pt = getAppProperty("Demo-Mode")) == null) || (!pt.equals("10HOM124")))
		    {
		        demoMode = true;
		        demoModeUrl = getAppProperty("Demo-Mode-URL");	        
		        
		        if(demoModeUrl != null && !demoModeUrl.equals(""))
		        	hasDemoUrl = true;
		        else
		        	hasDemoUrl = false;
		        		
		    }//load the demo
		    else
		    {
		    	demoMode = false;
		    }//full version set 
			
			Display.getDisplay(this).setCurrent(gameController);
			
		}//first start
		else
		{
			gameController.showNotify();
		}//else
	}

	public void destroyApp(boolean unconditional) 
	{
		// Unsubscribed sessions persist the high-score table before the controller moves to state
		// 3.
		if (!subscribed)
        {
	        gameController.gameBoard.textEntry.saveEntries();
        }//not subscribed
	    
	    gameController.changeState(3);
	}

	public void pauseApp() 
	{
		gameController.hideNotify();
	}

	   /**
	    * Only clears the static flag; the built subscription link on the controller is left as it
	    * was.
	    */
	   public static void clearSubscription()
       {
           if(subscribed)
               {
                   subscribed = false;
               }
       }//clearSubscription()

	    /**
	     * Without HO-LangList, five default locales are returned. Otherwise the value is split at
	     * commas and each piece trimmed, so "en-GB, fr-FR" gives ["en-GB", "fr-FR"]; an empty
	     * property gives one empty entry.
	     */
	    private Vector getLanguageList()
	    {
	        String            langList;
	        Vector         vector = new Vector();
	        int            index;

	        if ((langList = getAppProperty("HO-LangList")) == null)
	        {
	            vector.addElement("en-GB");
	            vector.addElement("fr-FR");
	            vector.addElement("it-IT");
	            vector.addElement("de-DE");
	            vector.addElement("es-ES");
	            return vector;
	        }//languages == null

	        // the list is comma separated
	        do {
	            String  language;

	            if ((index = langList.indexOf(",")) < 0)
	                language = langList.substring(0).trim();
	            else
	                language = langList.substring(0, index).trim();
	            vector.addElement(language);
	            // The remainder after the comma is kept for the next pass; when no comma is left,
	            // the last piece has been added and the loop ends.
	            if (index > 0)
	                langList = langList.substring(index + 1);
	        } while (index > 0);

	        return vector;
	    }//getLanguageList()
	
	
}
