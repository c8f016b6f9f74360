/*
 * Holds a named entity with an optional context, an optional domain and a set of methods,
 * extending the versionable integer entity base. The annotation names AuthBeanT as its transient
 * type.
 */
package org.evnovex.jaf.security.domain;

import java.util.HashSet;
import java.util.Set;

import org.evnovex.jaf.persistence.AbstractBaseVersionableEntityInteger;
import org.evnovex.jaf.persistence.annotation.TransientType;

@TransientType(AuthBeanT.class)
public class AuthBean extends AbstractBaseVersionableEntityInteger {
    private static final long serialVersionUID = 6272910618054185268L;
    private String name;
    private AuthContext context;
    private AuthDomain domain;
    /**
     * Created once and never replaced, so callers add and remove methods through getMethods.
     */
    private final Set<AuthMethod> methods = new HashSet<>();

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

    public AuthDomain getDomain() {
        return domain;
    }

    public void setDomain(AuthDomain domain) {
        this.domain = domain;
    }

    /**
     * Returns the field itself, not a copy, so changes made through it change this bean.
     */
    public Set<AuthMethod> getMethods() {
        return methods;
    }
}
