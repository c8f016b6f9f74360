/*
 * DAO base that performs entity-level create, read, update, delete and search for one entity class
 * through an injected HibernateDataManager. The class-level MANDATORY propagation makes every
 * transactional call require a transaction the caller has already opened; Spring throws if there
 * is none. The constructor's entity class is passed to every type-based lookup. setDataManager
 * must run before any data access, or the calls dereference a null field.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.List;

import net.sf.oval.constraint.NotNull;
import net.sf.oval.guard.Guarded;

import org.hibernate.Session;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchData;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.TreeSearchData;
import org.evnovex.jaf.persistence.TreeSearchResult;
import org.evnovex.jaf.persistence.exception.UnknownEntityException;
import org.evnovex.jaf.spring.execution.AbstractExecutionUnit;
import org.evnovex.jaf.spring.stereotype.DAO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@ Transactional(propagation = Propagation.MANDATORY)
@ Guarded
@ DAO
public abstract class AbstractHibernateDAO<ID extends Serializable, E extends Entity<ID>>
	extends AbstractExecutionUnit implements HibernateDAO<ID, E> {

	// This value is fixed at construction and used as the type argument of every lookup and
	// search.
	private final Class<E> entityType;
	private HibernateDataManager dataManager;

	protected AbstractHibernateDAO(@NotNull Class<E> entityType) {
		this.entityType = entityType;
	}

	@Override
	public Class<E> getEntityType() {
		return entityType;
	}

	@Override
	public HibernateDataManager getDataManager() {
		return dataManager;
	}

	// Class.newInstance needs an accessible no-argument constructor. Any failure, including the
	// checked reflection exceptions, is rethrown wrapped in RuntimeException, so callers see no
	// checked exception.
	@Override
	public E create() {
		try {
			return entityType.newInstance();
		} catch(Exception excpetion) {
			throw new RuntimeException(excpetion);
		}
	}

	@Override
	public ID insert(@NotNull E entity) {
		// The unchecked cast to ID is erased at runtime.
		return (ID) dataManager.insertEntity(entity);
	}

	@Override
	public E getById(@NotNull ID id) {
		return (E) dataManager.getEntityById(entityType, id);
	}

	@Override
	public E getById(@NotNull ID id, boolean lock) {
		// The lock flag is forwarded unchanged, and its meaning is decided by the data manager.
		return (E) dataManager.getEntityById(entityType, id, lock);
	}

	@Override
	public E update(@NotNull E entity) {
		// Returns the entity the data manager gives back, cast to E, which may differ from the
		// argument passed in.
		return (E) dataManager.updateEntity(entity);
	}

	@Override
	public ID persist(@NotNull E entity) {
		return (ID) dataManager.persistEntity(entity);
	}

	@Override
	public void delete(@NotNull E entity) {
		dataManager.deleteEntity(entity);
	}

	@Override
	public void deleteById(@NotNull ID id) throws UnknownEntityException {
		// An identifier with no matching row surfaces as UnknownEntityException.
		dataManager.deleteEntityById(entityType, id);
	}

	@Override
	public E get(@NotNull CriteriaSearchDefinition<E> criteriaSearchDefinition) {
		return (E) dataManager.getEntity(entityType, criteriaSearchDefinition);
	}

	@Override
	public List<E> find(CriteriaSearchDefinition<E> criteriaSearchDefinition) {
		// The raw List cast retypes the data manager's list as List<E> without checking elements.
		return (List) dataManager.findEntities(entityType, criteriaSearchDefinition);
	}

	@Override
	public ListSearchResult<E> list(ListSearchDefinition<ID, E> listSearchDefinition) {
		return (ListSearchResult) dataManager.listEntities(getEntityType(), listSearchDefinition);
	}

	@Override
	public TreeSearchResult<ID, E> listTree(
			SearchCriteria<E> baseSearchCriteria,
			@NotNull TreeSearchData<ID, ? extends ListSearchData<ID>> treeSearchData,
			@NotNull String parentEntityIdPropertyName) {
		// The fixed base criteria apply to every level of the tree, and parentEntityIdPropertyName
		// names the property linking a child to its parent.
		return (TreeSearchResult) getDataManager().listTreeEntities(
				getEntityType(), baseSearchCriteria, treeSearchData, parentEntityIdPropertyName);
	}

	@Override
	public TreeSearchResult<ID, E> listTree(
			TreeBaseSearchCriteriaProvider<ID, E> treeBaseSearchCriteriaProvider,
			@NotNull TreeSearchData<ID, ? extends ListSearchData<ID>> treeSearchData,
			@NotNull String parentEntityIdPropertyName) {
		// The provider is cast to the raw type to fit the data manager's signature, and its result
		// already matches without a cast.
		return getDataManager().listTreeEntities(getEntityType(), (TreeBaseSearchCriteriaProvider) treeBaseSearchCriteriaProvider,
				treeSearchData, parentEntityIdPropertyName);
	}

	// Gives criteria bound to this DAO's entity class, with no alias.
	protected SearchCriteria<E> createSearchCriteria() {
		return new SearchCriteria<>(entityType);
	}

	protected Session getCurrentSession() {
		return dataManager.getCurrentSession();
	}

	protected Session obtainSession() {
		return dataManager.obtainSession();
	}

	protected void releaseSession(@NotNull Session session) {
		dataManager.releaseSession(session);
	}

	// Autowiring fills this after construction, since the constructor takes only the entity class.
	@Autowired
	public void setDataManager(@NotNull HibernateDataManager dataManager) {
		this.dataManager = dataManager;
	}

}
