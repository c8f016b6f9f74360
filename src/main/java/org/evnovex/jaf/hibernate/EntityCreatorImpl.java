package org.evnovex.jaf.hibernate;

import java.beans.Introspector;
import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.persistence.Entity;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Default implementation of the {@link EntityCreator} interface.
 * <p/>
 * A concrete entity object service is located by convention: DAO name must be a substantive made of the entity's simple
 * type name and the appended suffix <b>DAO</b>. E.g. entity type name <i>Descriptor</i> -> DAO name <i>descriptorDAO</i>.
 *
 */
public class EntityCreatorImpl implements EntityCreator, BeanFactoryAware {

    private static final String DEFAULT_DAO_SUFFIX = "DAO";

    private String daoSuffix = DEFAULT_DAO_SUFFIX;

    private boolean useDaoOnly;

    private BeanFactory beanFactory;


    /**
     * Returns DAO name suffix.
     *
     * @return DAO name suffix.
     */
    public final String getDaoSuffix() {
        return this.daoSuffix;
    }


    /**
     * Sets DAO name suffix.
     *
     * @param daoSuffix DAO name suffix.
     */
    public void setDaoSuffix(String daoSuffix) {
        this.daoSuffix = daoSuffix;
    }


    /**
     * Checks whether entity creation will be performed only by using DAO beans or if the entity construction can be
     * off-loaded to the entity type.
     *
     * @return <code>true</code> if entity creation can only be performed by using DAO objects,
     *         <code>false</code> if, when no DAO bean is found, the creation is off-loaded to the entity type -
     *         by using <code>Class.newInstance()</code>.
     */
    public final boolean isUseDaoOnly() {
        return this.useDaoOnly;
    }


    /**
     * Sets wether entity creation will be performed only by using DAO beans or if the entity construction can be
     * off-loaded to the entity type.
     *
     * @param useDaoOnly <code>true</code> if entity creation can only be performed by using DAO objects,
     *                   <code>false</code> if, when no DAO bean is found, the creation is off-loaded to the entity type -
     *                   by using <code>Class.newInstance()</code>.
     */
    public void setUseDaoOnly(boolean useDaoOnly) {
        this.useDaoOnly = useDaoOnly;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public <E extends Entity<? extends Serializable>> E create(final Class<E> entityType) {
        Validate.notNull(entityType);

        final String daoName = getDaoName(entityType);
        HibernateDAO<?, E> dao = null;
        try {
            // The bean name is built by convention, e.g. entity type Descriptor with suffix "DAO"
            // gives "descriptorDAO".
            dao = (HibernateDAO) this.beanFactory.getBean(daoName);
        } catch (NoSuchBeanDefinitionException exception) {
            // Only a missing bean definition is caught; if a bean with that name exists but is no
            // HibernateDAO, the cast fails with a ClassCastException.
            if (this.useDaoOnly) {
                throw new RuntimeException(String.format(
                        "Could not find DAO-bean with name '%s' for entity type '%s'",
                        daoName, entityType.getName()));
            }
        }

        E entity;
        if (dao != null) {
            entity = dao.create();
        } else {
            try {
                // Fallback when no DAO bean exists and useDaoOnly is false; it requires an
                // accessible no-argument constructor, and any reflective failure is rethrown
                // unchecked.
                entity = entityType.newInstance();
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        }

        return entity;
    }


    protected <E extends Entity<? extends Serializable>> String getDaoName(Class<E> entityType) {
        Validate.notNull(entityType);

        // Introspector.decapitalize keeps names starting with two capitals unchanged, e.g.
        // "URLItem" gives "URLItemDAO", not "uRLItemDAO".
        return Introspector.decapitalize(entityType.getSimpleName()) + this.daoSuffix;
    }
}
