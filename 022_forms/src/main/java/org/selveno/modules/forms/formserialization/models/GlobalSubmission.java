package org.selveno.modules.forms.formserialization.models;

/**
 * Dates and timeZone are kept as plain strings, and nothing here parses them or checks that
 * startDate comes before endDate. maxSubmissions and numOfSubmissions are primitives that default
 * to 0, and rememberUser defaults to false. This class never compares the count to the limit.
 */
public class GlobalSubmission {
	private String startDate;
	private String endDate;
	private long maxSubmissions;
	private long numOfSubmissions;
	private String startDateMessage;
	private String endDateMessage;
	private String limitMessage;
	private String userSubmittedMessage;
	private boolean rememberUser;
	private String timeZone;
	
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public long getMaxSubmissions() {
		return maxSubmissions;
	}
	public void setMaxSubmissions(long maxSubmissions) {
		this.maxSubmissions = maxSubmissions;
	}
	public long getNumOfSubmissions() {
		return numOfSubmissions;
	}
	public void setNumOfSubmissions(long numOfSubmissions) {
		this.numOfSubmissions = numOfSubmissions;
	}
	public String getStartDateMessage() {
		return startDateMessage;
	}
	public void setStartDateMessage(String startDateMessage) {
		this.startDateMessage = startDateMessage;
	}
	public String getEndDateMessage() {
		return endDateMessage;
	}
	public void setEndDateMessage(String endDateMessage) {
		this.endDateMessage = endDateMessage;
	}
	public String getLimitMessage() {
		return limitMessage;
	}
	public void setLimitMessage(String limitMessage) {
		this.limitMessage = limitMessage;
	}
	public String getUserSubmittedMessage() {
		return userSubmittedMessage;
	}
	public void setUserSubmittedMessage(String userSubmittedMessage) {
		this.userSubmittedMessage = userSubmittedMessage;
	}
	public boolean isRememberUser() {
		return rememberUser;
	}
	public void setRememberUser(boolean rememberUser) {
		this.rememberUser = rememberUser;
	}
    public String getTimeZone() {
        return timeZone;
    }
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
