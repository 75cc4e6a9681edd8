/*
 * Creates sensors by type name. Only "acceleration" yields a one-element array holding a new
 * AccelerometerSensor, and any other type, null included, returns null.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import java.util.ArrayList;
import java.util.List;

public final class SensorFactory {

	private static List sensors = new ArrayList();

	public static UrlProvider[] createSensors(String type) {
		
		 UrlProvider s[] = null;

		// Calling equals on the literal keeps a null type from throwing.
		if ("acceleration".equals(type))
		{
			AccelerometerSensor accs = new AccelerometerSensor();
			
			// create a new reference for the caller
			s = new UrlProvider[1];
			s[0] = accs;
		}
		
		return s;
	}

} // class
