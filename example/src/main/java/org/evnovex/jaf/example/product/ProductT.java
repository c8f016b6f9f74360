package org.evnovex.jaf.example.product;

/**
 * Transient form of {@link Product}, the one the product screens and {@link ProductService} handle.
 */
public class ProductT extends Product {
    /**
     * Kept fixed so serialized products stay compatible when this class is recompiled.
     */
    private static final long serialVersionUID = -2409637810923561183L;
}
