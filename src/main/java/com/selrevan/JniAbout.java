/*
 * Passes codes entered in the About dialog to a native implementation; finalize is native as well.
 */
package com.selrevan;

import com.elnerel.About;

public class JniAbout implements About.OnSecretKeyEnteredListener {
	private int ni; // ptr to JniAbout
	
	protected native void finalize();
	public native boolean onSecretKeyEntered(int code);
}
