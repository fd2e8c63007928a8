/*
 * Stand-in for the maker's CDR library (com.prilano.ecs.cdr), which no registry serves: writes the
 * call detail record of an ended call as one line of the CDR file.
 */
package com.prilano.ecs.cdr;

import com.prilano.ecs.cdr.client.CDRConfig;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CDRUtils {

	public static long calculateDuration(long start, long end) {
		return end - start;
	}

	/**
	 * Appends one line for the call to the file the config names: call ID, DNIS, CLID, platform,
	 * duration since creation, term code, features, history, param3.
	 */
	public static void onCallEnd(CDR cdr, String callID, CDRConfig config) throws IOException {
		String line = callID + "," + cdr.getDNIS() + "," + cdr.getCLID() + "," + cdr.getPlatform() + ","
				+ calculateDuration(cdr.getCreated(), System.currentTimeMillis()) + "," + cdr.getTermCode() + ","
				+ cdr.getFeatures() + "," + cdr.getCallHistory() + "," + cdr.getParam3();
		synchronized (CDRUtils.class) {
			try (PrintWriter out = new PrintWriter(new FileWriter(config.getCdrFile(), true))) {
				out.println(line);
			}
		}
	}
}
