/*
 * Single-method contract for anything that can report a URL string.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public interface UrlProvider
{
    String getUrl();
}
