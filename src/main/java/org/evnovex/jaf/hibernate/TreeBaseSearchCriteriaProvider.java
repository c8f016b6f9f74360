/*
 * Supplies base SearchCriteria for entities of type E, either from a current entity id and parent
 * id or from a root id.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;

import org.evnovex.jaf.persistence.Entity;

public interface TreeBaseSearchCriteriaProvider<ID extends Serializable, E extends Entity<ID>> {

    SearchCriteria<E> getBaseSearchCriteria(ID currentEntityId, ID parentId);

    SearchCriteria<E> getBaseSearchCriteria(ID rootId);

}
