/*
 * Runs a callback on a java.util.Timer thread at a fixed period, holding the wake lock from
 * construction until Close; a tick is skipped while the previous run has not been released by
 * Unlock.
 */
package com.elnerel.App;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

class C_timer_fast extends C_timer_base
{

	private volatile boolean
		in_run = false;
	private Timer 
		tmr;
	Runnable
		runnable;
	
	C_timer_fast(Context ctx, Runnable run, int millis)
	{
		super(ctx);
		
		WakeLockOn();
		
		tmr = new Timer(false);
		runnable = run;
		tmr.schedule(new TimerTask()
			{
				public void run()
				{
					// skip ticks until the previous run is released by Unlock()
					if (in_run == false)
					{
						in_run = true;
						runnable.run();
					}
				}
			}, millis, millis);
	}

	public void Unlock()
	{
		in_run = false;
	}
	
	public void Close()
	{
		tmr.cancel();
		tmr.purge();
		WakeLockOff();
	}
}
