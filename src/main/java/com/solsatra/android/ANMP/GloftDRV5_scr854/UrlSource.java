/*
 * Contract for any object that can report a URL as a string.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public interface UrlSource
{

    String getUrl();
}
