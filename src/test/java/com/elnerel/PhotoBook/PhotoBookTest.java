/*
 * Checks what a PhotoBook activity passes to the native core, read back as log lines through Core:
 * paths from VIEW intents, keys, touches, size and drawing, focus changes on pause and resume, and
 * LcgApplication's close counting. Each test builds its own activity and often clears the log
 * first, so only the calls under test are compared, in order.
 */
package com.elnerel.PhotoBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.elnerel.Core;
import com.selrevan.App.LcgApplication;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookTest {
	/**
	 * Zero down and event times with the given repeat count; a repeat above zero marks a held key.
	 */
	private static KeyEvent key(int action, int code, int repeat) {
		return new KeyEvent(0, 0, action, code, repeat);
	}

	@Test
	public void viewIntentHandsItsPathToTheCoreAndOneWithoutDataOpensNothing() {
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/DCIM/pic.jpg"));
		Robolectric.buildActivity(PhotoBook.class, in).setup().pause();
		assertTrue(Core.got("JniOpenImage(2, /sdcard/DCIM/pic.jpg)"));
		// Uri.fromFile encodes the space, yet the core must get the decoded path.
		Robolectric.buildActivity(PhotoBook.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/my pic.jpg")))).setup().pause();
		assertTrue(Core.got("JniOpenImage(2, /sdcard/my pic.jpg)"));

		// Clearing drops the opens logged above, so the check sees only this activity, whose VIEW
		// intent has no data.
		ShadowLog.clear();
		Robolectric.buildActivity(PhotoBook.class, new Intent(Intent.ACTION_VIEW)).setup();
		assertTrue(Core.got("Activity.onCreate"));
		assertFalse(Core.calls().toString().contains("JniOpenImage"));
	}

	@Test
	public void newIntentOpensOnResumeOnce() {
		ActivityController<PhotoBook> c = Robolectric.buildActivity(PhotoBook.class).setup();
		// The new intent arrives while paused and opens on resume; the second pause and resume
		// must not open it again.
		c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/b.png"))).resume();
		c.pause().resume();
		assertEquals(1, Collections.frequency(Core.calls(), "JniOpenImage(2, /sdcard/b.png)"));
	}

	@Test
	public void keysReachTheCoreAndALongMenuPressIsEaten() {
		PhotoBook a = Robolectric.buildActivity(PhotoBook.class).setup().get();
		ShadowLog.clear();
		a.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
		a.onKeyUp(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
		// Key A is keycode 29 and MENU is 82. Only the first MENU down reaches the core, and
		// onKeyDown still returns false for it; the MENU ups and the down with repeat count 2 send
		// nothing.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_MENU, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0)));
		a.onKeyUp(KeyEvent.KEYCODE_MENU, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
		a.onKeyDown(KeyEvent.KEYCODE_MENU, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 2));
		a.onKeyUp(KeyEvent.KEYCODE_MENU, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
		assertEquals(java.util.Arrays.asList("JniSendKey(1, 29, true)", "JniSendKey(1, 29, false)",
			"JniSendKey(1, 82, true)"), Core.calls());

		((LcgApplication)a.getApplication()).Close();
		// After the application's Close, the same MENU presses no longer reach the core.
		ShadowLog.clear();
		a.onKeyDown(KeyEvent.KEYCODE_MENU, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
		a.onKeyUp(KeyEvent.KEYCODE_MENU, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
		assertEquals(Collections.emptyList(), Core.calls());
	}

	@Test
	public void touchesSizeAndDrawingReachTheCore() {
		PhotoBook a = Robolectric.buildActivity(PhotoBook.class).setup().get();
		LcgApplication app = (LcgApplication)a.getApplication();
		// Setup has laid out main_view, and the core was given its width and height.
		assertTrue(Core.got("JniReinitScreen(1, " + app.main_view.getWidth() + ", " + app.main_view.getHeight() + ")"));
		ShadowLog.clear();
		long t = SystemClock.uptimeMillis();
		// A touch at 10, 20 with ACTION_DOWN, logged as action 0.
		app.main_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		app.main_view.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		// Shrinking to zero size logs the change but sends the core no new screen size.
		app.main_view.layout(0, 0, 0, 0);
		assertEquals(java.util.Arrays.asList("JniSendTouch(1, 10, 20, 0)", "JniViewDraw(1)",
			"View.onSizeChanged", "Zero view size"), Core.calls());
	}

	@Test
	public void pauseResumeAndDestroyReachTheCoreAndCloseOnTheLastClose() {
		ActivityController<PhotoBook> c = Robolectric.buildActivity(PhotoBook.class).setup();
		PhotoBook a = c.get();
		LcgApplication app = (LcgApplication)a.getApplication();
		ViewGroup content = a.findViewById(android.R.id.content);
		assertSame(app.view_group, content.getChildAt(0));
		Dialog d = new Dialog(a);
		d.show();
		a.setManagedDialog(d);
		// The extra Initialize raises the init count, so the Close run by destroy leaves the app
		// initialized with initCount=1, and only the explicit Close below reaches JniClose and
		// drops jni_obs to 0.
		app.Initialize();
		ShadowLog.clear();

		c.pause();
		// Pausing dismisses the managed dialog and detaches the shared view_group; resuming puts
		// it back into this activity's content view.
		assertFalse(d.isShowing());
		assertNull(app.view_group.getParent());
		c.resume();
		assertSame(content, app.view_group.getParent());
		c.pause().stop().destroy();
		assertEquals(java.util.Arrays.asList("onPause", "JniFocusChange(1, false)", "onResume",
			"JniFocusChange(1, true)", "onPause", "JniFocusChange(1, false)", "JniSetActivity(null)",
			"LcgApp.Close: remains initialized, initCount=1"), Core.calls());
		app.Close();
		assertTrue(Core.got("JniClose(1)"));
		assertEquals(0, app.jni_obs);
	}
}
