/*
 * Records one loop run of a case: its id, pass flag, loop parameter table and step results.
 */
package org.rentevo.fit.intf;

import java.util.List;

/**
 * One loop run of a case.
 */
public class TResult {

    private String tid;

    private boolean pass;

    /**
     * The table that ${name} in the id is filled from; in the nose test t_${user} becomes t_alice.
     * Cases passes null here when a loop has no data.
     */
    private ParameterTable loopData;

    private List<StepResult> results;

    /**
     * May hold ${name} placeholders, filled from the loop data.
     */
    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public ParameterTable getLoopData() {
        return loopData;
    }

    public void setLoopData(ParameterTable loopData) {
        this.loopData = loopData;
    }

    public List<StepResult> getResults() {
        return results;
    }

    public void setResults(List<StepResult> results) {
        this.results = results;
    }
}
