/*
 * Holds the job name, region name and build id of a quick error report. HttpReportsTest expects
 * them posted as JSON fields named after the getters.
 */
package org.rentevo.fit.jenkins.sonar.quickreport;

/**
 * The quick error report's JSON body.
 */
public class QuickReportReq {

	private String jobName;
	private String regionName;
	private String buildId;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public String getBuildId() {
		return buildId;
	}

	public void setBuildId(String buildId) {
		this.buildId = buildId;
	}
}
