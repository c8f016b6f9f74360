package org.evnovex.jaf.security.domain;

import org.evnovex.jaf.persistence.annotation.RelationName;

/**
 * Transient form of AuthRole carrying the id of its context.
 */
public class AuthRoleT extends AuthRole {
    private static final long serialVersionUID = -6310589725870460247L;

    /**
     * The roles grid sets only this id on its filter pattern.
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
