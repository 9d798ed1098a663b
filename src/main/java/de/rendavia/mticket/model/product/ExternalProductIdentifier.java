package de.rendavia.mticket.model.product;

/**
 * A relation given from outside the shop, by the host app.
 */
public class ExternalProductIdentifier extends RelationProduct {
    public ExternalProductIdentifier(String ref, String path) {
        super(ref, path);
    }
}
