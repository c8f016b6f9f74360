package org.evnovex.jaf.security.domain;

import org.evnovex.jaf.persistence.AbstractBaseVersionableEntityInteger;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * Persistent security context grouping beans, roles and domains; its name is unique. AuthContextT
 * is declared as its transient type.
 */
@TransientType(AuthContextT.class)
public class AuthContext extends AbstractBaseVersionableEntityInteger {
    private static final long serialVersionUID = -3530771094432218760L;
    /**
     * AuthBeanT shows this name before "#", but its cached text is not reset when the name changes
     * here.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
