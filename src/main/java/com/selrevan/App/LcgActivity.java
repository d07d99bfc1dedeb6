/*
 * An activity that shows a view group owned by the application object and forwards focus and key
 * events to native code. It does this only when the app's jni_obs is nonzero. onCreate registers
 * with the app, initializes it and shows the view group. onPause reports focus loss, dismisses any
 * managed dialog and swaps in an empty layout, which detaches the shared view group. onResume
 * reattaches the group and reports focus gain. onDestroy unregisters the activity and closes the
 * application.
 */
package com.selrevan.App;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class LcgActivity extends Activity {
	private Dialog m_managed_dialog = null;
	/**
	 * Only one dialog is tracked at a time. Its dismiss listener clears the field only if the
	 * field still holds that same dialog, so a newer dialog is not forgotten.
	 */
	public void setManagedDialog(Dialog d) {
		m_managed_dialog = d;
		if (d != null) {
			d.setOwnerActivity(this);
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					Activity a = ((Dialog)d).getOwnerActivity();
					if (a != null && a instanceof LcgActivity) {
						LcgActivity la = (LcgActivity)a;
						if (la.m_managed_dialog == d)
							LcgActivity.this.m_managed_dialog = null;						
					}
				}
			});
		}
	}
	
	public void LOGRUN(String msg) {
		GetApplication().LOGRUN(msg);
	}
	
	public void LOGRUN_N(String msg, int dbg) {
		GetApplication().LOGRUN_N(msg, dbg);
	}
	
    protected LcgApplication GetApplication() {
    	return (LcgApplication)getApplication();
    }
    
    public ViewGroup GetViewGroup() {
    	return GetApplication().view_group;
    }
    
    @Override
    protected void onPause() {
    	LOGRUN("onPause");
    	super.onPause();
    	LcgApplication app = GetApplication();
		// A zero jni_obs means there is no native side to notify.
		if (app.jni_obs != 0)
			app.JniFocusChange(app.jni_obs, false);
		
		if (m_managed_dialog != null) {
			m_managed_dialog.dismiss();
			m_managed_dialog = null;
		}
		
		// A view can have only one parent, so the shared view group is detached here so that
		// onResume can attach it again.
		setContentView(new FrameLayout(this));
		GetApplication().runMediaScanner();		
    }

    @Override
    protected void onResume() {
    	LOGRUN("onResume");
        super.onResume();
        ViewGroup wg = GetViewGroup();
        // The group is reattached only when it is not already attached.
        if (wg.getParent() == null)
        	setContentView(wg);
    	
		LcgApplication app = GetApplication();
		if (app.jni_obs != 0)
			app.JniFocusChange(app.jni_obs, true);
    }
    
    protected void FinishInit() {
    }

	protected void CloseApplication() {
		GetApplication().Close();
	}
    
    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
    	LOGRUN("moveTaskToBack");
    	return super.moveTaskToBack(nonRoot);
    }
    
	@Override
	public void onDestroy() {
		GetApplication().UnregisterActivity(this);
		CloseApplication();
		super.onDestroy();
	}
	
	private boolean eat_menu = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		LcgApplication app = GetApplication();
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	
        	// Menu key-down is never passed to native code; native code sees the menu key only on
        	// key-up.
        	ret = false;
        	// A repeat count above 1 marks a held menu key, so the matching key-up is suppressed.
        	if (event.getRepeatCount() > 1)
        		eat_menu = true;       		
        	else
        		eat_menu = false;
        } else {
        	if (app.jni_obs != 0) {
        		// A key that native code consumes is reported as handled; otherwise default
        		// handling applies.
        		if (app.JniSendKey(app.jni_obs, keyCode, event, true))
        			ret = true;
        		else
        			ret = super.onKeyDown(keyCode, event);        		
        	} else
        		ret = super.onKeyDown(keyCode, event);
        }
        	
        return ret;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		LcgApplication app = GetApplication();
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	if (!eat_menu && app.jni_obs != 0) {
        		// Menu key-up always returns false, even after it is sent to native code.
        		app.JniSendKey(app.jni_obs, KeyEvent.KEYCODE_MENU, event, true);
        	}
        } else {
        	if (app.jni_obs != 0) {
        		if (app.JniSendKey(app.jni_obs, keyCode, event, false))
        			ret = true;        		
        		else
        			ret = super.onKeyUp(keyCode, event);
        	} else
        		ret = super.onKeyUp(keyCode, event);
        }
        
        return ret;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false suppresses the search UI.
		return false;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGRUN("Activity.onCreate");
    	
    	super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // Unhandled typed keys open the dialer with those digits.
        setDefaultKeyMode(DEFAULT_KEYS_DIALER);
        
        final LcgApplication app = GetApplication();
       	app.RegisterActivity(this);
       	app.Initialize();
        setContentView(GetViewGroup());
        takeKeyEvents(true);  
        
        FinishInit();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Starting the activity clears the app's temporary activity reference.
    	GetApplication().tmpActivity = null;
    }
}
