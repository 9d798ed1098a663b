package de.rendavia.mticket.model.relation;

import de.rendavia.mticket.model.product.Product;

/**
 * The product of a relation.
 */
public class RelationProductResponse {
    private Product product;

    public Product getProduct() {
        return product;
    }
}
