/*
 * Static sound helpers around SoundManager. playSound filters each request by settings, sound id,
 * counters in GameCanvas and which channels are busy, may move an effect from channel 1 to channel
 * 2 by the priorities table, then plays it. Other helpers read little-endian values through
 * GameCanvas.readByte, build a locale path and map a vector to an angle through scaleVolume.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

final class SoundPlayer {
  static int cooldown;

  /**
   * Stopping channel 1 also stops channel 2, the channel playSound falls back to for effects.
   */
  static void configure(int channel) {
    SoundManager.requestStop(channel);
    if (channel == 1) {
      SoundManager.requestStop(2);
    }
  }

  static void initSound() {
    try {
      SoundManager.init(29);
      SoundManager.resetTracks(100);
    } catch (Exception e) {}
  }

  static void stopAll() {
    SoundManager.updateAll();
  }

  static int readByte() {
    return GameCanvas.readByte() & 0xFF;
  }

  /**
   * Low byte first: bytes 0x34 then 0x12 give 0x1234.
   */
  static int readShort() {
    int v = GameCanvas.readByte() & 0xFF;
    return v | (GameCanvas.readByte() & 0xFF) << 8;
  }

  static String getLocale() {
    String locale = null;
    try {
      locale = System.getProperty("microedition.locale");
    } catch (Exception e) {}
    // A missing property gives "/EN"; otherwise a value such as "en-US" becomes "/EN-US".
    if (locale == null) {
      return "/EN";
    }
    return "/" + locale.toUpperCase();
  }

  static void playSound(int soundId, int channel, int volume) {
    if (soundId < 0) {
      return;
    }
    if (!GameCanvas.effectsEnabled && channel == 1) {
      return;
    }
    if (!GameCanvas.musicEnabled && channel == 0) {
      return;
    }
    if (channel == 1 || channel == 1) {
      try {
        if (SoundManager.isPlaying(channel)) {
          if (soundId == 10 || soundId == 12) {
            return;
          }
        }
      } catch (Exception e) {}
    }
    // Silent music requests are skipped while clipHeight is below 6, counting it up each time; the
    // seventh plays and, if it succeeds, resets the count to 0.
    if (channel == 0 && volume <= 0 && GameCanvas.clipHeight < 6) {
      GameCanvas.clipHeight++;
      return;
    }
    if (GameCanvas.screenState != 47 && !GameCanvas.effectsEnabled && channel == 1) {
      return;
    }
    if (soundId == 15) {
      if (cooldown > 0) {
        return;
      }
      cooldown = 70;
    }
    // Music with throttledSoundId is dropped while throttleFrames is positive, unless screenState
    // is 47. Each drop decrements the count, and playing that id sets it to 12.
    if (channel != 0 || soundId != GameCanvas.throttledSoundId || GameCanvas.throttleFrames <= 0 || GameCanvas.screenState == 47) {
      try {
        // With the first effect channel busy, fall back to the second one.
        if (channel == 1) {
          if (SoundManager.isPlaying(1)) {
            int trackA = SoundManager.getTrack(1);
            StringBuffer _lexer = new StringBuffer();
            _lexer.append("Channel effect_1 is playing id [");
            _lexer.append(trackA);
            _lexer.append("], priority is [");
            _lexer.append(trackA >= 0 && trackA < priorities.length ? priorities[trackA] : -1);
            _lexer.append("]");

            if (trackA == 18 && soundId == 18) {
              return;
            }
            if (SoundManager.isPlaying(2)) {
              int trackB = SoundManager.getTrack(2);

              _lexer = new StringBuffer();
              _lexer.append("Channel effect_2 is playing id [");
              _lexer.append(trackB);
              _lexer.append("], priority is [");
              _lexer.append(trackB >= 0 && trackB < priorities.length ? priorities[trackB] : -1);
              _lexer.append("]");

              // Moved to channel 2 only when channel 1 holds a lower priority than the new sound
              // and channel 2 a higher one, such as 2 and 4 against 3; an idle channel 2 is used
              // whenever channel 1 is busy.
              if (trackA > -1 && trackB > -1 && priorities[trackA] < priorities[soundId] && priorities[trackB] > priorities[soundId]) {
                channel = 2;
              }
            } else {
              channel = 2;
            }
          }
        }
      } catch (Exception e) {}
      if (volume < 0) {
        volume = 0;
      }
      try {
        SoundManager.playTrack(channel, soundId, volume, 100, priorities[soundId]);
        StringBuffer _lexer2 = new StringBuffer();
        _lexer2.append("Channel [");
        _lexer2.append(channel);
        _lexer2.append("] play id [");
        _lexer2.append(soundId);
        _lexer2.append("] with priority [");
        _lexer2.append(priorities[soundId]);
        _lexer2.append("]");

        if (channel == 0) {
          if (soundId == GameCanvas.throttledSoundId) {
            GameCanvas.throttleFrames = 12;
          }
          if (volume <= 0) {
            GameCanvas.clipHeight = 0;
          }
        }
      } catch (Exception e) {}
    } else {
      GameCanvas.throttleFrames--;
    }
  }

  /**
   * 29 entries, indexed by sound id, matching init(29); an id of 29 or more throws inside the try
   * blocks, and nothing plays.
   */
  private static int[] priorities = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2,

    3, 2, 3, 3, 3, 2, 2, 3, 4, 4, 3, 2, 3, 3, 3, 2, 2, 4 };

  /**
   * Rational approximation that maps a slope scaled by 256 to 64 steps per quarter turn. Gain 256
   * gives 33; above 256 the result counts down from sharedIndex, so gain 512 with 64 gives 64 - 19
   * = 45.
   */
  private static int scaleVolume(int minInt, int sharedIndex, int gain) {
    if (gain <= 256) {
      return gain * 256 / (gain * 432 * gain / 65536 + 1536) + minInt;
    }
    return sharedIndex - (int) (((long) gain << 8) / ((long) gain * gain * 6 / 256 + 432));
  }

  static int toFixed(int speed, int durationInSeconds) {
    return speed << 4;
  }

  // Angle of (x, y) on a 256-step circle.
  static int computeAngle(int x, int y) {
    if (x > 0) {
      if (y > 0)  {
        return scaleVolume(0, 64, (y << 8) / x);
      }
      if (y == 0) {
        return 0;
      }
      return 256 - scaleVolume(0, 64, -(y << 8) / x);
    }
    if (x == 0) {
      if (y > 0) {
        return 64;
      }
      if (y == 0) {
        return 0;
      }
      return 192;
    }

    if (y > 0) {
      return 128 - scaleVolume(0, 64, -(y << 8) / x);
    }
    if (y == 0) {
      return 128;
    }
    return scaleVolume(128, 192, (y << 8) / x);
  }
}
