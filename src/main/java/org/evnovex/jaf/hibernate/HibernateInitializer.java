/*
 * Forces Hibernate to load lazy entity proxies and collections along dot-separated property paths,
 * such as "children.owner". The public overloads check their arguments, initialize the root entity
 * itself, and pass the full list of paths to a private recursive method. That method resolves one
 * path segment per level. It carries a prefix of the segments already walked, so each nested
 * entity handles only the rest of the paths that match. Collections met along a path are descended
 * item by item.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.Hibernate;
import org.evnovex.jaf.persistence.Entity;

/**
 * Responsible for initializing hibernate managed entities.
 *
 */
public final class HibernateInitializer {

    /**
     * Only static methods are offered, so no instances are needed.
     */
    private HibernateInitializer() {
    }


    /**
     * Initializes given entity.
     *
     * @param entity        entity.
     * @param propertyNames relative property names.
     */
    public static void initialize(Entity<? extends Serializable> entity, String... propertyNames) {
        Validate.notNull(entity);
        Validate.notNull(propertyNames);

        // Wrapping the varargs lets both forms share the Collection-based logic.
        initialize(entity, Arrays.asList(propertyNames));
    }


    /**
     * Initializes given entity.
     *
     * @param entity        entity.
     * @param propertyNames relative property names.
     */
    public static void initialize(Entity<? extends Serializable> entity, Collection<String> propertyNames) {
        Validate.notNull(entity);
        Validate.notNull(propertyNames);

        // The root may itself be an uninitialized proxy, so it is loaded before any of its
        // properties are read.
        if (!Hibernate.isInitialized(entity)) {
            Hibernate.initialize(entity);
        }
        // A null prefix marks the top level, where every path is taken whole.
        initialize(entity, propertyNames, null);
    }


    /**
     * basePropertyName is the prefix already walked, ending in '.', for example "children.". Paths
     * without that prefix belong to another branch and are skipped.
     */
    private static void initialize(Entity<? extends Serializable> entity, Collection<String> propertyNames,
                                   String basePropertyName) {
        Validate.notNull(entity);
        Validate.notNull(propertyNames);

        if (!propertyNames.isEmpty()) {
            try {
                for (String propertyName : propertyNames) {

                    if (basePropertyName != null) {
                        if (!propertyName.startsWith(basePropertyName)) {
                            continue;
                        }
                        // With prefix "children.", the path "children.owner" becomes "owner".
                        propertyName = propertyName.substring(basePropertyName.length());
                    }

                    // Only the first segment is read here, for example "owner" from
                    // "owner.address.city"; recursion handles the rest.
                    int nestedPropertyNameIndex = propertyName.indexOf('.');
                    String entityPropertyName = nestedPropertyNameIndex != -1 ? propertyName.substring(0,
                        nestedPropertyNameIndex) : propertyName;

                    Object entityPropertyValue = PropertyUtils.getProperty(entity, entityPropertyName);
                    // A null value ends this path, and its deeper segments are ignored.
                    if (entityPropertyValue != null) {

                        if (!Hibernate.isInitialized(entityPropertyValue)) {
                            Hibernate.initialize(entityPropertyValue);
                        }

                        if (nestedPropertyNameIndex != -1) {
                            // The prefix grows by the segment plus a dot, for example "" + "owner"
                            // + '.' gives "owner.". The dot keeps "ownerGroup.x" from matching.
                            String entityBasePropertyName = (basePropertyName != null ? basePropertyName : "")
                                + entityPropertyName + '.';

                            if (entityPropertyValue instanceof Collection) {

                                // Each element gets the same remaining paths, and elements that
                                // are not entities are skipped.
                                for (Object collectionItem : (Collection<?>) entityPropertyValue) {

                                    if (collectionItem instanceof Entity) {
                                        initialize((Entity<? extends Serializable>) collectionItem, propertyNames,
                                            entityBasePropertyName);
                                    }
                                }

                            } else if (entityPropertyValue instanceof Entity) {
                                initialize((Entity<? extends Serializable>) entityPropertyValue, propertyNames,
                                    entityBasePropertyName);
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                // Reflective failures from PropertyUtils, such as an unknown property name, are
                // rethrown unchecked.
                throw new RuntimeException(exception);
            }
        }
    }


    /**
     * Initializes given entities.
     *
     * @param entities   entities.
     * @param properties relative property names.
     */
    public static void initialize(Collection<? extends Entity<? extends Serializable>> entities, String... properties) {
        Validate.notNull(entities);
        Validate.notNull(properties);

        initialize(entities, Arrays.asList(properties));
    }


    /**
     * Initializes given entities.
     *
     * @param entities   entities.
     * @param properties relative property names.
     */
    public static void initialize(Collection<? extends Entity<? extends Serializable>> entities,
                                  Collection<String> properties) {
        Validate.notNull(entities);
        Validate.notNull(properties);

        // An empty collection does nothing. Each entity goes through the overload that also loads
        // the entity itself.
        if (!entities.isEmpty()) {
            for (Entity<? extends Serializable> entity : entities) {
                initialize(entity, properties);
            }
        }
    }
}
