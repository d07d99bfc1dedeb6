/*
 * Shows a text or HTML document in a full-screen WebView, taken from a local path, a ZIP entry, an
 * HTTP URL, a VIEW intent Uri, or an injected stream. onCreate reads the intent, sets the title,
 * configures the WebView and picks a load path. Plain text is decoded off the UI thread by the
 * static openFile helpers, which detect a byte-order mark and report progress through
 * LoadFileAsync; HTML goes straight to the WebView. The window progress bar is shared: file
 * decoding fills the first 40% and WebView loading fills the rest.
 */
package com.elnerel;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elnerel.Lib.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TextViewer extends Activity {
    /**
     * Intent extra keys; when the filename and url extras are both absent, a VIEW intent's data
     * Uri supplies them instead.
     */
    public static final String EXTRA_FILENAME = "filename";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ZIP = "zip";
    public static final String EXTRA_ENCODING = "encoding";

    private static final boolean IsHtml(String fn)
    {
        boolean ret = false;

        if (fn != null) {
            int len = fn.length();
            // Accepts a name only when the suffix sits at the very end, e.g. "a.html" has length 6
            // and ".html" found at 1 = 6 - 5.
            if (fn.lastIndexOf(".html") == len - 5)
                ret = true;
            else if (fn.lastIndexOf(".htm") == len - 4)
                ret = true;
        }
        return ret;
    }

    private WebView webView = null;
    private String fileName;
    /**
     * Last path segment of fileName, appended to page titles in onReceivedTitle.
     */
    private String filename_base;
    private String url;

    @Override
    protected void onPause()
    {
        super.onPause();

        if (webView != null) {
            SharedPreferences.Editor ed = prefs.edit();
			float scale = webView.getScale();
			// Stored as an integer percent, e.g. a scale of 1.5 becomes 150, which is the unit
			// setInitialScale expects in onCreate.
			int scaleInt = (int) (100 * scale);
            ed.putInt("scale", scaleInt);
            ed.commit();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

    private SharedPreferences prefs;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows below.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        // Writes the counter in the "WebViewSettings" preferences back to zero, and only writes
        // when it is still positive.
        SharedPreferences wv_prefs = getSharedPreferences("WebViewSettings", MODE_PRIVATE);
        int n = wv_prefs.getInt("double_tap_toast_count", 1);
        if (n > 0) {
        	SharedPreferences.Editor ed = wv_prefs.edit();
        	ed.putInt("double_tap_toast_count", 0);
        	ed.commit();
        }

        webView = new WebView(this);
    	webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	setContentView(webView);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getActionBar();
			if (ab != null)
				ab.setDisplayHomeAsUpEnabled(true);
		}

        Intent intent = getIntent();
        if (intent != null) {
        	fileName = intent.getStringExtra(EXTRA_FILENAME);
        	final String mime_type = intent.getType();
        	url = intent.getStringExtra(EXTRA_URL);
        	String title = intent.getStringExtra(EXTRA_TITLE);

        	/* Try to understand if we start from a Uri */
        	if (fileName == null && url == null && Intent.ACTION_VIEW.equals(intent.getAction())) {
        		Uri uri = intent.getData();
        		if (uri != null) {
        			// A file Uri maps to a path; an http Uri maps to a url and a title taken from
        			// its last path segment.
        			if (uri.getScheme().equals("file")) {
        				fileName = uri.getPath();
        			} else if (uri.getScheme().equals("http")) {
        				url = uri.getEncodedSchemeSpecificPart().substring(2);
        				title = uri.getLastPathSegment();
        			}
        		}
        	}
        	final String encoding = intent.getStringExtra(EXTRA_ENCODING);
        	if (title != null) {
        		setTitle(title);
        	} else {
        		/* Set title as filename */
	        	if (fileName != null) {
	        		// For "/sdcard/notes/a.txt" this yields "a.txt"; a name without '/' is kept
	        		// whole since lastIndexOf returns -1.
	        		filename_base = fileName.substring(fileName.lastIndexOf('/') + 1);
	                setTitle(filename_base);
	        	} else if (url != null) {
	        		String url_title = url;
	        		if (url.startsWith("http://"))
	        			url_title = url.substring("http://".length());
	                setTitle(url_title);
		        }
        	}

        	WebSettings settings = webView.getSettings();
		// Restores the zoom saved by onPause, defaulting to 100 percent.
		int scale = prefs.getInt("scale", 100);
		webView.setInitialScale(scale);

        	settings.setFixedFontFamily(settings.getSansSerifFontFamily());

        	settings.setBuiltInZoomControls(true);

        	final String zipFn = intent.getStringExtra(EXTRA_ZIP);

        	webView.setWebChromeClient(new WebChromeClient() {
        		@Override
        		public void onProgressChanged(WebView view, int newProgress)
        		{
        			// Maps WebView progress 0..100 onto 40..100 percent of the bar, then
        			// multiplies by 100 for the window's 0..10000 scale, e.g. 50 gives 70, then
        			// 7000.
        			int p = 40 + (newProgress * 60)/100;
        			setProgress(p * 100);
        		}

        		@Override
        		public void onReceivedTitle(WebView view, String title)
        		{
        			// E.g. page title "Intro" with base "a.html" becomes "Intro [a.html]".
        			if (filename_base != null) setTitle(String.format("%s [%s]", title, filename_base));
        			else setTitle(title);

        			// The window's own title view, if this window has one; the marquee only
        			// scrolls while the view holds focus.
        			final TextView tv = findViewById(android.R.id.title);
        			if (tv != null) {
        				tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        				tv.setMarqueeRepeatLimit(1);
        				tv.setFocusableInTouchMode(true);
        				tv.requestFocus();
        			}
        		}
        	});

        	webView.setWebViewClient(new WebViewClient() {
        		@Override
        		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        		{
        			// Swaps the whole content for a TextView, so later output from this WebView is
        			// no longer visible.
        			view.stopLoading();
        			setProgress(Window.PROGRESS_END);
        			setProgressBarVisibility(false);
        			/* Display error by replacing the whole content with a TextView */
        			TextView tv = new TextView(TextViewer.this);
        			setContentView(tv);

        			String err = "";
        			if (fileName != null) err = "Error loading file " + fileName;
        			else if (url != null) err = "Error loading url " + url;
        			tv.setText(err + "\nError: " + description);
        		}

        		@Override
        		public void onPageFinished(WebView view, String url)
        		{
        			super.onPageFinished(view, url);
        		}
        	});

        	// Placeholder text shown until one of the load paths below replaces it.
        	webView.loadDataWithBaseURL(null, getString(R.string.TXT_OPENING), "text/plain", null, null);

       		// Load order: injected stream first, then plain-text files, then HTML from a ZIP, a
       		// URL or a local path.
       		if (forceUseStream != null) {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... voids)
					{
						return openFile(forceUseStream, encoding, null);
					}

					@Override
					protected void onPostExecute(String content)
					{
						// Cleared after one read so the stream is used only once.
						forceUseStream = null;
						if (content != null)
							displayContent(content, false);
					}
				}.execute();

        	} else if (url == null && !IsHtml(fileName)) {
            	/* Load text file */
        		if (fileName != null) {
	        		// Plain text is decoded in the background with progress; nothing is loaded
	        		// when no file name was given.
	        		LoadFileAsync load_file_task = new LoadFileAsync();
	        		load_file_task.execute(fileName, encoding, zipFn);
        		}
        	} else {
        		/* Html stuff: local and online */

        		if (zipFn != null) {
        			// ZIP entries are read here on the calling thread and shown as HTML; a missing
        			// entry or failed read leaves the placeholder.
        			String content = openFile(fileName, encoding, zipFn, null);
        			if (content != null) {
        				webView.loadDataWithBaseURL(null, content, "text/html", null, null);
        			}
        		} else if (url != null) {
        			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://"))
        				url = "http://" + url;
        			// A declared type other than text/html means the body is fetched and shown as
        			// plain text instead of rendered.
        			if (mime_type != null && !mime_type.equals("text/html")) {
        				/* Not html => not for WebView ==> let's read the file */
        				AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
							@Override
							protected String doInBackground(String... strings)
							{
								return openFromHttp(strings[0], strings[1]);
							}

							@Override
							protected void onPostExecute(String content)
							{
								if (content != null)
									displayContent(content, false);
								else
									displayString("Error loading url " + url);
							}
						};
        				task.execute(url, encoding);
        			} else webView.loadUrl(url);
        		} else webView.loadUrl("file://" + fileName);
        	}
        }
    }

	protected void displayContent(String content, boolean is_html)
	{
		// Content is passed as a Java string, so the encoding given here is fixed and independent
		// of how the file was decoded.
		webView.loadDataWithBaseURL(null, content, is_html ? "text/html" : "text/plain", "UTF-8", null);
	}

	protected void displayString(String str)
	{
		displayContent(str, false);
	}

	private static String openFromHttp(String url, String encoding)
	{
		String ret = null;
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpGet);
			// Any failure, network or decoding, yields null, which the caller turns into an error
			// message.
			ret = openFile(response.getEntity().getContent(), encoding, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static String openFile(InputStream in_stream, String encoding, LoadFileAsync task)
	{
        // Default decoding when no encoding is given and no byte-order mark is found.
        if (encoding == null)
            encoding = "us-ascii";

        BufferedInputStream bis = new BufferedInputStream(in_stream);
        byte bom[] = new byte[3];

        // Marks before peeking so reset can rewind; the BOM bytes are therefore still passed to
        // the reader.
        bis.mark(4);
        int total_len = 1;
        try {
			// Used only as a rough progress total; progress counts decoded chars against this byte
			// count.
			total_len = in_stream.available();
            int n = bis.read(bom);
            if (n >= 2) {
            	// EF BB BF selects UTF-8, FE FF big-endian UTF-16, FF FE UTF-16; with fewer than
            	// two bytes read the encoding is left as given.
            	if (n >= 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF)
            		encoding = "utf-8";
            	else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF)
                	encoding = "utf-16be";
                else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE)
                	encoding = "utf-16";
            }
			bis.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}

		InputStreamReader reader;
        try {
			// An unknown encoding name falls back to UTF-8; only when that also fails is the
			// stream closed and null returned.
			reader = new InputStreamReader(bis, encoding);
		} catch (UnsupportedEncodingException e) {
			try {
				reader = new InputStreamReader(bis, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				try {
					in_stream.close();
				} catch (IOException e2) { }
				return null;
			}
		}
        String content = null;

		StringBuilder sb = new StringBuilder();
		final int BSIZE = 4096;
		char buf[] = new char[BSIZE];
		int digested = 0;
		// A cancelled load yields no content
		boolean cancelled = false;
		try {
			while (true) {
				int len = reader.read(buf);
				if (len <= 0) break;
				if (task != null) {
					digested += len;
					if (task.isCancelled()) {
						cancelled = true;
						break;
					}
					// E.g. 8192 chars read of 16384 bytes reports 50; a zero total skips reporting
					// so the division cannot fail.
					if (total_len != 0) task.publishProgress(digested * 100/total_len);
				}
				try {
					sb.append(buf, 0, len);
				} catch (OutOfMemoryError oom) {
					// On out of memory the partial text is dropped and the finally block
					// substitutes an error message as the content.
					sb = null;
					break;
				}
			}
			if (sb != null && !cancelled) {
				try {
					content = sb.toString();
				} catch (OutOfMemoryError oom) {
					sb = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (sb == null)
				content = "Error: Out of memory - text file is too big!";
			try {
				in_stream.close();
			} catch (IOException e) { }
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return content;
	}

	/**
	 * When non-null at onCreate, this stream is decoded in place of the file or URL and then
	 * cleared.
	 */
	protected InputStream forceUseStream; // Use this stream instead of reading the file!

	private static String openFile(String filename, String encoding, String zip_filename, LoadFileAsync task)
	{
		InputStream in_stream;
		ZipFile zipfile = null;

		// The name is looked up as an entry inside the ZIP archive; without a ZIP it is a plain
		// file path.
		if (zip_filename != null) {
       		try {
				zipfile = new ZipFile(zip_filename);
				ZipEntry ze = zipfile.getEntry(filename);
				if (ze == null) {
					zipfile.close();
					return null;
				}
				in_stream = zipfile.getInputStream(ze);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
    	} else {
        	try {
        		in_stream = new FileInputStream(filename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
    	}

		// The inner openFile closes the stream; the ZIP is closed only after the whole entry has
		// been read.
		String content = openFile(in_stream, encoding, task);
		if (zipfile != null) {
			try {
				zipfile.close();
			} catch (IOException e) { }
		}
		return content;
	}

	/**
	 * Decodes a file with params (path, encoding, zip name) and feeds progress to the window bar.
	 */
	private class LoadFileAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params)
		{
			return openFile(params[0], params[1], params[2], this);
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// Percent 0..100 times 40 fills 0..4000 of the window's 0..10000 range, e.g. 50 gives
			// 2000; WebView loading continues from 4000.
			setProgress(values[0] * 40);
		}

		@Override
		protected void onPostExecute(String content)
		{
			if (content != null) displayString(content);
			else displayString("Error loading file");
		}

		/**
		 * Gives the static openFile a way to report progress, since AsyncTask's own
		 * publishProgress is protected.
		 */
		void publishProgress(int progress)
		{
			super.publishProgress(progress);
		}
	}
}
