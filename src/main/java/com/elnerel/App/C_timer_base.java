/*
 * Base for the timer classes: holds one optional partial wake lock that subclasses share through
 * WakeLockOn and WakeLockOff, created only when the WAKE_LOCK permission is granted.
 */
package com.elnerel.App;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

abstract class C_timer_base
{
	PowerManager.WakeLock
		wake_lock = null;
	
	C_timer_base(Context ctx)
	{
		if (ctx.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED)
		{
			wake_lock = ((PowerManager)ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LCG timer");
			// The lock is not reference counted, so one release frees it however many acquires
			// came before.
			wake_lock.setReferenceCounted(false);
		}
	}
	
	abstract public void Unlock();
	abstract public void Close();
	
	void Log(String text)
	{
		Log.i("LCG", text);
	}
	
	void WakeLockOn()
	{
		if (wake_lock != null) 
			try
			{
				wake_lock.acquire();
			}
			catch (Exception e)
			{
			}
	}
	
	void WakeLockOff()
	{
		if (wake_lock != null)
			try
			{
				wake_lock.release();
			}
			catch (Exception e)
			{
			}
	}

}
