/*
 * Holds a named method that points to one AuthBean and an optional AuthDomain, and owns a set of
 * AuthRole. It names AuthMethodT as its transient type. Setting bean here does not add this method
 * to that bean's methods set, so callers keep both sides in step.
 */
package org.evnovex.jaf.security.domain;

import java.util.HashSet;
import java.util.Set;

import org.evnovex.jaf.persistence.AbstractBaseVersionableEntityInteger;
import org.evnovex.jaf.persistence.annotation.TransientType;

@TransientType(AuthMethodT.class)
public class AuthMethod extends AbstractBaseVersionableEntityInteger {
    private static final long serialVersionUID = 3671819321493818662L;
    private String name;
    private AuthBean bean;
    private AuthDomain domain;
    private final Set<AuthRole> roles = new HashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AuthBean getBean() {
        return bean;
    }

    public void setBean(AuthBean bean) {
        this.bean = bean;
    }

    public AuthDomain getDomain() {
        return domain;
    }

    public void setDomain(AuthDomain domain) {
        this.domain = domain;
    }

    /**
     * Returns the field itself, so adding roles through it changes this method.
     */
    public Set<AuthRole> getRoles() {
        return roles;
    }
}
