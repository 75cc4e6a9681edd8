/*
 * Drives game audio through Settings channels. initSound loads the bank and base volume, playSound
 * filters requests and starts a channel, and releaseSound frees everything. playSound filters
 * using Battler state and throttling counters, and it can move effects from channel 1 to channel 2
 * by priority. The class also has little-endian readers over Utils.readNext and fixed-point ratio
 * helpers.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

class SoundManager{
	/**
	 * Throttles sound 15: that sound plays only while this is zero or below, and playing it sets
	 * the value to 70.
	 */
	static int cooldown;
	private static boolean isSoundRunning = false;
	
	private static int[] channelId = new int[9];
	private static long[] channelPlayStart = new long[9];
	private static long[] channelPlayEnd = new long[9];
	private static int[] soundPriority = new int[9];
	private static long[] channelPlayTime = new long[9];
	private static long[] channelPlayDuration= new long[9];
	static String[] SoundNames = null;
	
	static int For35 = 0;
	static int For30 = 0;
	static int For26 = 0;
	static int For60 = 0;   
	    
	/**
	 * Indexed by sound id, with 29 entries (ids 0 to 28) to match the 29 entries loaded by
	 * initSound.
	 */
	static final int[] SOUND_PRIORITIES = {
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		2, 3, 2, 3, 3, 3, 2, 2, 3, 4,
		4, 3, 2, 3, 3, 3, 2, 2, 4,
	};
    
	/**
	 * Rescales a value with n fractional bits to 12 fractional bits. For example, a=3 and n=8 give
	 * 3<<4 = 48.
	 */
	static int shiftFixed(int a, int n) { return 12>n ? (a<<(12-n)) : 12<n ? (a>>(n-12)) : a; }
	/**
	 * Uses b*256/a as the ratio. The positive a axis gives 0, positive b gives 64, negative a
	 * gives 128 and negative b gives 192, and values in between are added within each quadrant.
	 */
	static int fixedRatio(int a, int b) { return a>0 ? (b>0 ? clampRatio(0, 64, b*256/a) : 0==b ? 0 : 256-clampRatio(0, 64, -b*256/a)) 
						     : a<0 ? (b>0 ? 128-clampRatio(0, 64, -b*256/a) : 0==b ? 	  128 : clampRatio(128, 192, b*256/a)) 
						     : b>0 ? 64  : 0==b ? 0 :    192; }
	
	
	/**
	 * Rational approximation of the ratio c. For example, c=256 gives 65536/(432+1536) = 33, plus
	 * a. Above 256 it works in long so that c*c*6 cannot overflow.
	 */
	private static int clampRatio(int a, int b, int c)
	{
		int r = 0;
		if(c <= 256)
			r = c*256/((432*c*c)/65536 + 1536) + a;
		else
		{
			long d = (long) c*c*6/256 + 432;
			r = b - (int) ((long) c*256/d);
		}
		return r;
	}	
    
	/**
	 * Stopping channel 1 also stops channel 2, because playSound moves channel-1 effects onto
	 * channel 2.
	 */
	static void setChannelMode(int channel)
	{
		
		Settings.stopChannel(channel);
		if(channel == 1)
			Settings.stopChannel(2);
	}
		
	static int readRaw()    
	{	
		return Utils.readNext();
	}
	
	/**
	 * Masks the value to the range 0 to 255.
	 */
	static int readByte(){
		int result = 0;
		result = readRaw();
		result = result & 0xFF;
		
		return result;
	}
	
	static int readShort(){
		return readUnsignedShort();
	}

	/**
	 * Little-endian and unsigned. For example, bytes 0x34 and 0x12 give 0x1234, so readShort never
	 * returns a negative value.
	 */
	static int readUnsignedShort(){
		int result = 0;
		
		result = (byte)readRaw() & 0xFF;
		result = result | (((byte)readRaw() & 0xFF)<<8);
		return result;
	}
	
	/**
	 * Exceptions are logged and not rethrown.
	 */
	static void initSound()
	{ 
		try {
			Settings.loadBank(29);
			Settings.setBaseVolume(200);
		} catch (Exception e) {
			Utils.log("Sound Init: exception during sound init");
		}	
	}
	
	static void releaseSound()
	{		
		Settings.releaseAll();
	}
	
	// channel 0 plays music, channels 1 and 2 play effects
	static void playSound(int index, int channel, int loop)
	{
		
		int priority = 0;
		
		if ((index >= 0) && ((Battler.hasBadge) || (channel != 1)) &&
				channel != 2 && (Battler.isVibrateOn || channel != 0))
		{
			// Non-looping music is dropped while offScreen is below 6. After a play resets it to
			// 0, the next six such requests are swallowed and the seventh plays.
			if(channel == 0 && loop <=0 && Battler.offScreen < 6)
			{
				Battler.offScreen += 1;
				return ;
			}
			else
			{
				if(Battler.state == 47 ||
				   Battler.hasBadge ||
						    (channel != 1))
				{
					if (index == 15)
					{				
						if (cooldown>0)
							return ;
						cooldown = 70;												
					}
				
					// Playing SPIN_BUTTON sets timer to 12, so the following twelve SPIN_BUTTON
					// music requests only count the timer down.
					if (channel == 0 && index == Battler.SPIN_BUTTON && Battler.timer > 0)
						Battler.timer--;
					else
					{
						Utils.log("Snd_play : ................");
					
						if(channel == 1)
						{
							
							try {
							
								if(Settings.isChannelBusy(1))	
								{
									
									int curId = Settings.getChannelSound(1);
									Utils.log("Channel effect_1 is playing id ["
											+ curId + "], priority is [" + (curId >= 0 && curId < SOUND_PRIORITIES.length ? String.valueOf(SOUND_PRIORITIES[curId]) : "n/a") + "]");
									
									// Sound 18 is not restarted over itself.
									if ((curId == 18) && (index == 18))
									{									
										return ;
									}
									else
									{
										if(Settings.isChannelBusy(2))
										{
											int curId1 = Settings.getChannelSound(2);
											Utils.log("Channel effect_2 is playing id ["
														+ curId1 + "], priority is [" + (curId1 >= 0 && curId1 < SOUND_PRIORITIES.length ? String.valueOf(SOUND_PRIORITIES[curId1]) : "n/a") + "]");
											// The effect moves to channel 2 only when channel 1's
											// priority value is below the new one and channel 2's
											// is above it. For example, with id 0 (priority 1) on
											// channel 1, id 19 (priority 4) on channel 2 and new
											// id 12 (priority 2), the effect goes to channel 2.
											if(curId > -1 && curId1 > -1 && curId < SOUND_PRIORITIES.length && curId1 < SOUND_PRIORITIES.length && SOUND_PRIORITIES[curId] < SOUND_PRIORITIES[index] && SOUND_PRIORITIES[curId1] > SOUND_PRIORITIES[index])											
											{
												channel = 2;
											}
										}
										else
											channel = 2;
									}
								}
							
							}catch(Exception ex){
							}
						} 						
				
						// Negative loop counts are clamped to 0.
						if (loop < 0) 
						{
							loop = 0;
						}
					
						try {								
							
							// An index of 29 or more throws, and the catch returns without
							// playing.
							priority = SOUND_PRIORITIES[index];
							Settings.startChannel(channel, index, loop, 200, priority);
							Utils.log("Channel [" + channel + "] play id [" +
									index + "] with priority [" + SOUND_PRIORITIES[index] + "] with loop = " + loop);
							
							if(channel == 0)
							{	
								if(index == Battler.SPIN_BUTTON)
									Battler.timer = 12;
								// A non-looping music play restarts the offScreen count.
								if (loop <=0 )
									Battler.offScreen = 0;
							}
						}
						catch (Exception ignored) 
						{
							return;
						}
						Utils.log("Snd_play : finish.");
					}
				}
			}
		}
	}
}
