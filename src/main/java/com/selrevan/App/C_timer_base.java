/*
 * Base for the timers. It holds a partial wake lock, created only when the WAKE_LOCK permission is
 * granted. Subclasses switch the lock on and off, and lock errors are ignored.
 */
package com.selrevan.App;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

abstract class C_timer_base {
	PowerManager.WakeLock wake_lock = null;
	abstract public void Close();
	abstract public void Unlock();
	
	C_timer_base(Context ctx) {
		if (ctx.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) ==
			PackageManager.PERMISSION_GRANTED) {
			wake_lock = ((PowerManager)ctx.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LCG timer");
			// The lock is not reference-counted, so one release undoes any number of acquires.
			wake_lock.setReferenceCounted(false);
		}
	}
	
	void Log(String s) {
		android.util.Log.i("LCG", s);
	}
	
	void WakeLockOn() {
		if (wake_lock != null) {
			try {
				wake_lock.acquire();
			} catch(Exception e) {}
		}
	}
	
	void WakeLockOff() {
		if (wake_lock != null) {
			try {
				wake_lock.release();
			} catch(Exception e) {}
		}
	}
}
