package de.rendavia.mticket;

import android.content.Context;

/**
 * Tells whether the shop has the product preset with the given identifier and its product.
 */
public class SimpleProductPurchaseChecker {

    private final Context mContext;
    private final String mIdentifier;

    public SimpleProductPurchaseChecker(final Context context, final String identifier) {
        mContext = context;
        mIdentifier = identifier;
    }

    public boolean check() {
        return new SimpleProductResolver(mContext, mIdentifier).isLocalProduct();
    }
}
