/*
 * Holds input timing limits as interface constants, computed in declaration order with truncating
 * integer arithmetic, for example 1000 / 13 = 76 and (15000 << 12) / 1000 = 61440.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

interface TimingConstants
{
	int pollDelay = MathUtil.toFixed(2000) / 1000;
	int retryDelay = MathUtil.toFixed(1000) / 1000;
	long idleTimeout = (long)MathUtil.toFixed(5000) / 1000;
	long tickLimit = (long)MathUtil.toFixed(3000) / 1000;
	/**
	 * (5 * 300) / 13 truncates to 115.
	 */
	int maxEntries = (5 * 300) / 13;
	int maxTouches = 1000 / 13;
	int swipeSpeed = MathUtil.toFixed(50) * 10 / 36;
	int holdDuration = 5000 / 13;
	int tapWindow = 1000 / 13;
	int fadeRate = (15000 << 12) / 1000;
	int fadeLimit = (5000 << 12) / 1000;
	int scrollSpeed = MathUtil.toFixed(50) * 10 / 36;
	int pressDelay = MathUtil.toFixed(1500) / 1000;
	int releaseDelay = MathUtil.toFixed(2000) / 1000;
	int jitterLimit = MathUtil.toFixed(200) / 1000;
	int longPressTime = MathUtil.toFixed(5000) / 1000;
	int doubleTapTime = MathUtil.toFixed(2000) / 1000;
	int moveThreshold = MathUtil.toFixed(500) / 1000;
	/**
	 * Aliases doubleTapTime, so changing that value changes this one too.
	 */
	int dragStartDelay = doubleTapTime;
	int cancelDelay = MathUtil.toFixed(2000) / 1000;
}
