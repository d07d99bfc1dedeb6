/*
 * Delivers timer ticks through AlarmManager broadcasts. The constructor registers a receiver for
 * an action made from the package name and type, and builds the PendingIntent that the alarm
 * fires. SetRepeating or Set arms the alarm. Each broadcast takes the wake lock and runs the
 * runnable; Unlock releases the lock. Close cancels the alarm and unregisters the receiver.
 */
package com.selrevan.App;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

class C_timer_alarm extends C_timer_base {
	Runnable runnable;
	private Context ctx;
	private PendingIntent pin=null;
	AlarmManager am;

	C_timer_alarm(Context _ctx, Runnable _r, String type) {
		super(_ctx);
		runnable = _r;
		ctx = _ctx;
		// Instances with the same type share one action, and with request code 0 and
		// FLAG_UPDATE_CURRENT they also share one PendingIntent.
		String action = ctx.getPackageName() + '.' + type;
		ctx.registerReceiver(rcv, new IntentFilter(action));
		Intent in = new Intent();
		in.setAction(action);
		pin = PendingIntent.getBroadcast(ctx, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
		am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * The first tick comes ms after now on the elapsed-time clock, then every ms, waking the
	 * device.
	 */
	void SetRepeating(int ms) {
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			SystemClock.elapsedRealtime()+ms, ms, pin);		
	}
	
    /**
     * The time is wall-clock milliseconds.
     */
    void Set(long time) {
    	am.set(AlarmManager.RTC_WAKEUP, time, pin);
    }
    
	public void Unlock() {
		WakeLockOff();
	}
	
	public void Close() {
		am.cancel(pin);
		pin = null;
		ctx.unregisterReceiver(rcv);
		Unlock();
		runnable = null;
	}
	
	C_bc rcv = new C_bc();
	class C_bc extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The runnable is cleared by Close, so a late broadcast does nothing.
			if (runnable != null) {
				WakeLockOn();
				runnable.run();
			}
		}
		
	}
}
