package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.model.form.FormField;
import de.rendavia.mticket.model.location.LocationItem;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One product in the cart. It holds the JSON object that the product form writes, so every field
 * value goes to the server as written and comes back into the form unchanged; the server adds the
 * item's id, price and hints to the same object.
 */
@JsonAdapter(CartItemInfo.Adapter.class)
public class CartItemInfo implements Parcelable {
    private final JsonObject values;

    public CartItemInfo() {
        this(new JsonObject());
    }

    CartItemInfo(JsonObject values) {
        this.values = values;
    }

    private JsonElement get(String key) {
        JsonElement element = values.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    private String getString(String key) {
        JsonElement element = get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private boolean getFlag(String key) {
        JsonElement element = get(key);
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    /**
     * The id the server gave the item in its cart; an item the server has not answered for yet is
     * known by its guid, which the server takes as the item's id.
     */
    public String getId() {
        String id = getString("id");
        return id != null ? id : getGuid();
    }

    public String getGuid() {
        return getString("guid");
    }

    public void setGuid(String guid) {
        values.addProperty("guid", guid);
    }

    public String getRequestId() {
        return getString("request_id");
    }

    public void setRequestId(String requestId) {
        values.addProperty("request_id", requestId);
    }

    public int getProductId() {
        JsonElement element = get("product_id");
        return element != null ? element.getAsInt() : 0;
    }

    public void setProductId(int productId) {
        values.addProperty("product_id", productId);
    }

    public int getArticleId() {
        return getProductId();
    }

    public BigDecimal getPrice() {
        JsonElement element = get("price");
        return element != null ? element.getAsBigDecimal() : null;
    }

    /**
     * ISO 4217 code of the price.
     */
    public String getCurrency() {
        return getString("currency");
    }

    public boolean isVoid() {
        return getFlag("void");
    }

    public boolean isDiscount() {
        return getFlag("discount");
    }

    public void setQuickbuyAllowed(boolean allowed) {
        values.addProperty("quickbuy_allowed", allowed);
    }

    public void setOrigin(String origin) {
        values.addProperty("origin", origin);
    }

    public void setQuantity(int quantity) {
        values.addProperty("quantity", quantity);
    }

    /**
     * Written as "yyyy-MM-dd'T'HH:mm:ssZ" in the calendar's time zone.
     */
    public void setValidityBegin(GregorianCalendar validityBegin) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(validityBegin.getTimeZone());
        values.addProperty("validity_begin", format.format(validityBegin.getTime()));
    }

    public void setStartLocation(LocationItem location) {
        values.add("start_location", new Gson().toJsonTree(location));
    }

    public void setViaLocations(List<LocationItem> locations) {
        values.add("via_locations", new Gson().toJsonTree(locations));
    }

    public void setDestinationLocation(LocationItem location) {
        values.add("destination_location", new Gson().toJsonTree(location));
    }

    public void setTariffZoneIdentifiers(List<String> identifiers) {
        values.add("tariff_zone_identifiers", new Gson().toJsonTree(identifiers));
    }

    /**
     * Ref and path of the relation the product was reached through; empty for other products.
     */
    public HashMap<String, String> getRelationParameters() {
        JsonElement element = get("relation_parameters");
        HashMap<String, String> parameters = new HashMap<>();
        if (element != null && element.isJsonObject()) {
            for (String key : element.getAsJsonObject().keySet()) {
                JsonElement value = element.getAsJsonObject().get(key);
                parameters.put(key, value.isJsonNull() ? null : value.getAsString());
            }
        }
        return parameters;
    }

    public void setRelationParameters(HashMap<String, String> parameters) {
        values.add("relation_parameters", new Gson().toJsonTree(parameters));
    }

    public boolean isRelationProduct() {
        return !getRelationParameters().isEmpty();
    }

    public boolean hasRequiredFields() {
        JsonElement element = get("required_fields");
        return element != null && element.isJsonArray() && element.getAsJsonArray().size() > 0;
    }

    /**
     * The fields the server still needs filled in before this item can be bought.
     */
    public List<FormField> getRequiredFields() {
        return new Gson().fromJson(get("required_fields"), new TypeToken<List<FormField>>() {
        }.getType());
    }

    public boolean hasFieldUpdates() {
        JsonElement element = get("field_updates");
        return element != null && element.isJsonObject() && element.getAsJsonObject().size() > 0;
    }

    /**
     * New values the server gives for fields of the form, by field key.
     */
    public JsonObject getFieldUpdates() {
        return hasFieldUpdates() ? get("field_updates").getAsJsonObject() : new JsonObject();
    }

    /**
     * The customer bought a similar product recently; the purchase needs a confirmation.
     */
    public boolean hasSimilarPurchase() {
        return get("similar_purchase") != null;
    }

    public JsonElement getSimilarPurchaseData() {
        return get("similar_purchase");
    }

    public String getSimilarPurchaseHash() {
        return getString("similar_purchase_hash");
    }

    public boolean isSimilarPurchaseConfirmed() {
        return getFlag("similar_purchase_confirmed");
    }

    public boolean hasCsrfToken() {
        return getString("csrf_token") != null;
    }

    public String getCsrfToken() {
        return getString("csrf_token");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(values.toString());
    }

    public static final Creator<CartItemInfo> CREATOR = new Creator<CartItemInfo>() {
        @Override
        public CartItemInfo createFromParcel(Parcel in) {
            return new CartItemInfo(JsonParser.parseString(in.readString()).getAsJsonObject());
        }

        @Override
        public CartItemInfo[] newArray(int size) {
            return new CartItemInfo[size];
        }
    };

    /**
     * Reads and writes the item as its JSON object.
     */
    static final class Adapter implements JsonSerializer<CartItemInfo>, JsonDeserializer<CartItemInfo> {
        @Override
        public JsonElement serialize(CartItemInfo src, Type typeOfSrc, JsonSerializationContext context) {
            return src.values.deepCopy();
        }

        @Override
        public CartItemInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return new CartItemInfo(json.getAsJsonObject().deepCopy());
        }
    }
}
