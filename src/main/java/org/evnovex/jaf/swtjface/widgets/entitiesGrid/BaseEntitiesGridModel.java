package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import java.io.Serializable;

import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.persistence.PersistenceUtils;
import org.evnovex.jaf.swtjface.service.AppServiceInvoker;

/**
 * Grid model listing entities through the application service: the service method named by
 * {@link #getListEntitiesMethodName()} gets a {@link PatternListSearchData} with the search
 * pattern and returns a {@link ListSearchResult}.
 */
public class BaseEntitiesGridModel<ID extends Serializable, E extends Entity<ID>> extends EntitiesGridModel<ID, E> {

	/**
	 * @param initialPattern the search pattern; <code>null</code> for a new instance of the entity
	 *            type.
	 */
	public BaseEntitiesGridModel(Class<E> entityType, E initialPattern) {
		// A null pattern is replaced by a new entity, so this model always has a pattern and the
		// filter panel always has an object to bind to.
		super(entityType, initialPattern != null ? initialPattern : newInstance(entityType));
	}

	/**
	 * The name of the application service method that lists the entities: by default
	 * <code>"list"</code> and the plural entity name, such as <code>"listAuthRoles"</code>.
	 */
	protected String getListEntitiesMethodName() {
		return "list" + PersistenceUtils.getEntitiesName(getEntityType(), false);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ListSearchResult<E> listEntities(DataOrder dataOrder, ID currentEntityId) {
		// The two nulls are passed as they stand. The cast checks only that the result is a
		// ListSearchResult; its element type is not checked.
		return (ListSearchResult<E>) AppServiceInvoker.invoke(getListEntitiesMethodName(),
				new PatternListSearchData<ID, E>(getPattern(), dataOrder, null, null, currentEntityId));
	}

	/**
	 * The entity type needs an accessible no-argument constructor; any reflective failure is
	 * rethrown unchecked.
	 */
	private static <E> E newInstance(Class<E> entityType) {
		try {
			return entityType.newInstance();
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}
}
