/*
 * Declares an empty package-private interface with no methods or constants.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

interface MarkerInterface
{
}
