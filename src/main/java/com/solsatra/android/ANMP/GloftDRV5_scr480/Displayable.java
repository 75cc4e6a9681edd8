/*
 * Marks a type as Renderable without adding any members.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

public interface Displayable extends Renderable {
}
