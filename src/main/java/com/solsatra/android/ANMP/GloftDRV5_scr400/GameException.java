/*
 * Checked exception whose message always starts with the prefix MediaException.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

@SuppressWarnings("serial")
public class GameException extends Exception {

	public GameException()	{
		super("MediaException");
	}
	
	public GameException(String message) {
		super("MediaException " + message);
	}

}
