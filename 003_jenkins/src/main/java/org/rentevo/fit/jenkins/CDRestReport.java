/*
 * Sends run progress for a continuous-deployment platform as JSON POST requests to a configured
 * REST URL, through one shared instance. The static start methods store the URL, id and reference
 * count and send a "start" message. report sends one "executing" message per finished test case,
 * and end sends "complete" once the last holder calls it. A status field (0 not started, 1
 * started, 2 complete) orders these calls and also indexes STATUS for the message name. Every
 * message is built and posted by send, whose call failures are only logged.
 */
package org.rentevo.fit.jenkins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.rentevo.fit.fcall.CallUtil;
import org.rentevo.fit.intf.FuncResponse;
import org.rentevo.fit.intf.IFuncCall;
import org.rentevo.fit.intf.ParameterTable;
import org.rentevo.fit.intf.TCNode;
import org.rentevo.fit.intf.TContext;
import org.rentevo.fit.log.LogUtil;
import org.rentevo.fit.model.TProject;
import org.rentevo.fit.tool.JSONHelper;

/**
 * 持续部署平台运行结果回填到REST接口
 * 
 * Body: {"header": {"requestID": uuid}, "param": {...}}
 * 
 * param:
 *   "result": "start" / "executing" / "complete"
 *   "groupId": "EngineId(IP:RandomCode)"
 *   "testcaseBlockId", "taskId", "testcaseAll"
 *   "results": [] for start/complete, one item for executing:
 *      {"Result": 0/1/2, "BeginTime": begin, "EndTime": end,
 *       "failureCause": cause, "caseLogUri": null, "number": testCaseId}
 */
public class CDRestReport {

    /**
     * Single shared instance; all static entry points delegate to it, and its synchronized methods
     * serialise changes to the fields below.
     */
    private static CDRestReport ins = new CDRestReport();
    /**
     * Number of end() calls still needed before "complete" is sent; set from the start count and
     * decremented in end0.
     */
    private int refCnt = 0;
    private String reportUrl = null;//上报URL信息
    private String testcaseBlockId = null;//上报到testcaseBlock信息
    private String taskId=null;  //上报的任务id
    private int countAllcase=0;  //上报收集的总数
    
    private static String[] STATUS = new String[]{"start", "executing", "complete"};     
    /**
     * Maps a test case result code, used as the index, to the reported Result value for codes 0 to
     * 15; for example code 5 reports 1 and code 3 reports 0.
     */
    private static int[] RLT_ENUM = new int[]{0/*OK*/, 1/*fail*/, 2/*interr*/,0,0,1,0,0,0,0,0,0,0,0,0,0};
    /**
     * The constructor sets this to 0 so that start0 can run; it becomes 1 after start and 2 after
     * complete.
     */
    private int status = -1;
    /**
     * Group id sent with each message: the local IPv4 address, a colon, then the first 16 hex
     * digits of a random UUID with its dashes removed, so two engines on one host get different
     * ids.
     */
    private String engineId = CSVReport.getLocalIP() + ":" + UUID.randomUUID().toString().replace("-", "").substring(0, 16); 
    
    /**
     * cnt must parse as a decimal int, otherwise Integer.parseInt throws NumberFormatException to
     * the caller; a null url or id only logs and returns.
     */
    public static void start(String url, String tcbId,String cnt) {
        if(url == null || tcbId == null) {
            LogUtil.debug("CDRestReport start skiped: args[reportUrl & testcaseBlockId] not set.");
            return;
        }   
            ins.start0(url, tcbId,Integer.parseInt(cnt));
    }
    /**
     * Task-based variant; strCountAll is the total case count, sent as testcaseAll in every
     * message.
     */
    public static void start(String url, String tskId,String cnt,String strCountAll) {
        if(url == null || tskId == null) {
            LogUtil.debug("CDRestReport start skiped: args[reportUrl & tskId] not set.");
            return;
        }   
            ins.start0(url, tskId,Integer.parseInt(cnt),Integer.parseInt(strCountAll));
    }

    /**
     * Only the first start call takes effect: afterwards status is 1, so later calls return
     * without touching refCnt or the URL. testcaseBlockId gets a fixed value here so the non-null
     * checks in report and end pass. "start" is sent while status is still 0, and only then does
     * status move to 1.
     */
    private synchronized void start0(String url, String tskId, int ref,int countAll) {
        if(status != 0)
            return;
        refCnt = ref;
        reportUrl = url;
        testcaseBlockId = "tcbId";
        taskId=tskId;
        
        countAllcase=countAll;
        send(status, null);
        status = 1;
    }
    
    /**
     * The guard only checks that a URL and block id are stored; report0 checks status, so a report
     * before start or after complete is logged as an error and not sent.
     */
    public static void report(TCNode tcn) {
        if(ins.reportUrl == null || ins.testcaseBlockId == null) {
            LogUtil.debug("CDRestReport report skiped: args[reportUrl & testcaseBlockId] not set.");
            return;
        }
            ins.report0(tcn);
    }

    public static void end() {
        if(ins.reportUrl == null || ins.testcaseBlockId == null) {
            LogUtil.debug("CDRestReport end skiped: args[reportUrl & testcaseBlockId] not set.");
            return;
        }
            ins.end0();
    }
    
    private CDRestReport() {
        status = 0;
        refCnt = 0;
    }

    /**
     * Same as the task variant, but stores the given testcaseBlockId and leaves taskId null and
     * countAllcase 0.
     */
    private synchronized void start0(String url, String tcbId, int ref) {
        if(status != 0)
            return;
        refCnt = ref;
        reportUrl = url;
        testcaseBlockId = tcbId;
        send(status, null);
        status = 1;
    }
    
    private synchronized void report0(TCNode tcn) {
        if(status != 1) {
            LogUtil.error("CDRest Report fail: status = {}", status);
            return;
        }
        send(status, tcn);
    }
    
    /**
     * With a start count of 3, the first two calls only lower refCnt to 2 and 1; the third reaches
     * 0, sets status 2 and sends "complete".
     */
    private synchronized void end0() {
        refCnt--;
        if(refCnt > 0)
            return;
        status = 2;
        send(status, null);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private synchronized void send(int status, TCNode tcn) {
        // A fresh project context and parameter table are built on each call, so no request state
        // is shared between messages.
        TProject tp = new TProject();
        TContext ctx = new TContext();
        ctx.setProject(tp);
        ParameterTable table = new ParameterTable();
        table.setParent(new ParameterTable());
        HashMap body = new HashMap();
            HashMap header = new HashMap();
                header.put("requestID", UUID.randomUUID().toString());
            body.put("header", header);
            HashMap param = new HashMap();
                // The status argument picks the message name; for example 1 gives "executing".
                param.put("result", STATUS[status]);
                param.put("groupId", engineId);
                param.put("testcaseBlockId", testcaseBlockId);
                param.put("taskId", taskId);
                param.put("testcaseAll",countAllcase);
                // Stays empty for start and complete messages and holds one item when a test case
                // is given.
                List<HashMap> rlts = new ArrayList<HashMap>();
                if(tcn != null) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("BeginTime", "" + tcn.getStartTime());
                        item.put("EndTime", "" + tcn.getEndTime());
                        // Negative result codes are reported as 0 (OK); other codes are looked up
                        // in RLT_ENUM.
                        if(tcn.getResult() < 0)
                            item.put("Result", 0);//OK->0
                        else
                            item.put("Result", RLT_ENUM[tcn.getResult()]);
                        item.put("caseLogUri", null);
                        item.put("failureCause", tcn.getLog());
                        item.put("number", tcn.getTid());
                    rlts.add(item);
                }
                param.put("results", rlts);
            body.put("param", param);
            
        // The request reaches the "http_post" call as parameters: the JSON body under "content"
        // plus a Content-type entry.
        table.add("content", JSONHelper.jsonString(body));
        table.add("ignore_expend_content", "true");
        table.add("Content-type", "application/json; charset=UTF-8");
        
        IFuncCall http = CallUtil.getFCall("http_post");
        // Argument string for the call: the target URL, a comma, then the name of the header
        // parameter.
        String argStr = reportUrl + ", Content-type";
        try {
            FuncResponse fr = http.run(ctx, table, argStr);
            Map<String, Object> httpresp = (Map<String, Object>)fr.getEntity(); 
            // A non-zero code from the call is logged as a failure; otherwise the HTTP status from
            // the response entity is logged at trace level with the test case id.
            if(fr.getCode() != 0) {
                LogUtil.error("Report {} result fail: code = {}, url={}", STATUS[status], fr.getCode(), reportUrl);
            } else {
                
                LogUtil.trace("Report {} result {} : {}", STATUS[status], httpresp.get("httpcode"),
                        tcn == null ? "null_testcase" : tcn.getTid());
            }
        } catch (Exception e) {
            // Exceptions from the call are logged and not rethrown, so a failed post does not
            // reach the start, report or end caller.
            LogUtil.error("Fail to report result", e);
        }
    } 
}
