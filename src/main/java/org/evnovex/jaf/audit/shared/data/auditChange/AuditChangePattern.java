package org.evnovex.jaf.audit.shared.data.auditChange;

/**
 * Search pattern for the changes of an event: adds the "empty old value" and "empty new value"
 * flags.
 */
public class AuditChangePattern extends AuditChangeT {
    private static final long serialVersionUID = -3174482962046217709L;

    /**
     * Plain booleans default to false, so a new pattern asks for neither empty old nor empty new
     * values.
     */
    private boolean emptyOldValue;
    private boolean emptyNewValue;

    public boolean isEmptyOldValue() {
        return emptyOldValue;
    }

    public void setEmptyOldValue(boolean emptyOldValue) {
        this.emptyOldValue = emptyOldValue;
    }

    public boolean isEmptyNewValue() {
        return emptyNewValue;
    }

    public void setEmptyNewValue(boolean emptyNewValue) {
        this.emptyNewValue = emptyNewValue;
    }
}
