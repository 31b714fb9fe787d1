/*
 * Holds, as a serializable bean, what the settings screen binds for one remote publication
 * configuration: its name and source node, the target's address and credentials, and its schedule.
 * It also carries fields filled only for display, such as formatted dates, the last result and one
 * page of executions with its size and index. Two further choices apply when the configuration is
 * saved: regenerating the journal, and testing the settings against the target first. Every setter
 * stores its value as given, except the page size, which accepts only positive numbers.
 */
package org.selveno.modules.remotepublish.webflow;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The form of a remote publication configuration (/remotePublications/<name>): the source node, the target server
 * (URL, path, user, password), the schedule, and what the settings screen shows of its executions.
 */
public class RemotePublication implements Serializable {

    private static final long serialVersionUID = -6407452290937006207L;

    /**
     * The configuration node's identifier, which is what loading, running and deleting a
     * configuration take.
     */
    private String id;
    private String name;
    private String node;
    private String remoteUrl;
    /**
     * The path on the target under which content is published, for example /sites/acme when the
     * source is the same site.
     */
    private String remotePath;
    private String remoteUser;
    /**
     * Set as typed on the form; the configuration node keeps it encrypted, and decrypting the
     * stored property gives the typed value back.
     */
    private String remotePassword;
    private String remoteSiteKey;
    private String schedule;
    private String scheduleJavaScript;
    private String scheduleDescription;
    private Date nextExecution;
    private String nextExecutionFormatted;
    private Date lastExecution;
    private String lastExecutionFormatted;
    private String lastExecutionResult;
    private long executionsCount;
    /**
     * Executions shown per history page, 10 until a positive size is set.
     */
    private int executionsPageSize = 10;
    private int executionsPage;
    /**
     * The currently loaded page of the configuration's executions; null until a history page is
     * loaded into this form.
     */
    private List<RemotePublicationExecution> executions;
    /**
     * A Boolean, so it can be left unset (null) as well as true or false; when it is true at
     * creation, the configuration node gains a lastReplay property that matches the lastReplay the
     * target reports.
     */
    private Boolean regenerateJournal;
    private boolean testSettings;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The source node: its path, or its identifier. */
    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    public String getRemotePassword() {
        return remotePassword;
    }

    public void setRemotePassword(String remotePassword) {
        this.remotePassword = remotePassword;
    }

    public void setRemoteSiteKey(String remoteSiteKey) {
        this.remoteSiteKey = remoteSiteKey;
    }

    /** A Quartz cron expression, or empty for none. */
    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public void setScheduleJavaScript(String scheduleJavaScript) {
        this.scheduleJavaScript = scheduleJavaScript;
    }

    public void setScheduleDescription(String scheduleDescription) {
        this.scheduleDescription = scheduleDescription;
    }

    public Date getNextExecution() {
        return nextExecution;
    }

    public void setNextExecution(Date nextExecution) {
        this.nextExecution = nextExecution;
    }

    public void setNextExecutionFormatted(String nextExecutionFormatted) {
        this.nextExecutionFormatted = nextExecutionFormatted;
    }

    public void setLastExecution(Date lastExecution) {
        this.lastExecution = lastExecution;
    }

    public void setLastExecutionFormatted(String lastExecutionFormatted) {
        this.lastExecutionFormatted = lastExecutionFormatted;
    }

    public void setLastExecutionResult(String lastExecutionResult) {
        this.lastExecutionResult = lastExecutionResult;
    }

    public void setExecutionsCount(long executionsCount) {
        this.executionsCount = executionsCount;
    }

    public int getExecutionsPageSize() {
        return executionsPageSize;
    }

    public void setExecutionsPageSize(int executionsPageSize) {
        // Zero and negative sizes are ignored, so setExecutionsPageSize(0) after construction
        // leaves the size at 10.
        if (executionsPageSize > 0) {
            this.executionsPageSize = executionsPageSize;
        }
    }

    public int getExecutionsPage() {
        return executionsPage;
    }

    public void setExecutionsPage(int executionsPage) {
        this.executionsPage = executionsPage;
    }

    public List<RemotePublicationExecution> getExecutions() {
        return executions;
    }

    public void setExecutions(List<RemotePublicationExecution> executions) {
        this.executions = executions;
    }

    public Boolean getRegenerateJournal() {
        return regenerateJournal;
    }

    public void setRegenerateJournal(Boolean regenerateJournal) {
        this.regenerateJournal = regenerateJournal;
    }

    /** Whether the target is asked (a test-only prepare) before the configuration is saved. */
    public boolean isTestSettings() {
        return testSettings;
    }

    public void setTestSettings(boolean testSettings) {
        this.testSettings = testSettings;
    }
}
