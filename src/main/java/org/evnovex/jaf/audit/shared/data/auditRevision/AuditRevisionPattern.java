/*
 * Revision search pattern that adds an optional created-date range to the revision's own fields.
 */
package org.evnovex.jaf.audit.shared.data.auditRevision;

import java.util.Date;

/**
 * Search pattern for revisions: adds a created-date range, each bound optional and inclusive.
 */
public class AuditRevisionPattern extends AuditRevisionT {
    private static final long serialVersionUID = -2465519014358402096L;

    /**
     * Compared with createdDate, which AuditRevision truncates to the day, so from and till both
     * set to one date match every revision of that day.
     */
    private Date fromCreatedDate;
    private Date tillCreatedDate;

    public Date getFromCreatedDate() {
        return fromCreatedDate;
    }

    public void setFromCreatedDate(Date fromCreatedDate) {
        this.fromCreatedDate = fromCreatedDate;
    }

    public Date getTillCreatedDate() {
        return tillCreatedDate;
    }

    public void setTillCreatedDate(Date tillCreatedDate) {
        this.tillCreatedDate = tillCreatedDate;
    }
}
