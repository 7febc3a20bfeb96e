package org.rentevo.fit.jenkins.sonar.quickreport;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.rentevo.fit.fcall.CallUtil;
import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.FuncResponse;
import org.rentevo.fit.intf.IFuncCall;
import org.rentevo.fit.intf.ParamIncertitudeException;
import org.rentevo.fit.intf.ParameterTable;
import org.rentevo.fit.intf.TContext;
import org.rentevo.fit.log.LogUtil;
import org.rentevo.fit.model.TProject;
import org.rentevo.fit.tool.JSONHelper;

/**
 * Posts a quick error report as JSON to the report URL and counts down the latch when done.
 */
public class ReportThread extends Thread {

	private CountDownLatch latch;
	private QuickReportReq req;
	private String reportUrl;
	public ReportThread(CountDownLatch latch, QuickReportReq req, String reportUrl){
		this.latch = latch;
		this.req = req;
		this.reportUrl = reportUrl;
	}
	
	@Override
	public void run(){
		TProject tp = new TProject();
		TContext ctx = new TContext();
		ctx.setProject(tp);
		ParameterTable table =  new ParameterTable();
		table.setParent(new ParameterTable());
		table.add("content", JSONHelper.jsonString(req));
		table.add("Content-type", "application/json; charset=UTF-8");
		table.add("ignore_expend_content", "true");
		IFuncCall http = CallUtil.getFCall("http_post");
		try {
			// http_post arguments: target URL followed by the header names taken from the table
			String argStr = reportUrl+", Content-type";
			FuncResponse fr = http.run(ctx, table, argStr);
			// A null response logs nothing.
			if(fr != null){
				// String.valueOf turns a missing key into the text "null", so an absent code
				// compares as a failure instead of throwing.
				String httpCode = String.valueOf(((Map)fr.getEntity()).get("httpcode"));
				String bizCode = String.valueOf(((Map)fr.getEntity()).get("result_code"));
				// Success needs both HTTP 200 and a business result code of "0"; any other pair is
				// logged as failed.
				if(String.valueOf(200).equals(httpCode) && "0".equals(bizCode)){
					LogUtil.trace("Send quick error report success, job name: {}, region: {}, build id: {}", req.getJobName(), req.getRegionName(), req.getBuildId());
				}else{
					LogUtil.trace("Send quick error report failed, job name: {}, region: {}, build id: {}, httpcode: {}, bizCode: {}, reponse: {}",
							req.getJobName(), req.getRegionName(), req.getBuildId(), httpCode, bizCode, JSONHelper.jsonString(fr));
				}
			}
		} catch (ParamIncertitudeException e) {
			LogUtil.error("Report TestCase failed to Sonar failed", e);
		} catch (DataInvalidException e) {
			LogUtil.error("Report TestCase failed to Sonar failed", e);
		} finally {
			// Reached after success, a failed send, a null response or any exception, so each
			// waiter on the latch is released once per report.
			latch.countDown();
		}
	}
}
