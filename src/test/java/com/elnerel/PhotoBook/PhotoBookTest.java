package com.elnerel.PhotoBook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.elnerel.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookTest {
	@Test
	public void viewIntentHandsItsPathToTheCoreAndOneWithoutDataOpensNothing() {
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/DCIM/pic.jpg"));
		Robolectric.buildActivity(PhotoBook.class, in).setup().pause();
		assertTrue(Core.got("JniOpenImage(2, /sdcard/DCIM/pic.jpg)"));

		ShadowLog.clear();
		Robolectric.buildActivity(PhotoBook.class, new Intent(Intent.ACTION_VIEW)).setup();
		assertTrue(Core.got("Activity.onCreate"));
		assertFalse(Core.calls().toString().contains("JniOpenImage"));
	}
}
