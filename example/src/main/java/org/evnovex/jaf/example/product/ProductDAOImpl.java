/*
 * Hibernate data access bound to the Product entity class through the superclass constructor.
 */
package org.evnovex.jaf.example.product;

import org.evnovex.jaf.hibernate.AbstractHibernateDAO;

public class ProductDAOImpl extends AbstractHibernateDAO<Long, Product> implements ProductDAO {

    public ProductDAOImpl() {
        super(Product.class);
    }
}
