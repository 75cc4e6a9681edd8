/*
 * Defines timing, speed and level values as interface constants that are computed when the
 * interface is first initialised. Most of them come from GameLoop.toFixed or GameLoop.FIXED_ONE,
 * so first use of any value here initialises GameLoop first. Because they are computed by calls
 * and not written as literals, they are not compile-time constants and other classes read them
 * from this interface at run time.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

interface GameConstants
{
    /**
     * Each duration passes a millisecond count to toFixed and only then divides by 1000, so a
     * sub-second value keeps its fraction: 600 / 1000 in plain int arithmetic would already be 0.
     */
    static final int fadeInTicks = GameLoop.toFixed(600) / 1000;
    static final int fadeOutTicks = GameLoop.toFixed(500) / 1000;
    static final int crossfadeTicks = GameLoop.toFixed(500) / 1000;
    static final int pauseTicks = GameLoop.toFixed(1000) / 1000;
    static final int idleTimeout = GameLoop.toFixed(4000) / 1000;
    static final int longIdleTimeout = GameLoop.toFixed(5000) / 1000;
    static final int maxWaitTicks = GameLoop.toFixed(6000) / 1000;
    static final int shortWaitTicks = GameLoop.toFixed(2000) / 1000;
    static final int mediumWaitTicks = GameLoop.toFixed(3000) / 1000;
    static final int frameRateLow = GameLoop.toFixed(25);
    static final int frameRate = GameLoop.toFixed(30);
    static final int frameRateHigh = GameLoop.toFixed(45);
    static final int spawnInterval = GameLoop.toFixed(1000) / 1000;
    static final int respawnInterval = GameLoop.toFixed(1000) / 1000;
    static final int hitCooldown = GameLoop.toFixed(200) / 1000;
    static final int hitRecovery = GameLoop.toFixed(100) / 1000;
    static final int dashCooldown = GameLoop.toFixed(200) / 1000;
    /**
     * Sum of the three cooldowns above, so it changes along with any one of them.
     */
    static final int totalCooldown = GameConstants.hitCooldown + GameConstants.hitRecovery + GameConstants.dashCooldown;
    static final int jumpDelay = GameLoop.toFixed(200) / 1000;
    /**
     * Each speed multiplies by 10 before dividing by 36, which keeps precision: 120 / 36 alone
     * would drop to 3, while 120 * 10 / 36 gives 33.
     */
    static final int walkSpeed = GameLoop.toFixed(120) * 10 / 36;
    static final int runSpeed = GameLoop.toFixed(100) * 10 / 36;
    static final int slowSpeed = GameLoop.toFixed(45) * 10 / 36;
    static final int attackDuration = GameLoop.toFixed(3000) / 1000;
    /**
     * Seven eighths and five eighths of attackDuration, rounded down by integer division.
     */
    static final int attackDurationShort = GameConstants.attackDuration * 7 / 8;
    static final int attackDurationMin = GameConstants.attackDuration * 5 / 8;
    static final int blinkDelay = GameLoop.toFixed(200) / 1000;
    static final int dropDelay = GameLoop.toFixed(800) / 1000;
    static final int gravityDelay = GameLoop.toFixed(300) / 1000;
    static final int landDelay = GameLoop.toFixed(200) / 1000;
    static final int bounceDelay = GameLoop.toFixed(100) / 1000;
    static final int stunDelay = GameLoop.toFixed(400) / 1000;
    static final int swimSpeed = GameLoop.toFixed(250) * 10 / 36;
    static final int ropeDelay = GameLoop.toFixed(800) / 1000;
    static final int ladderDelay = GameLoop.toFixed(300) / 1000;
    static final int fallDelay = GameLoop.toFixed(100) / 1000;
    static final int bossDelay = GameLoop.toFixed(750) / 1000;
    static final int dodgeDelay = GameLoop.toFixed(150) / 1000;
    static final int knockbackDelay = GameLoop.toFixed(400) / 1000;
    static final int cutsceneDelay = GameLoop.toFixed(1200) / 1000;
    /**
     * Taken from defaultBrightness at interface initialisation, giving 204800.
     */
    static final int initialBrightness = GameConstants.defaultBrightness();
    /**
     * Divides by 100 before multiplying by 70, so the remainder of FIXED_ONE / 100 is lost before
     * scaling.
     */
    static final int volumeMedium = GameLoop.FIXED_ONE / 100 * 70;
    /**
     * Half of FIXED_ONE; the shift rounds down for an odd value.
     */
    static final int halfAttackDuration = GameLoop.FIXED_ONE >> 1;
    /**
     * Doubling and then halving gives FIXED_ONE back as long as the doubling does not overflow.
     */
    static final int fullAttackDuration = GameLoop.FIXED_ONE << 1 >> 1;
    static final int climbSpeed = GameLoop.toFixed(150) * 10 / 36;
    static final int crawlSpeed = GameLoop.toFixed(70) * 10 / 36;
    static final int creepSpeed = GameLoop.toFixed(3) * 10 / 36;

    static int defaultBrightness()
    {
        // 50 shifted left by 12 bits, that is 50 * 4096 = 204800.
        return 50 << 12;
    }
}
