package com.elnerel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** What reached the native stand-in: the lines it wrote to the LCG log, in order. */
public final class Core {
	/** Leaves out JniAbout.finalize: the garbage collector runs it at any time, in any test. */
	public static List<String> calls() {
		List<String> ret = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LCG"))
			if (!item.msg.equals("JniAbout.finalize"))
				ret.add(item.msg);
		return ret;
	}

	public static boolean got(String line) {
		return calls().contains(line);
	}

	/** Runs the main looper while timer threads post to it, until the line arrives (3 s at most). */
	public static boolean await(String line) throws InterruptedException {
		return await(() -> got(line));
	}

	public static boolean await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}
}
