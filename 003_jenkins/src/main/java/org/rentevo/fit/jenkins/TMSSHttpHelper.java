/*
 * Reports a test case result to a TMSS server with an HTTP GET made through the function
 * registered as "http_get". One static project, context and parameter table are prepared in the
 * static initializer and passed to every call. setResult builds the query URL, runs the call, and
 * logs success only when the entity's httpcode is 204.
 */
package org.rentevo.fit.jenkins;

import java.util.Map;

import org.rentevo.fit.fcall.CallUtil;
import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.FuncResponse;
import org.rentevo.fit.intf.IFuncCall;
import org.rentevo.fit.intf.ParamIncertitudeException;
import org.rentevo.fit.intf.ParameterTable;
import org.rentevo.fit.intf.TContext;
import org.rentevo.fit.log.LogUtil;
import org.rentevo.fit.model.TProject;

/**
 * Wrapper for TMSS Http Interface.
 */
public class TMSSHttpHelper {

	static TProject tp = new TProject();
	static TContext ctx = new TContext();

	static ParameterTable table;

	static {
		// The context is bound to the static project, and the table gets an empty parent table
		// before first use.
		ctx.setProject(tp);
		table = new ParameterTable();
		table.setParent(new ParameterTable());
	}

	/**
	 * Set TestCase result to TMSS.
	 * 
	 * @param tmssEndpoint
	 *            TMSS endpoint (format: http://{IP}:{PORT})
	 * @param ver
	 *            version name
	 * @param tid
	 *            testcase name
	 * @param result
	 *            testcase result
	 */
	public static void setResult(String tmssEndpoint, String ver, String tid, String result) {
		// check
		if (tid == null) {
			return;
		}

		// Only spaces in tid become %20, so "login case" turns into login%20case; ver and result
		// go in unchanged.
		String url = String.format("%s/tmss/set?ver=%s&tid=%s&result=%s", tmssEndpoint, ver, tid.replaceAll(" ", "%20"),
				result);

		@SuppressWarnings("unchecked")
		IFuncCall<String, Map<String, Object>> http = (IFuncCall<String, Map<String, Object>>) CallUtil
				.getFCall("http_get");
		if (http != null) {
			try {
				FuncResponse<Map<String, Object>> resp = http.run(ctx, table, url);

				// String.valueOf accepts a numeric or string httpcode, so 204 and "204" both
				// count; any other value, including a missing one, is logged as a failure.
				if ("204".equals(String.valueOf(resp.getEntity().get("httpcode")))) {
					LogUtil.trace("Set TestCase result success. tid={}, result={}", tid, result);
				} else {
					LogUtil.error("Set TestCase result fail. tid={}, result={}", tid, result);
				}
			} catch (ParamIncertitudeException | DataInvalidException e) {
				LogUtil.error("Set TestCase result internal error. tid={}, result={}", tid, result);
			}
		} else {
			LogUtil.error("Set TestCase result internal error. e={No http_get regist} tid={}, result={}", tid, result);
		}
	}
}
