package org.evnovex.jaf.persistence;

import java.io.Serializable;

/**
 * Client-oriented lightweight domain object supposing entity as ORM object
 * realization.
 * 
 */
public interface Entity<ID extends Serializable> extends Serializable {
	/**
	 * Entity id.
	 * 
	 * @return Value of entity identity.
	 */
	ID getEntityId();

	/**
	 * Entity text representation.
	 * 
	 * @return Value of entity text representation.
	 */
	String getEntityText();
}
