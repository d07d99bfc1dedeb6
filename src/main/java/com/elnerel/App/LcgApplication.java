/*
 * Runs a native engine inside an Android Application. Initialize builds a custom absolute layout
 * holding one drawing view, calls JniInit and keeps the two native handles it returns. The handles
 * are then passed back with touch, key, focus, resize, draw and timer events. A zero jni_obs means
 * the native side is not set up, and most forwarding paths check for it. The class also offers
 * helpers for delayed messages, repeating timers and calendar alarms that run on the main thread,
 * editable text overlays, dialogs and toasts.
 */
package com.elnerel.App;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/////////////////////////////////////////////////////////////////////////////////////////////

public class LcgApplication extends Application implements View.OnTouchListener
{
	/**
	 * Native handles split out of JniInit's 64-bit result. jni_obs is passed back with almost
	 * every native call, and 0 means uninitialized.
	 */
	public int jni_obs = 0, jni_app = 0;

	static {
		// Runs once when the class loads, so the library is present before any native method below
		// can be reached.
		System.loadLibrary("app");
	}

	public native long JniInit(int sdk_version, View v);
	public native void JniClose(int jni_obs);
	native void JniSetActivity(LcgActivity activity);
	public native void JniFocusChange(int jni_obs, boolean focus_in);
	public native void JniTimer(int jni_obs);
	public native void JniReinitScreen(int jni_obs, int scr_x, int scr_y);
	public native void JniSendTouch(int jni_obs, MotionEvent event, int x, int y, int action);
	public native void JniTedLongClick(int jni_ted);
	public native void JniTedSelectionChanged(int jni_ted, int start, int end);
	public native void JniTedTextChanged(int jni_ted, CharSequence cs, int start, int before, int count);
	public native void JniTedTimer(int jni_ted);
	public native void JniRunDelayed(int param);
	public native boolean JniSendKey(int jni_obs, int key_code, KeyEvent event, boolean down);
	public native void JniAlarm(int jni_alm);
	public native void JniViewDraw(int jni_obs, Canvas c);
 
	public native void LOGRUN(String msg);
	
	public final boolean IsInitialized() { return jni_obs != 0; }
	public void Initialize()
	{
		// Repeat calls do nothing. The views are built before JniInit because the native side
		// receives main_view.
		if (IsInitialized()) return;
		
		// Create objects
		view_group = new MyAbsoluteLayout(this);
		main_view = new MyView();
		main_view.setOnTouchListener(this);
		view_group.addView(main_view);

		// Initialize C++ side; low 32 bits hold jni_obs, high 32 bits hold jni_app
		long ret = JniInit(Integer.parseInt(Build.VERSION.SDK), main_view); 
		// The (int) cast keeps the low 32 bits. For example, ret 0x0000000500000007 gives jni_obs
		// 7 and jni_app 5.
		jni_obs = (int)(ret & 0xffffffffL);
		jni_app = (int)((ret >> 32) & 0xffffffffL);
	}
	
	public void Close()
	{
		// The timer is stopped before the native object is closed.
		ManageTimer(0);
		if (IsInitialized()) {
			JniClose(jni_obs);
			// Zeroing the handle makes IsInitialized false, so touch, draw and timer callbacks
			// after this skip their native calls.
			jni_obs = 0;
		}
		// Discard objects
		main_view = null;
		kb_hide_timer = null;
	}

	@Override
	public void onCreate()
	{
		// onCreate runs on the main thread, so this records it for C_runnable_on_main_thread's
		// thread check.
		main_thread = Thread.currentThread();
	}
	
	protected LcgActivity activity = null;

	void SetActivity(LcgActivity act)
	{
		activity = act;
		JniSetActivity(act);
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the Application. The
	 * message code is handed back to native code unchanged.
	 */
	Handler delay_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			JniRunDelayed(msg.what);
		}
	};
	
	public void PostDelayedMessage(int idx)
	{
		// delay_handler is set to null by a fatal InfoMessage, after which posts are silently
		// dropped.
		if (delay_handler != null)
			delay_handler.sendEmptyMessage(idx);
	}

	public void CancelDelayedMessage(int idx)
	{
		// Removes every pending message whose code equals idx.
		if (delay_handler != null)
			delay_handler.removeMessages(idx);
	}

	
	public boolean onTouch(View v, MotionEvent event)
	{
		// Coordinates are truncated to int. Returning true claims the whole gesture even when
		// uninitialized.
		if (IsInitialized()) JniSendTouch(jni_obs, event, (int)event.getX(), (int)event.getY(), event.getAction());
		return true;
	}

	private Rect tmp_rect = new Rect();
	// Packs left, top, right, bottom padding as 16-bit values into one long
	protected long GetPackedDrawablePadding(Drawable d)
	{
		d.getPadding(tmp_rect);
		// For example, padding 4,2,4,2 packs to 0x0004000200040002. Only the low 16 bits of each
		// side survive, so negative padding is not preserved.
		return	((long)(tmp_rect.left & 0xffff) << 48) |
				((long)(tmp_rect.top & 0xffff) << 32) |
				((long)(tmp_rect.right & 0xffff) << 16) |
				((long)(tmp_rect.bottom & 0xffff));
	}
	
	protected static void SetDrawableMultiply(Drawable d, int col)
	{
		// Opaque white under MULTIPLY would leave colors unchanged, so DST mode is used to draw
		// the drawable untinted.
		d.setColorFilter(col, col == 0xffffffff? PorterDuff.Mode.DST : PorterDuff.Mode.MULTIPLY);
	}
	
	private final Handler handler = new Handler();
	/**
	 * When started from a Timer thread, the wrapped runnable is posted to the main-thread handler.
	 * When already on the main thread, it runs in place.
	 */
	class C_runnable_on_main_thread extends TimerTask
	{
		Runnable what;
		C_runnable_on_main_thread(Runnable r) { what = r; }
		@Override
		public void run()
		{
			if (Thread.currentThread() != main_thread) {
				handler.post(what);
			}
			else what.run(); 
		}
	};

	private Thread main_thread;
	
	C_timer_base timer = null;
	public void ManageTimer(int interval)
	{
		// Any existing timer is always closed first, so an interval of 0 just stops timing.
		if (timer != null) {
			timer.Close();
			timer = null;
		}
		
		if (interval == 0) return;
	
		final Runnable runnable = new Runnable() {
			public void run() {
				if (jni_obs != 0) JniTimer(jni_obs);
				// timer is read after JniTimer returns, because the native call may replace or
				// close it through ManageTimer.
				if (timer != null) timer.Unlock();
			}
		};

		// Intervals under 1000 use C_timer_fast. Longer ones use a repeating C_timer_alarm.
		if (interval < 1000) {
			Runnable r = new C_runnable_on_main_thread(runnable);
			timer = new C_timer_fast(this, r, interval);
		}
		else {
			C_timer_alarm at = new C_timer_alarm(this, new C_runnable_on_main_thread(runnable), "Timer");
			at.SetRepeating(interval);
			timer = at;
		}
	}
	
	/**
	 * One-shot alarm at a calendar time. When it fires, it forwards jni_alm to native code and
	 * then calls Unlock on its C_timer_alarm.
	 */
	protected class C_alarm implements Runnable {
		int			jni_alm; // pointer back to C++
		C_timer_alarm	alm;

		public void run()
		{
			JniAlarm(jni_alm);
			alm.Unlock();
		}

		C_alarm(Context ctx, int _jni_alm,
				int year, int month, int day, int hour, int minute, int second)
		{
			jni_alm = _jni_alm;
			// The hashCode suffix gives each alarm its own name.
			alm = new C_timer_alarm(ctx, this, "Alarm_" + this.hashCode());
			// GregorianCalendar months are zero-based (January is 0), and the time is read in the
			// default time zone before conversion to epoch milliseconds.
			GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
			long time = cal.getTime().getTime();
			alm.Set(time);
		}
		void Close() { alm.Close(); }
	};
	
	protected C_alarm CreateAlarm(int jni_alm, int year, int month, int day, int hour, int minute, int second)
	{
		return new C_alarm(this, jni_alm, year, month, day, hour, minute, second);
	}
	
	protected void DeleteAlarm(C_alarm a)
	{
		a.Close();
	}

	public MyView main_view = null;
	public MyAbsoluteLayout view_group = null;
	/**
	 * The EditTextHelper currently active, or null. It is set and cleared only in Activate.
	 */
	EditTextHelper ted_active = null;
	
//////////////////////////////////////////////////////////////////////////////////////
	
	protected class EditTextHelper extends EditText
	{
		/**
		 * Native handle for this editor. Text, selection, long-click and timer events are
		 * forwarded only while it is nonzero and active.
		 */
		int jni_ted = 0;
		final boolean debug = false;

		public EditTextHelper(int _jni_ted, boolean _multi_line, boolean _visible, int max_len, int ime_options)
		{
			super(LcgApplication.this);
			jni_ted = _jni_ted;
			visible = _visible;
			multi_line = _multi_line;
			if (!multi_line) {
				setSingleLine();
			}
			// No background or padding, so the native side controls the editor's look and exact
			// placement.
			setBackgroundDrawable(null);
			setImeOptions(ime_options);
			setPadding(0, 0, 0, 0);
			
			if (visible) {
				// Only visible editors get an end ellipsis and fading edge.
				setEllipsize(TextUtils.TruncateAt.END);
				setHorizontalFadingEdgeEnabled(true);
			}

		    InputFilter[] FilterArray = new InputFilter[1];
		    // Input is capped at max_len characters.
		    FilterArray[0] = new InputFilter.LengthFilter(max_len);
		    setFilters(FilterArray);
		}
		
		@Override
		public void onEditorAction(int actionCode)
		{
			LOGRUN_N("act", actionCode);
			// The IME Next action becomes a D-pad down key sent to the main native object. All
			// other actions get default handling.
			switch (actionCode)
			{
			case EditorInfo.IME_ACTION_NEXT:
				JniSendKey(jni_obs, KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN), true);
				break;
			default:
				super.onEditorAction(actionCode);
			}
		}
		
		boolean visible = false;
		boolean reset_vis = false;
		boolean multi_line;
		
		public void SetRect(int x, int y, int w, int h)
		{
			// Layout params are null until the view is added, so they are updated only when
			// attached. layout() places the view at once instead of waiting for the next layout
			// pass.
			MyLayoutParams p = (MyLayoutParams)getLayoutParams();
			if (p != null) {
				p.x = x;
				p.y = y;
				p.width = w;
				p.height = h;
				// Raised here and on a repeated Menu key, and cleared by the next TedTimer tick.
				reset_vis = true;
			}
			setMaxHeight(h);
			setWidth(w);
			setFadingEdgeLength(h);
			layout(x, y, x + w, y + h);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			switch(keyCode)
			{
			// Returning false leaves up/down, and Enter on a single-line editor, unhandled so they
			// reach other key handlers.
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return false;
			case KeyEvent.KEYCODE_ENTER:
				if (!multi_line)
					return false;
				break;
			case KeyEvent.KEYCODE_DEL:
				if (jni_ted != 0 && active) {
					// A delete key sends a text-change call with null text and all -1 values
					// before the default delete runs.
					JniTedTextChanged(jni_ted, null, -1, -1, -1);
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				if (event.getRepeatCount() > 0) reset_vis = true;
				break;
			default:
				break;
			}
			
			return super.onKeyDown(keyCode, event);
		}
		
		/**
		 * Fires 800 ms after creation on a non-daemon Timer thread, and reports a long click only
		 * if the editor is still active.
		 */
		class TedLongTouchTimer extends Timer implements Runnable {
			public void run()
			{
				if (active) JniTedLongClick(jni_ted);
			}
			TedLongTouchTimer() {
				super(false);
				schedule(new C_runnable_on_main_thread(this), 800);
			}
		};
		TedLongTouchTimer long_t_timer = null;

		void ClickBegin()
		{
			long_t_timer = new TedLongTouchTimer();
		}
		
		void ClickEnd()
		{
			if (long_t_timer != null) {
				// Cancelling ends the Timer thread. Dropping the field lets a later ClickBegin
				// start a fresh countdown.
				long_t_timer.cancel();
				long_t_timer = null;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Hidden editors ignore touches and report them unhandled.
			if (!visible) return false;
			return super.onTouchEvent(event);
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			if (visible) {
				// Fills white and draws a one-pixel black border. Right and bottom are pulled in
				// by one so the stroke stays inside the visible rect.
				canvas.drawARGB(255, 255, 255, 255);
				{
					Rect r = new Rect();
					Paint p = new Paint();
					p.setColor(0xff000000);
					p.setStyle(Paint.Style.STROKE);
					getLocalVisibleRect(r);
					r.right--;
					r.bottom--;
					canvas.drawRect(r, p);
				}
				super.onDraw(canvas);
			}
		}
		
		/**
		 * Ticks every tmo milliseconds on the main thread and forwards each tick to native code
		 * while active.
		 */
		class TedTimer extends Timer implements Runnable {
			public void run()
			{
				if (jni_ted != 0 && active) {
					JniTedTimer(jni_ted);
					if (reset_vis)
						reset_vis = false;
				}
			}
			TedTimer(int tmo) {
				super(false);
				schedule(new C_runnable_on_main_thread(this), tmo, tmo);
			}
		};
		
		TedTimer timer = null;
		boolean active = false;
		
		public void Activate(boolean _active)
		{
			// Only real state changes act.
			if (active != _active) {
				active = _active;
				if (active) {
					// Nulling kb_hide_timer makes a pending KbHideTimer skip hiding the keyboard.
					kb_hide_timer = null;
					ted_active = this;
					AddToView();
				}
				else {
					// Going inactive stops both timers, detaches the view and schedules a keyboard
					// hide unless one is already pending.
					ClickEnd();
					timer.cancel();
					timer = null; 
					ted_active = null;
					view_group.removeView(this);
					if (kb_hide_timer == null) kb_hide_timer = new KbHideTimer();
				}
			}
		}
		
		private void AddToView()
		{
			// Starts as a 10x10 view at 0,0 until SetRect gives the real bounds. TedTimer ticks
			// every 50 ms.
			MyLayoutParams p = new MyLayoutParams(10, 10, 0, 0);
			view_group.addView(this, p);
			requestFocus();
			timer = new TedTimer(50);
		}
		
		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs)
		{
			// Keeps the connection created by the framework in ic.
			return ic = super.onCreateInputConnection(outAttrs);
		}

		InputConnection ic = null;

		// Returns composing span packed as (start << 32) | end, or 0 if none
		protected long UpdateSelection(int cur_pos, int len)
		{
			// Returns 0 when the input method is not active for this view or no composing span
			// exists. For example, composing 3..7 gives (3 << 32) | 7. A span of 0..0 also packs
			// to 0.
			InputMethodManager imm = (InputMethodManager)
							getSystemService(Context.INPUT_METHOD_SERVICE);
			
			long ret = 0;
			
			int cmp_start = -1;
			int cmp_end = -1;
			if (imm != null && imm.isActive(this)) {
				Editable etext = getText();
				if (etext instanceof Spannable) {
					Spannable sp = (Spannable)etext;
					cmp_start = BaseInputConnection.getComposingSpanStart(sp);
					cmp_end = BaseInputConnection.getComposingSpanEnd(sp);
					if (cmp_start > -1 && cmp_end > -1)
						ret = ((long)cmp_start << 32) | cmp_end;
				}
				// cur_pos and len are passed as selection start and end, with the composing
				// bounds, or -1 when there are none.
				imm.updateSelection(this, cur_pos, len, cmp_start, cmp_end);
			}

			return ret;
		}
			
		@Override
		protected void onSelectionChanged(int selStart, int selEnd)
		{
			if (jni_ted != 0 && active) JniTedSelectionChanged(jni_ted, selStart, selEnd);
		}
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int after)
		{
			if (jni_ted != 0 && active) JniTedTextChanged(jni_ted, text, start, before, after);
		}
	};

	/**
	 * For example, ("act", 6) logs "act 6 (0x6)".
	 */
	public void LOGRUN_N(String msg, int n) { LOGRUN(String.format("%s %d (0x%x)", msg, n, n)); }
	
	protected EditTextHelper CreateTedHelper(int jni_ted, boolean multi_line, boolean visible, int max_len, int ime_options)
	{
		return new EditTextHelper(jni_ted, multi_line, visible, max_len, ime_options);
	}

	/**
	 * One-shot: 500 ms after creation it hides the soft keyboard from main_view's window, unless
	 * Activate(true) has since nulled kb_hide_timer.
	 */
	class KbHideTimer extends Timer implements Runnable {
		public void run()
		{
			// A one-shot timer: its thread ends here.
			cancel();
			if (kb_hide_timer != null) {
				InputMethodManager imm = (InputMethodManager)
								getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(main_view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		KbHideTimer() {
			super(false);
			schedule(new C_runnable_on_main_thread(this), 500);
		}
	};
	KbHideTimer kb_hide_timer = null;
	
	public void InfoMessage(String msg, boolean fatal)
	{
		String title = fatal? "Fatal error" : "Info";
		// Without an activity there is no window for a dialog, so the message only goes to the
		// native log.
		if (activity == null) {
			LOGRUN(title + ": " + msg);
		}
		else {
			if (fatal) {
				// A fatal error stops the timer and drops delay_handler, so no further timer ticks
				// or delayed messages reach native code from these paths.
				ManageTimer(0);
				delay_handler = null;
			}

			AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
			dlg.setMessage(msg);
			dlg.setTitle(title);

			// Dismissal by cancel, the Ok button and D-pad center all route to onCancel. For a
			// fatal error this finishes the activity and clears the reference, so it happens only
			// once.
			class CFatal
			implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnKeyListener
			{
				boolean	fatal;

				CFatal(boolean _fatal) { fatal = _fatal; }

				public void onCancel(DialogInterface dialog)
				{
					dialog.cancel();
					if (fatal && activity != null) {
						activity.finish();
						activity = null;
					}
				}

				public void onClick(DialogInterface dialog, int which)
				{
					onCancel(dialog);
				}

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						onCancel(dialog);
					}
					// Returning false lets the key still get the dialog's default handling.
					return false;
				}
			};

			CFatal fatal_obj = new CFatal(fatal);
			dlg.setOnCancelListener(fatal_obj);
			dlg.setNeutralButton("Ok", fatal_obj);
			dlg.setOnKeyListener(fatal_obj);
			dlg.create().show();

			// For fatal errors this runs a nested main-thread message loop, so the dialog stays
			// responsive while this call does not return.
			if (fatal) Looper.loop();
		}
	}
	
	public void Info(String msg, int n)
	{
		// A zero n is not appended. For example, ("x", 0) gives "x" and ("x", 3) gives "x 3".
		if (n != 0) msg = msg + " " + n;
		InfoMessage(msg, false);
	}

	public void Info(String msg) { Info(msg, 0); }

	public void Fatal(String msg, int n)
	{
		if (n != 0) msg = msg + " " + n;
		InfoMessage(msg, true);
	}

	public void Fatal(String msg) { Fatal(msg, 0); }
	public void Toast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	static public class MyLayoutParams extends ViewGroup.LayoutParams
	{
		/**
		 * Position of the child inside MyAbsoluteLayout. Bit 16 turns it into a percentage in
		 * onLayout.
		 */
		int x, y;
		public MyLayoutParams(int w, int h, int _x, int _y)
		{
			super (w, h);
			x = _x;
			y = _y;
		}
	};

	public static class MyAbsoluteLayout extends ViewGroup
	{
		public MyAbsoluteLayout(Context context)
		{
			super(context);
		}

		@Override
		protected MyLayoutParams generateDefaultLayoutParams()
		{
			return new MyLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The layout's size is the furthest child right or bottom edge (position plus measured
			// size), at least the suggested minimum, then resolved against the parent's specs.
			int	count = getChildCount();

			int maxHeight	= 0;
			int maxWidth	= 0;

			measureChildren(widthMeasureSpec, heightMeasureSpec);

			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				// The cast assumes every child carries MyLayoutParams. addView without params gets
				// them from generateDefaultLayoutParams.
				MyLayoutParams lp = (MyLayoutParams)child.getLayoutParams();
				
				int wval = lp.x + child.getMeasuredWidth();
				int hval = lp.y + child.getMeasuredHeight();
				
				maxWidth = Math.max(maxWidth, wval);
				maxHeight = Math.max(maxHeight, hval);
			}

			maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
			maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
			
			setMeasuredDimension(
				resolveSize(maxWidth, widthMeasureSpec),
				resolveSize(maxHeight, heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int	count = getChildCount();

			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);

				MyLayoutParams lp = (MyLayoutParams)child.getLayoutParams();

				int child_left = lp.x;
				int child_top = lp.y;
				int child_width = child.getMeasuredWidth();
				int child_height = child.getMeasuredHeight();

				int w = r - l;
				int h = b - t;

				// With bit 16 set, the low 16 bits are a percentage of the free space
				if ((child_left & 0x10000) != 0) child_left = (child_left & 0xffff) * (w - child_width) / 100;
				if ((child_top & 0x10000) != 0) child_top = (child_top & 0xffff) * (h - child_height) / 100;

				child.layout(child_left, child_top, child_left + child_width, child_top + child_height);
			}
		}
		
		public void DrawChild(Canvas canvas, View child)
		{
			// Exposes the protected drawChild with the current drawing time.
			super.drawChild(canvas, child, getDrawingTime());
		}
	};
	
   public class MyView extends View
	{
		public MyView()
		{
			super(LcgApplication.this);
			setFocusable(true);
			setFocusableInTouchMode(true);
			setId(1);
		}
		
	    /**
	     * Set by either invalidate overload and cleared at the start of onDraw, so it is true
	     * while a redraw is pending.
	     */
	    boolean dirty = false;
	    boolean has_focus = false;
	    
	    @Override
	    public void onDraw(Canvas c)
	    {
	    	dirty = false;
	    	
	    	// Once initialized, native code paints the whole view on the canvas.
	    	if (jni_obs != 0)
	    		JniViewDraw(jni_obs, c);
	    	else
	    		super.onDraw(c);
	    }
	    
	    @Override
	    public void invalidate(int l, int t, int r, int b)
	    {
	    	super.invalidate(l, t, r, b);
	    	dirty = true;
	    }
	    
	    @Override
	    public void invalidate()
	    {
	    	super.invalidate();
	    	dirty = true;
	    }

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// A zero size is only logged, so the native side keeps its previous screen size.
			if (w == 0 || h == 0) {
				LOGRUN("Zero view size");
			}
			else {
				super.onSizeChanged(w, h, oldw, oldh);
				
				if (jni_obs != 0) JniReinitScreen(jni_obs, w, h);
			}
		}
		
	    @Override
	    public void onWindowFocusChanged(boolean hasFocus)
	    {
			super.onWindowFocusChanged(hasFocus);
			has_focus = hasFocus;
			if (jni_obs != 0) JniFocusChange(jni_obs, hasFocus);
	    }
		
		/**
		 * These expose protected state sets. The pressed one returns
		 * PRESSED_WINDOW_FOCUSED_STATE_SET.
		 */
		protected int[] _ENABLED_STATE_SET() { return ENABLED_STATE_SET; }
		protected int[] _PRESSED_STATE_SET() { return PRESSED_WINDOW_FOCUSED_STATE_SET; }
		protected int[] _FOCUSED_STATE_SET() { return FOCUSED_STATE_SET; }
	}
}
