/*
 * String keys for the basic view, insert, update and delete grants on an entity.
 */
package org.evnovex.jaf.hibernate;

public interface BaseEntityGrants {

	String VIEW = "view";
	String INSERT = "insert";
	String UPDATE = "update";
	String DELETE = "delete";

}
