package com.solsatra.android.ANMP.GloftDRV5_scr400;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class TrackingTask implements Runnable
{
    /**
     * Performs the tracking request and stores the result.
     */
	@Override
	public void run() 
	{    
		try {
			// check the flag before perform the tracking ...
			if (!ActionListener.isOptedOut()) 
			{		
				String serverURL = ActionListener.buildUrl(ActionListener.serverUrl);												
				ActionListener.log("serverURL " + serverURL);
				URL url = new URL(serverURL);

				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(ActionListener.connectTimeout);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Connection", "close");
				
				// check the status to determine if the user has opted out or not
				int status 	= connection.getResponseCode();
				boolean flag = (status==HttpURLConnection.HTTP_OK) ?  true : false;					
				ActionListener.setOptedOut(flag);						
				ActionListener.log("response: " + status);
			}
		} catch (UnknownHostException uhe) {	
			// avoids the stack trace when there is no internet available
			ActionListener.log("No internet avaliable");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
