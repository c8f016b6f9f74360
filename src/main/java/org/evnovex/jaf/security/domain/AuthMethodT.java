/*
 * Adds integer ids for the bean, domain and roles relations of AuthMethod, each annotated with the
 * relation or collection name it stands for. The id fields are stored apart from the object
 * fields, and setting one does not change the other.
 */
package org.evnovex.jaf.security.domain;

import java.util.HashSet;
import java.util.Set;

import org.evnovex.jaf.persistence.annotation.CollectionName;
import org.evnovex.jaf.persistence.annotation.RelationName;

public class AuthMethodT extends AuthMethod {
    private static final long serialVersionUID = -2508715598678771444L;

    @RelationName("bean")
    private Integer beanId;

    @RelationName("domain")
    private Integer domainId;

    /**
     * Created once and handed out live by getRolesIds.
     */
    @CollectionName("roles")
    private final Set<Integer> rolesIds = new HashSet<>();

    public Integer getBeanId() {
        return beanId;
    }

    public void setBeanId(Integer beanId) {
        this.beanId = beanId;
    }

    public Integer getDomainId() {
        return domainId;
    }

    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    public Set<Integer> getRolesIds() {
        return rolesIds;
    }
}
