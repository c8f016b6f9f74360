package org.evnovex.jaf.audit.shared.data.auditRevision;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.evnovex.jaf.persistence.AbstractEntityLong;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * Audit revision: the audited changes of one transaction, with the signed-in user's identity.
 * A new revision holds its creation time (createdTimepoint, shown to users) and the date part of
 * it (createdDate, searched by date range).
 */
@TransientType(AuditRevisionT.class)
public class AuditRevision extends AbstractEntityLong {
    private static final long serialVersionUID = -6893107460271873129L;

    private Long id;
    private Timestamp createdTimepoint;
    private Date createdDate;
    private String appUserIdentity;

    public AuditRevision() {
        // A single clock reading feeds both fields. createdDate is therefore always the day of
        // createdTimepoint, even when construction crosses midnight.
        long now = System.currentTimeMillis();
        createdTimepoint = new Timestamp(now);
        // Truncation uses the JVM's default time zone. For example, a creation at 14:35:12.250
        // gives 00:00:00.000 of the same day.
        createdDate = DateUtils.truncate(new Date(now), Calendar.DAY_OF_MONTH);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Timestamp getCreatedTimepoint() {
        return createdTimepoint;
    }

    public void setCreatedTimepoint(Timestamp createdTimepoint) {
        this.createdTimepoint = createdTimepoint;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getAppUserIdentity() {
        return appUserIdentity;
    }

    public void setAppUserIdentity(String appUserIdentity) {
        this.appUserIdentity = appUserIdentity;
    }
}
