package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PersistenceUtils;
import org.evnovex.jaf.persistence.Versionable;
import org.evnovex.jaf.swtjface.dialogs.AbstractEntityDlg;
import org.evnovex.jaf.swtjface.service.AppServiceInvoker;

/**
 * Grid model whose entities are created, viewed and edited in a dialog of the given class and
 * removed through the application service method <code>"delete" + entity name + "ById"</code>
 * (id and version).
 */
public class BaseManagebleEntitiesGridModel<ID extends Serializable, E extends Entity<ID>> extends BaseEntitiesGridModel<ID, E> {

	private final Class<? extends AbstractEntityDlg<ID, ? extends E>> entityDlgType;

	public BaseManagebleEntitiesGridModel(Class<E> entityType, E initialPattern, Class<? extends AbstractEntityDlg<ID, ? extends E>> entityDlgType) {
		super(entityType, initialPattern);
		// Required because every create, view and edit call instantiates this dialog type.
		Validate.notNull(entityDlgType);
		this.entityDlgType = entityDlgType;
	}

	public Class<? extends AbstractEntityDlg<ID, ? extends E>> getEntityDlgType() {
		return entityDlgType;
	}

	/**
	 * Tells if the listed entity may be edited; the grid asks only for a selected row.
	 */
	public boolean isEditableEntity(ID entityId) {
		return true;
	}

	/**
	 * Tells if the listed entity may be removed; the grid asks only for a selected row.
	 */
	public boolean isRemoveableEntity(ID entityId) {
		return true;
	}

	/**
	 * Creates the dialog for an entity; by default through the dialog class's constructor taking
	 * the parent shell. The mode and id are passed on by the caller, not here.
	 */
	protected AbstractEntityDlg<ID, ? extends E> createEntityDlg(Class<? extends AbstractEntityDlg<ID, ? extends E>> entityDlgType,
			Shell parentShell, ID entityId, AbstractEntityDlg.Mode mode, Object createParam) {
		try {
			// Only the constructor taking the parent shell is used; the id, mode and createParam
			// are left for overriding methods. An exception thrown by the constructor is
			// unwrapped, so it becomes the cause of the RuntimeException.
			return entityDlgType.getConstructor(Shell.class).newInstance(parentShell);
		} catch (InvocationTargetException exception) {
			throw new RuntimeException(exception.getCause());
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Creates an entity in its dialog.
	 * 
	 * @return the id of the created entity, or <code>null</code> if none was created.
	 */
	protected ID createEntity(Shell parentShell) {
		return createEntityDlg(entityDlgType, parentShell, null, AbstractEntityDlg.Mode.CREATE, null).createEntity();
	}

	/**
	 * Shows an entity in its dialog.
	 */
	protected void viewEntity(Shell parentShell, ID entityId) {
		createEntityDlg(entityDlgType, parentShell, entityId, AbstractEntityDlg.Mode.VIEW, null).viewEntity(entityId);
	}

	/**
	 * Edits an entity in its dialog.
	 * 
	 * @return <code>true</code> if the entity was saved.
	 */
	protected boolean editEntity(Shell parentShell, ID entityId) {
		return createEntityDlg(entityDlgType, parentShell, entityId, AbstractEntityDlg.Mode.EDIT, null).editEntity(entityId);
	}

	/**
	 * Removes the listed entity through the application service, passing its version when it is
	 * {@link Versionable}.
	 * 
	 * @return <code>false</code> if the service reports that nothing was removed.
	 */
	protected boolean removeEntity(E entity) {
		Validate.notNull(entity);
		String methodName = "delete" + PersistenceUtils.getEntityName(getEntityType(), false) + "ById";
		Object result;
		// A two-argument delete gets the id and the version. An entity that is not Versionable
		// sends null as the version.
		if (AppServiceInvoker.hasMethod(methodName, 2)) {
			Timestamp version = entity instanceof Versionable ? ((Versionable) entity).getVersion() : null;
			result = AppServiceInvoker.invoke(methodName, entity.getEntityId(), version);
		} else {
			result = AppServiceInvoker.invoke(methodName, entity.getEntityId());
		}
		// Only Boolean.FALSE counts as a failure; null, or any other value, counts as removed.
		return !Boolean.FALSE.equals(result);
	}
}
