/*
 * Exercises the LcgApplication calls that the native core makes into Java: starting the text
 * viewer, timers, alarms, delayed messages, the edit-text helper, dialogs, strings, drawable
 * helpers, the absolute layout and media scanning. What the core receives is read as log lines
 * through Core. Android side effects are read through Robolectric shadows of the managers,
 * dialogs, toasts and the application. Work done on timer threads or posted messages is awaited
 * with Core.await or by idling the main looper. Most tests start a PhotoBook first through start,
 * and setting app.activity to null drives the paths taken without an activity.
 */
package com.selrevan.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.elnerel.Core;
import com.elnerel.PhotoBook.PhotoBook;
import com.elnerel.TextViewer;
import com.elnerel.TextViewerTest;

import java.time.Duration;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LcgApplicationTest {
	/**
	 * The Robolectric application is an LcgApplication, and activities built in the same test
	 * share its state.
	 */
	private final LcgApplication app = (LcgApplication)RuntimeEnvironment.getApplication();

	/**
	 * Clears the log after setup so start-up calls don't count.
	 */
	private ActivityController<PhotoBook> start() {
		ActivityController<PhotoBook> c = Robolectric.buildActivity(PhotoBook.class).setup();
		ShadowLog.clear();
		return c;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void openTextFileStartsTheViewerWithItsExtras() throws Exception {
		String fn = TextViewerTest.write("notes.txt", "caf\u00e9".getBytes("utf-8")).getPath();
		// The application is not an activity, so it must start the viewer as a new task.
		app.OpenTextFile(fn, "Notes", "utf-8", null, "/sdcard");
		Intent in = shadowOf(app).getNextStartedActivity();
		assertEquals(TextViewer.class.getName(), in.getComponent().getClassName());
		assertTrue((in.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity a = Robolectric.buildActivity(TextViewer.class, in).setup().get();
		assertEquals("Notes", a.getTitle().toString());
		// The extras carry the title and the utf-8 encoding, so é decodes.
		assertEquals("caf\u00e9", TextViewerTest.shown(a));
	}

	@Test
	public void fastTimerTicksUntilStopped() throws Exception {
		start();
		app.ManageTimer(20);
		assertTrue(Core.await("JniTimer(1)"));
		ShadowLog.clear();
		assertTrue("a tick unlocks the next one", Core.await("JniTimer(1)"));
		// Stopping clears timer; the idle and clear drop ticks already queued, and over the next
		// 100 ms, five 20 ms periods, no new tick may arrive.
		app.ManageTimer(0);
		assertNull(app.timer);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.clear();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Core.got("JniTimer(1)"));
	}

	@Test
	public void slowTimerIsARepeatingAlarmThatTicks() throws Exception {
		start();
		app.ManageTimer(2000);
		// A long period becomes a repeating wakeup alarm on elapsed time instead of a fast tick.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(2000, alarm.getIntervalMs());
		// Sending the alarm's PendingIntent by hand plays its firing, which must reach the core as
		// a tick.
		alarm.operation.send();
		assertTrue(Core.await("JniTimer(1)"));
		app.ManageTimer(0);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmFiresAtItsDateAndDeleteCancelsIt() throws Exception {
		// The date fields follow GregorianCalendar, month counted from 0, so the trigger time is
		// compared with a calendar built from the same values in local time.
		LcgApplication.C_alarm al = app.CreateAlarm(77, 2027, 0, 1, 8, 30, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(new GregorianCalendar(2027, 0, 1, 8, 30, 0).getTimeInMillis(), alarm.getTriggerAtMs());
		alarm.operation.send();
		assertTrue(Core.await("JniAlarm(77)"));
		app.DeleteAlarm(al);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void delayedMessageRunsAfter100MsUnlessCancelled() {
		app.PostDelayedMessage(5);
		app.PostDelayedMessage(6);
		// Cancelling 6 leaves only 5, which must not run at 99 ms and runs at 100 ms.
		app.CancelDelayedMessage(6);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
		assertFalse(Core.got("JniRunDelayed(5)"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(java.util.Arrays.asList("JniRunDelayed(5)"), Core.calls());
	}

	@Test
	public void editTextHelperReportsToTheCoreWhileActive() throws Exception {
		start();
		// While the helper is inactive, nothing is reported, even on a text change.
		LcgApplication.EditTextHelper t = app.CreateTedHelper(9, false, true, 20, EditorInfo.IME_ACTION_NEXT);
		t.setText("x");
		assertTrue(Core.calls().isEmpty());
		// Activating attaches it to view_group, focuses it and starts its timer, which reports
		// through JniTedTimer.
		t.Activate(true);
		assertSame(app.view_group, t.getParent());
		assertTrue(t.isFocused());
		assertTrue(Core.await("JniTedTimer(9)"));
		// SetRect places it by left and top; the top goes into the layout params' y.
		t.SetRect(5, 6, 100, 30);
		assertEquals(5, t.getLeft());
		assertEquals(6, ((LcgApplication.MyLayoutParams)t.getLayoutParams()).y);
		ShadowLog.clear();
		// Replacing x with ab is reported as start 0, 1 char removed, 2 added.
		t.setText("ab");
		t.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		t.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(Core.got("JniTedTextChanged(9, ab, 0, 1, 2)"));
		// Between them, the DEL key and the Next action give a report with null text and -1 fields
		// and a key report with code 20.
		assertTrue(Core.got("JniTedTextChanged(9, null, -1, -1, -1)"));
		assertTrue(Core.got("JniSendKey(1, 20, true)"));
		t.setSelection(1);
		assertTrue(Core.got("JniTedSelectionChanged(9, 1, 1)"));
		// ClickBegin reports a long click only after a delay, so it is awaited.
		t.ClickBegin();
		assertTrue(Core.await("JniTedLongClick(9)"));

		// Deactivating detaches the helper and clears ted_active; a keyboard shown right after is
		// hidden again, so the test waits for that.
		t.Activate(false);
		assertNull(t.getParent());
		assertNull(app.ted_active);
		InputMethodManager imm = (InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(t, 0);
		assertTrue(Core.await(() -> !shadowOf(imm).isSoftInputVisible()));
		t.setText("gone");
		// Changes after deactivation go unreported; this one would read ab replaced by gone: start
		// 0, 2 removed, 4 added.
		assertFalse(Core.got("JniTedTextChanged(9, gone, 0, 2, 4)"));
	}

	@Test
	public void infoAndToastShowAndFatalFinishesTheActivity() throws Exception {
		ActivityController<PhotoBook> c = start();
		app.Info("Saved", 3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Info joins its text and its number with a space.
		assertEquals("Saved 3", shadowOf(d).getMessage().toString());
		app.Toast("hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());

		app.ManageTimer(20);
		// Fatal runs on a thread with its own looper; the posted click can only run while that
		// looper loops during Fatal, and it presses the newest dialog's neutral button and quits
		// the loop so the thread ends.
		Thread t = new Thread(() -> {
			Looper.prepare();
			new android.os.Handler().post(() -> {
				AlertDialog f = ShadowAlertDialog.getLatestAlertDialog();
				f.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				Looper.myLooper().quitSafely();
			});
			app.Fatal("Broken");
		});
		t.start();
		t.join(5000);
		// Fatal finishes the activity and drops both the timer started above and the delay
		// handler.
		assertTrue(c.get().isFinishing());
		assertNull(app.timer);
		assertNull(app.delay_handler);

		// With no activity, Info logs its text instead of showing a dialog.
		app.activity = null;
		app.Info("alone");
		assertTrue(Core.got("Info: alone"));
	}

	@Test
	public void nativeDialogsHandTheirAnswersToTheCore() {
		start();
		// Button texts are GetText indexes; index 0 hides the button, as q2 shows.
		AlertDialog q = app.CreateQuestion(4, 32776, 32777, "Delete?", "<b>Sure</b>", true);
		assertEquals(app.GetText(32776), q.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(app.GetText(32777), q.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		q.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog q2 = app.CreateQuestion(5, 0, 32768, "Stop", "now", false);
		assertEquals(View.GONE, q2.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		q2.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		app.CreateInfoMessage(6, "Note", "done").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog m = app.CreateMultiQuestion(7, "Pick", new String[] { "a", "b" });
		shadowOf(m).clickOnItem(1);
		// Cancelling a multi-question reports -1 as the choice.
		app.CreateMultiQuestion(8, "Pick", new String[] { "a" }).cancel();
		AlertDialog e = app.CreateTextEntry(9, "Name", "old", InputType.TYPE_CLASS_TEXT);
		((LcgApplication.C_dlg_text_entry)e).ed.setText("new");
		e.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The negative button of a text entry reports null text.
		app.CreateTextEntry(10, "Name", "old", InputType.TYPE_CLASS_TEXT).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Compared as sets, so only which calls arrived counts, not their order; the idle above
		// first runs anything queued on the main looper.
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("JniQuestionCallback(4, -2)",
			"JniQuestionCallback(5, -1)", "JniInfoClose(6)", "JniMultiQCallback(7, 1)", "JniMultiQCallback(8, -1)",
			"JniTextEntryDone(9, new)", "JniTextEntryDone(10, null)")), new java.util.HashSet<>(Core.calls()));

		app.activity = null;
		// With no activity, no dialog is returned; the title becomes the ticker text of
		// notification 2.
		assertNull(app.CreateInfoMessage(11, "Later", "text"));
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Later", shadowOf(nm).getNotification(2).tickerText.toString());
	}

	@Test
	public void getTextGivesSystemWordsAndTheAppsStringsByIndex() {
		// Indexes 32768, 32776 and 32777 give the system OK, Yes and No words; index 1 gives the
		// app string TXT_OPENING.
		assertEquals(app.getString(android.R.string.ok), app.GetText(32768));
		assertEquals(app.getString(android.R.string.yes), app.GetText(32776));
		assertEquals(app.getString(android.R.string.no), app.GetText(32777));
		assertEquals(app.getString(com.elnerel.Lib.R.string.TXT_OPENING), app.GetText(1));
	}

	@Test
	public void drawablePaddingIsPackedAndWhiteMultipliesToNothing() {
		GradientDrawable d = new GradientDrawable();
		d.setPadding(4, 2, 0x10003, -1);
		// Left, top, right and bottom take 16 bits each, high to low: 4, 2, 0x10003 cut to 0x0003,
		// and -1 as 0xffff.
		assertEquals(0x000400020003ffffL, app.GetPackedDrawablePadding(d));
		LcgApplication.SetDrawableMultiply(d, 0xff00ff00);
		assertEquals(PorterDuff.Mode.MULTIPLY, ((PorterDuffColorFilter)d.getColorFilter()).getMode());
		LcgApplication.SetDrawableMultiply(d, 0xffffffff);
		// Multiplying by opaque white changes nothing, so the filter becomes DST, which keeps the
		// drawable's pixels as they are.
		assertEquals(PorterDuff.Mode.DST, ((PorterDuffColorFilter)d.getColorFilter()).getMode());
	}

	@Test
	public void absoluteLayoutPlacesAtXYOrAtAPercentOfTheFreeSpace() {
		LcgApplication.MyAbsoluteLayout l = new LcgApplication.MyAbsoluteLayout(app);
		View a = new View(app), b = new View(app);
		l.addView(a, new LcgApplication.MyLayoutParams(50, 40, 10, 20));
		// The 0x10000 bit makes a coordinate a percent of the free space: x is 50 % of 200 - 50 =
		// 150, giving 75, and y is 100 % of 100 - 40 = 60, giving 60.
		l.addView(b, new LcgApplication.MyLayoutParams(50, 40, 0x10000 | 50, 0x10000 | 100));
		l.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 200, 100);
		assertEquals(10, a.getLeft());
		assertEquals(20, a.getTop());
		assertEquals(75, b.getLeft());
		assertEquals(60, b.getTop());
	}

	@Test
	public void mediaScanRunsOnceOnPauseForFoldersAndMediaFilesOnly() {
		ActivityController<PhotoBook> c = start();
		// A folder plus image, video and audio files; the upper-case JPG shows the extension match
		// ignores case.
		String[] media = { app.getCacheDir().getPath(), "/sdcard/a.JPG", "/sdcard/b.mp4", "/sdcard/c.mp3" };
		for (String fn : media) {
			app.markNeedRunMediaScanner(fn);
			assertTrue(fn, app.needMediaScan);
			// Each run clears the flag, so every mark is checked alone and sends one broadcast.
			app.runMediaScanner();
		}
		app.markNeedRunMediaScanner("/sdcard/d.txt");
		app.markNeedRunMediaScanner("/sdcard/noext");
		// Text files and names without an extension leave the flag unset.
		assertFalse(app.needMediaScan);
		app.markNeedRunMediaScanner("/sdcard/e.png");
		// The pause runs the scan for e.png; the call after it finds nothing pending, so the total
		// is one more than the media array.
		c.pause();
		app.runMediaScanner();
		int scans = 0;
		for (Intent in : shadowOf(app).getBroadcastIntents())
			if (Intent.ACTION_MEDIA_MOUNTED.equals(in.getAction()))
				scans++;
		assertEquals(media.length + 1, scans);
	}
}
