/*
 * Implements audit event lookups on the generic Hibernate business-object base, each public method
 * running in a read-only Spring transaction. The list methods read a pattern event from the search
 * data and turn its fields into restrictions on a SearchCriteria. They pass those restrictions,
 * together with the search data, to listTransients. Each method also hands the base class one of
 * three static maps that list, per transient class, which properties the results carry.
 */
package org.evnovex.jaf.audit.server.auditEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditChange.AuditChangeT;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityType;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityTypeT;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEvent;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEventT;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevision;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevisionPattern;
import org.evnovex.jaf.hibernate.AbstractHibernateBO;
import org.evnovex.jaf.hibernate.ListSearchDefinition;
import org.evnovex.jaf.hibernate.SearchCriteria;
import org.evnovex.jaf.hibernate.TransiencyDefinition;
import org.evnovex.jaf.hibernate.criterion.RestrictionsEx;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.springframework.transaction.annotation.Transactional;

public class AuditEventBOImpl extends AbstractHibernateBO<Long, AuditEvent, AuditEventT, AuditEventDAO> implements AuditEventBO {
	/**
	 * The single-event fetch lists the event's revision, entity type and changes, the entity
	 * type's context, and each change's entity property.
	 */
	private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> GET_TDS = new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {{
		put(AuditEventT.class, new TransiencyDefinition(new String[] {
			"*",
			"revision",
			"entityType",
			"changes"
		}, null));
		put(AuditEntityTypeT.class, new TransiencyDefinition(new String[] {
			"*",
			"context"
		}, null));
		put(AuditChangeT.class, new TransiencyDefinition(new String[] {
			"*",
			"entityProperty"
		}, null));
	}};

	/**
	 * The per-entity list drops entityType from the event's list and has no AuditEntityTypeT
	 * entry, while the search itself already fixes the type; revision and changes with their
	 * entity properties stay.
	 */
	private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> ENTITY_EVENTS_LIST_TDS = new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {{
		put(AuditEventT.class, new TransiencyDefinition(new String[] {
			"*",
			"revision",
			"changes"
		}, null));
		put(AuditChangeT.class, new TransiencyDefinition(new String[] {
			"*",
			"entityProperty"
		}, null));
	}};

	/**
	 * The context-wide list drops changes and has no AuditChangeT entry, keeping the revision and
	 * the entity type with its context.
	 */
	private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> CONTEXT_EVENTS_LIST_TDS = new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {{
		put(AuditEventT.class, new TransiencyDefinition(new String[] {
			"*",
			"revision",
			"entityType"
		}, null));
		put(AuditEntityTypeT.class, new TransiencyDefinition(new String[] {
			"*",
			"context"
		}, null));
	}};

	@Transactional(readOnly = true)
	@Override
	public AuditEventT getAuditEventById(@NotNull Long id) {
		return getTransientById(id, GET_TDS);
	}

	@Transactional(readOnly = true)
	@Override
	@NotNull
	public ListSearchResult<AuditEventT> listEntityAuditEvents(@NotNull PatternListSearchData<Long, AuditEventT> patternListSearchData) {
		AuditEventT pattern = patternListSearchData.getPattern();
		SearchCriteria<AuditEvent> searchCriteria = createSearchCriteria();

		// The pattern's entity type and that type's context must both be set, since both are
		// dereferenced unchecked; context name, type name and entityRef go through eq, so the
		// results are narrowed to one entity's history.
		AuditEntityType entityType = pattern.getEntityType();

		searchCriteria.add(RestrictionsEx.eq(searchCriteria, "entityType.context.name", entityType.getContext().getName()));
		searchCriteria.add(RestrictionsEx.eq(searchCriteria, "entityType.name", entityType.getName()));
		searchCriteria.add(RestrictionsEx.eq(searchCriteria, "entityRef", pattern.getEntityRef()));
		searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "type", pattern.getType()));

		AuditRevision revision = pattern.getRevision();
		// Revision filters apply only when the pattern has a revision: a plain AuditRevision adds
		// just the user identity, while an AuditRevisionPattern also adds a createdDate range, ge
		// on from and le on till, both bounds inclusive.
		if(revision != null) {
			searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "revision.appUserIdentity", revision.getAppUserIdentity()));

			if (revision instanceof AuditRevisionPattern) {
				AuditRevisionPattern auditRevisionPattern = (AuditRevisionPattern) revision;
				searchCriteria.add(RestrictionsEx.geOpt(searchCriteria, "revision.createdDate", auditRevisionPattern.getFromCreatedDate()));
				searchCriteria.add(RestrictionsEx.leOpt(searchCriteria, "revision.createdDate", auditRevisionPattern.getTillCreatedDate()));
			}
		}

		return listTransients(ListSearchDefinition.valueOf(patternListSearchData, searchCriteria), ENTITY_EVENTS_LIST_TDS);
	}

	@Transactional(readOnly = true)
	@Override
	@NotNull
	public ListSearchResult<AuditEventT> listContextAuditEvents(@NotNull PatternListSearchData<Long, AuditEventT> patternListSearchData) {
		AuditEventT pattern = patternListSearchData.getPattern();
		SearchCriteria<AuditEvent> searchCriteria = createSearchCriteria();

		AuditEntityType entityType = pattern.getEntityType();

		// Only the context name uses eq here; entity type, entityRef and event type use eqOpt, and
		// the type is matched by pattern.getEntityTypeId() against entityType.id rather than by
		// name.
		searchCriteria.add(RestrictionsEx.eq(searchCriteria, "entityType.context.name", entityType.getContext().getName()));
		searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "entityType.id", pattern.getEntityTypeId()));
		searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "entityRef", pattern.getEntityRef()));
		searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "type", pattern.getType()));

		// Same revision handling as in listEntityAuditEvents.
		AuditRevision revision = pattern.getRevision();
		if(revision != null) {
			searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "revision.appUserIdentity", revision.getAppUserIdentity()));

			if (revision instanceof AuditRevisionPattern) {
				AuditRevisionPattern auditRevisionPattern = (AuditRevisionPattern) revision;
				searchCriteria.add(RestrictionsEx.geOpt(searchCriteria, "revision.createdDate", auditRevisionPattern.getFromCreatedDate()));
				searchCriteria.add(RestrictionsEx.leOpt(searchCriteria, "revision.createdDate", auditRevisionPattern.getTillCreatedDate()));
			}
		}

		// CONTEXT_EVENTS_LIST_TDS applies here, the list without changes.
		return listTransients(ListSearchDefinition.valueOf(patternListSearchData, searchCriteria), CONTEXT_EVENTS_LIST_TDS);
	}
}
