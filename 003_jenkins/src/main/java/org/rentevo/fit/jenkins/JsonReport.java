/*
 * Collects each finished test case as a JSON record in a temporary log file and, when the last
 * user closes it, closes the JSON and renames the file. All callers share one instance, and every
 * method runs under one static lock. `init` and `close` are reference counted. The writer is
 * opened only when the project's "outjson" variable is "true", so otherwise `writeRecord` and
 * `close` do nothing beyond the count. Records become elements of a "testcase" array. The final
 * name carries the job name, a millisecond timestamp and OK or NOK.
 */
package org.rentevo.fit.jenkins;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.StepResult;
import org.rentevo.fit.intf.TCNode;
import org.rentevo.fit.intf.TProject;
import org.rentevo.fit.intf.TResult;
import org.rentevo.fit.log.LogUtil;
import org.rentevo.fit.tool.FileUtils;
import org.rentevo.fit.tool.JSONHelper;

public class JsonReport {

	private final static Object lock = new Object();

	/**
	 * Keys of each record; the entries at index 5 and 6 (req, resp) are filled after the step
	 * loop, not in index order.
	 */
	private final static String[] CSV_HEADER = new String[] { "usecase_id", "job_id", "record_id", "tid", "result",
			"req", "resp", "start_time", "end_time" };

	private final static JsonReport instance = new JsonReport();
	private boolean init = false;
	/**
	 * Number of `init` calls not yet matched by `close`; only the `close` that brings it to zero
	 * finishes the file.
	 */
	private int refCnt = 0;

	public static JsonReport get() {
		return instance;
	}

	private BufferedWriter fwriter;
	String localIp;
	String jobName;
	String buildId;

	File tmpFile = null;

	boolean ok = true;

	public void init(TProject tproj) {
		synchronized (lock) {
			refCnt++;
			// A later `init` while the file is open only raises the count, so the first project's
			// JOB_NAME and BUILD_ID label every record.
			if (init) {
				return;
			}

			// `Boolean.valueOf` is true only for "true" in any case; any other value, or the
			// default, leaves `init` false.
			if (Boolean.valueOf(tproj.getSysVars().getPara("outjson", "false"))) {
				jobName = tproj.getSysVars().getPara("JOB_NAME", "null");
				buildId = tproj.getSysVars().getPara("BUILD_ID", "null");

				try {
					tmpFile = tproj.getLogFile("testrecord_tmp.json");
					fwriter = new BufferedWriter(
							new OutputStreamWriter(FileUtils.getSafeOutputStream(tmpFile.getAbsolutePath()),
									FileUtils.UTF8));
					// Opens the object and the "testcase" array; `close` writes the matching "]"
					// and "}".
					fwriter.write("{\r\n\"testcase\": [\r\n");
					init = true;
				} catch (IOException e) {
					LogUtil.error("Create outjson writer fail: {}", e.getMessage());
					init = false;
				} catch (DataInvalidException e) {
					LogUtil.error("Create outjson writer fail: {}", e.getMessage());
					init = false;
				}
			}

			localIp = CSVReport.getLocalIP();
		}
	}

	/**
	 * Decides whether a " ," separator precedes the record, so the array never starts with a
	 * comma.
	 */
	boolean firstTC = true;

	public void writeRecord(TCNode tcn) {
		synchronized (lock) {
			if (!init) {
				return;
			}

			// Once a result of 1, 2 or 5 is seen, ok stays false. It selects OK or NOK in the final
			// file name.
			if (ok && (tcn.getResult() == 1 || tcn.getResult() == 5 || tcn.getResult() == 2)) {
				ok = false;
			}

			Map<String, String> record = new HashMap<String, String>();

			record.put(CSV_HEADER[0], jobName);
			record.put(CSV_HEADER[1], buildId);
			// Joins IP, job and build with "-", e.g. "<ip>-nightly-17" for job "nightly", build
			// "17".
			record.put(CSV_HEADER[2], localIp + "-" + jobName + "-" + buildId);
			record.put(CSV_HEADER[3], tcn.getTid());
			record.put(CSV_HEADER[4], "" + tcn.getResult());
			record.put(CSV_HEADER[7], getUTCTime(tcn.getStartTime()));
			record.put(CSV_HEADER[8], getUTCTime(tcn.getEndTime()));

			List<String> req = new ArrayList<String>();
			List<String> resp = new ArrayList<String>();

			// Every step of every loop is flattened, in order, into two parallel lists, so req[i]
			// and resp[i] belong to the same step.
			for (TResult tr : tcn.getResults()) {
				for (StepResult sr : tr.getResults()) {
					req.add(sr.getRequest());
					resp.add(sr.getResponse());
				}
			}

			record.put(CSV_HEADER[5], JSONHelper.jsonString(req));
			record.put(CSV_HEADER[6], JSONHelper.jsonString(resp));

			try {
				if (firstTC) {
					firstTC = false;
					fwriter.write(JSONHelper.jsonString(record));
				} else {
					fwriter.write(" ,\r\n");
					fwriter.write(JSONHelper.jsonString(record));
				}
				// Flushing after each record keeps the temp file filled up to the last record even
				// if the run stops before `close`.
				fwriter.flush();
			} catch (IOException e) {
				LogUtil.error("Write json Line fail:", e);
			}
		}
	}

	public void close() {
		synchronized (lock) {
			refCnt--;
			if (refCnt > 0) {
				return;
			}

			if (!init) {
				return;
			}

			// try-with-resources closes the writer after the footer, also when writing it fails.
			try (Writer out = fwriter) {
				out.write("\r\n  ]\r\n}");
				out.flush();
			} catch (IOException e) {
				LogUtil.error("Write json report fail:", e);
			}

			// E.g. job "nightly" with no failing case gives "nightly_<millis>_OK.json" in the temp
			// file's directory.
			String nfName = jobName + "_" + System.currentTimeMillis() + "_" + (ok ? "OK" : "NOK") + ".json";
			tmpFile.renameTo(new File(tmpFile.getParentFile(), nfName));
			// Resetting these lets a later `init` start a new file with a fresh first record and
			// OK state.
			init = false;
			firstTC = true;
			ok = true;
		}
	}

	/**
	 * The pattern has no zone field, so " UTC" is always appended, e.g. 0 gives "1970-01-01
	 * 00:00:00 UTC".
	 */
	private static String getUTCTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = sdf.format(new Date(time));
		if (!date.contains("UTC")) {
			date += " UTC";
		}
		return date;
	}
}
