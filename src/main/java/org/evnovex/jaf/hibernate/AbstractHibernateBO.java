/*
 * Business-object base that exposes entity reads, writes, deletes and searches inside Spring
 * transactions. Each call is passed to the HibernateDataManager reached through an injected DAO.
 * The DAO supplies both the entity class used by type-based lookups and the data manager itself,
 * so setDao must run before any other method. Until then, getEntityType and getDataManager
 * dereference a null field. Writes run in read-write transactions and lookups in read-only ones.
 * The data manager's untyped results are cast to the transient type T or to the converter's type
 * C.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import net.sf.oval.constraint.NotNull;
import net.sf.oval.constraint.Size;
import net.sf.oval.guard.Guarded;

import org.apache.commons.lang.Validate;
import org.hibernate.Session;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchData;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.TreeSearchData;
import org.evnovex.jaf.persistence.TreeSearchResult;
import org.evnovex.jaf.persistence.exception.OutdatedEntityVersionException;
import org.evnovex.jaf.persistence.exception.UnknownEntityException;
import org.evnovex.jaf.spring.AbstractTransactionalBO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Guarded
public abstract class AbstractHibernateBO <
		ID extends Serializable,
		E extends Entity<ID>,
		T extends E,
		DAO extends HibernateDAO<ID, E>
	> extends AbstractTransactionalBO implements HibernateBO<ID, E, T> {

	/**
	 * The only link to the entity class and to the data manager. It is filled by autowiring rather
	 * than by a constructor.
	 */
	private DAO dao;

	protected DAO getDao() {
		return dao;
	}

	@Autowired
	public void setDao(@NotNull DAO dao) {
		this.dao = dao;
	}

	@Override
	@Transactional(readOnly = false)
	public @NotNull ID insertTransient(@NotNull T tranzient, PersistencyDefinition<T> persistencyDefinition) {
		// The data manager returns an untyped identifier. The unchecked cast to ID is erased at
		// runtime, so a mismatch only surfaces where the caller uses the value.
		return (ID) getDataManager().insertTransient(tranzient, persistencyDefinition);
	}

	@Override
	@Transactional(readOnly = true)
	public T getTransientById(
			@NotNull ID id,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		// The entity class always comes from the DAO, so the lookup is for this object's entity
		// type, while the result is cast to the transient subtype T.
		return (T) getDataManager().getTransientById(getEntityType(), id, transiencyDefinitions);
	}

	@Override
	@Transactional(readOnly = true)
	public <C extends Serializable> C getConvertedEntityById(
			@NotNull ID id,
			@NotNull EntityConverter<E, C> entityConverter) {
		// The converter turns the loaded entity into C inside this read-only transaction, so it
		// can still reach lazily loaded data through the open session.
		return (C) getDataManager().getConvertedEntityById(getEntityType(), id, entityConverter);
	}

	@Override
	@Transactional(readOnly = false)
	public void updateTransient(@NotNull T tranzient, PersistencyDefinition<T> persistencyDefinition)
			throws UnknownEntityException, OutdatedEntityVersionException {
		// UnknownEntityException and OutdatedEntityVersionException from the data manager pass
		// straight through to the caller.
		getDataManager().updateTransient(tranzient, persistencyDefinition);
	}

	@Override
	@Transactional(readOnly = false)
	public ID persistTransient(@NotNull T tranzient, PersistencyDefinition<T> persistencyDefinition)
			throws OutdatedEntityVersionException {
		// Unlike updateTransient, this declares only OutdatedEntityVersionException, and it
		// returns the identifier the data manager reports.
		return (ID) getDataManager().persistTransient(tranzient, persistencyDefinition);
	}

	@Override
	@Transactional(readOnly = false)
	public boolean deleteTransient(@NotNull T tranzient) throws OutdatedEntityVersionException {
		// Returns the data manager's boolean result unchanged.
		return getDataManager().deleteTransient(tranzient);
	}

	@Override
	@Transactional(readOnly = false)
	public void deleteTransients(@NotNull @Size(min = 1) List<T> transients)
			throws UnknownEntityException, OutdatedEntityVersionException {
		getDataManager().deleteTransients(transients);
	}

	@Override
	@Transactional(readOnly = false)
	public boolean deleteTransientById(@NotNull ID id) {
		// Deletes by identifier alone, with no version timestamp to compare. The entity type again
		// comes from the DAO.
		return getDataManager().deleteTransientById(getEntityType(), id);
	}

	@Override
	@Transactional(readOnly = false)
	public void deleteTransientByIds(@NotNull @Size(min = 1) List<ID> ids) throws UnknownEntityException {
		getDataManager().deleteTransientByIds(getEntityType(), ids);
	}

	@Override
	@Transactional(readOnly = false)
	public boolean deleteTransientById(@NotNull ID id, Timestamp version) throws OutdatedEntityVersionException {
		// The version timestamp travels with the identifier, which lets the data manager raise
		// OutdatedEntityVersionException for a stale version.
		return getDataManager().deleteTransientById(getEntityType(), id, version);
	}

	@Override
	@Transactional(readOnly = false)
	public void deleteTransientByIds(@NotNull @Size(min = 1) Map<ID, Timestamp>idVersionData)
			throws UnknownEntityException, OutdatedEntityVersionException {
		getDataManager().deleteTransientByIds(getEntityType(), idVersionData);
	}

	@Override
	@Transactional(readOnly = true)
	public T getTransient(
			@NotNull CriteriaSearchDefinition<E> criteriaSearchDefinition,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		// Expects a single match for the criteria. The result is cast to T.
		return (T) getDataManager().getTransient(getEntityType(), criteriaSearchDefinition, transiencyDefinitions);
	}

	@Override
	@Transactional(readOnly = true)
	public <C extends Serializable> C getConvertedEntity(
			@NotNull CriteriaSearchDefinition<E> criteriaSearchDefinition,
			EntityConverter<E, C> entityConverter) {
		return (C) getDataManager().getConvertedEntity(getEntityType(), criteriaSearchDefinition, entityConverter);
	}

	@Override
	@Transactional(readOnly = true)
	public List <T> findTransients(
			CriteriaSearchDefinition<E> criteriaSearchDefinition,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		// The raw List cast bridges the data manager's untyped list to List<T>, and nothing checks
		// its elements here.
		return (List) getDataManager().findTransients(getEntityType(), criteriaSearchDefinition, transiencyDefinitions);
	}

	@Override
	@Transactional(readOnly = true)
	public <C extends Serializable> List <C> findConvertedEntities(
			CriteriaSearchDefinition<E> criteriaSearchDefinition,
			EntityConverter<E, C> entityConverter) {
		// Each found entity goes through the given converter, and the list is cast unchecked to
		// List<C>.
		return (List) getDataManager().findConvertedEntities(getEntityType(), criteriaSearchDefinition, entityConverter);
	}

	@Override
	@Transactional(readOnly = true)
	public ListSearchResult <T> listTransients(
			ListSearchDefinition<ID, E> listSearchDefinition,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		// Paging and ordering come from the list search definition. The raw ListSearchResult cast
		// retypes the items as T.
		return (ListSearchResult) getDataManager().listTransients(getEntityType(), listSearchDefinition, transiencyDefinitions);
	}

	@Override
	@Transactional(readOnly = true)
	public T toTransient(
			E entity,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		// Converts an entity that is already loaded, so no entity type is passed.
		return (T) getDataManager().toTransient(entity, transiencyDefinitions);
	}

	@Override
	@Transactional(readOnly = true)
	public ListSearchResult<T> toTransients(
			ListSearchResult<E> entitiesListSearchResult,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		// This overload keeps the paging data of a list search result while converting its items.
		return (ListSearchResult) getDataManager().toTransients(entitiesListSearchResult, transiencyDefinitions);
	}

	@Override
	@Transactional(readOnly = true)
	public List<T> toTransients(
			List<E> entitiesList,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		// This overload converts a plain list.
		return (List) getDataManager().toTransients(entitiesList, transiencyDefinitions);
	}

	@Override
	@Transactional(readOnly = true)
	public <C extends Serializable> ListSearchResult <C> listConvertedEntities(
			ListSearchDefinition<ID, E> listSearchDefinition,
			EntityConverter<E, C> entityConverter) {
		// This is the paged counterpart of findConvertedEntities.
		return (ListSearchResult) getDataManager().listConvertedEntities(getEntityType(), listSearchDefinition, entityConverter);
	}

	@Override
	@Transactional(readOnly = true)
	public TreeSearchResult<ID, T> listTreeTransients(
			SearchCriteria<E> baseSearchCriteria,
			@NotNull TreeSearchData<ID, ? extends ListSearchData<ID>> treeSearchData,
			@NotNull String parentEntityIdPropertyName,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		// This tree variant uses one fixed base criteria for every level.
		return (TreeSearchResult) getDataManager().listTreeTransients(
				getEntityType(), baseSearchCriteria, treeSearchData, parentEntityIdPropertyName, transiencyDefinitions);
	}

	@Override
	@Transactional(readOnly = true)
	public TreeSearchResult<ID, T> listTreeTransients(
			@NotNull TreeBaseSearchCriteriaProvider<ID, E> treeBaseSearchCriteriaProvider,
			@NotNull TreeSearchData<ID, ? extends ListSearchData<ID>> treeSearchData,
			@NotNull String parentEntityIdPropertyName,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		// This variant takes a provider for the base criteria instead. The raw cast fits the data
		// manager's signature, and the result needs no cast.
		return getDataManager().listTreeTransients(
				getEntityType(), (TreeBaseSearchCriteriaProvider) treeBaseSearchCriteriaProvider, treeSearchData,
				parentEntityIdPropertyName, transiencyDefinitions);
	}

	/**
	 * The criteria are bound to the DAO's entity class.
	 */
	protected SearchCriteria<E> createSearchCriteria() {
		return new SearchCriteria<E>(getEntityType());
	}

	/**
	 * Validate.notEmpty rejects a null or empty alias with IllegalArgumentException.
	 */
	protected SearchCriteria<E> createSearchCriteria(String alias) {
		Validate.notEmpty(alias);
		return new SearchCriteria<E>(getEntityType(), alias);
	}

	protected Class<E> getEntityType() {
		return dao.getEntityType();
	}

	/**
	 * All session handling is delegated to this data manager, and this class keeps no session
	 * state of its own.
	 */
	protected HibernateDataManager getDataManager() {
		return dao.getDataManager();
	}

	protected Session getCurrentSession() {
		return getDataManager().getCurrentSession();
	}

	protected Session obtainSession() {
		return getDataManager().obtainSession();
	}

	protected void releaseSession(@NotNull Session session) {
		getDataManager().releaseSession(session);
	}

	/**
	 * Narrows the superclass's self reference to HibernateBO with this class's type parameters.
	 * The raw class literal is what makes the cast unchecked.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected HibernateBO<ID, E, T> getSelf() {
		return getSelf(HibernateBO.class);
	}

}
