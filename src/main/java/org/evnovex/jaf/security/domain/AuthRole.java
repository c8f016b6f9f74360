package org.evnovex.jaf.security.domain;

import org.evnovex.jaf.persistence.AbstractBaseVersionableEntityInteger;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * Persistent role of a context; AuthRoleT is declared as its transient type.
 */
@TransientType(AuthRoleT.class)
public class AuthRole extends AbstractBaseVersionableEntityInteger {
    private static final long serialVersionUID = 4113094457300874632L;

    /**
     * Kind of a role.
     */
    public static enum TypeEnum {
        /**
         * Role the administrator creates, edits and removes.
         */
        SERVICE,
        /**
         * Role that is not given to methods.
         */
        BUSINESS
    }

    private String name;
    /**
     * Context the role belongs to; the roles grid filters on it through AuthRoleT.contextId.
     */
    private AuthContext context;
    /**
     * May be null; the roles grid treats a null type like BUSINESS, so such a role cannot be
     * edited or removed.
     */
    private TypeEnum type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AuthContext getContext() {
        return context;
    }

    public void setContext(AuthContext context) {
        this.context = context;
    }

    public TypeEnum getType() {
        return type;
    }

    public void setType(TypeEnum type) {
        this.type = type;
    }
}
