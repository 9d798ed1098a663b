package de.rendavia.mticket;

import android.content.Context;

/**
 * Tells whether a journey of the host app's timetable can be bought in the shop: its product is in
 * the catalogue and may be bought from the timetable.
 */
public class ProductPurchaseChecker {

    private final Context mContext;
    private final RenteroLibraryProduct mProduct;

    public ProductPurchaseChecker(final Context context, final RenteroLibraryProduct product) {
        mContext = context;
        mProduct = product;
    }

    public boolean check() {
        return new LibraryProductResolver(mContext, mProduct).isLocalProduct();
    }
}
