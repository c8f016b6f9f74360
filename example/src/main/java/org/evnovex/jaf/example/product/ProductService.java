package org.evnovex.jaf.example.product;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;

/**
 * The example's products, as the product screens reach them through the application service
 * (method names after the framework's naming: list, get by id, insert and update of "Product").
 * Changes of products are audited (Product is an audited entity).
 */
public interface ProductService {

    /**
     * Lists all products; the pattern is not used.
     */
    ListSearchResult<ProductT> listProducts(@NotNull PatternListSearchData<Long, ProductT> patternListSearchData);

    /**
     * The grids and dialogs call these methods by name, so renaming one breaks them. The id may
     * not be null.
     */
    ProductT getProductById(@NotNull Long id);

    /**
     * @return the id of the inserted product.
     */
    Long insertProduct(@NotNull ProductT product);

    /**
     * The product may not be null.
     */
    void updateProduct(@NotNull ProductT product);
}
