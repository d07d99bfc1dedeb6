/*
 * Delivers a callback through AlarmManager broadcasts: the constructor registers a receiver for a
 * package-qualified action and wraps that action in one PendingIntent, which SetRepeating or Set
 * schedules. Each delivery takes the wake lock before running the callback, so callers pair each
 * run with Unlock; Close cancels the alarm and unregisters the receiver.
 */
package com.elnerel.App;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

class C_timer_alarm extends C_timer_base
{
	Runnable
		runnable;
	private PendingIntent
		pin = null;
	
	private Context
		ctx;
	AlarmManager
		am;
	
	C_bc
		rcv = new C_bc();
		
	class C_bc extends BroadcastReceiver
	{
		public void onReceive(Context ctx, Intent intent)
		{
			if (runnable != null)
			{
				WakeLockOn();
				runnable.run();
			}
		}
	}
		
	C_timer_alarm(Context _ctx, Runnable run, String action)
	{
		super(_ctx);

		runnable = run;
		ctx = _ctx;
		String act = ctx.getPackageName() + "." + action;
		ctx.registerReceiver(rcv, new IntentFilter(act));
		Intent intent = new Intent();
		intent.setAction(act);

		pin = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	}

	void SetRepeating(int millis)
	{
		// The first firing comes one interval from now on the elapsed clock.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, millis, pin);
	}
	
	void Set(long millis)
	{
		// Here millis is an absolute wall-clock time, not a delay.
		am.set(AlarmManager.RTC_WAKEUP, millis, pin);
	}
	
	public void Unlock()
	{
		WakeLockOff();
	}
	
	public void Close()
	{
		am.cancel(pin);
		pin = null;

		ctx.unregisterReceiver(rcv);
		Unlock();
		runnable = null;
	}
}
