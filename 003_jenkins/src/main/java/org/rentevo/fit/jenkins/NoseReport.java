/*
 * Builds a nose-style XML test report, "nosetests.xml", in the project's log directory.
 * `projectStart` opens a temporary file. `finishTCase` turns each counted test case into a
 * pretty-printed "testcase" element and appends it straight to that file, while counting passes
 * and failures. The totals go in the opening "testsuite" tag and are known only at the end. So the
 * last matching `projectEnd` writes the XML declaration and that tag, copies the temporary body
 * after them, and closes the tag. One shared instance holds the counters and streams for all
 * callers.
 */
package org.rentevo.fit.jenkins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.ParamIncertitudeException;
import org.rentevo.fit.intf.StepResult;
import org.rentevo.fit.intf.TCNode;
import org.rentevo.fit.intf.TProject;
import org.rentevo.fit.intf.TResult;
import org.rentevo.fit.log.LogUtil;
import org.rentevo.fit.tool.FileUtils;
import org.rentevo.fit.tool.StringUtil;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class NoseReport {

	/**
	 * Shared by every project, so counters and the temp stream accumulate across all projects
	 * between start and end.
	 */
	private static final NoseReport instance = new NoseReport();
	private final static String NOSEREPORT = "nosetests.xml";

	private final static String NOSEREPORT_TMP = "nosetests_tmp.xml";

	private final static String UNKNOWN = "unknown";

	private TProject tproj = null;

	private int successCnt = 0;
	private int failCnt = 0;
	/**
	 * Number of `projectStart` calls not yet matched by `projectEnd`; only the call that brings it
	 * to zero writes the report.
	 */
	private int refCnt = 0;

	private boolean init = false;

	private XMLOutputter xmlout = new XMLOutputter(Format.getPrettyFormat());

	private OutputStream tmpout;

	public static NoseReport get() {
		return instance;
	}

	private File reportFile;
	private File tmpFile;

	public void projectStart(TProject tproj) {
		refCnt++;

		if (init) {
			return;
		}

		// init is set once the temp file is open. If opening fails, init stays false, no case is
		// written and projectEnd writes no report.
		this.tproj = tproj;
		try {
			reportFile = tproj.getLogFile(NOSEREPORT);
			tmpFile = tproj.getLogFile(NOSEREPORT_TMP);

			// The temp file is removed when the JVM exits, leaving only the final report.
			tmpFile.deleteOnExit();
			tmpout = FileUtils.getSafeOutputStream(tmpFile.getAbsolutePath());
			init = true;
		} catch (DataInvalidException | IOException e) {
			LogUtil.error("NoseReport init fail: {}", e.getMessage());
		}
	}

	public void finishTCase(TCNode tcase) {

		if (!init) {
			return;
		}

		// Result 0 counts as success; 1, 2 and 5 count as failures; any other result is neither
		// counted nor written to the report.
		switch (tcase.getResult()) {
		case 0:
			successCnt++;
			createTCNode(tcase, tcase.getResults(), tproj);
			break;

		case 1:
		case 2:
		case 5:
			failCnt++;
			createTCNode(tcase, tcase.getResults(), tproj);
			break;
		}
	}

	public void projectEnd() throws DataInvalidException {

		refCnt--;
		if (refCnt > 0) {
			return;
		}

		// E.g. 3 passes and 1 failure give tests="4" failures="1"; errors and skip are always
		// written as 0.
		String all = String.valueOf(successCnt + failCnt);
		String fail = String.valueOf(failCnt);

		if (tmpout != null) {

			// Closing the temp stream here flushes everything written so far before the file is
			// read back below.
			try (OutputStream out = tmpout) {
				out.flush();
			} catch (IOException e) {
				LogUtil.error("Write report fail1: {}", e.getMessage());
			}

			try (InputStream fin = FileUtils.getSafeInputStream(tmpFile.getAbsolutePath());
					OutputStream out = FileUtils.getSafeOutputStream(reportFile.getAbsolutePath());) {
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n".getBytes(FileUtils.UTF8));
				out.write(String.format("<testsuite tests=\"%s\" errors=\"0\" failures=\"%s\" skip=\"0\">\n", all, fail)
						.getBytes(FileUtils.UTF8));
				byte[] buff = new byte[8096];
				int len = -1;
				// `read` returns -1 at end of file, which stops the copy; each pass writes only
				// the bytes actually read.
				while ((len = fin.read(buff)) > 0) {
					out.write(buff, 0, len);
				}
				out.write("</testsuite>".getBytes(FileUtils.UTF8));
				out.flush();
			} catch (IOException e) {
				LogUtil.error("Write report fail: {}", e.getMessage());
			}
		}
	}

	private Element createTCNode(TCNode tcase, List<TResult> trs, TProject tproj) {
		Element ne = new Element("testcase");

		// A null name or tid becomes "unknown".
		String n = tcase.getName() == null ? UNKNOWN : tcase.getName();
		String id = tcase.getTid() == null ? UNKNOWN : tcase.getTid();

		String suiteName = tcase.getSuite().getName();

		// Classname is the second-to-last "_" part of the tid with dots turned into underscores,
		// e.g. "a_com.x.Y_3" gives "com_x_Y"; a tid with no "_" uses the suite name.
		String[] pars = id.split("_");
		String pck = pars.length > 1 ? pars[pars.length - 2].replaceAll("\\.", "_") : suiteName;

		ne.setAttribute("classname", pck);
		ne.setAttribute("name", n);
		ne.setAttribute("id", id);

		// 系统记录时间 单位为毫秒，现转换为秒
		ne.setAttribute("time", String.valueOf((tcase.getEndTime() - tcase.getStartTime()) / 1000d));

		ne.setAttribute("result", String.valueOf(tcase.getResult()));

		StringBuilder messages = new StringBuilder();

		// For a loop that did not pass, its "LoopFail" line with the expanded tid is appended once
		// per step, each time before that step's messages.
		for (TResult tr : trs) {

			for (StepResult vr : tr.getResults()) {

				try {
					if(!tr.isPass()){
						messages.append("LoopFail TID=: ").append(StringUtil.expend(tr.getTid(), tr.getLoopData())).append("\r\n");
					}
				} catch (ParamIncertitudeException | DataInvalidException e) {
					LogUtil.error("Expend fail: {}", e.getMessage());
				}

				for (String m : vr.getMessages()) {
					messages.append(m).append("\r\n");
				}
			}
		}

		// A failing case gets the messages inside "failure" plus an "additional" element, and its
		// own log as "system-out"; a passing case gets the messages as "system-out".
		if (tcase.getResult() != 0) {
			Element failure = new Element("failure");
			failure.setAttribute("type", "exceptions.AssertionError");
			failure.addContent(new CDATA(messages.toString()));
			ne.addContent(failure);

			String additional = getAdditional(tcase);

			Element alarmAdditional = new Element("additional");
			alarmAdditional.addContent(new CDATA(additional));
			ne.addContent(alarmAdditional);
		}

		if (tcase.getResult() == 0) {
			Element sysout = new Element("system-out");
			sysout.addContent(new CDATA(messages.toString()));
			ne.addContent(sysout);
		} else {
			Element sysout = new Element("system-out");
			sysout.addContent(new CDATA(tcase.getLog() + "\r\n"));
			ne.addContent(sysout);
		}

		try {

			// Each element is written and flushed as soon as the case finishes, one per line, so
			// the temp body grows in finish order.
			xmlout.output(ne, tmpout);
			tmpout.write(new byte[] { '\r', '\n' });
			tmpout.flush();
		} catch (IOException e) {
			LogUtil.error("Write Nosereport fail: {}", e.getMessage());
		}

		return ne;
	}

	/**
	 * Returns "alarm_additional" from the first loop whose data defines it, expanded against that
	 * loop's data; if expansion fails, the raw value is kept, and if no loop defines it, the
	 * result is "".
	 */
	private static String getAdditional(TCNode test) {

		List<TResult> trs = test.getResults();

		String additional = "";
		for (TResult tr : trs) {
			additional = tr.getLoopData().getPara("alarm_additional", null);
			if (additional == null) {
				additional = "";
				continue;
			}
			try {
				additional = StringUtil.expend(additional, tr.getLoopData());
			} catch (ParamIncertitudeException | DataInvalidException e) {
				LogUtil.error("Expend fail: {}", e.getMessage());
			}
			break;
		}

		return additional;
	}
}
