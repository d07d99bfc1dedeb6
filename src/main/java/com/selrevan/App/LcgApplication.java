/*
 * Bridges a native library to the Android UI. It loads the library, puts one drawing view inside a
 * custom absolute layout, and forwards touch, draw, size, key, timer and text-edit events to
 * native callbacks, keyed by the handles that JniInit returns. Initialize and Close are
 * reference-counted, so native setup happens on the first call and teardown on the matching last
 * one. Native code calls back into Java through this class for delayed messages, repeating timers,
 * alarms, on-screen edit fields and dialogs. Dialog results go back to native code tagged with the
 * caller's mode value. Work that starts on timer threads is moved to the main thread through
 * C_runnable_on_main_thread.
 */
package com.selrevan.App;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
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
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnerel.TextViewer;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class LcgApplication extends Application implements View.OnTouchListener
{
    /**
     * The static block runs once, when the class is initialized and before any instance exists, so
     * the native methods below are bound before anything can call them.
     */
    static
    {
 		System.loadLibrary("app");
    }

    /**
     * Counts Initialize calls not yet matched by Close; only the move from 0 to 1 builds native
     * state, and only the move back to 0 tears it down.
     */
    protected int initCount;
    /**
     * Recorded in onCreate; C_runnable_on_main_thread compares the current thread with it to
     * choose between running directly and posting to the handler.
     */
    private Thread main_thread;
    /**
     * Set by markNeedRunMediaScanner and cleared by runMediaScanner, so several file changes lead
     * to a single broadcast.
     */
    boolean needMediaScan;

	/**
	 * Methods taking jni_obs expect the handle from JniInit, which is zero before Initialize and
	 * after Close; most callers here test it before calling.
	 */
	public native void JniClose(int jni_obs);
	public native long JniInit(int sdk_ver, View view);
	public native void JniReinitScreen(int jni_obs, int w, int h);
	public native void JniTimer(int jni_obs);
	public native void JniRunDelayed(int arg);
	public native void JniViewDraw(int jni_obs, Canvas canvas);
	public native void JniTedLongClick(int jni_ted);
	public native void JniTedSelectionChanged(int jni_ted, int selStart, int selEnd);
	public native void JniTedTextChanged(int jni_ted, CharSequence text, int start, int before, int after);
	public native void JniTedTimer(int jni_ted);
	public native void JniFocusChange(int jni_obs, boolean hasFocus);
	public native void LOGRUN(String s);
	public native void JniAlarm(int jni_alm);
	public native boolean JniSendKey(int jni_obs, int keyCode, KeyEvent event, boolean down);
	public native void JniSendTouch(int jni_obs, MotionEvent event, int x, int y, int action);
	native void JniSetActivity(LcgActivity act);
	native void JniTextEntryDone(int jni_mode, String text);
	native void JniQuestionCallback(int jni_mode, int id);
	native void JniMultiQCallback(int jni_mode, int i);
	native void JniInfoClose(int jni_mode);

	public int jni_obs = 0; // native application object (low 32 bits of JniInit result)
	public int jni_app = 0; // native main object (high 32 bits of JniInit result)
	/**
	 * Root layout created by Initialize; it holds main_view and, while one is active, an
	 * EditTextHelper on top of it.
	 */
	public MyAbsoluteLayout view_group = null;

	protected LcgActivity activity = null;
	public Activity tmpActivity = null; // preferred over 'activity' as dialog owner when set

	/**
	 * Each message's what value goes back to JniRunDelayed, so the value acts as a key:
	 * PostDelayedMessage queues it and CancelDelayedMessage removes every pending message with the
	 * same value.
	 */
	Handler delay_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			JniRunDelayed(msg.what);
		}
	};
	/**
	 * Touches reach native code only once the native object exists, but returning true consumes
	 * every touch on main_view, even before then.
	 */
	@Override public boolean onTouch(View v, MotionEvent event)
	{
		if(IsInitialized())
			JniSendTouch(jni_obs, event, (int)event.getX(), (int)event.getY(), event.getAction());
		return true;
	}
	private final static int PK_MASK = 0xffff;
	private Rect tmp_rect = new Rect();
	/**
	 * Packs the four padding values into one long, 16 bits each, from left in the top bits down to
	 * bottom in the lowest; padding 1,2,3,4 gives 0x0001000200030004, and each side keeps only its
	 * low 16 bits.
	 */
	protected long GetPackedDrawablePadding(Drawable d)
	{
		d.getPadding(tmp_rect);
		return 
			((long)(tmp_rect.left & PK_MASK) << 48) |
			((long)(tmp_rect.top & PK_MASK) << 32) |
			((long)(tmp_rect.right & PK_MASK) << 16) |
			((long)(tmp_rect.bottom & PK_MASK) << 0);
	}
	/**
	 * Opaque white selects DST, which keeps the drawable's own pixels, the same look as
	 * multiplying by white; any other color multiplies the drawable's pixels.
	 */
	protected static void SetDrawableMultiply(Drawable d, int color)
	{
		d.setColorFilter(color, color == 0xffffffff ? PorterDuff.Mode.DST : PorterDuff.Mode.MULTIPLY);
	}
	/**
	 * The delay is fixed at 100 ms, and posting the same value twice queues two messages; after a
	 * fatal InfoMessage delay_handler is null and this does nothing.
	 */
	public void PostDelayedMessage(int context)
	{
		if(delay_handler != null)
			delay_handler.sendEmptyMessageDelayed(context, 100);
	}
	public void CancelDelayedMessage(int context)
	{
		if(delay_handler != null)
			delay_handler.removeMessages(context);
	}
	/**
	 * Only jni_obs marks initialization; jni_app is not checked.
	 */
	public final boolean IsInitialized()
	{
		return jni_obs != 0;
	}
	/**
	 * Stores the thread that created the application; timer callbacks are routed back to this
	 * thread.
	 */
	public void onCreate ()
	{
		main_thread = Thread.currentThread();
	}
        /**
         * Only the call that takes initCount from 0 builds the view tree and the native object;
         * each later call only logs. main_view is created first because JniInit receives it. The
         * result is split in two: the int cast keeps the low 32 bits for jni_obs, and the shift
         * gives the high 32 bits to jni_app, so 0x0000000500000007 yields jni_obs 7 and jni_app 5.
         */
        public void Initialize()
        {
        	if(initCount++ == 0)
        	{
        		if(! IsInitialized())
        		{
					view_group = new MyAbsoluteLayout(this);

					main_view = new MyView();
					main_view.setOnTouchListener(this);
					view_group.addView(main_view);

					// Build.VERSION.SDK holds the API level as a string, which is parsed here.
					int sdk_ver = Integer.parseInt(Build.VERSION.SDK);
					long ret = JniInit(sdk_ver, main_view);
					jni_obs = (int)(ret & 0xffffffff);
					jni_app = (int)((ret >> 32) & 0xffffffff);
        		}
        	}
        	else
				LOGRUN("LcgApp.Initialize: was already initialized");
        }
        /**
         * Only the call that brings initCount to zero stops the timer, closes the native object
         * and drops the view and the pending keyboard hide; earlier calls only log the remaining
         * count.
         */
        public void Close()
        {
			if(--initCount == 0)
			{
				ManageTimer(0);
				if(IsInitialized())
				{
					JniClose(jni_obs);
			
					// Zeroing both handles makes IsInitialized false, so callbacks still pending,
					// which test jni_obs, skip their native calls.
					jni_obs = jni_app = 0;
				}
				main_view = null;
				// A KbHideTimer that is already scheduled sees null here and no longer hides the
				// keyboard.
				kb_hide_timer = null;
			}
			else
				LOGRUN("LcgApp.Close: remains initialized, initCount="+initCount);
		}
		/**
		 * Passes the activity, or null, to native code as well, so both sides agree on the current
		 * activity; UnregisterActivity relies on this to clear it.
		 */
		void RegisterActivity(LcgActivity a)
		{
			activity = a;
			JniSetActivity(a);
		}
		/**
		 * Clears the registration only if the given activity is still the registered one, so a
		 * newer activity that registered in between is kept.
		 */
		void UnregisterActivity(LcgActivity a)
		{
			if(activity == a)
				RegisterActivity(null);
			else
				LOGRUN("UnregisterActivity: another activity is already registered");
		}
		/**
		 * Created with the application on the main thread; C_runnable_on_main_thread posts to this
		 * thread's queue through it.
		 */
		private final Handler handler = new Handler();
		C_timer_base timer = null;

		/**
		 * Always closes any current timer first, so ms 0 just stops ticking. Intervals under 1000
		 * ms use C_timer_fast and longer ones a repeating C_timer_alarm: ManageTimer(50) gives a
		 * fast timer, and ManageTimer(5000) an alarm that repeats every 5000 ms. Each tick runs on
		 * the main thread and calls JniTimer only while the native object exists.
		 */
		public void ManageTimer(int ms)
		{
			if(timer != null) { timer.Close(); timer = null; }

			if(ms != 0)
			{
				Runnable rn = new C_runnable_on_main_thread(new Runnable()
				{
					public void run()
					{
						if(jni_obs != 0)
							JniTimer(jni_obs);

						// The timer field is read when the tick runs rather than captured, so
						// Unlock goes to whichever timer is current then, and is skipped if it was
						// stopped.
						if(timer != null)
							timer.Unlock();
					}
				});

				if(ms < 1000)
					timer = new C_timer_fast(this, rn, ms);
				else
				{
					C_timer_alarm al = new C_timer_alarm(this, rn, "Timer");
					al.SetRepeating(ms);
					timer = al;
				}
			}
		}
		/**
		 * Extends TimerTask so that java.util.Timer can schedule it. It runs the wrapped Runnable
		 * at once on the thread recorded in onCreate, or posts it to that thread's handler from
		 * any other thread.
		 */
		class C_runnable_on_main_thread extends TimerTask
		{
			C_runnable_on_main_thread(Runnable _r)
			{
				what = _r;
			}
			Runnable what;
			@Override public void run()
			{
				if(Thread.currentThread() != main_thread)
					handler.post(what);
				else
					what.run();
			}
		}
		/**
		 * A one-shot alarm at a calendar moment, passed to native code by jni_alm when it fires. m
		 * goes straight to GregorianCalendar, whose months count from 0, and the time is read in
		 * the default time zone.
		 */
		protected class C_alarm implements Runnable
		{
			int jni_alm;
			C_timer_alarm alm;
			C_alarm(Context ctx, int _jni_alm, int y, int m, int d, int hr, int mn, int sc)
			{
				jni_alm = _jni_alm;
				// The name includes this object's hash code to tell separate alarms apart.
				alm = new C_timer_alarm(ctx, this, "Alarm_"+hashCode());
				GregorianCalendar gc = new GregorianCalendar(y, m, d, hr, mn, sc);
				// Turns the calendar into milliseconds since the epoch, the value given to Set.
				long tm = gc.getTime().getTime();
				alm.Set(tm);
			}
			public void run()
			{
				JniAlarm(jni_alm);
				alm.Unlock();
			}
			void Close()
			{
				alm.Close();
			}
		}
		/**
		 * Called by native code with the alarm handle it wants back when the alarm fires;
		 * DeleteAlarm closes it again.
		 */
		protected C_alarm CreateAlarm(int jni_alm, int y, int m, int d, int hr, int mn, int sc)
		{
			return new C_alarm(this, jni_alm, y, m, d, hr, mn, sc);
		}
		protected void DeleteAlarm(C_alarm alarm)
		{
			alarm.Close();
		}
		/**
		 * Absolute child position used by MyAbsoluteLayout; onLayout reads bit 0x10000 of x or y
		 * as a flag that the low 16 bits are a percentage.
		 */
		public static class MyLayoutParams extends ViewGroup.LayoutParams
		{
			public MyLayoutParams(int width, int height, int _x, int _y)
			{
				super(width, height);
				x = _x; y = _y;
			}
			int x, y;
		}
		/**
		 * Places each child at the x and y from its MyLayoutParams; every child must carry those
		 * params, since measure and layout cast to them.
		 */
		public static class MyAbsoluteLayout extends ViewGroup
		{
			public MyAbsoluteLayout(Context context)
			{
				super(context);
			}
			@Override protected MyLayoutParams generateDefaultLayoutParams()
			{
				return new MyLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
			}

			/**
			 * Measured size is the farthest right and bottom edge of any child, raised to the
			 * suggested minimum and resolved against the parent's specs; a child at x 10 width 100
			 * and another at x 50 width 30 give width 110.
			 */
			@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				int count = getChildCount();
				int maxHeight = 0;
				int maxWidth = 0;

				measureChildren(widthMeasureSpec, heightMeasureSpec);

				for(int i = 0; i < count; i++)
				{
					View child = getChildAt(i);
					MyLayoutParams lp = (MyLayoutParams)child.getLayoutParams();

					int childRight = lp.x + child.getMeasuredWidth();
					int childBottom = lp.y + child.getMeasuredHeight();

					maxWidth = Math.max(maxWidth, childRight);
					maxHeight = Math.max(maxHeight, childBottom);
				}

				maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
				setMeasuredDimension(resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
						resolveSize(maxHeight, heightMeasureSpec));
	        }
			@Override protected void onLayout(boolean changed, int l, int t, int r, int b)
			{
				int count = getChildCount();

				for(int i = 0; i < count; i++)
				{
					View child = getChildAt(i);
					MyLayoutParams lp = (MyLayoutParams)child.getLayoutParams();

					// Worked case: cx of 0x10000 | 50 with free width r - l of 300 and a child 100
					// wide gives (300 - 100) * 50 / 100 = 100, which centers the child; plain
					// values are used as they are.
					int cx = lp.x, cy = lp.y;
					int csx = child.getMeasuredWidth(), csy = child.getMeasuredHeight();

					// bit 0x10000 set: low 16 bits are a percentage of the free space
					if((0x10000 & cx) != 0)
						cx = (((r - l - csx) * (0xffff & cx)) / 100);
					if((0x10000 & cy) != 0)
						cy = (((b - t - csy) * (0xffff & cy)) / 100);
				
					child.layout(cx, cy, cx + csx, cy + csy);
				}
	        }
			/**
			 * drawChild is protected, so this public wrapper lets other code draw one child onto
			 * any canvas, using this group's current drawing time.
			 */
			public void DrawChild(Canvas canvas, View child)
			{
				long t = getDrawingTime();
				this.drawChild(canvas, child, t);
			}
		}
		/**
		 * The single drawing surface; native code paints all of its contents through JniViewDraw.
		 */
		public MyView main_view = null;
		public class MyView extends View
		{
			/**
			 * Focusable, also in touch mode, so the view can receive key events; id 1 identifies
			 * it among view_group's children.
			 */
			public MyView()
			{
				super(LcgApplication.this);
				this.setFocusable(true);
				this.setFocusableInTouchMode(true);
				this.setId(1);
			}
			/**
			 * dirty is cleared on each draw and set by both invalidate overloads, so it shows
			 * whether a redraw was requested since the last one. Without a native object the
			 * default View drawing is used.
			 */
			public void onDraw(Canvas canvas)
			{
				dirty = false;
				if(jni_obs != 0)
					JniViewDraw(jni_obs, canvas);
				else
					super.onDraw(canvas);
			}
			boolean dirty = false;
			public void invalidate(int l, int t, int r, int b)
			{
				super.invalidate(l, t, r, b);
				dirty = true;
			}
			public void invalidate()
			{
				super.invalidate();
				dirty = true;
			}
			/**
			 * Zero-sized reports are only logged, so native code never receives a zero width or
			 * height; other sizes reinitialize the native screen.
			 */
			@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				LOGRUN("View.onSizeChanged");
				if(w == 0 || h == 0)
				{
					LOGRUN("Zero view size");
				}
				else
				{
		                super.onSizeChanged(w, h, oldw, oldh);
		                if(jni_obs != 0)
		                	JniReinitScreen(jni_obs, w, h);
				}
	        }
			/**
			 * These expose View's protected state-set constants to other code; the pressed set
			 * used is the pressed-and-window-focused one.
			 */
			protected int[] _ENABLED_STATE_SET()
			{
				return ENABLED_STATE_SET;
			}
			protected int[] _PRESSED_STATE_SET()
			{
				return PRESSED_WINDOW_FOCUSED_STATE_SET;
			}
			protected int[] _FOCUSED_STATE_SET()
			{
				return FOCUSED_STATE_SET;
			}
		}
		/**
		 * Set by Activate(true) and cleared by Activate(false), so at most the most recently
		 * activated helper is recorded.
		 */
		EditTextHelper ted_active = null;

		protected EditTextHelper CreateTedHelper(int jni_ted, boolean multi_line, boolean visible, int max_len, int ime_options)
		{
			return new EditTextHelper(jni_ted, multi_line, visible, max_len, ime_options);
		}
		/**
		 * An EditText that native code places over main_view to receive text input. While active
		 * it reports text, selection, delete, long-touch and periodic ticks under jni_ted. When
		 * not visible it draws nothing and passes touches on, yet still receives keys and
		 * input-method text.
		 */
		protected class EditTextHelper extends EditText
		{
			int jni_ted = 0;
			final boolean debug = false;
			boolean visible = false, reset_vis = false;
			TedTimer timer = null; TedLongTouchTimer long_t_timer = null;
			boolean active = false;
			/**
			 * max_len becomes a LengthFilter, which caps the text length. Background and padding
			 * are removed so the text fills exactly the rectangle native code gives it. Visible
			 * fields are ellipsized at the end.
			 */
			public EditTextHelper(int jni_ted, boolean multi_line, boolean vis, int max_len, int ime_options)
			{
				super(LcgApplication.this);
				this.jni_ted = jni_ted;
				visible = vis;
				this.multi_line = multi_line;
				if(! multi_line)
					setSingleLine();
				setBackgroundDrawable(null);
				setImeOptions(ime_options);
				this.setPadding(0, 0, 0, 0);
				if(vis)
				{
					setEllipsize(TextUtils.TruncateAt.END);
					setHorizontalFadingEdgeEnabled(true);
				}
				InputFilter[] fa = new InputFilter[1];
				fa[0] = new InputFilter.LengthFilter(max_len);
				setFilters(fa);
			}
			/**
			 * The input method's Next action becomes a DPAD_DOWN key-down sent to the native main
			 * object, so native code can move to the next field; other actions keep their default
			 * handling.
			 */
			@Override public void onEditorAction(int actionCode)
			{
				LOGRUN_N("act", actionCode);
				switch(actionCode)
				{
					default:
						super.onEditorAction(actionCode);
						break;
					case EditorInfo.IME_ACTION_NEXT:
						{
							final int kc = KeyEvent.KEYCODE_DPAD_DOWN;
							JniSendKey(jni_obs, kc, new KeyEvent(KeyEvent.ACTION_DOWN, kc), true);
						}
						break;
				}
			}
			/**
			 * When attached, stores the rectangle in the layout params so later layout passes keep
			 * it, and sets reset_vis; the direct layout call moves the view at once. lp is null
			 * while the helper is not in view_group.
			 */
			public void SetRect(int x, int y, int sx, int sy)
			{
				MyLayoutParams lp = (MyLayoutParams)getLayoutParams();
				if(lp != null)
				{
					lp.x = x; lp.y = y; lp.width = sx; lp.height = sy;
					reset_vis = true;
				}
				setMaxHeight(sy);
				setWidth(sx);
				setFadingEdgeLength(sy);
				layout(x, y, x + sx, y + sy);
			}
			/**
			 * Up and down arrows, and Enter in a single-line field, return false without reaching
			 * EditText, so the key stays unhandled here. DEL first sends a change with null text
			 * and -1 values to native code. A repeated MENU key sets reset_vis.
			 */
			public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				boolean handled = false;
				switch(keyCode)
				{
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:
					return handled;
				case KeyEvent.KEYCODE_ENTER:
					if(! multi_line)
						return handled;
					break;
				case KeyEvent.KEYCODE_DEL:
					if(jni_ted != 0 && active)
						JniTedTextChanged(jni_ted, null, -1, -1, -1);
					break;
				case KeyEvent.KEYCODE_MENU:
					if(event.getRepeatCount() > 0)
						reset_vis = true;
					break;
				default:
					break;
				}
				handled = super.onKeyDown(keyCode, event);
				return handled;
			}
			/**
			 * Started by ClickBegin; after 800 ms it reports a long click on the main thread, but
			 * only if the helper is still active. ClickEnd cancels it before then.
			 */
			class TedLongTouchTimer extends java.util.Timer implements Runnable
			{
				public void run()
				{
					if(active)
						JniTedLongClick(jni_ted);
				}
				TedLongTouchTimer()
				{
					super(false);
					schedule(new C_runnable_on_main_thread(this), 800);
				}
			}
			/**
			 * Started by AddToView with 50 ms; it ticks native code on the main thread at fixed
			 * intervals until Activate(false) cancels it, and clears reset_vis on each active
			 * tick.
			 */
			class TedTimer extends java.util.Timer implements Runnable
			{
				public void run()
				{
					if(jni_ted != 0 && active)
					{
						JniTedTimer(jni_ted);

						if(reset_vis)
						{
							reset_vis = false;
						}
					}
				}

				TedTimer(int ms)
				{
					super(false);
					schedule(new C_runnable_on_main_thread(this), ms, ms);
				}
			}
			void ClickBegin() { long_t_timer = new TedLongTouchTimer(); }
			/**
			 * Cancelling before the 800 ms pass prevents the long click from reaching native code.
			 */
			void ClickEnd()
			{
				if(long_t_timer != null)
				{
					long_t_timer.cancel();
					long_t_timer = null;
				}
			}
			/**
			 * An invisible helper returns false, so its touches are not consumed here.
			 */
			public boolean onTouchEvent(MotionEvent event)
			{
				return visible ? super.onTouchEvent(event) : false;
			}
			/**
			 * Right and bottom are pulled in by one pixel so that the one-pixel black border drawn
			 * with drawRect stays inside the visible area.
			 */
			public void onDraw(Canvas c)
			{
				if(visible)
				{
					// white background and border
					c.drawARGB(255, 255, 255, 255);
					Rect rect = new Rect();
					Paint p = new Paint();
					p.setColor(0xff000000);
					p.setStyle(Paint.Style.STROKE);
					getLocalVisibleRect(rect);
					rect.right--; rect.bottom--;
					c.drawRect(rect, p);
					super.onDraw(c);
				}
			}
			boolean multi_line;
			/**
			 * Keeps the last connection handed to the input method.
			 */
			InputConnection ic = null;
			@Override public InputConnection onCreateInputConnection(EditorInfo outAttrs)
			{
				ic = super.onCreateInputConnection(outAttrs);
				return ic;
			}
			/**
			 * Attaches the helper with a 10 by 10 placeholder at 0,0 until SetRect places it,
			 * takes focus so the input method targets it, and starts the 50 ms tick.
			 */
			private void AddToView()
			{
				MyLayoutParams lp = new MyLayoutParams(10, 10, 0, 0);
				view_group.addView(this, lp);
				requestFocus();
				timer = new TedTimer(50);
			}
			/**
			 * Does nothing if the state is unchanged. Activating drops any pending keyboard hide
			 * so the keyboard stays up. Deactivating stops both timers, detaches the helper and
			 * schedules a KbHideTimer. That timer hides the keyboard 500 ms later, unless another
			 * helper activates first and clears kb_hide_timer.
			 */
			public void Activate(boolean b)
			{
				if(active != b)
				{
					active = b;
					if(active)
					{
						kb_hide_timer = null;
						ted_active = this;
							
						AddToView();
					}
					else
					{
						ClickEnd();

						timer.cancel(); timer = null;
						ted_active = null;

						view_group.removeView(this);
						if(kb_hide_timer == null)
							kb_hide_timer = new KbHideTimer();
					}
				}
			}
			/**
			 * Tells the input method the new selection together with the current composing span; a
			 * span from 3 to 7 returns 0x0000000300000007. 0 is returned when the input method is
			 * not active for this view or there is no span.
			 */
			protected long UpdateSelection(int sel_start, int sel_end)
			{
				// returns composing span start (high 32 bits) and end (low 32 bits), or 0
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				long ret = 0;
				if(imm != null)
				{
					if(imm.isActive(this))
					{
						int candStart = -1, candEnd = -1;
						CharSequence mText = getText();
						if(mText instanceof Spannable)
						{
							Spannable sp = (Spannable)mText;
							candStart = BaseInputConnection.getComposingSpanStart(sp);
							candEnd = BaseInputConnection.getComposingSpanEnd(sp);
							if(candStart > -1 && candEnd > -1)
								ret = ((long)candStart << 32) | candEnd;
						}
				
						imm.updateSelection(this, sel_start, sel_end,
								candStart, candEnd);
					}
				}
				return ret;
			}
			/**
			 * Reported only while active with a native handle, so changes made while inactive
			 * never reach native code.
			 */
			@Override protected void onSelectionChanged(int selStart, int selEnd)
			{
				if(jni_ted != 0 && active)
					JniTedSelectionChanged(jni_ted, selStart, selEnd);
			}
			@Override public void onTextChanged(CharSequence text, int start, int before, int after)
			{
				if(jni_ted != 0 && active)
					JniTedTextChanged(jni_ted, text, start, before, after);
			}
		}
        /**
         * Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set; the
         * file name, title, encoding and zip name are passed as TextViewer extras.
         */
        protected void OpenTextFile(String filename, String title, String encoding, String zip, String start_dir)
        {
    		LOGRUN("OpenTextFile");
    		Intent in = new Intent(this, TextViewer.class);
    		in.putExtra(TextViewer.EXTRA_FILENAME, filename);
    		in.putExtra(TextViewer.EXTRA_TITLE, title);
    		in.putExtra(TextViewer.EXTRA_ENCODING, encoding);
    		in.putExtra(TextViewer.EXTRA_ZIP, zip);
    		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(in);
        }
        protected void StartAudioPreview(String fn, String display_fn)
        {
    		LOGRUN("StartAudioPreview");
        }
        protected void OpenImage(String fn, String title, boolean readOnly, Cursor cursor_prev_next, String zip_fn)
        {
    		LOGRUN("OpenImage");
        }
        protected void StartPreferences(Cursor cursor_prev_next)
        {
    		LOGRUN("StartPreferences");
        }
        /**
         * Shared by InfoMessage's dialog for cancel, the single button and DPAD_CENTER. For a
         * fatal message it finishes and forgets the activity; onKey returns false so the key is
         * still processed further.
         */
        class CFatal implements android.content.DialogInterface.OnCancelListener, android.content.DialogInterface.OnClickListener, android.content.DialogInterface.OnKeyListener
        {
        	boolean fatal;
        	CFatal(boolean f) { fatal = f; }
			public void onCancel(DialogInterface dialog)
			{
				dialog.cancel();
				if(fatal && activity != null)
				{
					activity.finish();
					activity = null;
				}
			}
			public void onClick(DialogInterface dialog, int id)
			{
				onCancel(dialog); // we have only single button, so just redirect
			}
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					onCancel(dialog); // we have only single button, so just redirect
				return false;
			}
        }
		/**
		 * A pending keyboard hide; setting this to null stops a scheduled one from acting.
		 */
		KbHideTimer kb_hide_timer = null;
		/**
		 * run first cancels its own Timer, which ends that timer's thread, then hides the keyboard
		 * through main_view's window token only while kb_hide_timer is still set.
		 */
		class KbHideTimer extends Timer implements Runnable
		{
			public void run()
			{
				// A one-shot timer: its thread ends here.
				cancel();
				if(kb_hide_timer != null)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(main_view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			KbHideTimer()
			{
				schedule(new C_runnable_on_main_thread(this), 500);
			}
		}
	/**
	 * LOGRUN_N("act", 6) logs "act 6 (0x6)".
	 */
	public void LOGRUN_N(String s, int n)
	{
		LOGRUN(String.format("%s %d (0x%x)", s, n, n));
	}
	/**
	 * A zero number is left out: Info("x", 0) shows "x" and Info("x", 3) shows "x 3"; Fatal builds
	 * its text the same way.
	 */
	public void Info(String s, int n)
	{
		InfoMessage(n != 0 ? s + " " + n : s, false);
	}
	public void Info(String s)
	{
		Info(s, 0);
	}
	public void Fatal(String s, int n)
	{
		InfoMessage(n != 0 ? s + " " + n : s, true);
	}
	public void Fatal(String s)
	{
		Fatal(s, 0);
	}
	public void Toast(String s)
	{
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Both cancel and the button report JniInfoClose with the dialog's mode value, so native code
	 * learns that the dialog has closed either way.
	 */
	class C_dlg_info extends android.app.AlertDialog implements android.content.DialogInterface.OnCancelListener, android.content.DialogInterface.OnClickListener
	{
		private int jni_mode;

		C_dlg_info(Context c, int _jni_mode)
		{
			super(c);
			jni_mode = _jni_mode;
			setOnCancelListener(this);
		}
		public void onCancel(DialogInterface dialog)
		{
			JniInfoClose(jni_mode);
		}
		public void onClick(DialogInterface dialog, int id)
		{
			JniInfoClose(jni_mode);
		}
	}
	/**
	 * Besides the three system strings, id 1 maps to the base resource constant itself, id 2 to
	 * the next one, and so on.
	 */
	public String GetText(int id)
	{
		final String s;
		switch(id)
		{
			case 32768: s = getString(android.R.string.ok); break;
			case 32776: s = getString(android.R.string.yes); break;
			case 32777: s = getString(android.R.string.no); break;
			default:
				// other ids are 1-based indexes into the app's string resources
				s = getResources().getString(2131034112 + id - 1);
		}
		return s;
	}
	/**
	 * The positive button reports -2; the negative button and cancel both report -1.
	 */
	class C_dlg_question extends android.app.AlertDialog implements android.content.DialogInterface.OnCancelListener, android.content.DialogInterface.OnClickListener
	{
		private int jni_mode;

		C_dlg_question(Context c, int _jni_mode)
		{
			super(c);
			jni_mode = _jni_mode;
			setOnCancelListener(this);
		}
		public void onCancel(DialogInterface dialog)
		{
			JniQuestionCallback(jni_mode, -1);
		}
		public void onClick(DialogInterface dialog, int id)
		{
			JniQuestionCallback(jni_mode, id == DialogInterface.BUTTON_POSITIVE ? -2 : -1);
		}
	}
	/**
	 * tmpActivity wins over the registered activity whenever it is set.
	 */
	private Activity getActivityForDialog()
	{
		return tmpActivity != null ? tmpActivity : activity;
	}
	/**
	 * With no activity, nothing is shown and null is returned. HTML messages go into a scrolling
	 * TextView with black text on a gradient. Buttons are added only for non-zero text ids, lsb as
	 * positive and rsb as negative.
	 */
	AlertDialog CreateQuestion(int jni_mode, int lsb, int rsb, String title, String msg, boolean is_html)
	{
		Activity act = getActivityForDialog();
		AlertDialog al = null;
		if(act != null)
		{
	        al = new C_dlg_question(act, jni_mode);
	        al.setTitle(title); 
	        if(! is_html)
	        	al.setMessage(msg);
	        else
	        {
	        	TextView tv = new TextView(act);
	        	GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { 0xffc0c0c0, 0xffffffff, 0xffc0c0c0 });
                tv.setPadding(5,5,5,5);
                tv.setBackgroundDrawable(d);
                tv.setTextColor(0xff000000);
	        	tv.setText(Html.fromHtml(msg));
		    	ScrollView sv = new ScrollView(act);
		    	sv.addView(tv);
		    	al.setView(sv, 0, 0, 0, 0);
	        }
	        if(lsb != 0) al.setButton(DialogInterface.BUTTON_POSITIVE, GetText(lsb), (C_dlg_question)al);
	        if(rsb != 0) al.setButton(DialogInterface.BUTTON_NEGATIVE, GetText(rsb), (C_dlg_question)al);
	        al.show();
		}
        return al;
	}
	public void nativeCrash () { }
	/**
	 * Without an activity it posts a status-bar notification that opens the package's launcher
	 * activity, and returns null. The fixed id 2 makes each new notification replace the previous
	 * one.
	 */
	AlertDialog CreateInfoMessage(int jni_mode, String title, String text)
	{
		Activity act = getActivityForDialog();
		AlertDialog dlg = null;
		if(act != null)
		{
			dlg = new C_dlg_info(act, jni_mode);
			dlg.setMessage(text);
			dlg.setTitle(title);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (C_dlg_info)dlg);
			dlg.show();
		}
		else
		{
				// Cannot pop up dialog, post status bar notification
				PackageManager pm = getPackageManager(); 
				Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
				intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
				intentToResolve.setPackage(getPackageName());
				ResolveInfo ri = pm.resolveActivity(intentToResolve, 0);
				if(ri != null)
				{
					Intent in = new Intent(intentToResolve);
				    in.setClassName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
				    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    PendingIntent pin = PendingIntent.getActivity(this, 0, in, 0);
				    Notification n = new Notification(ri.activityInfo.applicationInfo.icon, title,
				    		System.currentTimeMillis());
				    n.flags |= Notification.FLAG_AUTO_CANCEL; // once user touches notification, it is removed
				    n.setLatestEventInfo(this, title, text, pin);
				    NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				    final int NOTIF_INFO_MSG_ID = 2;
				    nm.notify(NOTIF_INFO_MSG_ID, n);
				}
		}
		return dlg;
	}
	/**
	 * The mode value is stored as the ListView tag, and both listeners read it back from the
	 * dialog; picking row i reports i, and cancelling reports -1.
	 */
	AlertDialog CreateMultiQuestion(int jni_mode, String title, String strings[])
	{
		AlertDialog.Builder b = new AlertDialog.Builder(getActivityForDialog());
		b.setTitle(title);

		ListAdapter la = new ArrayAdapter<String>(getActivityForDialog(),
	             android.R.layout.select_dialog_item, android.R.id.text1, strings);
		b.setSingleChoiceItems(la, -1, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int i)
	        {
	            JniMultiQCallback((Integer)((AlertDialog)dialog).getListView().getTag(), i);
	        }
	    });
		AlertDialog d = b.create();
		ListView lv = d.getListView();
		lv.setTag(jni_mode);
		d.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface d)
			{
				JniMultiQCallback((Integer)((AlertDialog)d).getListView().getTag(), -1);
			}
		});
		d.show();
		return d;
	}
	/**
	 * OK sends the edited text; the Cancel button and cancelling send null.
	 */
	class C_dlg_text_entry extends android.app.AlertDialog implements android.content.DialogInterface.OnCancelListener, android.content.DialogInterface.OnClickListener
	{
		int jni_mode;
	    EditText ed;
	    C_dlg_text_entry(Context c, int _jni_mode, String init_text)
	    {
	        super(c);
	        jni_mode = _jni_mode;
	        setOnCancelListener(this);
	        ed = new EditText(c);
	        setIcon(android.R.drawable.ic_menu_edit);
	        ed.setText(init_text);
	        ed.selectAll();
	        setView(ed);
	    	setButton(DialogInterface.BUTTON_POSITIVE, c.getString(android.R.string.ok), this);
	    	setButton(DialogInterface.BUTTON_NEGATIVE, c.getString(android.R.string.cancel), this);
	    }
		public void onCancel(DialogInterface dialog)
		{
	    	JniTextEntryDone(jni_mode, null); // keep old text
	    }
		public void onClick(DialogInterface dialog, int id)
		{
	    	JniTextEntryDone(jni_mode, id == DialogInterface.BUTTON_POSITIVE ? ed.getText().toString() : null);
	    }
	}
	/**
	 * input_type_flags is applied after construction, replacing the EditText's default input type.
	 */
	AlertDialog CreateTextEntry(int jni_mode, String title, String init_text, int input_type_flags)
	{
	    C_dlg_text_entry al = new C_dlg_text_entry(getActivityForDialog(), jni_mode, init_text);
	    al.setTitle(title); 
	    al.ed.setInputType(input_type_flags);
	    al.show();
	    return al;
	}
	/**
	 * Without an activity the message is only logged. Otherwise it shows a dialog, and a fatal one
	 * finishes the activity when dismissed. For fatal messages Looper.loop then keeps dispatching
	 * messages on this thread and returns only when the looper quits, so the caller does not
	 * resume meanwhile.
	 */
	public void InfoMessage(String text, boolean fatal)
   	{
		String title = fatal ? "Fatal error" : "Info";
		if(activity == null)
		{
		    LOGRUN(title + ": " + text);
		}
		else
		{
			if(fatal)
			{
				// After a fatal error, the timer stops and delay_handler is dropped, so
				// PostDelayedMessage and CancelDelayedMessage do nothing from then on.
				ManageTimer(0);
				delay_handler = null;
			}
		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    builder.setMessage(text);
		    builder.setTitle(title);
		    CFatal f = new CFatal(fatal);
		    builder.setOnCancelListener(f);
		    builder.setNeutralButton("Ok", f);
		    builder.setOnKeyListener(f);
		    AlertDialog alert = builder.create();
		    alert.show();
		    if(fatal)
		    	Looper.loop();
		}

   	}
	/**
	 * Once the flag is set, later calls do nothing. A directory always sets it. A file counts by
	 * its lowercased extension's MIME type: "b.JPG" gives "image/jpeg" and sets it, while
	 * "notes.txt" gives "text/plain" and does not. A file name without a dot, or an unknown
	 * extension, leaves it unchanged.
	 */
	void markNeedRunMediaScanner(String fn)
	{
		if(!needMediaScan)
		{
			File f = new File(fn);
			if(f.isDirectory())
				needMediaScan = true;
		    else
			{
				// only image, video and audio files need a media scan
				int di = fn.lastIndexOf('.');
				if(di != -1)
				{
					String ext = fn.substring(di + 1);
					String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
					if(mt != null)
					{
						mt = mt.substring(0, mt.indexOf('/'));
						if(mt.equals("image") || mt.equals("video") || mt.equals("audio"))
						{
							LOGRUN("markNeedRunMediaScanner: " + ext);
							needMediaScan = true;
						}
					}
				}
			}
		}
	}
	/**
	 * Clears the flag before broadcasting, so each marked change leads to at most one broadcast,
	 * sent for the external storage root.
	 */
	void runMediaScanner()
	{
		if(needMediaScan)
		{
			needMediaScan = false;
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}
}
