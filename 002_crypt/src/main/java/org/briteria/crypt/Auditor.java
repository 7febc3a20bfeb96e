/*
 * Builds one audit line by filling a fixed template with the OS user name, a millisecond
 * timestamp, the action text and Success or Fail, then writes it at error level. The Throwable
 * overload turns a stack trace into extra detail for the String overload.
 */
package org.briteria.crypt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import org.briteria.framework.log.AppLogger;

public class Auditor {
	private static final AppLogger logger = AppLogger.getInstance(Auditor.class);
	private static final String LOG_TEMPLATE = "[User: WHO] [Time: WHEN] [WHAT] [Result: RESULT]";
	
	public static void log(String what, boolean success) {
		log(what, success, "");
	}
	
	public static void log(String what, boolean success, Throwable t) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		// The stack trace goes into an in-memory buffer; if UTF-8 decoding fails, the entry is not
		// logged at all.
		t.printStackTrace(ps);
		
		try {
			String moreInfo = baos.toString("UTF-8");
			log(what, success, moreInfo);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void log(String what, boolean success, String moreInfo) {
		String who = System.getProperty("user.name");
		// A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		String when = df.format(new Date());
		
		// values are inserted literally, so '$' and '\' in them are not treated as group references
		String log = LOG_TEMPLATE;
		log = log.replaceAll("WHO", Matcher.quoteReplacement(who));
		log = log.replaceAll("WHEN", Matcher.quoteReplacement(when));
		log = log.replaceAll("WHAT", Matcher.quoteReplacement(what));
		String result = success ? "Success" : "Fail";
		// The result is only Success or Fail, so it needs no quoting.
		log = log.replaceAll("RESULT", result);
		
		// A null or empty detail, as the two-argument overload passes, adds no trailing bracket.
		if(null != moreInfo && !moreInfo.isEmpty()) {
			log = log + " [" + moreInfo + "]";
		}
		
		logger.error(log);
	}
}
