package org.evnovex.jaf.example.product;

import org.evnovex.jaf.hibernate.HibernateDAO;

/**
 * Data access for the example's products.
 */
public interface ProductDAO extends HibernateDAO<Long, Product> {
}
