/*
 * Exposes BASE_OFFSET, which equals Config.idBase since zero is added.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public interface LayoutConstants {
    int BASE_OFFSET = Config.idBase + 0;
}
