/*
 * Runs the runnable on a Timer thread every ms milliseconds, holding the wake lock from
 * construction until Close. A tick is skipped while the previous run has not been acknowledged by
 * Unlock.
 */
package com.selrevan.App;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

class C_timer_fast extends C_timer_base {
	Runnable runnable;
	private Timer tmr;
	private volatile boolean in_run=false;
	
	C_timer_fast(Context ctx, Runnable _r, int ms) {
		super(ctx);
		WakeLockOn();
		
		tmr = new Timer(false);
		runnable = _r;
		tmr.schedule(new TimerTask() {
			@Override
			public void run() {
				// Ticks are dropped, not queued, until Unlock clears the flag.
				if (!in_run) {
					in_run = true;
					runnable.run();
				}
			}
		}, ms, ms);		
	}

	public void Unlock() {
		in_run = false;
	}
	
	public void Close() {
		tmr.cancel();
		tmr.purge();
		WakeLockOff();
	}
}
