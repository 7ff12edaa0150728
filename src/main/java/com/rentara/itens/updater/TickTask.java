package com.rentara.itens.updater;

import android.os.Bundle;

/**
 * Run repeatedly, each run measures milliseconds elapsed since the previous run and counts down
 * first a delay, then a scheduled duration, running the scheduled action once when the duration
 * reaches zero. After that it calls the onTick hook with the cycle and step counters, which
 * subclasses override. While a delay is still pending, the run returns before the duration or
 * onTick are touched.
 */
public class TickTask implements Runnable{
	protected int cycleCount = 0;
	protected int stepCount = 0;
	protected int delayRemaining = 0;
	protected long durationRemaining = 0;
	protected Runnable onFinish = null;
	protected long lastTickTime = 0;
	
	protected void reset() {
		stepCount = 0;
		delayRemaining = 0;
		clearTask();
	}
	
	protected void setDelay(int delay) {
		this.delayRemaining = delay;
	}
	
	protected void onTick(int cycleCount, int stepCount) {
		
	}
	
	public void onReply(Bundle reply) {
		
	}

	protected void schedule(Runnable action, long duration) {
		this.durationRemaining = duration;
		this.onFinish = action;
	}
	
	/**
	 * Starting a new cycle resets the step count, delay and scheduled action before incrementing
	 * the cycle counter.
	 */
	protected void nextCycle() {
		reset();
		cycleCount++;
	}
	
	protected void advanceStep() {
		stepCount++;
	}
	
	protected void clearTask() {
		this.durationRemaining = 0;
		this.onFinish = null;
	}
	
	@Override
	public void run() {
		final long tickTime = System.currentTimeMillis();
		// The first run counts zero elapsed time.
		if (lastTickTime == 0) {
			lastTickTime = tickTime;
		}
		final long passed = tickTime - lastTickTime;
		lastTickTime = tickTime;
		
		if (delayRemaining > 0) {
			// The long difference is narrowed to int by the compound assignment.
			this.delayRemaining -= passed;
			if (this.delayRemaining > 0) {
				return;
			}
		}
		
		if (this.durationRemaining > 0) {
			this.durationRemaining -= passed;
			
			// The action fires once, because afterwards durationRemaining is no longer positive
			// and the branch above is skipped until schedule is called again.
			if (this.durationRemaining <= 0 && this.onFinish != null) {
				this.onFinish.run();
			}
		}
		
		onTick(this.cycleCount, this.stepCount);
	}
}
