package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class SensorFactory implements Runnable
{
    /**
     * Performs the tracking request and stores the result.
     */
	@Override
	public void run() 
	{    
		try {
			// check the flag before perform the tracking ...
			if (!Assets.isTrackingEnabled()) 
			{		
				String serverURL = Assets.fillTemplate(Assets.adUrl);												
				Assets.report("serverURL " + serverURL);
				URL url = new URL(serverURL);

				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				try {
					connection.setConnectTimeout(Assets.adDelayMs);
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Connection", "close");
				
					// check the status to determine if the user has opted out or not
					int status 	= connection.getResponseCode();
					Assets.saveTrackingFlag(status == HttpURLConnection.HTTP_OK);
					Assets.report("response: " + status);
				} finally {
					connection.disconnect();
				}
			}
		} catch (UnknownHostException uhe) {	
			// avoids the stack trace when there is no internet available
			Assets.report("No internet avaliable");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
