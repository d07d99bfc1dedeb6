/*
 * Tests TextViewer, which shows a text file, an HTML file, a zip entry or a URL in a WebView that
 * is the content view's first child. Text loads run in the background: the viewer first loads the
 * OPENING placeholder as data and replaces it later, so shown polls through Core.await until the
 * data changes. Each test builds an activity from an intent made by intent, then reads the
 * WebView's shadow: either the last loaded URL or the last loadDataWithBaseURL call with its data
 * and mime type.
 */
package com.elnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {
	/**
	 * Data the viewer shows before its background load ends; a load that never ends leaves it in
	 * place.
	 */
	private static final String OPENING = "Opening…";

	/**
	 * Writes into the app cache dir and returns the file; public so LcgApplicationTest can reuse
	 * it.
	 */
	public static File write(String name, byte[] data) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * Extras come as name, value pairs; an odd count makes extras[i + 1] run past the end and
	 * throw.
	 */
	static Intent intent(String... extras) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), TextViewer.class);
		for (int i = 0; i < extras.length; i += 2)
			in.putExtra(extras[i], extras[i + 1]);
		return in;
	}

	static WebView webView(Activity a) {
		return (WebView)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static ShadowWebView web(Activity a) {
		return shadowOf(webView(a));
	}

	/** What the viewer shows as data once its background load has ended. */
	public static String shown(Activity a) throws Exception {
		// If the placeholder stays, await gives up after its time limit and the placeholder itself
		// is returned.
		Core.await(() -> !web(a).getLastLoadDataWithBaseURL().data.equals(OPENING));
		return web(a).getLastLoadDataWithBaseURL().data;
	}

	static Activity start(Intent in) {
		return Robolectric.buildActivity(TextViewer.class, in).setup().get();
	}

	@Test
	public void textFileTakesItsEncodingFromTheExtraOrTheByteOrderMark() throws Exception {
		byte[] latin = "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
		String fn = write("latin.txt", latin).getPath();
		Activity a = start(intent(TextViewer.EXTRA_FILENAME, fn, TextViewer.EXTRA_ENCODING, "iso-8859-1"));
		assertEquals("caf\u00e9", shown(a));
		assertEquals("latin.txt", a.getTitle().toString());
		// Without the encoding extra, the lone 0xE9 byte is not read as Latin-1 and becomes the
		// replacement character U+FFFD.
		assertEquals("caf\ufffd", shown(start(intent(TextViewer.EXTRA_FILENAME, fn))));

		// UTF-8, UTF-16LE and UTF-16BE byte order marks, each followed by h and é in that
		// encoding; a mark left in the text as U+FEFF is stripped before comparing.
		byte[][] boms = { { (byte)0xEF, (byte)0xBB, (byte)0xBF, 'h', (byte)0xC3, (byte)0xA9 },
			{ (byte)0xFF, (byte)0xFE, 'h', 0, (byte)0xE9, 0 }, { (byte)0xFE, (byte)0xFF, 0, 'h', 0, (byte)0xE9 } };
		for (byte[] b : boms) {
			// shown waits for each load to end before the next pass rewrites the same bom.txt.
			Activity ab = start(intent(TextViewer.EXTRA_FILENAME, write("bom.txt", b).getPath()));
			assertEquals("h\u00e9", shown(ab).replace("\ufeff", ""));
		}
	}

	@Test
	public void htmlFileIsLoadedAsAFileUrl() throws Exception {
		String fn = write("page.html", "<b>hi</b>".getBytes()).getPath();
		Activity a = start(intent(TextViewer.EXTRA_FILENAME, fn));
		// HTML is not read into data: the WebView gets a file URL built from the path.
		assertEquals("file://" + fn, web(a).getLastLoadedUrl());
		assertEquals("page.html", a.getTitle().toString());
	}

	@Test
	public void zipEntriesShowAsTextOrHtmlAndAMissingOneShowsNothingNew() throws Exception {
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("zipped text".getBytes());
			out.putNextEntry(new ZipEntry("b.htm"));
			out.write("<i>zipped</i>".getBytes());
		}
		// With EXTRA_ZIP set, EXTRA_FILENAME names the entry inside the archive.
		assertEquals("zipped text", shown(start(intent(TextViewer.EXTRA_FILENAME, "a.txt", TextViewer.EXTRA_ZIP, zip.getPath()))));
		// The HTML entry is checked straight after setup without waiting, and it arrives as data
		// typed text/html.
		ShadowWebView.LoadDataWithBaseURL d = web(start(intent(TextViewer.EXTRA_FILENAME, "b.htm",
			TextViewer.EXTRA_ZIP, zip.getPath()))).getLastLoadDataWithBaseURL();
		assertEquals("<i>zipped</i>", d.data);
		assertEquals("text/html", d.mimeType);
		// An entry the archive lacks leaves the placeholder as the last loaded data.
		Activity missing = start(intent(TextViewer.EXTRA_FILENAME, "c.htm", TextViewer.EXTRA_ZIP, zip.getPath()));
		assertEquals(OPENING, web(missing).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void urlsAndViewIntentsLoadHtmlAndFetchOtherTypes() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/notes.txt", ex -> {
			byte[] body = "served notes".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String host = "127.0.0.1:" + server.getAddress().getPort();
			Activity html = start(intent(TextViewer.EXTRA_URL, host + "/index.html"));
			assertEquals("http://" + host + "/index.html", web(html).getLastLoadedUrl());
			assertEquals(host + "/index.html", html.getTitle().toString());

			// With a text type, the URL is fetched and shown as data instead of being loaded by
			// the WebView.
			Activity text = start(intent(TextViewer.EXTRA_URL, "http://" + host + "/notes.txt").setType("text/plain"));
			assertEquals("served notes", shown(text));

			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://" + host + "/notes.txt"), "text/plain");
			Activity viewed = start(view.setClass(RuntimeEnvironment.getApplication(), TextViewer.class));
			assertEquals("served notes", shown(viewed));
			// A VIEW intent's title is the URL's last path segment.
			assertEquals("notes.txt", viewed.getTitle().toString());
		} finally {
			// Stopped in finally, so the server ends even when an assertion fails.
			server.stop(0);
		}
		File f = write("v.txt", "viewed".getBytes());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)).setClass(RuntimeEnvironment.getApplication(), TextViewer.class);
		assertEquals("viewed", shown(start(view)));
	}

	@Test
	public void zoomIsKeptOnPauseAndHomeFinishes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ActivityController<TextViewer> c = Robolectric.buildActivity(TextViewer.class,
			intent(TextViewer.EXTRA_FILENAME, write("z.txt", "z".getBytes()).getPath())).setup();
		// Setup writes 0 into the WebView's own settings file; the default 1 would show that
		// nothing was written.
		assertEquals(0, app.getSharedPreferences("WebViewSettings", 0).getInt("double_tap_toast_count", 1));
		WebView wv = webView(c.get());
		c.pause();
		// Pausing stores the zoom under scale in prefs as an int percent, 100 times the scale
		// truncated.
		assertEquals((int)(100 * wv.getScale()), app.getSharedPreferences("prefs", 0).getInt("scale", -1));

		c.resume();
		// Selecting the home item finishes the activity.
		c.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void missingFileShowsTheError() throws Exception {
		assertEquals("Error loading file", shown(start(intent(TextViewer.EXTRA_FILENAME, "/no/such/file.txt"))));
	}
}
