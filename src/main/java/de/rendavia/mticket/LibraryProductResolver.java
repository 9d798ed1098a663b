package de.rendavia.mticket;

import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.dao.ManifestCleaner.ProductColumn;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.product.Product;

/**
 * Finds the catalogue product for a journey of the host app's timetable: the product whose
 * external id is the journey's product identifier and that may be bought from the timetable.
 */
public class LibraryProductResolver {

    private final RenteroLibraryProduct mLibraryProduct;
    private final Context mContext;
    private final Product mProduct;

    public LibraryProductResolver(final Context context, final RenteroLibraryProduct libraryProduct) {
        mContext = context;
        mLibraryProduct = libraryProduct;
        final long productId = findProductId(context, libraryProduct.getProductIdentifier());
        mProduct = productId < 0 ? null : ManifestCleaner.getProduct(context, productId);
    }

    private static long findProductId(final Context context, final String externalId) {
        if (externalId == null) {
            return -1;
        }
        final Cursor cursor = DatabaseProvider.getInstance(context).getReadableDatabase().query(
                "product", new String[]{"product_id"},
                ProductColumn.EXTERNAL_ID.columnName + " = ? AND "
                        + ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName + " = 1",
                new String[]{externalId}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return true if the product is in the catalogue on this device
     */
    public boolean isLocalProduct() {
        return mProduct != null;
    }

    public Product getProduct() {
        return mProduct;
    }

    /**
     * @return the shop's preset cart item for the journey's product identifier, or null
     */
    public CartItemInfo getProductConfig() {
        return SimpleProductResolver.loadPreset(mContext, mLibraryProduct.getProductIdentifier());
    }
}
