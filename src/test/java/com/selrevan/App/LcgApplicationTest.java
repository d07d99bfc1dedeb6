package com.selrevan.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elnerel.TextViewer;
import com.elnerel.TextViewerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LcgApplicationTest {
	private final LcgApplication app = (LcgApplication)RuntimeEnvironment.getApplication();

	@Test
	public void openTextFileStartsTheViewerWithItsExtras() throws Exception {
		String fn = TextViewerTest.write("notes.txt", "caf\u00e9".getBytes("utf-8")).getPath();
		app.OpenTextFile(fn, "Notes", "utf-8", null, "/sdcard");
		Intent in = shadowOf(app).getNextStartedActivity();
		assertEquals(TextViewer.class.getName(), in.getComponent().getClassName());
		assertTrue((in.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity a = Robolectric.buildActivity(TextViewer.class, in).setup().get();
		assertEquals("Notes", a.getTitle().toString());
		assertEquals("caf\u00e9", TextViewerTest.shown(a));
	}
}
