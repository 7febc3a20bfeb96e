/*
 * Builds one HTML performance report for a test project through a single shared instance.
 * htmlStart raises a reference count and, on its first call only, resolves the report and script
 * files from the project's log files. finishTCase adds each case result to the success, fail,
 * block or skip counter. htmlEnd lowers the count and writes output only when it reaches zero. The
 * page holds response-time bars parsed from caseData, a doughnut of the result counters, and a
 * timing table parsed from strET, and a chart script is copied from the classpath beside it.
 */
package org.rentevo.fit.jenkins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.TCNode;
import org.rentevo.fit.intf.TProject;
import org.rentevo.fit.log.LogUtil;
import org.rentevo.fit.tool.FileUtils;

public class PropertyReport {
	
	/**
	 * Handed out by get(), so every caller adds to the same counters and reference count.
	 */
	private static final PropertyReport ins = new PropertyReport();
	private static final String PROPERTYREPORT = "property.html";
	private static final String JSFILE = "Chart.js";
	private static final String UNKNOWN = "unknown";
	
	private TProject tproj = null;

	private int successCnt = 0;
	private int failCnt = 0;
	private int blockCnt = 0;
	/**
	 * Depth of nested htmlStart/htmlEnd pairs; two starts need two ends before the report is
	 * written.
	 */
	private int refCnt = 0;
	private int skipCnt = 0;
	/**
	 * Set by the first htmlStart; finishTCase ignores results until then, and later htmlStart
	 * calls keep the first project's files.
	 */
	private boolean init = false;
	private File jsFile;
	private OutputStream tmpout;
	//程序计时控制
	long start = 0;
	long end = 0;

	private StringBuilder buff = new StringBuilder();

	private StringBuilder sb = new StringBuilder();

	private StringBuilder buff_fail = new StringBuilder();
	private StringBuilder buff_block = new StringBuilder();

	private File reportFile;

	public static PropertyReport get() {
		return ins;
	}

	public void htmlStart(TProject tproj) {
		// Overwritten on every call, so it holds the most recent start.
		start = System.currentTimeMillis();
		refCnt++;

		if (init) {
			return;
		}
		init = true;
		this.tproj = tproj;
		try {
			// On DataInvalidException the file fields stay null while init is already true, so
			// htmlEnd later returns without writing.
			reportFile = tproj.getLogFile(PROPERTYREPORT);
			jsFile = tproj.getLogFile(JSFILE);
		} catch (DataInvalidException e) {
			LogUtil.error("PropertyReport init fail: {}", e.getMessage());
		}
	}

	public void finishTCase(TCNode tcase) {
		if (!init) {
			return;
		}

		// Codes 0, 2 and -2 map to success, block and skip, and 1 or 5 to fail; any other code is
		// counted nowhere and so is also left out of the total in htmlEnd.
		switch (tcase.getResult()) {
		case 0:
			successCnt++;
			break;
		case 2:
			blockCnt++;
			break;
		case -2:
			skipCnt++;
			break;
		case 1:
		case 5:
			failCnt++;
			break;
		}
	}
	
	public void htmlEnd(String caseData,String strET,double caseTimeAll) throws DataInvalidException {
		
		
		end = System.currentTimeMillis();
		// Decrements on every call; inner ends return here without writing anything.
		refCnt--;
		if (refCnt > 0) {
			return;
		}
		// htmlStart could not resolve the files, so there is nowhere to write.
		if (reportFile == null || jsFile == null) {
			return;
		}
		// 结束
		// 汇总
		String all = String.valueOf(successCnt+failCnt+blockCnt+skipCnt);
		String fail = String.valueOf(failCnt);
		
		String strHead;
		OutputStream out = null;
		OutputStream outJS = null;
		try {
			out = FileUtils.getSafeOutputStream(reportFile.getAbsolutePath());
			outJS = FileUtils.getSafeOutputStream(jsFile.getAbsolutePath());
			// The page draws its doughnut with the Chart.js 1.x API, from the served webjar.
			try (InputStream js = PropertyReport.class.getResourceAsStream("/META-INF/resources/webjars/chartjs/1.0.2/Chart.min.js")) {
				byte[] b = new byte[8192];
				for (int n; (n = js.read(b)) > 0;) {
					outJS.write(b, 0, n);
				}
			}
			DecimalFormat df = new DecimalFormat( "#.00");
			// With either input null, only the script copy runs and nothing is written to the
			// report stream.
			if(caseData!=null&&strET!= null)
			{
				
				// Entries have the form name[request]----millis; "login[/api/login]----120" yields
				// name "login", request "/api/login" and time 120.
				String[] strTemp = caseData.split("##");
				String[] CaseName=new String[strTemp.length];
				String[] Request=new String[strTemp.length];
				int[] Time=new int[strTemp.length];
				try
				{
					for(int i=0;i<strTemp.length;i++)
					{						
						CaseName[i]=strTemp[i].substring(0, strTemp[i].indexOf('['));
						Request[i]=strTemp[i].substring(strTemp[i].indexOf('[')+1, strTemp[i].indexOf(']'));
						Time[i]=Integer.parseInt(strTemp[i].substring(strTemp[i].indexOf("]----")+5));
					}
				}catch(Exception e)
				{
					// Only logged: entries before the malformed one keep their parsed values,
					// later ones stay null or 0, and the page is still written.
					LogUtil.error(" Error handling operation data.");
				}				
				// Each bar's share is its time over this sum; 120 ms of 480 ms gives 25.00%
				// through the "#.00" format.
				int timeAll=0;
				 for(int j=0;j<Time.length;j++)
				 {
					 timeAll+=Time[j];
				 }
				 String strFont="<style>body {width:auto; margin-top:12px;  font-family:\"Trebuchet MS\", Arial, Helvetica, sans-serif;font-size:15px;color:#999999;line-height:25px;letter-spacing:1px}</style>";
				 strHead="<html><head><meta charset=\"utf-8\"><title>FustUnitv2  性能测试报告</title><link rel=\"stylesheet\" href=\"http://cdn.static.runoob.com/libs/bootstrap/3.3.7/css/bootstrap.min.css\"><script src=\"http://cdn.static.runoob.com/libs/jquery/2.1.1/jquery.min.js\"></script><script src=\"http://cdn.static.runoob.com/libs/bootstrap/3.3.7/js/bootstrap.min.js\"></script></head><body><script src=\"Chart.js\"></script>"
						 +strFont
						 +"<div class=\"container\"><h2>FustUnitv2  性能观察点</h2><ul class=\"nav nav-pills\"><li class=\"active\"><a data-toggle=\"tab\" href=\"#menu1\">用例执行情况图示</a></li><li ><a data-toggle=\"tab\" href=\"#home\">请求响应时间显示</a></li><li><a data-toggle=\"tab\" href=\"#menu2\">用例执行时间图示</a></li></ul><div class=\"tab-content\"><div id=\"home\" class=\"tab-pane fade\">";
				
				// The header leaves the "home" pane open, so the bars written next fill it.
				out.write(strHead.getBytes("UTF8"));
				try
				{
					for(int k=0;k<Time.length;k++)
					{
						// The same ratio is printed through df in the label and unformatted as the
						// bar's CSS width.
						Double D=new Double(Time[k]);
				    	Double DD=new Double(timeAll);
				 	   String strBar="<h4><span class=\"glyphicon glyphicon-hand-right\"></span>&nbsp;&nbsp;"
				 	   		+ CaseName[k]+":"+Request[k]+"&nbsp;&nbsp;占总响应时间比:"
				 	   		+df.format(D/DD*100)
				 	   		+"%,"+Time[k]+"ms"
				 	   		+"</h4><div class=\"progress progress-striped active\"> <div class=\"progress-bar progress-bar-success\" role=\"progressbar\" aria-valuenow=\"60\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"
				 	   		+D/DD*100
				 	   		+"%;\"> <span class=\"sr-only\">90% 完成（成功）</span> </div> </div>";
						out.write(strBar.getBytes("UTF8"));				
					}
					// Closes the response-time pane and opens the result pane, showing the
					// counters as text and as doughnut data for the copied chart script.
					String str_map="</div><div id=\"menu1\" class=\"tab-pane fade in active\"><div align=\"center\"><div style=\"height:20px;width:90px;background-color:#84D500\">成功用例:&nbsp;&nbsp;"+successCnt
							+"</div><div style=\"height:20px;width:90px;background-color:#E6443C\">失败用例:&nbsp;&nbsp;"+failCnt
							+"</div><div style=\"height:20px;width:90px;background-color:#32B2F6\">跳过用例:&nbsp;&nbsp;"+skipCnt
							+"</div><div style=\"height:20px;width:90px;background-color:#FFDF5F\">阻塞用例:&nbsp;&nbsp;"+blockCnt
							+"</div></div> <canvas id=\"canvas\" height=\"350\" width=\"350\"></canvas><script>var doughnutData = [{value: "
							+(double) successCnt
							/Double.parseDouble(all)
							*100
							+",color:\"#84D500\"},{value : "
							+(double) blockCnt
							/Double.parseDouble(all)
							*100
							+",color : \"#FFDF5F\"},{value : "
							+(double) skipCnt
							/Double.parseDouble(all)
							*100
							+",color : \"#32B2F6\"},{value : "
							+(double) failCnt
							/Double.parseDouble(all)
							*100
							+",color : \"#E6443C\"}];var myDoughnut = new Chart(document.getElementById(\"canvas\").getContext(\"2d\")).Doughnut(doughnutData);"
							+ "</script></div>";					
					out.write(str_map.getBytes("UTF8"));	
				}catch(Exception e)
				{
					LogUtil.error(" Percentage error in calculating pie chart.");
				}				
				//用例执行时间表
				
				try
				{
					// Entries are name---seconds pairs; "login---1.5" with caseTimeAll 6 gives a
					// row showing 1.5 and 25.00%.
					String[] strTempE = strET.split("#");
					String[] CaseNameET=new String[strTempE.length];
					String[] TimeET=new String[strTempE.length];
					
					for(int i=0;i<strTempE.length;i++)
					{						
						CaseNameET[i]=strTempE[i].split("---")[0];
						TimeET[i]=strTempE[i].split("---")[1];
					}
					
					String strTableContent = 
							"<table class=\"hovertable\"><tr><th>用例名称</th><th>用例执行时间</th><th>用例执行时间占总执行时间百分比</th></tr>";
						for (int k = 0; k < TimeET.length; k++) {
							strTableContent+="<tr onmouseover=\"this.style.backgroundColor='#ffff66';\" onmouseout=\"this.style.backgroundColor='#d4e3e5';\"><td>"+CaseNameET[k]+"</td><td>"+TimeET[k]+"</td><td>"+df.format(Double.parseDouble(TimeET[k])/caseTimeAll*100)+"%</td></tr>";
						}
						strTableContent+="</table>";
					String strLine="<div id=\"menu2\" class=\"tab-pane fade\"><h3>测试用例占总测试时间百分比(总用时:"+df.format(caseTimeAll)+"s):</h3>";
					out.write(strLine.getBytes("UTF8"));
					out.write(strTableContent.getBytes("UTF8"));
					String strTableStyle="<style type=\"text/css\">table.hovertable {font-family: verdana,arial,sans-serif;font-size:11px;color:#333333;border-width: 1px;border-color: #999999;border-collapse: collapse;}table.hovertable th {background-color:#c3dde0;border-width: 1px;padding: 8px;border-style: solid;border-color: #a9c6c9;}table.hovertable tr {background-color:#d4e3e5;}table.hovertable td {border-width: 1px;padding: 8px;border-style: solid;border-color: #a9c6c9;}</style>";
				   	out.write(strTableStyle.getBytes("UTF8"));
					// Closes the timing pane, the tab content, the container and the page opened
					// in strHead.
					String strEnd ="</div></div></div></body></html>";
		    	    out.write(strEnd.getBytes("UTF8"));
				}catch(Exception e)
				{
					LogUtil.error("折线图出错");
				}	
			}
		} catch (IOException e) {
			LogUtil.error("reports [{}] fail: {}:{}", e,e.getClass().getName(), e.getMessage());
		} finally {
			// Runs on every path, including after an IOException was logged above.
			try {
				if (outJS != null)
					outJS.close();
				if (out != null)
					out.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
