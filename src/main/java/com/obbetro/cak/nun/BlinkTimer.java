/*
 * Drives a repeating callback by posting a Runnable that reposts itself on one main-looper
 * Handler, so ticks always run on the main thread whichever thread calls start or stop.
 */
package com.obbetro.cak.nun;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). The screens use
 * it to flash the current time while playback is paused.
 */
public class BlinkTimer {

	private static final long PERIOD_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	private final Runnable repeater = new Runnable() {

		@Override
		public void run() {
			tick.run();
			// Reposting after the tick spaces ticks by the tick's own run time plus 500 ms, not by
			// exactly 500 ms.
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * The first tick comes one period after the call. Starting a running timer starts it over,
	 * so it never ticks twice per period.
	 */
	public void start() {
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, PERIOD_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeater);
	}
}
