/*
 * Holds a domain's name and an optional context, and names AuthDomainT as its transient type
 * through the annotation. AuthBeanT reads the name and puts it in parentheses in its display text.
 */
package org.evnovex.jaf.security.domain;

import org.evnovex.jaf.persistence.AbstractBaseVersionableEntityInteger;
import org.evnovex.jaf.persistence.annotation.TransientType;

@TransientType(AuthDomainT.class)
public class AuthDomain extends AbstractBaseVersionableEntityInteger {
    private static final long serialVersionUID = 6878424973130657049L;
    private String name;
    private AuthContext context;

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
}
