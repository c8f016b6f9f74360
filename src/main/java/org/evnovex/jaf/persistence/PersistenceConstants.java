/*
 * Shared property names, the '#' component delimiter and the resource name patterns;
 * EntityUniquenessDefinition.getExpression turns '#' into '.' to build a bean path.
 */
package org.evnovex.jaf.persistence;

public interface PersistenceConstants {

	String ID_PROPERTY_NAME = "id";
	
	char COMPONENT_PROPERTY_NAME_DELIMITER = '#';
	
	String VERSION_PROPERTY_NAME = "version";
	
	String SINGLE_TITLE_RESOURCE_NAME_PATTERN = "entity.{0}.title.single";
	
	String PLURAL_TITLE_RESOURCE_NAME_PATTERN = "entity.{0}.title.plural";
	
	String PROPERTY_TITLE_RESOURCE_NAME_PATTERN = "entity.{0}.property.{1}";
	
}
