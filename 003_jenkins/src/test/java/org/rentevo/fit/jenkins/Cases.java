/*
 * Builds report test fixtures: a project logging into a given folder, cases with fixed times and
 * log text, and loop runs of one step each.
 */
package org.rentevo.fit.jenkins;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.rentevo.fit.intf.ParameterTable;
import org.rentevo.fit.intf.StepResult;
import org.rentevo.fit.intf.TCNode;
import org.rentevo.fit.intf.TResult;
import org.rentevo.fit.model.TProject;

/**
 * Projects and finished cases as the test runner hands them to the reports.
 */
class Cases {

	/**
	 * These sys vars are checked before the environment and system properties, so the fixed job,
	 * build id and outcsv and outjson switches win.
	 */
	static TProject project(File logDir) {
		TProject tp = new TProject();
		tp.getSysVars().add("log_dir", logDir.getPath());
		tp.getSysVars().add("JOB_NAME", "job");
		tp.getSysVars().add("BUILD_ID", "7");
		tp.getSysVars().add("outcsv", "true");
		tp.getSysVars().add("outjson", "true");
		return tp;
	}

	static TCNode tcase(String tid, int result, TResult... loops) {
		TCNode suite = new TCNode();
		suite.setName("suite");
		TCNode tc = new TCNode();
		tc.setSuite(suite);
		tc.setTid(tid);
		tc.setName(tid);
		tc.setResult(result);
		tc.setLog("log of " + tid);
		tc.setStartTime(1000);
		tc.setEndTime(2500);
		tc.setResults(Arrays.asList(loops));
		return tc;
	}

	/**
	 * The step's response and message are the request text prefixed with "resp " and "msg ", as
	 * the CSV test expects.
	 */
	static TResult loop(String tid, boolean pass, String request, ParameterTable data) {
		StepResult step = new StepResult();
		step.setRequest(request);
		step.setResponse("resp " + request);
		step.setMessages(Collections.singletonList("msg " + request));
		TResult tr = new TResult();
		tr.setTid(tid);
		tr.setPass(pass);
		tr.setLoopData(data);
		tr.setResults(Collections.singletonList(step));
		return tr;
	}
}
