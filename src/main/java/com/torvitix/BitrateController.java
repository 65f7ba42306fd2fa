/*
 * Adapts a player's bitrate, frame rate and level to measured bandwidth, within limits read from
 * meeting options when constructed. onSample maps each measured bitrate to a level cap and frame
 * rate, pushes them to the player from owner.getPlayer(), and records a snapshot via saveState. A
 * one-shot Timer task later calls restoreSavedState to push that snapshot back, with delays
 * growing from 5 to 60 minutes across samples. setTargetBitrate, applyLevelLimit and
 * resetToDefaults go through applyTarget and applyBitrateLimits, which never exceed
 * currentBitrate. A listener registered once updates currentLevel and, on a true signal, reapplies
 * targetBitrate.
 */
package com.torvitix;

import android.util.Log;

import edu.taldetor.hep.panda.meeting.Meeting;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to control bitrate
 */
public class BitrateController {
	private Owner owner;
	private Player transport;
	/**
	 * Configured maximum bitrate; the default 500000 stays if the option is absent or fails to
	 * parse.
	 */
	private int highThreshold =500000;
	/**
	 * The constructor caps level at 2 and, for levels 1 and 2, replaces frameRate with a value
	 * chosen from highThreshold.
	 */
	private int frameRate = 15;
	private int level = 2;
	
	/**
	 * A gap between successful samples longer than this makes onSample restart the restore delay
	 * at stepTimeoutMs.
	 */
	private int idleTimeoutMs = 2*60*1000;
	/**
	 * Successive restore delays: 5, 15, 30 and 60 minutes.
	 */
	private int stepTimeoutMs = 5*60*1000;
	private int lowTimeoutMs = 15*60*1000;
	private int midTimeoutMs = 30*60*1000;
	private int highTimeoutMs = 60*60*1000;
	/**
	 * Holds one of those delays, or 0 before the first sample, and is the wait passed to
	 * timer.schedule.
	 */
	private int stepIndex = 0;
	/**
	 * Subtracted as 60000 from absolute pending targets in setTargetBitrate.
	 */
	private int marginMs = 60*1000;
	/**
	 * Floor for absolute targets in setTargetBitrate.
	 */
	private int minBitrate = 20*1000;
	
	private long elapsedMs = 0;
	private long targetBitrate = 0;
	private long lastTimeMs = 0;
	/**
	 * Live values last pushed to or reported by the player; the saved fields hold the snapshot
	 * that restoreSavedState puts back.
	 */
	private long currentBitrate;
	private int currentFrameRate;
	private int currentLevel;
	private long savedBitrate;
	private int savedFrameRate;
	private int savedLevel;
	
	private boolean confirmed = false;
	private boolean pendingFlag = false;
	private long currentTimeMs = 0;
	private Timer timer;
	/**
	 * canSchedule allows one pending restore task at a time; stalled, once set by the idle branch
	 * of onSample, stops later successful samples from overwriting the snapshot.
	 */
	private boolean canSchedule = true;
	private boolean stalled = false;
	
	private boolean controllerReady = false;
	
	public BitrateController(Owner owner, Meeting meeting){
		this.owner = owner;
		String maxBitRate = null;
		String maxFrameRate =  null;
		String maxLevel  = null;
		
		maxBitRate = Meeting.getMeetingOption(meeting.options, R.insert("", -102));
		maxFrameRate = Meeting.getMeetingOption(meeting.options, R.insert("", 153));
		maxLevel  = Meeting.getMeetingOption(meeting.options, R.insert("", 2));
		
		Log.i(R.insert("", 148), f.valueOf(-58, "") + maxBitRate + R.insert("", 96) + maxFrameRate + R.insert("", 1521) + maxLevel);

		// Each option that is present and parses as an int replaces its default; a parse failure
		// prints the stack trace and leaves the default.
		if(maxBitRate != null){
			try{
				highThreshold =Integer.parseInt(maxBitRate);
				currentBitrate = highThreshold;
				if (TorviTix.debugLog) System.out.println(R.insert("", 248) + highThreshold);
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		if(maxFrameRate!=null){
			try{
				frameRate = Integer.parseInt(maxFrameRate);
				currentFrameRate = frameRate;
				if (TorviTix.debugLog) System.out.println(f.valueOf(96, "") + frameRate);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		if(maxLevel!=null){
			try{
				level = Integer.parseInt(maxLevel);
				currentLevel = level;
				if (TorviTix.debugLog) System.out.println(f.valueOf(146, "") + level);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		if (TorviTix.debugLog) Log.i(R.insert("", 1081), R.insert("", 180) + highThreshold + f.valueOf(5, "") +  frameRate + f.valueOf(81, "") +  level);
		
		// Levels above 2 are clamped before the frame rate is chosen.
		if(level>2)
			level = 2;
		
		// Frame rate follows the bitrate band and overrides any frame-rate option: maxBitRate
		// 250000 gives 10 at level 2 and 12 at level 1. Level 0 or below keeps the parsed or
		// default frame rate.
		if(level>=2){
			if(highThreshold>=500000)
				frameRate = 15;
			if(highThreshold>=300000&&highThreshold<500000)
				frameRate = 12;
			if(highThreshold>=200000&&highThreshold<300000)
				frameRate = 10;
			if(highThreshold>=100000&&highThreshold<200000)
				frameRate = 7;
			if(highThreshold<100000)
				frameRate = 5;
		}
		if(level==1){
			if(highThreshold>=150000)
				frameRate = 12;
			if(highThreshold>=100000&&highThreshold<150000)
				frameRate = 10;
			if(highThreshold<100000)
				frameRate = 5;
		}
		
		// Current and saved values start equal, so a restore before any sample pushes the
		// configured values.
		currentBitrate = highThreshold;
		currentFrameRate = frameRate;
		currentLevel = level;
		savedBitrate = highThreshold;
		savedFrameRate = frameRate;
		savedLevel = level;
		
		Log.i(R.insert("", -96), f.valueOf(140, "") + highThreshold + R.insert("", 164) + frameRate + R.insert("", 104) + level);
		
		isStalled();
		// The Timer runs restore tasks on its own background thread, and those tasks write fields
		// that onSample also reads.
		timer = new Timer(R.insert("", 246));
	}

		
	/**
	 * Maps currentLevel, plus a frame rate of 30 at levels 4 and 5, to a fixed pending target;
	 * levels outside 1 to 5 return false and change nothing. Example: level 3 passes 300000, which
	 * setTargetBitrate lowers by marginMs to 240000 before applyTarget caps it at currentBitrate.
	 */
	public boolean applyLevelLimit(){
		boolean success = true;
		if(currentLevel==5&&currentFrameRate==30){
			setTargetBitrate(800000,true);
		}else if(currentLevel==5){
			setTargetBitrate(650000,true);
		}else if(currentLevel==4&&currentFrameRate==30){
			setTargetBitrate(650000,true);
		}else if(currentLevel==4){
			setTargetBitrate(450000,true);
		}else if(currentLevel==3){
			setTargetBitrate(300000,true);
		}else if(currentLevel==2){
			setTargetBitrate(190000,true);
		}else if(currentLevel==1){
			setTargetBitrate(90000,true);
		}else{
			success = false;
		}
		return success ;
	}
	
	/**
	 * Returns false without action when a non-pending call repeats the stored pendingBitrate;
	 * otherwise it records the request and returns applyTarget's result, which is always true.
	 */
	public boolean setTargetBitrate(long rate, boolean pending)	{
		if (TorviTix.debugLog) Log.e(f.valueOf(4, ""), f.valueOf(18, "") +  rate + " " +  pending);
		if (pendingBitrate==rate && (!pending))
			return false;

		pendingBitrate = rate;
		pendingFlag2 = pending;
		long adjustedRate =rate;
	
		// A negative rate is a percentage change of currentBitrate: 400000 with rate -25 gives
		// 400000 - 100000 = 300000. This path skips the minBitrate floor.
		if(rate<0){
			adjustedRate = Math.round(currentBitrate +currentBitrate*(rate/100.0f));
			if (TorviTix.debugLog) System.out.println(currentBitrate + R.insert("", 575)+adjustedRate+f.valueOf(100, ""));
		}else{
			// Pending absolute targets lose 60000 before the 20000 floor, so 90000 becomes 30000
			// and 70000 becomes 20000.
			if(pending)
				adjustedRate -= marginMs;
			
			if(adjustedRate<minBitrate)
				adjustedRate = minBitrate;
		}
		
		return applyTarget(adjustedRate);
	}
	
	private long pendingBitrate=0;
	private boolean pendingFlag2 = false;

	
	public boolean isStalled() {
		return false;
	}

	/**
	 * Returns false with no changes when no player listener can be attached. Otherwise it returns
	 * true when a band matched. At 900000 and above no band matches, so lastTimeMs and the
	 * snapshot stay as they were.
	 */
	public boolean onSample(long bitrate){
		if(!refreshController()) return false;
		
		boolean success = false;
		if (TorviTix.debugLog) System.out.println(stepIndex + R.insert("", 74) + bitrate + R.insert("", 6));
		currentTimeMs = (new Date()).getTime();
		if (TorviTix.debugLog) System.out.println(f.valueOf(126, "") + lastTimeMs + "" + currentTimeMs + "" + (currentTimeMs-lastTimeMs));
		
		// A lastTimeMs of 0, set initially or by clearMark, disables the idle check. A gap of 3
		// minutes resets the delay to 5 minutes and, when no restore is pending, snapshots current
		// values and sets stalled.
		if(lastTimeMs!=0 && (currentTimeMs - lastTimeMs) > idleTimeoutMs) {
			stepIndex = stepTimeoutMs;
			if (canSchedule) stalled = saveState();
		} else {
			// The checks run from the longest step back, so each sample advances stepIndex one
			// step only: 0 to 5 minutes, then 15, 30 and 60, where it stays.
			if(stepIndex==midTimeoutMs)
				stepIndex = highTimeoutMs;
			
			if(stepIndex==lowTimeoutMs)
				stepIndex = midTimeoutMs;
			
			if(stepIndex==stepTimeoutMs)
				stepIndex = lowTimeoutMs;

			if(stepIndex==0)
				stepIndex = stepTimeoutMs;
		}
		
		// The task fires once after stepIndex ms, pushes the snapshot back and re-enables
		// scheduling; inside it stepIndex is only logged.
		if(canSchedule) {
			canSchedule = false;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					int index = stepIndex;
					if (TorviTix.debugLog) System.out.println(index + R.insert("", 90) + savedBitrate + R.insert("", 43) + savedFrameRate + R.insert("", 214) + savedLevel);
					restoreSavedState();
					canSchedule = true;
				}
			}, stepIndex);
		}
		
		// Each band lowers currentLevel to its cap through getSampleAt and sets a frame rate
		// through setVolume; levels are only lowered here, never raised. The 700000 to 900000 band
		// changes only level 5, to frame rate 20.
		currentBitrate = bitrate;

		if(bitrate>=700000 && bitrate<900000 ){
			if (currentLevel == 5) {
				currentFrameRate = 20;
				transport.setVolume(currentFrameRate);
			}
			success = true;
		}

		if(bitrate>=500000 && bitrate<700000 ){
			if(currentLevel>4) {
				transport.getSampleAt(4);
				currentLevel = 4;
			}
			currentFrameRate = 20;
			transport.setVolume(currentFrameRate);
			success = true;
		}
		
		if(bitrate>=350000 && bitrate<500000 ){
			if(currentLevel>3) {
				transport.getSampleAt(3);
				currentLevel = 3;
			}
			currentFrameRate = 20;
			transport.setVolume(currentFrameRate);
			success = true;
		}
		
		if(bitrate>=200000 && bitrate<350000 ){
			if(currentLevel>2) {
				transport.getSampleAt(2);
				currentLevel = 2;
			}
			currentFrameRate = 15;
			transport.setVolume(currentFrameRate);
			success = true;
		}
		
		if(bitrate>=100000 && bitrate<200000 ){
			if(currentLevel>1) {
				transport.getSampleAt(1);
				currentLevel = 1;
			}
			currentFrameRate = 15;
			transport.setVolume(currentFrameRate);
			success = true;
		}
		
		if(bitrate<100000){
			if(currentLevel>1) {
				transport.getSampleAt(1);
				currentLevel = 1;
			}
			currentFrameRate = 5;
			transport.setVolume(currentFrameRate);
			success = true;
		}
	
		// currentBitrate now equals bitrate, so targetBitrate becomes bitrate and the limits are
		// reapplied. For 250000 at level 2 the band sets 15, then applyBitrateLimits pushes 10
		// while currentFrameRate stays 15.
		applyTarget(bitrate);
		resetPending();
		
		if(success) {
			lastTimeMs = currentTimeMs;
			if (!stalled) saveState();
		}
		return success;
	}

	/**
	 * Leaves pendingBitrate at 0, so only a non-pending request for 0 counts as a repeat
	 * afterwards.
	 */
	public void resetPending() {
		pendingBitrate = 0;
		pendingFlag2 = false;
	}

	public boolean reportBitrate(long bitrate)	{
		if(!isStalled())
			return false;

		if (TorviTix.debugLog) System.out.println(f.valueOf(276, "") + currentBitrate + "" + bitrate);
		
		return true;
	}

	/**
	 * The constant true return is what onSample stores in stalled.
	 */
	public boolean saveState()	{
		savedBitrate = currentBitrate;
		savedFrameRate = currentFrameRate;
		savedLevel = currentLevel;
		if (TorviTix.debugLog) System.out.println(f.valueOf(74, "") + currentBitrate + "" + currentFrameRate + "" + currentLevel);
		return true;
	}
	
	/**
	 * Caps the target at currentBitrate: target 300000 with currentBitrate 250000 gives 250000.
	 * Returns true even when applyBitrateLimits finds no player.
	 */
	public boolean applyTarget(long target)	{
		targetBitrate = (currentBitrate < target) ? currentBitrate : target;
		elapsedMs = 0;
		
		applyBitrateLimits(targetBitrate);
		if (TorviTix.debugLog) System.out.println(new Date() + R.insert("", 332) + targetBitrate + f.valueOf(133, ""));
		return true;
	}

	/**
	 * Called when the player signals active, so the idle gap in onSample counts from that moment.
	 */
	public void markTime() {
		lastTimeMs = (new Date()).getTime();
	}

	/**
	 * Pushes the configured level and frame rate, then the configured bitrate as target, which
	 * applyTarget still caps at currentBitrate.
	 */
	public void resetToDefaults() {
		if (TorviTix.debugLog) Log.e(f.valueOf(1, ""), f.valueOf(80, ""));

		if(!refreshController()) return;
		transport.getSampleAt(level);
		transport.setVolume(frameRate);
		applyTarget(highThreshold);
		resetPending();
	}

	/**
	 * Zero disables the idle check in onSample until the next successful sample or markTime.
	 */
	public void clearMark() {
		lastTimeMs = 0;
	}

	/**
	 * Fetches the player on every call; the listener is attached on the first call that finds a
	 * player, after which registerListener returns true at once.
	 */
	public boolean refreshController() {
		transport = owner.getPlayer();
		controllerReady = registerListener(transport);
		return controllerReady;
	}

	/**
	 * Seeks the player to the bitrate capped at currentBitrate, then sets the band's frame rate,
	 * never above currentFrameRate: with currentFrameRate 10 and 350000 at level 2, the band value
	 * 12 drops to 10. At level 0 or below the seek still happens, but no frame rate is set and the
	 * method returns false.
	 */
	public boolean applyBitrateLimits(long bitrate) {
		if(!refreshController()) return false;
		
		boolean success = false;
		
		int maxframeRate = 20;
		int max15Rate = 15;
		int max12Rate = 12;
		int max10Rate = 10;
		int max7Rate = 7;
		int max5Rate = 5;
		if (TorviTix.debugLog) System.out.println(f.valueOf(5, "") + currentBitrate + "" + bitrate);
		if(currentBitrate<bitrate)
			bitrate = currentBitrate;
		
		transport.seek(bitrate);
		
		if(currentFrameRate<maxframeRate)
			maxframeRate = currentFrameRate;
		if(currentFrameRate<max15Rate)
			max15Rate = currentFrameRate;
		if(currentFrameRate<max12Rate)
			max12Rate = currentFrameRate;
		if(currentFrameRate<max10Rate)
			max10Rate = currentFrameRate;
		if(currentFrameRate<max7Rate)
			max7Rate = currentFrameRate;
		if(currentFrameRate<max5Rate)
			max5Rate = currentFrameRate;
	
		if(currentLevel>=2 ){
			if(bitrate>=500000)
				transport.setVolume(max15Rate);
			if(bitrate>=300000&&bitrate<500000)
				transport.setVolume(max12Rate);
			if(bitrate>=200000&&bitrate<300000)
				transport.setVolume(max10Rate);
			if(bitrate>=100000&&bitrate<200000)
				transport.setVolume(max7Rate);
			if(bitrate<100000)
				transport.setVolume(max5Rate);
			success = true;
		}else if(currentLevel==1){
			if(bitrate>=150000)
				transport.setVolume(max12Rate);
			if(bitrate>=100000&&bitrate<150000)
				transport.setVolume(max10Rate);
			if(bitrate<100000)
				transport.setVolume(max5Rate);
			success = true;
		}
		return success;
	}
	
	/**
	 * The level is pushed only when it differs from the snapshot; frame rate and bitrate are
	 * always pushed before the current values take the snapshot.
	 */
	public void restoreSavedState(){
		if (TorviTix.debugLog) Log.e(R.insert("", 5), R.insert("", 202));
		
		if(!refreshController()) return;
		if(currentLevel!=savedLevel){
			transport.getSampleAt(savedLevel);
		}
		transport.setVolume(savedFrameRate);
		transport.seek(savedBitrate);
		currentBitrate = savedBitrate;
		currentFrameRate = savedFrameRate;
		currentLevel = savedLevel;
		
		resetPending();
	}
	
	/**
	 * A null player returns false. Level reports overwrite currentLevel; a true active signal
	 * stamps lastTimeMs and reapplies targetBitrate, and every boolean signal clears the pending
	 * request.
	 */
	public boolean registerListener(Player ta){
	
		if (controllerReady) return true;
		
		if (controllerReady || ta == null) return false;
		
        ta.setListener(new ParameterSink() {
			@Override
			public void setIntValue(int value){
				currentLevel = value;
				if (TorviTix.debugLog) Log.e(f.valueOf(27, ""), R.insert("", 20)+value);
			}
			@Override
        	public void setBooleanValue(boolean active){
        		confirmed = active;
        		if(active){
        			markTime();
					if (TorviTix.debugLog) Log.e(R.insert("", 118), R.insert("", 65)+confirmed+" "+targetBitrate);
        			applyTarget(targetBitrate);
        		}
        		resetPending();
        	}
        });
        return true;
	}
}
