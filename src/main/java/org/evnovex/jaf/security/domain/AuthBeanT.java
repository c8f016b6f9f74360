/*
 * Extends AuthBean with integer ids for the context, domain and methods relations, each tied by
 * annotation to the matching relation or collection name, and builds display text from context,
 * name and domain. The name, context and domain setters call resetEntityText after storing the
 * value, since each of those fields feeds renderEntityText. The id setters do not reset the text
 * and do not change the matching object fields.
 */
package org.evnovex.jaf.security.domain;

import java.util.HashSet;
import java.util.Set;

import org.evnovex.jaf.persistence.annotation.CollectionName;
import org.evnovex.jaf.persistence.annotation.RelationName;

public class AuthBeanT extends AuthBean {
    private static final long serialVersionUID = 2334146691567259037L;

    @RelationName("context")
    private Integer contextId;

    @RelationName("domain")
    private Integer domainId;

    @CollectionName("methods")
    private final Set<Integer> methodsIds = new HashSet<>();

    public Integer getContextId() {
        return contextId;
    }

    public void setContextId(Integer contextId) {
        this.contextId = contextId;
    }

    public Integer getDomainId() {
        return domainId;
    }

    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    @Override
    public void setName(String name) {
        // Stores the value first, so the reset runs with the new name already in place.
        super.setName(name);
        resetEntityText();
    }

    @Override
    public void setContext(AuthContext context) {
        super.setContext(context);
        resetEntityText();
    }

    /**
     * Resets the cached text because the domain name is part of it.
     */
    @Override
    public void setDomain(AuthDomain domain) {
        super.setDomain(domain);
        resetEntityText();
    }

    /**
     * Live set of method ids, kept apart from getMethods; adding to one does not change the other.
     */
    public Set<Integer> getMethodsIds() {
        return methodsIds;
    }

    /**
     * Gives "" when name is null. Example: context "ctx", name "b", domain "d" gives "ctx#b (d)".
     */
    protected String renderEntityText() {
        AuthContext context = getContext();
        String name = getName();
        AuthDomain domain = getDomain();
        // Context prefix and domain suffix are each dropped when null, so name "b" alone gives
        // "b"; string concatenation turns a context with a null name into "null#".
        return name != null ? ((context != null ? context.getName() + "#" : "") + name +
                (domain != null ? " (" + domain.getName() + ")" : "")) : "";
    }
}
