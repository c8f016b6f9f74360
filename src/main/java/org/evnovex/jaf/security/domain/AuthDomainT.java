package org.evnovex.jaf.security.domain;

import org.evnovex.jaf.persistence.annotation.RelationName;

/**
 * Transient form of AuthDomain carrying the id of its context.
 */
public class AuthDomainT extends AuthDomain {
    private static final long serialVersionUID = 1872375403587935025L;

    /**
     * Tied to the "context" relation by name; the setter only stores the id.
     */
    @RelationName("context")
    private Integer contextId;

    public Integer getContextId() {
        return contextId;
    }

    public void setContextId(Integer contextId) {
        this.contextId = contextId;
    }
}
