package de.rendavia.mticket;

import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.dao.product.ProductPresetsDao.ProductPresetColumn;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.product.Product;

/**
 * Finds the shop's product preset with the given identifier (table product_presets, synced with
 * the catalogue) and the catalogue product its cart item names.
 */
public class SimpleProductResolver {

    private final Result mResult;
    private final Product mProduct;

    public SimpleProductResolver(final Context context, final String identifier) {
        final CartItemInfo preset = loadPreset(context, identifier);
        mResult = preset == null ? null : new Result(preset);
        mProduct = preset == null ? null : ManifestCleaner.getProduct(context, preset.getProductId());
    }

    /**
     * @return the preset's cart item, or null if there is no preset with this identifier
     */
    static CartItemInfo loadPreset(final Context context, final String identifier) {
        if (identifier == null) {
            return null;
        }
        final Cursor cursor = DatabaseProvider.getInstance(context).getReadableDatabase().query(
                "product_presets", new String[]{ProductPresetColumn.CART_PRODUCT.columnName},
                ProductPresetColumn.IDENTIFIER.columnName + " = ?", new String[]{identifier},
                null, null, null);
        try {
            return cursor.moveToFirst() ? GsonHolder.getGson().fromJson(cursor.getString(0), CartItemInfo.class) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return true if the preset and its product are in the catalogue on this device
     */
    public boolean isLocalProduct() {
        return mProduct != null;
    }

    public Product getProduct() {
        return mProduct;
    }

    public Result getResult() {
        return mResult;
    }

    public static final class Result {

        private final CartItemInfo mCartProduct;

        Result(final CartItemInfo cartProduct) {
            mCartProduct = cartProduct;
        }

        public CartItemInfo getCartProduct() {
            return mCartProduct;
        }
    }
}
