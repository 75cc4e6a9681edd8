/*
 * Game tuning values, each worked out once when the interface initializes, from GameCanvas.toFixed
 * or GameCanvas.FIXED_ONE. Implementing classes read them as plain ints. Millisecond figures are
 * converted and then divided by 1000. Speed figures are converted, multiplied by 10 and divided by
 * 36. Lengths are fractions of a base value or of FIXED_ONE.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

interface GameConstants2 {
	
  static final int shortDelayA = GameCanvas.toFixed(600) / 1000;
  static final int shortDelayB = GameCanvas.toFixed(500) / 1000;
  static final int shortDelayC = GameCanvas.toFixed(500) / 1000;

  static final int delayOneSecond = GameCanvas.toFixed(1000) / 1000;
  static final int delayFourSeconds = GameCanvas.toFixed(4000) / 1000;
  static final int delayFiveSeconds = GameCanvas.toFixed(5000) / 1000;
  static final int delaySixSeconds = GameCanvas.toFixed(6000) / 1000;
  static final int delayTwoSeconds = GameCanvas.toFixed(2000) / 1000;
  static final int delayThreeSeconds = GameCanvas.toFixed(3000) / 1000;

  static final int frameRateLow = GameCanvas.toFixed(25);
  static final int frameRateMid = GameCanvas.toFixed(30);
  static final int frameRateHigh = GameCanvas.toFixed(45);

  static final int intervalA = GameCanvas.toFixed(1000) / 1000;
  static final int intervalB = GameCanvas.toFixed(1000) / 1000;

  static final int musicId = GameCanvas.toFixed(200) / 1000;
  static final int cooldownFrames = GameCanvas.toFixed(100) / 1000;
  static final int fadeA = GameCanvas.toFixed(200) / 1000;
  /**
   * Sum of the three converted values above it, so changing any of them shifts this one too.
   */
  static final int totalDuration = musicId + cooldownFrames + fadeA;
  static final int fadeB = GameCanvas.toFixed(200) / 1000;

  /**
   * Multiplying by 10 before dividing by 36 keeps precision that dividing first would lose; the
   * net factor is 1/3.6, truncated.
   */
  static final int speedFast = GameCanvas.toFixed(120) * 10 / 36;
  static final int speedSlow = GameCanvas.toFixed(70) * 10 / 36;
  static final int speedMid = GameCanvas.toFixed(100) * 10 / 36;
  static final int speedWalk = GameCanvas.toFixed(45) * 10 / 36;

  static final int baseLength = GameCanvas.toFixed(3000) / 1000;
  /**
   * Seven eighths and five eighths of baseLength, with the multiply done first and the result
   * truncated.
   */
  static final int lengthLarge = baseLength * 7 / 8;
  static final int lengthSmall = baseLength * 5 / 8;

  static final int distanceA = GameCanvas.toFixed(200) / 1000;
  static final int distanceB = GameCanvas.toFixed(800) / 1000;
  static final int distanceC = GameCanvas.toFixed(300) / 1000;
  static final int distanceD = GameCanvas.toFixed(200) / 1000;
  static final int distanceE = GameCanvas.toFixed(100) / 1000;
  static final int distanceF = GameCanvas.toFixed(400) / 1000;

  static final int speedMedium = GameCanvas.toFixed(250) * 10 / 36;
  static final int distanceG = GameCanvas.toFixed(800) / 1000;
  static final int distanceH = GameCanvas.toFixed(300) / 1000;
  static final int distanceI = GameCanvas.toFixed(100) / 1000;
  static final int distanceJ = GameCanvas.toFixed(750) / 1000;
  static final int distanceK = GameCanvas.toFixed(150) / 1000;
  static final int distanceL = GameCanvas.toFixed(400) / 1000;
  static final int distanceM = GameCanvas.toFixed(1200) / 1000;
  /**
   * Taken from fixedLimitValue, which yields 50 shifted left by 12, that is 204800.
   */
  static final int fixedLimit = fixedLimitValue();
  /**
   * Dividing before multiplying drops FIXED_ONE's remainder modulo 100 first, so the result can
   * fall up to about 69 short of an exact 70 percent.
   */
  static final int lengthMax = GameCanvas.FIXED_ONE / 100 * 70;
  static final int lengthHalf = GameCanvas.FIXED_ONE >> 1;
  /**
   * Shifting left and then right by one returns FIXED_ONE unchanged as long as it is non-negative
   * and below 2 to the 30th.
   */
  static final int lengthFull = GameCanvas.FIXED_ONE << 1 >> 1;
  static final int speedLow = GameCanvas.toFixed(150) * 10 / 36;
  static final int speedLower = GameCanvas.toFixed(70) * 10 / 36;
  static final int speedMin = GameCanvas.toFixed(3) * 10 / 36;

  static int fixedLimitValue() {
    int fixedLimit = 50 << 12;
    return fixedLimit;
  }
}
