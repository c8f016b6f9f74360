/*
 * Fills the five persistence hooks of the entity dialog by passing each call, unchanged, to the
 * manager given at construction; the base dialog decides when each hook runs.
 */
package org.evnovex.jaf.swtjface.dialogs;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.persistence.Entity;

/**
 * Entity dialog that creates, loads, checks and saves its entity through a
 * {@link BaseEntityManager}.
 */
public abstract class AbstractBaseEntityDlg<ID extends Serializable, E extends Entity<ID>> extends AbstractEntityDlg<ID, E> {

	private final BaseEntityManager<ID, E> entityManager;

	protected AbstractBaseEntityDlg(Shell parentShell, Class<E> entityType, BaseEntityManager<ID, E> entityManager) {
		super(parentShell, entityType);
		// A null manager fails here, so the forwarding methods below never need a null check.
		Validate.notNull(entityManager);
		this.entityManager = entityManager;
	}

	protected BaseEntityManager<ID, E> getEntityManager() {
		return entityManager;
	}

	@Override
	protected E newEntity() {
		return entityManager.newEntity();
	}

	@Override
	protected E loadEntity(ID entityId) {
		// A null result makes openEntity show a "no such entity" error instead of opening the
		// dialog.
		return entityManager.getEntity(entityId);
	}

	@Override
	protected boolean isEditableEntity(E entity) {
		return entityManager.isEditableEntity(entity);
	}

	@Override
	protected ID insertEntity(E entity) {
		// This id becomes the return value of createEntity.
		return entityManager.insertEntity(entity);
	}

	@Override
	protected void updateEntity(E entity) {
		entityManager.updateEntity(entity);
	}
}
