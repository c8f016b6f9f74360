/*
 * Implements the audit service as a pure pass-through. Each call goes unchanged to one of three
 * business objects, for entity types, entity properties or events, and their result is returned as
 * is. The business objects arrive through setters marked @Required for Spring. Apart from those
 * three references no state is kept. The OVal @NotNull marks state the argument and result
 * contract.
 */
package org.evnovex.jaf.audit.server;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.server.auditEntityProperty.AuditEntityPropertyBO;
import org.evnovex.jaf.audit.server.auditEntityType.AuditEntityTypeBO;
import org.evnovex.jaf.audit.server.auditEvent.AuditEventBO;
import org.evnovex.jaf.audit.shared.AuditService;
import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityPropertyT;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityTypeT;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEventT;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.springframework.beans.factory.annotation.Required;

public class AuditServiceImpl implements AuditService
{
    /**
     * Answers entity-type queries; null until its setter runs.
     */
    private AuditEntityTypeBO auditEntityTypeBO;

    /**
     * Answers entity-property queries for a context and entity type.
     */
    private AuditEntityPropertyBO auditEntityPropertyBO;

    /**
     * Serves the event lookups and both event listings.
     */
    private AuditEventBO auditEventBO;

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public List<AuditEntityTypeT> findContextAuditEntityTypes(@NotNull String auditContextName)
    {
        // Returns whatever the entity-type business object finds for the context name; nothing is
        // filtered or converted here.
        return auditEntityTypeBO.findContextAuditEntityTypes(auditContextName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public List<AuditEntityPropertyT> findEntityTypeAuditEntityProperties(
        @NotNull String auditContextName, @NotNull String auditEntityTypeName)
    {
        return auditEntityPropertyBO.findEntityTypeAuditEntityProperties(
            auditContextName, auditEntityTypeName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuditEventT getAuditEventById(@NotNull Long id)
    {
        // Unlike the other methods, this result carries no @NotNull, so an id that matches no
        // event may come back as null.
        return auditEventBO.getAuditEventById(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public ListSearchResult<AuditEventT> listEntityAuditEvents(
        @NotNull PatternListSearchData<Long, AuditEventT> patternListSearchData)
    {
        // Paging and pattern criteria travel inside the search data; this call and the context
        // listing differ only in which business-object method receives it.
        return auditEventBO.listEntityAuditEvents(patternListSearchData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public ListSearchResult<AuditEventT> listContextAuditEvents(
        @NotNull PatternListSearchData<Long, AuditEventT> patternListSearchData)
    {
        return auditEventBO.listContextAuditEvents(patternListSearchData);
    }

    /**
     * Setter injection; calling a service method before all three setters have run reaches a null
     * field.
     */
    @Required
    public void setAuditEntityTypeBO(AuditEntityTypeBO auditEntityTypeBO)
    {
        this.auditEntityTypeBO = auditEntityTypeBO;
    }

    @Required
    public void setAuditEntityPropertyBO(AuditEntityPropertyBO auditEntityPropertyBO)
    {
        this.auditEntityPropertyBO = auditEntityPropertyBO;
    }

    @Required
    public void setAuditEventBO(AuditEventBO auditEventBO)
    {
        this.auditEventBO = auditEventBO;
    }
}
