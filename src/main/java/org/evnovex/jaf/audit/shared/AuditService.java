package org.evnovex.jaf.audit.shared;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityPropertyT;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityTypeT;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEventT;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;

/**
 * Read service over the recorded audit data.
 */
public interface AuditService {

    /**
     * Gets the entity types recorded in the given audit context, sorted by name.
     *
     * @param auditContextName audit context name
     * @return list of entity types
     */
    @NotNull
    List<AuditEntityTypeT> findContextAuditEntityTypes(@NotNull String auditContextName);

    /**
     * Gets the properties recorded for the given entity type of the given audit context, sorted by
     * name.
     *
     * @param auditContextName audit context name
     * @param auditEntityTypeName entity type name (entity class name)
     * @return list of entity properties
     */
    @NotNull
    List<AuditEntityPropertyT> findEntityTypeAuditEntityProperties(
        @NotNull String auditContextName, @NotNull String auditEntityTypeName);

    /**
     * Gets the audit event with its revision, entity type and changes.
     *
     * @param id audit event id
     * @return audit event, or null if it does not exist
     */
    AuditEventT getAuditEventById(@NotNull Long id);

    /**
     * Lists the audit events of one entity; the pattern carries its entity type (with context)
     * and entity ref.
     *
     * @param patternListSearchData search data with pattern
     * @return found audit events
     */
    @NotNull
    ListSearchResult<AuditEventT> listEntityAuditEvents(
        @NotNull PatternListSearchData<Long, AuditEventT> patternListSearchData);

    /**
     * Lists the audit events of one audit context; the pattern carries the context name on its
     * entity type.
     *
     * @param patternListSearchData search data with pattern
     * @return found audit events
     */
    @NotNull
    ListSearchResult<AuditEventT> listContextAuditEvents(
        @NotNull PatternListSearchData<Long, AuditEventT> patternListSearchData);
}
