/*
 * Carries one finished case to the reports as plain fields with no checks: id, name, log, result
 * code, start and end times, its loop runs and the suite node above it.
 */
package org.rentevo.fit.intf;

import java.util.List;

/**
 * A finished test case, or the suite that holds cases.
 */
public class TCNode {

    private String tid;

    private String name;

    private String log;

    private int result;

    /**
     * Cases sets 1000 and 2500 here, and the CSV test expects 00:00:01 and 00:00:02 UTC, so the
     * reports read these values as milliseconds.
     */
    private long startTime;

    private long endTime;

    /**
     * One entry per loop run; a case built by Cases without loops gets an empty list.
     */
    private List<TResult> results;

    /**
     * Cases gives each case a new suite node that has only its name set.
     */
    private TCNode suite;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * 0 pass, 1 and 5 fail, 2 blocked or internal error, -2 skipped.
     */
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public List<TResult> getResults() {
        return results;
    }

    public void setResults(List<TResult> results) {
        this.results = results;
    }

    public TCNode getSuite() {
        return suite;
    }

    public void setSuite(TCNode suite) {
        this.suite = suite;
    }
}
