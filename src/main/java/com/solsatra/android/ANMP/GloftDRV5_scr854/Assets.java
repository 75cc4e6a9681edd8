/*
 * Collects device, locale and game details once in init and substitutes them into the ad URL
 * template through fillTemplate. It also saves or reads a tracking flag as a single int record in
 * the store named rmsGLTracking, opened through DisplayFactory. The flag is written as 1 or 0 with
 * DataOutputStream, and isTrackingEnabled reads it back with DataInputStream, treating only 1 as
 * enabled. Failures in either store method go to report, whose body is empty, so they show only in
 * the return value.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Locale;

public class Assets
{
    static String deviceId;
    static String language;
    static String country;
    static String model;
    static String firmware;
    static String carrier;
    static String lineNumber;
    private static String gameCode = "";
    private static String gameVersion = "";
    /**
     * The default "2.1" is replaced by the host's igpVersion in init.
     */
    private static String igpVersion = "2.1";
    
    static int adDelayMs = 1500;
    public static boolean adsEnabled = false;
    /**
     * fillTemplate fills each #NAME# placeholder; the parameter names themselves stay as written.
     * The system property adUrl, if set, names another server (a test's local one).
     */
    static String adUrl = System.getProperty("adUrl", "https://ads.example/redir/hdloading.php?game=#GAME#&country=#COUNTRY#&lg=#LANG#&ver=#IGP_VERSION#&device=#DEVICE#&f=#FIRMWARE#&udid=#ID#&g_ver=#VERSION#&line_number=#LINE_NUMBER#&2D=1&carrier=#CARRIER#");
    
    /**
     * Must run before fillTemplate, because until then language, country, model, firmware and
     * lineNumber are null.
     */
    public static void init(GameHost host, TelephonyManager manager)
    {
        Assets.deviceId = manager.getDeviceId();
        final Locale locale = Locale.getDefault();
        Assets.language = locale.getLanguage();
        Assets.country = locale.getCountry();
        Assets.model = Build.MODEL;
        Assets.firmware = Build.VERSION.RELEASE;
        Assets.carrier = host.carrierName;
        Assets.gameCode = host.gameCode;
        Assets.gameVersion = host.VERSION;
        Assets.igpVersion = host.igpVersion;
       Assets.lineNumber = manager.getLine1Number();
        
        // A device that reports no line number gets "00", so #LINE_NUMBER# receives a non-null
        // value.
        if (Assets.lineNumber == null)
            lineNumber = "00";
    }

    public static boolean saveTrackingFlag(final boolean enabled)
    {
        try 
        {
             final int value = (enabled ? 1 : 0);
             final DisplayFactory store = DisplayFactory.openStore("rmsGLTracking", true);
             final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             final DataOutputStream dataStream = new DataOutputStream(byteStream);
             dataStream.writeInt(value);
             final byte[] data = byteStream.toByteArray();
             
             // When the store already holds data, record 1 is overwritten instead of another
             // record being appended.
             if (store.getSize() > 0) 
                 store.writeRecord(1, data, 0, data.length);
             else
                 store.appendRecord(data, 0, data.length);
             
             store.close();
             byteStream.close();
             dataStream.close();
             return true;
         }
        catch (Exception e) 
        {
             // Any failure, including one while opening the store, makes the method return false.
             report("Er: " + e);
     
             return false;
         }
        
    }    
    
    // Replaces the #...# placeholders of the template with the device and game details
    static String fillTemplate(String template) {
       
        // Every replacement must be non-null, because String.replace throws on a null argument.
        // Each value is encoded for the query string but its spaces, and the last step removes
        // all spaces, so a model of "Nexus 5" is sent as "Nexus5".
        return template.replace("#GAME#", Uri.encode(Assets.gameCode, " "))
            .replace("#COUNTRY#", Uri.encode(Assets.country, " "))
            .replace("#LANG#", Uri.encode(Assets.language, " "))
            .replace("#VERSION#", Uri.encode(Assets.gameVersion, " "))
            .replace("#DEVICE#", Uri.encode(Assets.model, " "))
            .replace("#FIRMWARE#", Uri.encode(Assets.firmware, " "))
            .replace("#ID#", Uri.encode(orEmpty(Assets.deviceId), " "))
            .replace("#IGP_VERSION#", Uri.encode(Assets.igpVersion, " "))
            .replace("#LINE_NUMBER#", Uri.encode(Assets.lineNumber, " "))
            .replace("#CARRIER#", Uri.encode(orEmpty(Assets.carrier), " "))
            .replace(" ", "");
    }
    
    /**
     * Each call starts another thread running a new SensorFactory.
     */
    public static void startSensors(int type)
    {
        new Thread(new SensorFactory()).start();
     }
    
    static void report(String msg) 
    {
    }
    
    private static String orEmpty(String value)
    {
        return value == null ? "" : value;
    }
    
    public static void startDefaultSensors() 
    {
        startSensors(2);
    }   
    
	public static boolean isTrackingEnabled() {
		boolean enabled = false;

		try
		{
			DisplayFactory store = DisplayFactory.openStore("rmsGLTracking", true);
			// An empty store leaves the result false, so a flag that was never saved reads as
			// disabled.
			if(store.getSize() > 0) {
				byte[] data = store.readRecord(1);
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
				int value = input.readInt();
				// Only the value 1 enables tracking; 0 or any other stored int reads as false.
				if(value == 1) {
					enabled = true;
				}

				input.close();
			}

			store.close();
		} catch (Exception e) {
			// A failed read also yields false.
			report("Er: " + e);
		}

		return enabled;
	}  
	
}
