package com.elnerel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What reached the native stand-in: the lines it wrote to the LCG log, in order. */
public final class Core {
	public static List<String> calls() {
		List<String> ret = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LCG"))
			ret.add(item.msg);
		return ret;
	}

	public static boolean got(String line) {
		return calls().contains(line);
	}
}
