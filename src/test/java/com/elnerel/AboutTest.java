/*
 * Drives the About dialog under Robolectric on a PhotoBook activity: it shows the dialog, feeds it
 * key-down events and checks its title, text, closing and what reaches its listener. The listener
 * is the constructor's second argument; for JniAbout its calls are read back from the log through
 * Core.
 */
package com.elnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.elnerel.PhotoBook.PhotoBook;
import com.selrevan.JniAbout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own freshly set-up
	 * activity.
	 */
	private final PhotoBook activity = Robolectric.buildActivity(PhotoBook.class).setup().get();

	private static void press(About a, int... keys) {
		for (int k : keys)
			a.onKeyDown(k, new KeyEvent(KeyEvent.ACTION_DOWN, k));
	}

	/**
	 * Collects the text of every TextView under v, depth first, each followed by a newline, so one
	 * contains check can match several lines.
	 */
	private static String text(View v) {
		String s = v instanceof TextView ? ((TextView)v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
			s += text(((ViewGroup)v).getChildAt(i));
		return s;
	}

	@Test
	public void showsTheAppAndClosesOnOk() {
		About a = new About(activity, new JniAbout());
		a.show();
		assertEquals("PhotoBook", shadowOf(a).getTitle().toString());
		String text = text(a.getWindow().getDecorView());
		assertTrue(text, text.contains("Version: 1.0\n(c) Sample Studio\nwww.studio.example\n"));
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's dismissal goes through the main looper queue, so the looper is drained
		// before checking that the dialog is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isShowing());
	}

	@Test
	public void threeQuickMenuPressesAskForTheKeyboard() throws Exception {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		About a = new About(activity, code -> false);
		a.show();
		press(a, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU);
		// The pause keeps the two presses before it from counting with the one after, so that lone
		// press leaves the keyboard hidden; two more quick presses make three.
		Thread.sleep(600);
		press(a, KeyEvent.KEYCODE_MENU);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		press(a, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void threeDigitCodesGoToTheListenerWhichMustAcceptThem() {
		List<Integer> codes = new ArrayList<>();
		// codes.add always returns true, so the listener records every code but accepts only 123.
		About a = new About(activity, code -> codes.add(code) && code == 123);
		a.show();
		// The leading 0 starts no code: the listener first sees 425, rejects it, and the dialog
		// stays open.
		press(a, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5);
		assertTrue(a.isShowing());
		press(a, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3);
		assertEquals(java.util.Arrays.asList(425, 123), codes);
		assertFalse(a.isShowing());

		About j = new About(activity, new JniAbout());
		j.show();
		press(j, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3);
		// The JniAbout listener got 123, yet the dialog is still showing afterwards.
		assertTrue(Core.got("JniAbout.onSecretKeyEntered(123)"));
		assertTrue(j.isShowing());
	}
}
