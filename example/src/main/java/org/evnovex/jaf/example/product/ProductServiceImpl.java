/*
 * Serves the product service through the framework's Hibernate business-object base, which maps
 * Product entities to ProductT transients. Reads run in read-only transactions, and inserts and
 * updates in writing ones.
 */
package org.evnovex.jaf.example.product;

import net.sf.oval.constraint.NotNull;
import net.sf.oval.guard.Guarded;

import org.evnovex.jaf.hibernate.AbstractHibernateBO;
import org.evnovex.jaf.hibernate.ListSearchDefinition;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.springframework.transaction.annotation.Transactional;

@Guarded
public class ProductServiceImpl extends AbstractHibernateBO<Long, Product, ProductT, ProductDAO> implements ProductService {

    @Override
    @Transactional(readOnly = true)
    public ListSearchResult<ProductT> listProducts(@NotNull PatternListSearchData<Long, ProductT> patternListSearchData) {
        // Builds the search definition from the given search data and this object's search
        // criteria, then lists the matching products as transients.
        return listTransients(ListSearchDefinition.valueOf(patternListSearchData, createSearchCriteria()), null);
    }

    @Override
    @Transactional(readOnly = true)
    public ProductT getProductById(@NotNull Long id) {
        return getTransientById(id, null);
    }

    @Override
    @Transactional
    public Long insertProduct(@NotNull ProductT product) {
        // Returns the id the base class hands back for the stored product.
        return insertTransient(product, null);
    }

    @Override
    @Transactional
    public void updateProduct(@NotNull ProductT product) {
        updateTransient(product, null);
    }
}
