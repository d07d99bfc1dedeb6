/*
 * Hosts the application's shared view group and forwards key events to native code through the
 * application object. onCreate registers the activity, initializes the application and shows its
 * view group; onDestroy unregisters the activity and closes the application.
 */
package com.elnerel.App;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class LcgActivity extends Activity
{
	private boolean
		eat_menu = false;
	
	public void LOGRUN(String s)
	{
		GetApplication().LOGRUN(s);
	}
	
	public void LOGRUN_N(String s, int i)
	{
		GetApplication().LOGRUN_N(s, i);
	}
	
	protected LcgApplication GetApplication()
	{
		return (LcgApplication)getApplication();
	}
	
	public ViewGroup GetViewGroup()
	{
		return GetApplication().view_group;
	}
	
	protected void CloseApplication()
	{
		GetApplication().Close();
	}
	
	@Override public void onDestroy()
	{
		GetApplication().SetActivity(null);
		CloseApplication();
		// Replacing the content view detaches the shared view group from this activity's window.
		setContentView(new FrameLayout(this));
		super.onDestroy();
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		LcgApplication appl = GetApplication();
		
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// A repeat count above one marks a long press, and its later key-up is not forwarded.
			eat_menu = msg.getRepeatCount() > 1;
			return false;
		}

		// Keys go to native code only once jni_obs is nonzero; a true result consumes the event.
		if (appl.jni_obs != 0 && appl.JniSendKey(appl.jni_obs, keyCode, msg, true)) return true;	
		return super.onKeyDown(keyCode, msg);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		LcgApplication appl = GetApplication();

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (eat_menu == false && appl.jni_obs != 0)
				appl.JniSendKey(appl.jni_obs, keyCode, msg, true);
			return false;
		}
		
		if (appl.jni_obs != 0 && appl.JniSendKey(appl.jni_obs, keyCode, msg, false)) return true;	
		return super.onKeyUp(keyCode, msg);
	}

	@Override public boolean onSearchRequested() 
	{
		// Returning false suppresses the search request.
		return false;
	}
	
    @Override public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setDefaultKeyMode(DEFAULT_KEYS_DIALER);

		LcgApplication appl = GetApplication();
		appl.SetActivity(this);
		appl.Initialize();
		
		setContentView(GetViewGroup());
		takeKeyEvents(true);
		// Hook for subclasses, called after the view group is shown.
		FinishInit();
	}

	protected void FinishInit()
	{
	}
}
