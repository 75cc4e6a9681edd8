/*
 * Collects game tuning values as interface constants, each built from MathUtil.toFixed,
 * MathUtil.baseValue or a plain shift using integer arithmetic, so every division truncates. They
 * are set in declaration order when the interface is initialized, which lets totalCooldown,
 * trackNear and trackFar reuse values declared above them.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

interface SpeedConstants
{
	int introDelay = MathUtil.toFixed(600) / 1000;
	int blinkDelay = MathUtil.toFixed(500) / 1000;
	int spawnDelay = MathUtil.toFixed(500) / 1000;
	int fireDelay = MathUtil.toFixed(1000) / 1000;
	int reloadDelay = MathUtil.toFixed(4000) / 1000;
	int stunDelay = MathUtil.toFixed(5000) / 1000;
	int respawnDelay = MathUtil.toFixed(6000) / 1000;
	int shieldDelay = MathUtil.toFixed(2000) / 1000;
	int bonusDelay = MathUtil.toFixed(3000) / 1000;
	int maxAmmo = MathUtil.toFixed(25);
	int maxHealth = MathUtil.toFixed(30);
	int maxShield = MathUtil.toFixed(45);
	int gravity = MathUtil.toFixed(1000) / 1000;
	int friction = MathUtil.toFixed(1000) / 1000;
	int cooldownA = MathUtil.toFixed(200) / 1000;
	int cooldownB = MathUtil.toFixed(100) / 1000;
	int cooldownC = MathUtil.toFixed(200) / 1000;
	int totalCooldown = cooldownA + cooldownB + cooldownC;
	int recoilDelay = MathUtil.toFixed(200) / 1000;
	/**
	 * Multiplying by 10 before dividing by 36 loses less to truncation than dividing first.
	 */
	int runSpeed = MathUtil.toFixed(120) * 10 / 36;
	int walkSpeed = MathUtil.toFixed(70) * 10 / 36;
	int crawlSpeed = MathUtil.toFixed(100) * 10 / 36;
	int slowSpeed = MathUtil.toFixed(45) * 10 / 36;
	int trackLength = MathUtil.toFixed(3000) / 1000;
	int trackNear = trackLength * 7 / 8;
	int trackFar = trackLength * 5 / 8;
	int turnDelay = MathUtil.toFixed(200) / 1000;
	int turnSpeed = MathUtil.toFixed(250) * 10 / 36;
	int jumpDelay = MathUtil.toFixed(800) / 1000;
	int landDelay = MathUtil.toFixed(300) / 1000;
	int diveDelay = MathUtil.toFixed(200) / 1000;
	int climbDelay = MathUtil.toFixed(100) / 1000;
	int glideDelay = MathUtil.toFixed(400) / 1000;
	int glideSpeed = MathUtil.toFixed(250) * 10 / 36;
	int swimDelay = MathUtil.toFixed(800) / 1000;
	int floatDelay = MathUtil.toFixed(300) / 1000;
	int sinkDelay = MathUtil.toFixed(100) / 1000;
	int pushDelay = MathUtil.toFixed(750) / 1000;
	int pullDelay = MathUtil.toFixed(150) / 1000;
	int liftDelay = MathUtil.toFixed(400) / 1000;
	int dropDelay = MathUtil.toFixed(1200) / 1000;
	/**
	 * A plain shift, not a toFixed call: 50 << 12 is 204800.
	 */
	int maxSpeed = 50 << 12;
	/**
	 * Dividing before multiplying drops any part of baseValue below a whole hundred; for example,
	 * a baseValue of 250 gives 2 * 70 = 140 rather than 175.
	 */
	int sideSpeed = MathUtil.baseValue / 100 * 70;
	int halfRange = MathUtil.baseValue >> 1;
	/**
	 * Doubling and then shifting right by one gives back baseValue unless the doubling overflows.
	 */
	int fullRange = MathUtil.baseValue * 2 >> 1;
	int sprintSpeed = MathUtil.toFixed(150) * 10 / 36;
	int strafeSpeed = MathUtil.toFixed(70) * 10 / 36;
	int backSpeed = MathUtil.toFixed(3) * 10 / 36;
}
