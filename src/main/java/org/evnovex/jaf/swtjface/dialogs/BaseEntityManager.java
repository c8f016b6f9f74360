package org.evnovex.jaf.swtjface.dialogs;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PersistenceUtils;
import org.evnovex.jaf.swtjface.service.AppServiceInvoker;

/**
 * Creates, loads and saves the entities of an entity dialog through the application service
 * methods named after the entity: <code>"get" + name + "ById"</code>, <code>"insert" + name</code>
 * and <code>"update" + name</code>, such as <code>getAuthRoleById</code>.
 */
public class BaseEntityManager<ID extends Serializable, E extends Entity<ID>> {

	private final Class<E> entityType;

	public BaseEntityManager(Class<E> entityType) {
		Validate.notNull(entityType);
		this.entityType = entityType;
	}

	public Class<E> getEntityType() {
		return entityType;
	}

	/**
	 * Returns a new entity to create; subclasses fill in nested objects and defaults.
	 */
	public E newEntity() {
		try {
			// Needs an accessible constructor with no arguments; any failure is wrapped in a
			// RuntimeException.
			return entityType.newInstance();
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Tells if the loaded entity may be changed in the dialog.
	 */
	public boolean isEditableEntity(E entity) {
		return true;
	}

	/**
	 * Loads the entity, <code>null</code> if there is none of that id.
	 */
	@SuppressWarnings("unchecked")
	public E getEntity(ID entityId) {
		Validate.notNull(entityId);
		// The service method's parameter must accept the id's class. AppServiceInvoker throws
		// IllegalArgumentException if no method matches.
		return (E) AppServiceInvoker.invoke("get" + getEntityName() + "ById", entityId);
	}

	/**
	 * Inserts the new entity.
	 * 
	 * @return the id of the inserted entity.
	 */
	@SuppressWarnings("unchecked")
	public ID insertEntity(E entity) {
		Validate.notNull(entity);
		Object entityId = AppServiceInvoker.invoke("insert" + getEntityName(), entity);
		// A service method returning void or null falls back to the id the entity itself holds
		// after the insert.
		return entityId != null ? (ID) entityId : entity.getEntityId();
	}

	/**
	 * Saves the changed entity.
	 */
	public void updateEntity(E entity) {
		Validate.notNull(entity);
		AppServiceInvoker.invoke("update" + getEntityName(), entity);
	}

	/**
	 * The entity name used in the service method names.
	 */
	protected String getEntityName() {
		return PersistenceUtils.getEntityName(entityType, false);
	}
}
