/*
 * Reports one test case result to a TMSS endpoint over an HTTP GET and logs whether it was
 * accepted. The request goes through the function call registered as "http_get" and runs against
 * one static context shared by every call, whose project is attached once when the class loads.
 * Only a 204 code counts as success; failures are logged and never thrown to the caller.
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

public class TMSSHttpHelper {

    static TProject tp = new TProject();

    static TContext ctx = new TContext();

    static {
        // Runs once at class load, so the context carries its project before any call to
        // setResult.
        ctx.setProject(tp);
    }

    public static void setResult(String tmssEndpoint, String ver, String tid, String result) {

        // With no test id there is nothing to report, so the call returns without logging.
        if (tid == null) return;

        // Only spaces in tid are escaped: tid "login ok" becomes "login%20ok", while ver and
        // result go in unchanged.
        String url = String.format("%s/tmss/set?ver=%s&tid=%s&result=%s", tmssEndpoint, ver, tid.replaceAll(" ", "%20"), result);
        IFuncCall http = CallUtil.getFCall("http_get");
        if (http != null) {
            try {
                FuncResponse resp = http.run(ctx, new ParameterTable(), url);
                Map mt = (Map) resp.getEntity();
                // String.valueOf lets a numeric or text code both match "204"; a missing code
                // reads as "null" and is logged as a failure.
                if (!"204".equals(String.valueOf(mt.get("httpcode")))) {
                    LogUtil.error("Set TestCase result fail. tid={}, result={}", tid, result);
                } else {
                    LogUtil.trace("Set TestCase result success. tid={}, result={}", tid, result);
                }
            } catch (ParamIncertitudeException e) {
                LogUtil.error("Set TestCase result internal error. tid={}, result={}", tid, result);
            } catch (DataInvalidException e) {
                LogUtil.error("Set TestCase result internal error. tid={}, result={}", tid, result);
            }
        } else {
            // Without a registered http_get nothing is sent, and only this error line is logged.
            LogUtil.error("Set TestCase result internal error. e={No http_get regist} tid={}, result={}", tid, result);
        }
    }
}
