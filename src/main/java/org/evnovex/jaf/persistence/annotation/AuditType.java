package org.evnovex.jaf.persistence.annotation;

/**
 * Represents audit types.
 */
public enum AuditType {

    /**
     * Annotation defaults use an empty array of these values to mean all types are audited.
     */
    INSERT,
    UPDATE,
    DELETE;

}
