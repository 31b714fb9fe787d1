/*
 * JPA entity for one stored batch of journal events. The events column holds bytes that
 * JournalInputStream reads as a gzip-compressed object stream, and eventDate is a numeric
 * timestamp. basePath optionally ties the batch to a content path. Ids come from the
 * selveno_journal_seq sequence.
 */
package org.selveno.modules.remotepublish;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * The journal definition used to store JCR events before they are replayed on the remote publication cluster.
 * 
 */
@Entity
@Table(name = "selveno_journal")
public class Journal {

    /**
     * Starts at 0 rather than null before the entity is persisted.
     */
    private Long id = 0L;
    private long eventDate;
    private byte[] events;
    private String basePath;

    public Journal() {
        super();
    }

    public Journal(long eventDate, byte[] events) {
        this();
        this.eventDate = eventDate;
        this.events = events;
    }

    public Journal(long eventDate, byte[] events, String basePath) {
        // Delegates to the two-argument constructor, so only basePath is set here.
        this(eventDate, events);
        this.basePath = basePath;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "selveno_journal_seq_gen")
    @SequenceGenerator(name = "selveno_journal_seq_gen", sequenceName = "selveno_journal_seq")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column
    public long getEventDate() {
        return eventDate;
    }

    public void setEventDate(long eventDate) {
        this.eventDate = eventDate;
    }

    @Lob
    public byte[] getEvents() {
        return events;
    }

    public void setEvents(byte[] events) {
        this.events = events;
    }

    /**
     * Nullable, at most 50 characters, and indexed so journal rows can be selected by base path.
     */
    @Column(length = 50, nullable = true)
    @Index(name = "selveno_journal_ix1")
    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
}
