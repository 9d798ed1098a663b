package de.rendavia.mticket.model.cart;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.model.product.CheckoutField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cart: its items (one per product form, found by guid) and its product entries (voucher
 * codes). The app sends it with every price request; the server answers with the same cart,
 * priced, with the summary form, the checkout fields and any errors.
 */
public class CartProductRequest {
    private List<CartItemInfo> items = new ArrayList<>();
    @SerializedName("product_entries")
    private List<CartProductEntry> productEntries = new ArrayList<>();
    @SerializedName("item_count")
    private int itemCount;
    @SerializedName("product_values")
    private JsonObject productValues;
    @SerializedName("anonymous_purchasable")
    private boolean anonymousPurchasable;
    private BigDecimal price;
    private String currency;
    private Checkout checkout;
    private Form summary;
    private Form form;
    @SerializedName("product_errors")
    private ArrayList<FieldError> productErrors;

    public List<CartItemInfo> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public List<CartItemInfo> getProducts() {
        return getItems();
    }

    /**
     * Adds the item, or replaces the item with the same guid, so that a product edited again
     * stays one item.
     */
    public void addProduct(CartItemInfo item) {
        List<CartItemInfo> list = getItems();
        for (int i = 0; i < list.size(); i++) {
            if (item.getGuid() != null && item.getGuid().equals(list.get(i).getGuid())) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    public CartItemInfo findProduct(String guid) {
        for (CartItemInfo item : getItems()) {
            if (guid != null && guid.equals(item.getGuid())) {
                return item;
            }
        }
        return null;
    }

    public CartItemInfo getItem(String requestId) {
        for (CartItemInfo item : getItems()) {
            if (requestId != null && requestId.equals(item.getRequestId())) {
                return item;
            }
        }
        return null;
    }

    public void removeProduct(String guid) {
        for (Iterator<CartItemInfo> it = getItems().iterator(); it.hasNext(); ) {
            CartItemInfo item = it.next();
            if (guid != null && guid.equals(item.getGuid())) {
                it.remove();
            }
        }
    }

    /**
     * Removes the item with this server id.
     */
    public void removeItem(String id) {
        for (Iterator<CartItemInfo> it = getItems().iterator(); it.hasNext(); ) {
            CartItemInfo item = it.next();
            if (id != null && id.equals(item.getId())) {
                it.remove();
            }
        }
    }

    public List<CartProductEntry> getProductEntries() {
        if (productEntries == null) {
            productEntries = new ArrayList<>();
        }
        return productEntries;
    }

    public void setProductEntries(List<CartProductEntry> productEntries) {
        this.productEntries = productEntries;
    }

    /**
     * Takes over the entries the server answered with: each replaces the entry with its code, or
     * is added.
     */
    public void updateProductEntries(List<CartProductEntry> entries) {
        if (entries == null) {
            return;
        }
        List<CartProductEntry> list = getProductEntries();
        for (CartProductEntry entry : entries) {
            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getCode() != null && list.get(i).getCode().equals(entry.getCode())) {
                    index = i;
                }
            }
            if (index >= 0) {
                list.set(index, entry);
            } else {
                list.add(entry);
            }
        }
    }

    /**
     * Removes the product entry (voucher) with this code.
     */
    public void removeVoucher(String code) {
        for (Iterator<CartProductEntry> it = getProductEntries().iterator(); it.hasNext(); ) {
            CartProductEntry entry = it.next();
            if (code != null && code.equals(entry.getCode())) {
                it.remove();
            }
        }
    }

    public boolean hasVoucher() {
        return !getProductEntries().isEmpty();
    }

    /**
     * True when the cart holds more than its product items: vouchers, or items the server counts
     * that this cart does not list.
     */
    public boolean hasOtherItems() {
        return hasVoucher() || itemCount > getItems().size();
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setProductValues(JsonObject productValues) {
        this.productValues = productValues;
    }

    /**
     * Empties the cart.
     */
    public void reset() {
        getItems().clear();
        getProductEntries().clear();
        itemCount = 0;
        productValues = null;
        price = null;
        productErrors = null;
    }

    public boolean isAnonymousPurchasable() {
        return anonymousPurchasable;
    }

    public void setAnonymousPurchasable(boolean anonymousPurchasable) {
        this.anonymousPurchasable = anonymousPurchasable;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public Checkout getCheckout() {
        return checkout != null ? checkout : new Checkout();
    }

    public Form getSummary() {
        return summary != null ? summary : new Form();
    }

    public Form getForm() {
        return form != null ? form : new Form();
    }

    public boolean hasProductErrors() {
        return productErrors != null && !productErrors.isEmpty();
    }

    public ArrayList<FieldError> getProductErrors() {
        return productErrors;
    }

    /**
     * The fields the customer confirms at checkout.
     */
    public static class Checkout {
        private List<CheckoutField> fields;

        public List<CheckoutField> getFields() {
            return fields != null ? fields : new ArrayList<CheckoutField>();
        }
    }

    /**
     * A form of the cart: its blocks and the errors of its fields.
     */
    public static class Form {
        private List<BlockModel> blocks;
        private List<FieldError> errors;

        public List<BlockModel> getBlocks() {
            if (blocks == null) {
                blocks = new ArrayList<>();
            }
            return blocks;
        }

        public boolean hasErrors() {
            return errors != null && !errors.isEmpty();
        }

        public List<FieldError> getErrors() {
            return errors;
        }
    }
}
