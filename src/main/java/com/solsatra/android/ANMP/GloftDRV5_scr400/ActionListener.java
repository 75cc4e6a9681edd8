/*
 * Collects device, locale, build, carrier and game details into static fields, and fills them into
 * an ad redirect query-string template. It also keeps a persisted opt-out flag and starts a
 * tracking task on a background thread. init must run before buildUrl, because buildUrl reads only
 * the fields that init fills. The flag is a single int kept in the first record of the store
 * "rmsGLTracking": setOptedOut writes it and isOptedOut reads it back.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Locale;

public class ActionListener
{
	/**
	 * After init, deviceId and line1 are never null, because of the fallbacks there.
	 */
	static String deviceId;
	static String language;
	static String country;
	static String model;
	static String firmware;
	static String line1;
	static String carrier;

	private static String gameCode 	= "";
	private static String gameVersion 	= "";
	private static String igpVersion 	= "2.1";
	
	// in miliseconds
	static int connectTimeout = 1500;
	
	public static boolean optOutFlag = false;

	/**
	 * Each #NAME# placeholder is replaced by buildUrl, while the 2D=1 pair is sent unchanged.
	 */
	static String serverUrl = 
		"https://ads.example/redir/hdloading.php?"		+
		"game=#GAME#&"							+
		"country=#COUNTRY#&"									+
		"lg=#LANG#&"											+
		"ver=#IGP_VERSION#&"									+
		"device=#DEVICE#&"										+
		"f=#FIRMWARE#&"											+
		"udid=#ID#&"											+
		"g_ver=#VERSION#&"										+
		"line_number=#LINE_NUMBER#&"		              		+
		"2D=1&"							 						+
		"carrier=#CARRIER#";   

	/**
	 * A null device id becomes the empty string and a null line number becomes "00", so those two
	 * placeholders always receive a value.
	 */
	public static void init(GameState gameState, TelephonyManager tel){

		deviceId = tel.getDeviceId();
		if(deviceId == null) {
			deviceId = "";
		}
		Locale local = Locale.getDefault();
		language = local.getLanguage();
		country = local.getCountry();		
		model = android.os.Build.MODEL;
		firmware = android.os.Build.VERSION.RELEASE;		
		carrier = GameState.carrier;

		gameCode	= GameState.gameCode;
		gameVersion	= GameState.VERSION;
		igpVersion = GameState.igpVersion;
		line1 = tel.getLine1Number();
		if(line1 == null) {
			line1 = "00";
		}
	}

	/**
	 * Tracking is performed in a new thread.
	 * 
	 * @param mode
	 *            the mode of the tracking
	 */
	public static void startTracking(int mode) 
	{     
		// start the tracking process in other thread
		Thread thread = new Thread(new TrackingTask()); 
		// The caller returns at once while TrackingTask runs on its own thread.
		thread.start();
	}

	/**
	 * Starts the tracking.
	 * 
	 * <p><i>
	 * Warning: any exception during the tracking will be ignored.</i>
	 */
	public static void trackOnce() {
		// Always requests mode 2.
		startTracking(2);		
	}

	/**
	 * Checks the tracking flag stored in the RMS.
	 * @return true if the stored flag is 1, false otherwise. 
	 **/
	public static boolean isOptedOut(){
		// result stays false when the store is empty or when any exception occurs, because the
		// catch only builds a message string.
		boolean result = false;
		try  {
			// Passing true creates the store when it is missing, so a first run sees zero records
			// and reports false.
			RecordStore rs = RecordStore.openStore("rmsGLTracking",true); // true create if not exist			
			int numRecords = rs.getNumRecords();
			if(numRecords > 0){
				// The bytes hold one big-endian int as written by DataOutputStream in setOptedOut.
				byte[] raw = rs.getRecord(1);
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(raw));
				
				// Only the value 1 counts as opted out, and any other int yields false.
				if(dataInputStream.readInt() == 1){
					result = true;
				}else{
					result = false;
				}
				dataInputStream.close();				
			}
			else{
				result = false;
			}			
			rs.closeRecordStore();			
		}
		catch(Exception ex){
			String msg = "Er: " + ex;
		}
		
		return result;
	}

	/**
	 * Stores the tracking flag in the RMS.
	 **/
	public static boolean setOptedOut(boolean opt){
		try  {			
			// true is stored as 1 and false as 0, and writeInt encodes it as four bytes.
			int optIntFlag = opt ? 1 : 0;
			RecordStore rs = RecordStore.openStore("rmsGLTracking",true); 
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);			
			dataOutputStream.writeInt(optIntFlag);
			byte[] b = byteArrayOutputStream.toByteArray();			
			// When a record exists, record 1 is overwritten, which keeps the store to a single
			// value. Otherwise the first record is added.
			if(rs.getNumRecords()>0)
				rs.setRecord(1, b, 0, b.length); //Always write to record 1.
			else
				rs.addRecord(b, 0, b.length);			
			rs.closeRecordStore();
			byteArrayOutputStream.close();
			dataOutputStream.close();
			// Returns true only when the write and the closes all complete, and false on any
			// exception.
			return true;
		}
		catch(Exception ex){			
			String msg = "Er: " + ex;
		}		
		return false;
	}
	
	/**
	 * Uri.encode leaves spaces literal, and the final replace then drops them. For example, a
	 * model "Nexus One" becomes device=NexusOne.
	 */
	static String buildUrl(String url)
	{
	   	log("-------- " + gameCode + " " + country + " " + language + " " + gameVersion + " " + model + " " + firmware + " " + deviceId + " " + igpVersion + " " + line1);
	   	log("-------- " + gameCode + " " + country + " " + language + " " + gameVersion + " " + model + " " + firmware + " " + deviceId + " " + igpVersion + " " + line1);
	   	log("-------- " + gameCode + " " + country + " " + language + " " + gameVersion + " " + model + " " + firmware + " " + deviceId + " " + igpVersion + " " + line1);
	   	log("-------- " + gameCode + " " + country + " " + language + " " + gameVersion + " " + model + " " + firmware + " " + deviceId + " " + igpVersion + " " + line1);
	   	
	   	// each value encoded for the query string but its spaces, which the last step removes
	   	return url.replace("#GAME#", Uri.encode(gameCode, " ")).replace("#COUNTRY#", Uri.encode(country, " ")).replace("#LANG#", Uri.encode(language, " "))
	        	.replace("#VERSION#", Uri.encode(gameVersion, " ")).replace("#DEVICE#", Uri.encode(model, " ")).replace("#FIRMWARE#", Uri.encode(firmware, " ")).
	        	replace("#ID#", Uri.encode(deviceId, " ")).replace("#IGP_VERSION#",Uri.encode(igpVersion, " ")).replace("#LINE_NUMBER#", Uri.encode(line1, " ")).replace("#CARRIER#", Uri.encode(carrier, " ")) .replace(" ", "");
	} 
	
	static void log(String text){
	}

}
