/*
 * Extends Hibernate's DetachedCriteria and records which association path maps to which alias, so
 * dotted property names can be turned into aliased names, creating join aliases on demand.
 * NopExpression criteria are dropped and addOrder is refused. Executable criteria are built from a
 * BeanUtilsEx copy, with optional query cache settings applied. Association paths and aliases must
 * both stay unique, and the copy constructor duplicates the alias map so a copy and its source can
 * gain aliases independently.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.impl.CriteriaImpl;
import org.evnovex.jaf.beans.BeanUtilsEx;
import org.evnovex.jaf.hibernate.criterion.NopExpression;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PersistenceConstants;

public class SearchCriteria<E extends Entity<? extends Serializable>> extends DetachedCriteria {

    private static final long serialVersionUID = 7751421169331577617L;

    /**
     * Generated alias names use this character in place of the dots of their association path.
     */
    private static final char ALIASED_PROPERTY_NAME_DELIMITER = '$';

    private Class<E> entityType;
    /**
     * Maps association path to alias; addAlias keeps both keys and values unique, and the root
     * alias maps to itself.
     */
    private Map<String, String> aliases;
    private boolean cacheable;
    private String cacheRegion;

    public SearchCriteria(Class<E> entityType) {
        this(entityType, "this");
    }

    public SearchCriteria(Class<E> entityType, String alias) {
        super(entityType.getName(), alias);
        this.entityType = entityType;
        aliases = new HashMap<String, String>();
        // Registering the root alias lets property names that start with it resolve without
        // creating a join, and stops it from being reused.
        addAlias(alias, alias);
    }

    /**
     * The criteria implementation is copied through BeanUtilsEx and passed to the superclass; the
     * reflection step then writes the criteria into DetachedCriteria's private "criteria" field,
     * and any failure there surfaces as a RuntimeException.
     */
    public SearchCriteria(SearchCriteria<? extends E> searchCriteria) {
        super(BeanUtilsEx.getCopy(searchCriteria.getCriteriaImplementation()), null);
        try { // inject copied criteria
            Field criteriaField = DetachedCriteria.class.getDeclaredField("criteria");
            if (!criteriaField.isAccessible()) criteriaField.setAccessible(true);
            criteriaField.set(this, getCriteriaImplementation());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        entityType = (Class<E>) searchCriteria.getEntityType();
        // A new HashMap, so aliases added to this copy do not reach the source.
        aliases = new HashMap<String, String>(searchCriteria.getAliases());
        cacheable = searchCriteria.isCacheable();
        cacheRegion = searchCriteria.getCacheRegion();
    }

    /**
     * Leaves every field at its default, including a null alias map and entity type.
     */
    protected SearchCriteria() {
        super((CriteriaImpl) null, null);
    }

    public Class<E> getEntityType() {
        return entityType;
    }

    @Override
    public DetachedCriteria add(Criterion criterion) {
        Validate.notNull(criterion);
        // A null criterion is rejected; a NopExpression is ignored and this instance returned
        // unchanged.
        return !(criterion instanceof NopExpression) ? super.add(criterion) : this;
    }

    /**
     * Order is not supported by this implementation.
     */
    public final DetachedCriteria addOrder(Order order) {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates the executable criteria from a copy of this criteria.
     * @see org.hibernate.criterion.DetachedCriteria#getExecutableCriteria(org.hibernate.Session)
     */
    @Override
    public Criteria getExecutableCriteria(Session session) {
        Validate.notNull(session);
        return BeanUtilsEx.getCopy(this).createCriteria(session);
    }

    public String getAliasedPropertyName(String propertyName) {
        Validate.notNull(propertyName);
        // Uses an inner join for any alias created along the way.
        return getAliasedPropertyName(propertyName, Criteria.INNER_JOIN);
    }

    public String getAliasedPropertyName(String propertyName, int joinType) {
        Validate.notNull(propertyName);
        return getAliasedPropertyName(propertyName, joinType, false);
    }

    /**
     * Recursion example for "a.b.c" with no known aliases: the parent "a.b" resolves "a" first,
     * creating alias "a" for path "a". It then creates alias "a$b" for path "a.b" and returns
     * "a$b.c". An input such as "a$b.c" finds "a$b" among the alias values and passes through
     * unchanged.
     */
    private String getAliasedPropertyName(String propertyName, int joinType, boolean nested) {
        int delimiterIndex = propertyName.lastIndexOf('.');
        String aliasedPropertyName;
        if (delimiterIndex != -1) {
            String associationPath = propertyName.substring(0, delimiterIndex);
            // Convert composite property into simple association path
            String componentAssociationPath = associationPath.replace(PersistenceConstants.COMPONENT_PROPERTY_NAME_DELIMITER, '.');
            String alias = aliases.get(componentAssociationPath);
            if (alias == null) {
                if (!aliases.containsValue(componentAssociationPath)) {
                    alias = getAliasedPropertyName(associationPath, joinType, true).replace('.', ALIASED_PROPERTY_NAME_DELIMITER);

                    createAlias(componentAssociationPath, alias, joinType);
                } else {
                    // Specified association path is already an alias
                    alias = componentAssociationPath;
                }
            }
            aliasedPropertyName = alias + propertyName.substring(delimiterIndex);
        } else {
            aliasedPropertyName = propertyName;
        }
        // Nested calls keep the component delimiter so that only dots become the alias delimiter;
        // the outermost call then turns it into dots.
        return !nested ? aliasedPropertyName.replace(PersistenceConstants.COMPONENT_PROPERTY_NAME_DELIMITER, '.') : aliasedPropertyName;
    }

    @Override
    public DetachedCriteria createAlias(final String associationPath, final String alias) throws HibernateException {
        // Registering first means a duplicate throws before Hibernate records the alias.
        addAlias(associationPath, alias);
        return super.createAlias(associationPath, alias);
    }

    @Override
    public DetachedCriteria createAlias(final String associationPath, final String alias, int joinType) throws HibernateException {
        addAlias(associationPath, alias);
        return super.createAlias(associationPath, alias, joinType);
    }

    private void addAlias(final String associationPath, final String alias) {
        Validate.notNull(associationPath);
        Validate.notNull(alias);
        // Duplicates throw IllegalStateException; getAliasedPropertyName avoids this by checking
        // both keys and values before creating an alias.
        if (aliases.containsKey(associationPath)) throw new IllegalStateException(String.format("Duplicate association path '%s'", associationPath));
        if (aliases.containsValue(alias)) throw new IllegalStateException(String.format("Duplicate alias '%s'", alias));
        aliases.put(associationPath, alias);
    }

    /**
     * Runs on the copy made by getExecutableCriteria; it sets cacheable only when true and a cache
     * region only when one is set.
     */
    private Criteria createCriteria(Session session) {
        Validate.notNull(session);
        Criteria criteria = super.getExecutableCriteria(session);
        if (cacheable) {
            criteria.setCacheable(true);
        }
        if (cacheRegion != null) {
            criteria.setCacheRegion(cacheRegion);
        }
        return criteria;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public SearchCriteria<E> setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    public String getCacheRegion() {
        return cacheRegion;
    }

    public SearchCriteria<E> setCacheRegion(String cacheRegion) {
        this.cacheRegion = cacheRegion;
        return this;
    }

    CriteriaImpl getCriteriaImplementation() {
        // A null session is passed to get at the underlying CriteriaImpl, which the copy
        // constructor needs.
        return (CriteriaImpl) super.getExecutableCriteria(null);
    }

    Map<String, String> getAliases() {
        // Returns the live map, not a copy.
        return aliases;
    }

}
