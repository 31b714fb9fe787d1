package org.selveno.modules.remotepublish;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

/**
 * One journalled content change: a node or property event at a path. The node type, the property value and the
 * infos are written after the entry by JournalOutputStream (and read back by JournalInputStream), so they are not
 * part of the entry object itself.
 */
public class LogEntry implements Serializable {

    private static final long serialVersionUID = 4411652287392186383L;

    private final String path;
    private final int eventType;
    private String sourceUuid;
    private Collection<String> configurationNames;
    private Calendar created;
    private Calendar lastModified;
    private String createdBy;
    private String lastModifiedBy;
    private int propertyType;
    private transient String nodeType;
    private transient Object value;
    @SuppressWarnings("rawtypes")
    private transient Map infos;

    public LogEntry(String path, int eventType) {
        this.path = path;
        this.eventType = eventType;
    }

    public String getPath() {
        return path;
    }

    public int getEventType() {
        return eventType;
    }

    public String getSourceUuid() {
        return sourceUuid;
    }

    public void setSourceUuid(String sourceUuid) {
        this.sourceUuid = sourceUuid;
    }

    /** The configurations the entry is for, or null when it is for all. */
    public Collection<String> getConfigurationNames() {
        return configurationNames;
    }

    public void setConfigurationNames(Collection<String> configurationNames) {
        this.configurationNames = configurationNames;
    }

    public void setCreated(Calendar created) {
        this.created = created;
    }

    public void setLastModified(Calendar lastModified) {
        this.lastModified = lastModified;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /** The javax.jcr.PropertyType of the value. */
    public int getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(int propertyType) {
        this.propertyType = propertyType;
    }

    /** A property's value: a String, byte[] for binaries, a path for references; an array when multiple. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @SuppressWarnings("rawtypes")
    public Map getInfos() {
        return infos;
    }

    @SuppressWarnings("rawtypes")
    public void setInfos(Map infos) {
        this.infos = infos;
    }

    @Override
    public String toString() {
        return eventType + " " + path;
    }
}
