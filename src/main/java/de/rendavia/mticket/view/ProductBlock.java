/*
 * Binds a block of fields to one product id on top of BaseBlock. One constructor builds it from
 * layout blocks, wiring the zone field to the "zones" field and feeding every summary entry to
 * every summary builder. The other constructor, for a grouped subproduct, takes a ready list of
 * field views and listeners. Both register listeners before calling build. applyJson treats the
 * "subproducts" member apart from the rest of the tree, writeJson stamps the product id, and the
 * summary gains the product name.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.model.Description;
import de.rendavia.mticket.model.product.summary.SummaryBuilder;
import de.rendavia.mticket.model.product.summary.SummaryEntry;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.ProductFieldView;
import de.rendavia.mticket.view.field.ZoneFieldView;

import java.util.Collection;
import java.util.List;

public class ProductBlock extends BaseBlock {

    private static final String TAG = ProductBlock.class.getSimpleName();
    /**
     * Records the form of the last "subproducts" member seen by applyJson: true for an array,
     * false for an object. It is unchanged when the member is missing.
     */
    private boolean subproductsAsArray = false;

    private int productId;

    public ProductBlock(Context context, List<LayoutBlock> blocks, int productId, LayoutFieldView.FieldChangeListener listener) {

        super(context, blocks, null);

        this.productId = productId;

        for (String fieldName : getFieldMap().keySet()) {

            BaseField view = getFieldMap().get(fieldName).getViewType();

            // Only the first zone view found is connected, and only when a field named "zones" is
            // indexed. The zones field's view type must implement ValueListener, or the cast
            // throws.
            if (view instanceof ZoneFieldView && getFieldIndex().containsKey("zones")) {

                LayoutFieldView zonesFieldView = getFieldIndex().get("zones");
                ZoneFieldView zf = (ZoneFieldView) view;
                zf.setValueListener((LayoutFieldView.ValueListener) zonesFieldView.getViewType());

                break;
            }
        }

        List<SummaryEntry> entries = getSummaryEntries();
        // Every builder receives every entry: two builders and three entries make six addEntry
        // calls.
        for (SummaryBuilder builder : getSummaryBuilders()) {
            for (SummaryEntry e : entries) {
                builder.addEntry(e);
            }
        }

        if (listener != null) {
            addListener(listener);
        }

        build();
    }

    // group subproduct, list of fields given
    public ProductBlock(Context context, List<LayoutFieldView> fieldViews, int productId, Collection<LayoutFieldView.FieldChangeListener> listeners) {

        super(context, null, fieldViews);

        this.productId = productId;

        if (listeners != null) {
            for (LayoutFieldView.FieldChangeListener listener : listeners) {
                addListener(listener);
            }
        }

        build();
    }

    @Override
    public final int getProductId() {
        return productId;
    }

    @Override
    public final void applyJson(JsonObject rootTree) {

        JsonElement subproducts = rootTree.get("subproducts");
        // only subproducts given as object are put back afterwards
        JsonElement removedSubproducts = null;

        try {

            if (subproducts != null) {

                if (subproducts.isJsonObject()) {

                    subproductsAsArray = false;

                    // root element is json
                    JsonObject json = new JsonObject();
                    // Wrapped in a fresh object so BaseBlock applies only the subproducts. The
                    // member is then removed so the full-tree call below does not apply it a
                    // second time.
                    json.add("subproducts", subproducts);

                    super.applyJson(json);

                    // remove subproducts from json
                    rootTree.remove("subproducts");
                    // Remembered so the finally block puts it back, leaving the caller's tree as
                    // it was even when applying throws.
                    removedSubproducts = subproducts;

                } else if (subproducts.isJsonArray()) {

                    subproductsAsArray = true;

                    // Each array element goes to every zone field and to the product field whose
                    // id equals the element's product_id. For example, an element with product_id
                    // 7 reaches only product field 7.
                    for (JsonElement subproduct : subproducts.getAsJsonArray()) {

                        JsonObject subproduct2 = subproduct.getAsJsonObject();

                        // apply to zone fields and to the matching product field
                        for (LayoutFieldView fieldView : getFieldMap().values()) {

                            if (fieldView.getViewType() instanceof ZoneFieldView) {
                                fieldView.getViewType().applyJson(subproduct2.toString());
                            } else if (fieldView.getViewType() instanceof ProductFieldView) {
                                ProductFieldView productFieldView = (ProductFieldView) fieldView.getViewType();
                                if (productFieldView.getProductId() == subproduct2.get("product_id").getAsInt())
                                    fieldView.getViewType().applyJson(subproduct2.toString());
                            }
                        }
                    }

                    // Removed like the object form but not restored afterwards, since
                    // removedSubproducts stays null on this path.
                    rootTree.remove("subproducts");

                } else {
                    // Any other kind is only logged and stays in the tree that is passed to
                    // BaseBlock below.
                    LogCat.e(TAG, "expected json object or array but have " + subproducts);
                }
            }

            super.applyJson(rootTree);

        } finally {
            if (removedSubproducts != null) {
                rootTree.add("subproducts", removedSubproducts);
            }
        }
    }


    public final boolean isSubproductsAsArray() {
        return subproductsAsArray;
    }

    @Override
    public final void writeJson(JsonObject tree, boolean hierarchy, boolean childOnly) {

        super.writeJson(tree, hierarchy, childOnly);

        // Added after the parent's output, as a string, replacing any product_id the parent wrote;
        // id 42 is written as "42".
        tree.addProperty("product_id", String.valueOf(productId));
    }

    @Override
    public final Description buildSummaryResult(boolean hierarchy) {

        Description d = super.buildSummaryResult(hierarchy);

        // add product name
        try {

            // A failing lookup is logged, and the description is returned without a product name.
            d.setProductName(ManifestCleaner.getProduct(context, productId).getName());

        } catch (Exception e) {
            LogCat.e(TAG, "buildSummaryResult: error resolving product name: " + e);
        }

        return d;
    }

    @Override
    public final boolean isProductScoped() {
        return true;
    }
}
