package com.elnerel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class About extends AlertDialog {
	/**
	 * Receives each completed code; returning true makes the dialog dismiss itself.
	 */
	public interface OnSecretKeyEnteredListener {
		boolean onSecretKeyEntered(int code);
	}
	
	private OnSecretKeyEnteredListener secretListener;
	
	public About(Context context, int theme, OnSecretKeyEnteredListener secretListener) {
		super(context, theme);
		this.secretListener = secretListener;
	}
	
	public About(Context context, OnSecretKeyEnteredListener secretListener) {
		super(context);
		this.secretListener = secretListener;
	}
	
	/**
	 * Times are milliseconds truncated to int; subtracting two truncated values still gives the
	 * true gap when presses are close together.
	 */
	private int kbShowCount = 0, lastMenuKeyPressTime = (int)System.currentTimeMillis();
	private int secretCode = 0;  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0 && secretListener != null) {
			int ct = (int)System.currentTimeMillis();
			// A pause of more than 500 ms restarts the count. For example, presses at 0, 300 and
			// 700 ms count to 3, but presses at 0, 300 and 900 ms restart at the third press.
			if (ct - lastMenuKeyPressTime > 500) {
				kbShowCount = 0;
			}
			lastMenuKeyPressTime = ct;
			
			// Only the third press in a run triggers; a fourth or fifth press in the same run does
			// nothing more.
			if (++kbShowCount == 3) {
				// show keyboard
				InputMethodManager imm = (InputMethodManager)
				   getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

				// The text view must be focusable before showSoftInput has a view to attach the
				// keyboard to.
				root.setFocusableInTouchMode(true);
				root.requestFocus();
				imm.showSoftInput(root, 0);
			}
		}
		
		// Digits are appended in decimal. For example, keys 4, 2, 7 give 4, then 42, then 427,
		// which is handed on. Leading zeros add nothing, so 0, 4, 2, 7 also ends at 427. The value
		// is reset whether or not the listener accepts it.
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			secretCode *= 10;
			secretCode += keyCode - KeyEvent.KEYCODE_0;
			if (secretCode >= 100) {
				// Try to enter
				if (secretListener != null && secretListener.onSecretKeyEntered(secretCode)) {
					dismiss();
				}
				secretCode = 0;
			}
				
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Clearing this window flag lets the soft keyboard interact with the dialog, which has no
		// editable text.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	public About(Context context) {
		this(context, null);
	}
	
	private MyTextInfo root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		class MyText extends SpannableStringBuilder {
			void appendSpan(CharSequence text, Object span) {
				int i = length();
				append(text);
				// The span covers exactly the text just appended.
				setSpan(span, i, length(), 0);
			}
			
			void appendColorText(CharSequence text, int color) {
				appendSpan(text, new ForegroundColorSpan(color));
			}
		}
		MyText bld = new MyText();
		Context context = getContext();
	    try {
	    	String pn = context.getPackageName();
	        PackageInfo pi = context.getPackageManager().getPackageInfo(pn, 0);
	        setIcon(pi.applicationInfo.icon);
	        String versionName = pi.versionName;
	        CharSequence appName = pi.applicationInfo.nonLocalizedLabel;
	        setTitle(appName);
			bld.append("Version: ");
			bld.append(versionName);
			bld.append("\n");
			
		    try {
		    	ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
		    	// The build date is the modification time of the classes.dex entry in the
		    	// installed APK. Any failure, including a missing entry, skips the line.
		    	ZipFile zf = new ZipFile(ai.sourceDir);
		    	ZipEntry ze = zf.getEntry("classes.dex");
		    	zf.close();
		    	DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		    	String buildDate = df.format(new Date(ze.getTime()));

				// The colour is white at about half opacity.
				bld.appendColorText("Build date: " + buildDate + "\n", 0x80ffffff);
		    } catch(Exception e) {}
			bld.append("(c) Sample Studio\n");
			
		    // The link is only clickable because LinkMovementMethod is set on the view below.
		    bld.appendSpan("www.studio.example", new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
					getContext().startActivity(in);
				}
		    });
			bld.append("\n");
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    	
	    MyTextInfo tv = new MyTextInfo(context);
	    tv.setLineSpacing(0, 1.3f);
	    tv.setText(bld);
	    tv.setTextColor(0xffffffff);
	    tv.setGravity(Gravity.CENTER_HORIZONTAL);
	    tv.setMovementMethod(LinkMovementMethod.getInstance());
	    setView(tv);
	    root = tv;
	    
		setButton(BUTTON_POSITIVE, context.getResources().getText(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
	    });
        // AlertDialog builds its layout in onCreate, so the view and button must be set before the
        // super call.
        super.onCreate(savedInstanceState);
	}

	private class MyTextInfo extends TextView {
		public MyTextInfo(Context context) {
			super(context);
		}
		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			// My little trick to get numerical keyboard up
			outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
			// With no connection, typed digits reach the dialog only as key events.
			return null;
		}
	}
}
