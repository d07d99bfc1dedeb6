package com.elnerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command, not a test: starts an activity from an intent as Android would, runs the main
 * looper while background loads finish, then prints the app's log, the title and what a WebView
 * was given, and writes target/screen.png.
 * mvn -q test -Dtest=Launch [-Dactivity=class] [-Ddata=uri] [-Dtype=mime]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		String cls = System.getProperty("activity", "com.elnerel.PhotoBook.PhotoBook");
		String data = System.getProperty("data"), type = System.getProperty("type");
		Intent in = new Intent(Intent.ACTION_MAIN);
		if (data != null) {
			in = new Intent(Intent.ACTION_VIEW);
			in.setDataAndType(Uri.parse(data), type);
		}
		in.setClassName(RuntimeEnvironment.getApplication(), cls);
		Activity a = Robolectric.buildActivity((Class<Activity>)Class.forName(cls), in).setup().get();
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (String line : Core.calls())
			System.out.println("LCG: " + line);
		System.out.println("Title: " + a.getTitle());
		View content = ((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
		if (content instanceof WebView) {
			ShadowWebView sw = shadowOf((WebView)content);
			ShadowWebView.LoadDataWithBaseURL d = sw.getLastLoadDataWithBaseURL();
			if (sw.getLastLoadedUrl() != null)
				System.out.println("WebView URL: " + sw.getLastLoadedUrl());
			if (d != null)
				System.out.println("WebView data (" + d.mimeType + "):\n" + d.data);
		}
	}
}
