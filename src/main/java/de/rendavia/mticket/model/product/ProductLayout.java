package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.layout.BlockModel;

import java.util.List;

/**
 * What a product form is built from: the product id and its layout blocks.
 */
public interface ProductLayout {
    int getId();

    List<BlockModel> getBlocks();
}
