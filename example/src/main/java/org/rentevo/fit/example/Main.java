/*
 * Builds a project and three finished cases of one suite and feeds every case to each report. The
 * CSV, JSON, Nose, property and CD REST reports are each opened before the loop and closed after
 * it. Each case's result also goes to TMSSHttpHelper. Main then posts a quick report on a separate
 * thread and waits for it. Last, it makes one signed GET through the "http_get" function call,
 * writes an audit line, and lists the files in the log folder with their sizes.
 */
package org.rentevo.fit.example;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.briteria.crypt.Auditor;
import org.rentevo.fit.fcall.CallUtil;
import org.rentevo.fit.intf.FuncResponse;
import org.rentevo.fit.intf.IFuncCall;
import org.rentevo.fit.intf.ParameterTable;
import org.rentevo.fit.intf.StepResult;
import org.rentevo.fit.intf.TCNode;
import org.rentevo.fit.intf.TContext;
import org.rentevo.fit.intf.TResult;
import org.rentevo.fit.jenkins.CDRestReport;
import org.rentevo.fit.jenkins.CSVReport;
import org.rentevo.fit.jenkins.JsonReport;
import org.rentevo.fit.jenkins.NoseReport;
import org.rentevo.fit.jenkins.PropertyReport;
import org.rentevo.fit.jenkins.TMSSHttpHelper;
import org.rentevo.fit.jenkins.sonar.quickreport.QuickReportReq;
import org.rentevo.fit.jenkins.sonar.quickreport.ReportThread;
import org.rentevo.fit.model.TProject;

/**
 * Plays the test runner's part: hands three finished cases of one suite to every report and sends
 * the results to the report server whose base URL (http://127.0.0.1:port) is args[0].
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // args[0] is required; without it this line throws ArrayIndexOutOfBoundsException before
        // any report is touched.
        String base = args[0];
        TProject tp = new TProject();
        tp.getSysVars().add("log_dir", "log");
        tp.getSysVars().add("outcsv", "true");
        tp.getSysVars().add("outjson", "true");
        tp.getSysVars().add("JOB_NAME", "example-job");
        tp.getSysVars().add("BUILD_ID", "1");

        TCNode suite = new TCNode();
        suite.setName("demo");
        ParameterTable loopData = new ParameterTable();
        loopData.add("user", "alice");
        loopData.add("alarm_additional", "login of ${user} refused");
        // The second case's loop tid and its alarm_additional value both hold ${user}, and its
        // loop data supplies user; Main itself substitutes nothing. The third case has no loops,
        // so its result list is empty.
        List<TCNode> cases = Arrays.asList(
                tcase(suite, "demo_login_ok", 0, 120, loop("login_ok", true, "POST /login", "200 OK", null)),
                tcase(suite, "demo_login_bad", 1, 360, loop("login_${user}", false, "POST /login", "401", loopData)),
                tcase(suite, "demo_logout", -2, 0));

        CSVReport.get().init(tp);
        JsonReport.get().init(tp);
        NoseReport.get().projectStart(tp);
        PropertyReport.get().htmlStart(tp);
        CDRestReport.start(base + "/cd/report", "block-1", "1");
        StringBuilder caseData = new StringBuilder();
        StringBuilder strET = new StringBuilder();
        double timeAll = 0;
        for (TCNode tc : cases) {
            CSVReport.get().writeCSV(tc);
            JsonReport.get().writeRecord(tc);
            NoseReport.get().finishTCase(tc);
            PropertyReport.get().finishTCase(tc);
            CDRestReport.report(tc);
            TMSSHttpHelper.setResult(base, "v1", tc.getTid(), String.valueOf(tc.getResult()));

            // tcase derives the start time from the end time, so this is exactly the ms passed in:
            // 120, 360 and 0.
            long ms = tc.getEndTime() - tc.getStartTime();
            for (TResult tr : tc.getResults()) {
                // Each loop adds one entry, using only its first step's request; loop() always
                // gives exactly one step. The first case gives "demo_login_ok[POST /login]----120"
                // and the second appends "##demo_login_bad[POST /login]----360". demo_logout has
                // no loops and adds nothing.
                caseData.append(caseData.length() == 0 ? "" : "##").append(tc.getName())
                        .append('[').append(tr.getResults().get(0).getRequest()).append("]----").append(ms);
            }
            // One entry per case, seconds as a double:
            // "demo_login_ok---0.12#demo_login_bad---0.36#demo_logout---0.0". timeAll adds up to
            // about 0.48.
            strET.append(strET.length() == 0 ? "" : "#").append(tc.getName()).append("---").append(ms / 1000d);
            timeAll += ms / 1000d;
        }
        CSVReport.get().close();
        JsonReport.get().close();
        NoseReport.get().projectEnd();
        PropertyReport.get().htmlEnd(caseData.toString(), strET.toString(), timeAll);
        CDRestReport.end();

        QuickReportReq req = new QuickReportReq();
        req.setJobName("example-job");
        req.setRegionName("region-1");
        req.setBuildId("1");
        // The latch is handed only to ReportThread, so await returns once that thread counts it
        // down; nothing else here does.
        CountDownLatch latch = new CountDownLatch(1);
        new ReportThread(latch, req, base + "/quickreport").start();
        latch.await();

        ParameterTable table = new ParameterTable();
        // The signer entry is passed as one comma-separated string; Main does not split it.
        table.add("signer", "hw_aksk, demo-service, region-1, DEMO_AK, DEMO_SK");
        TContext ctx = new TContext();
        ctx.setProject(tp);
        // The cast is unchecked: only the raw type IFuncCall is checked at run time, so mismatched
        // type arguments show up later, where the values are used.
        @SuppressWarnings("unchecked")
        IFuncCall<String, Map<String, Object>> http = (IFuncCall<String, Map<String, Object>>) CallUtil.getFCall("http_get");
        FuncResponse<Map<String, Object>> resp = http.run(ctx, table, base + "/api/ping?x=1");
        // get returns null for a missing key, and "null" is then printed in place of a code.
        System.out.println("Signed GET answered HTTP " + resp.getEntity().get("httpcode"));

        Auditor.log("example run of " + cases.size() + " cases", true);

        // The parent of the property.html log file is the folder that gets listed. It must exist,
        // because listFiles returns null otherwise and the sort below would fail.
        File[] files = tp.getLogFile("property.html").getParentFile().listFiles();
        // Files compare by pathname, so the listing order does not depend on the file system.
        Arrays.sort(files);
        for (File f : files) {
            System.out.println(f.getPath() + "  " + f.length() + " bytes");
        }
    }

    /**
     * tid and name are set to the same value. Any number of loops, including none, become the
     * case's result list.
     */
    private static TCNode tcase(TCNode suite, String tid, int result, long ms, TResult... loops) {
        TCNode tc = new TCNode();
        tc.setSuite(suite);
        tc.setTid(tid);
        tc.setName(tid);
        tc.setResult(result);
        tc.setLog(tid + " finished with result " + result);
        // The end time is taken first and the start time is computed from it, so their difference
        // is exactly ms.
        tc.setEndTime(System.currentTimeMillis());
        tc.setStartTime(tc.getEndTime() - ms);
        tc.setResults(Arrays.asList(loops));
        return tc;
    }

    /**
     * Builds one loop result with a single step whose message joins the request and the response.
     * A null data argument becomes an empty ParameterTable, so getLoopData never returns null for
     * these loops.
     */
    private static TResult loop(String tid, boolean pass, String request, String response, ParameterTable data) {
        StepResult step = new StepResult();
        step.setRequest(request);
        step.setResponse(response);
        step.setMessages(Collections.singletonList(request + " answered " + response));
        TResult tr = new TResult();
        tr.setTid(tid);
        tr.setPass(pass);
        tr.setLoopData(data == null ? new ParameterTable() : data);
        tr.setResults(Collections.singletonList(step));
        return tr;
    }
}
