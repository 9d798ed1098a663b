package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.layout.BlockModel;

import java.util.HashMap;
import java.util.List;

/**
 * A product of the catalogue. The JSON names are the columns of the "product" table, so a row and
 * the manifest entry map to the same fields; blocks and process_change_relation are stored as JSON
 * text. Flags are stored as 0 or 1.
 */
public class Product implements ProductLayout, Parcelable {
    @SerializedName("product_id")
    private int id;
    @SerializedName("ticket_name")
    private String name;
    @SerializedName("ticket_matching_name")
    private String matchingName;
    @SerializedName("ticket_description")
    private String description;
    @SerializedName("ticket_description_detailed")
    private String descriptionDetailed;
    @SerializedName("vu_name")
    private String vuName;
    @SerializedName("vu_role")
    private String vuRole;
    @SerializedName("sort_order")
    private int sortOrder;
    private int visible;
    @SerializedName("sale_date_from")
    private long saleDateFrom;
    @SerializedName("sale_date_to")
    private long saleDateTo;
    private int anonymous;
    @SerializedName("is_unsaleable")
    private int unsaleable;
    @SerializedName("instantly_validity_hint")
    private String validityHint;
    @SerializedName("divergent_price_hint")
    private String priceMismatchMessage;
    @SerializedName("purchasable_via_timetable")
    private int timetableBased;
    @SerializedName("visible_in_productlist")
    private int visibleInProductList;
    @SerializedName("purchase_only_with_product_voucher")
    private int voucherOnly;
    @SerializedName("external_id")
    private String externalId;
    /**
     * The relation parameters ("ref", "path") of a product that is reached through a relation.
     */
    @SerializedName("process_change_relation")
    private HashMap<String, String> relationParameters;
    @SerializedName("storable_as_favorite")
    private int favorable;
    @SerializedName("needs_authentication")
    private int needsAuthentication;
    @SerializedName("semester_type")
    private int semesterType;
    @SerializedName("top_seller")
    private int topSeller;
    @SerializedName("top_seller_sort_order")
    private int topSellerSortOrder;
    @SerializedName("top_seller_category_name")
    private String categoryName;
    @SerializedName("starting_price")
    private String startingPrice;
    private String currency;
    private List<BlockModel> blocks;
    @SerializedName("needs_contingentation_request")
    private int needsReservation;
    @SerializedName("master_type")
    private String type;
    /**
     * Not stored: the category the product was read under, and what the server sends only with
     * the product itself.
     */
    private Category category;
    private JsonObject validity;
    @SerializedName("allows_price_with_errors")
    private boolean priceWithErrors;

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The short name shown in lists, the ticket name where there is none.
     */
    public String getLabel() {
        return matchingName != null ? matchingName : name;
    }

    public String getDescription() {
        return description;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * The master type, e.g. "relational" for a product whose concrete product is loaded through
     * its relation.
     */
    public String getType() {
        return type;
    }

    @Override
    public List<BlockModel> getBlocks() {
        return blocks;
    }

    public JsonObject getValidity() {
        return validity;
    }

    public String getValidityHint() {
        return validityHint;
    }

    public boolean showsValidityHint() {
        return validityHint != null && validityHint.length() > 0;
    }

    public String getPriceMismatchMessage() {
        return priceMismatchMessage;
    }

    public boolean showsPriceMismatch() {
        return priceMismatchMessage != null && priceMismatchMessage.length() > 0;
    }

    public HashMap<String, String> getRelationParameters() {
        return relationParameters;
    }

    public boolean hasRelation() {
        return "relational".equals(type) || (relationParameters != null && !relationParameters.isEmpty());
    }

    /**
     * The relation to load the concrete product from, or null when no ref is known.
     */
    public RelationProduct getRelationProduct() {
        if (relationParameters == null || relationParameters.get("ref") == null) {
            return null;
        }
        return new RelationProduct(relationParameters.get("ref"), relationParameters.get("path"));
    }

    /**
     * An unsaleable product is shown for information only and cannot be bought.
     */
    public boolean isInfoOnly() {
        return unsaleable != 0;
    }

    public boolean isTimetableBased() {
        return timetableBased != 0;
    }

    /**
     * Only products that are neither info-only nor sold through the timetable can be bought from
     * a list directly.
     */
    public boolean isPurchasable() {
        return !isInfoOnly() && !isTimetableBased();
    }

    public boolean isFavorable() {
        return favorable != 0;
    }

    /**
     * Products that may be bought anonymously allow the anonymous quickbuy.
     */
    public boolean isQuickbuyAllowed() {
        return anonymous != 0;
    }

    public boolean allowsPriceWithErrors() {
        return priceWithErrors;
    }

    public boolean requiresReservation() {
        return needsReservation != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Product.class);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
