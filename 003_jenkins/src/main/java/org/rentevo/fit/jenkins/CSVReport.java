/*
 * Writes one CSV row per finished test case into the project log directory, through one shared
 * instance guarded by a single lock. init is reference-counted: every call increments the count,
 * and the first call that finds the "outcsv" system variable true opens a file named after the
 * current time in milliseconds. writeCSV appends a row only while a file is open, and close closes
 * it once the count drops to zero. getLocalIP is also used by CDRestReport to build its engine id.
 */
package org.rentevo.fit.jenkins;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.StepResult;
import org.rentevo.fit.intf.TCNode;
import org.rentevo.fit.intf.TProject;
import org.rentevo.fit.intf.TResult;
import org.rentevo.fit.log.LogUtil;
import org.rentevo.fit.tool.FileUtils;
import org.rentevo.fit.tool.JSONHelper;

public class CSVReport {

    /**
     * Guards every field below; init, writeCSV and close all run under it.
     */
    private final Object lock = new Object();
    //                           "UC ID","Job ID" ,"Record ID", "TC ID",  "TC Result", "Request", "Response", "StartTime", "EndTime"
    private static final String[] CSV_HEADER = {"usecase_id", "job_id", "record_id", "tid", "result", "req", "resp", "start_time", "end_time"};
    private static CSVReport ins = new CSVReport();
    private boolean init = false;
    /**
     * Count of init calls not yet matched by close; the file stays open while it is above zero.
     */
    private int refCnt = 0;
    private CSVWriter fcsv;
    String localIp;
    String jobName;
    String buildId;
    String csvName;
    
    public static CSVReport get() {
        return ins;
    }
    
    /**
     * Until a file has been opened, each call re-reads JOB_NAME and BUILD_ID (default "null") and
     * the local IP, and tries to open the file again when "outcsv" is true; after that it only
     * counts the call. If opening fails the error is logged and init stays false, so writeCSV does
     * nothing.
     */
    public void init(TProject tproj) {
        synchronized (lock) {
            refCnt++;
            if(init)
                return;
            jobName = tproj.getSysVars().getPara("JOB_NAME", "null");
            buildId = tproj.getSysVars().getPara("BUILD_ID", "null");
            csvName = System.currentTimeMillis() + "";
            // Boolean.valueOf is true only for "true" in any letter case, so any other value,
            // including the "false" default, leaves CSV output off.
            if(Boolean.valueOf(tproj.getSysVars().getPara("outcsv", "false"))) {
                try {
                    fcsv = new CSVWriter(FileUtils.getSafeOutputStream(tproj.getLogFile(csvName + ".csv").getAbsolutePath()));
                    init = true;
                } catch (IOException e) {
                    LogUtil.error("Create csv writer fail: {}", e.getMessage());
                } catch (DataInvalidException e) {
                    LogUtil.error("Create csv writer fail: {}", e.getMessage());
                }
            }
            localIp = getLocalIP();
        }
    }

    public void writeCSV(TCNode tcn) {
        synchronized (lock) {
            if(!init)
                return;
            // Columns follow CSV_HEADER order: the job name fills usecase_id and the build id
            // fills job_id.
            String []record = new String[CSV_HEADER.length];
            record[0] = jobName;
            record[1] = buildId;
            record[2] = localIp + "-" + jobName + "-" + buildId;
            record[3] = tcn.getTid();
            record[4] = tcn.getResult() + "";
            record[7] = getUTCTime(tcn.getStartTime());
            record[8] = getUTCTime(tcn.getEndTime());
            List<String> req = new ArrayList<String>();
            List<String> resp = new ArrayList<String>();
            // Collects the request and response of each step across all result groups, in order;
            // each list is stored as one JSON array string in the req and resp columns.
            for (TResult tr : tcn.getResults()) {
                for (StepResult sr : tr.getResults()) {
                    req.add(sr.getRequest());
                    resp.add(sr.getResponse());
                }
            }
            record[5] = JSONHelper.jsonString(req);
            record[6] = JSONHelper.jsonString(resp);
            try {
                // On a write error the error is logged and the row is lost, but the file stays
                // open for later rows.
                fcsv.writeLine(record);
            } catch (IOException e) {
                LogUtil.error("Write CSV Line fail:", e);
            }
        }
   }

    
    /**
     * With two init calls, the first close only lowers the count to 1; the second closes the file
     * and clears init, so a later init opens a new file.
     */
    public void close() {
        synchronized (lock) {
            refCnt--;
            if(refCnt > 0)
                return;
            if(!init)
                return;
            fcsv.close();
            init = false;
        }
    }

    /**
     * Formats epoch milliseconds in UTC; for example 0 becomes "1970-01-01 00:00:00 UTC". The
     * pattern produces no zone text, so the suffix is appended.
     */
    private static String getUTCTime(long time) {
        // format: yyyy-MM-dd HH:mm:ss UTC
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = sdf.format(new Date(time));
        if(!date.contains("UTC"))
            date = date + " UTC";
        return date;
    }
    
    /**
     * Walks the interfaces and their addresses in enumeration order, skipping any address with a
     * colon (IPv6) or starting with "127" (loopback), and returns the first one left. Returns
     * "NoneIP" if none is found or the enumeration throws SocketException.
     */
    public static String getLocalIP() {
        // first non-loopback IPv4 address
        Enumeration<NetworkInterface> netif;
        try {
            netif = NetworkInterface.getNetworkInterfaces();
            while (netif.hasMoreElements()) {
                NetworkInterface ni = netif.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    String ipstr = address.getHostAddress();
                    if (ipstr.contains(":") || ipstr.startsWith("127")) {
                        continue;
                    }
                    return ipstr;
                }
            }
        } catch (SocketException e) {
            LogUtil.error("Get Local IP fail: {}", e.getMessage());
        }
        return "NoneIP";
    }
}
