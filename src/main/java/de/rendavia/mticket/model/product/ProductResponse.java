package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.layout.BlockModel;

import java.util.List;

/**
 * One level of a relation product: the concrete product once the relation is resolved, else the
 * blocks of the form that asks for the next level.
 */
public class ProductResponse implements ProductLayout {
    private int id;
    private Product product;
    private List<BlockModel> blocks;

    public Product getProduct() {
        return product;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public List<BlockModel> getBlocks() {
        return blocks;
    }
}
