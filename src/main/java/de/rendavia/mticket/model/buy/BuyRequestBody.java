/*
 * Keeps the buy request body as one mutable Gson JsonObject. Each setter writes a member into it,
 * each getter reads back from it, and that object is what Gson serializes and what the Parcel
 * carries. Nested members such as parameters, payment_fields, payment_data and consents are
 * created on first use by getObject, so reading payment fields or the done URI can add empty
 * objects that then appear in the sent body.
 */
package de.rendavia.mticket.model.buy;

import android.net.Uri;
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
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.cart.CartProductRequest;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Body of the buy request. It holds the JSON object of the summary form's values, so every value
 * reaches the server as the form wrote it, and adds the cart, its hash and identifier, the price,
 * the chosen payment ("parameters": {"id": code}) with its data and fields, and the consents.
 */
@JsonAdapter(BuyRequestBody.Adapter.class)
public class BuyRequestBody implements Parcelable {
    private final JsonObject values;

    public BuyRequestBody() {
        this(new JsonObject());
    }

    BuyRequestBody(JsonObject values) {
        this.values = values;
    }

    /**
     * Returns the nested object under key, first storing a new empty one when the member is
     * missing or not an object, e.g. a string "parameters" becomes {}; the result is live, so
     * changing it changes the body.
     */
    private JsonObject getObject(String key) {
        JsonElement element = values.get(key);
        if (element == null || !element.isJsonObject()) {
            element = new JsonObject();
            values.add(key, element);
        }
        return element.getAsJsonObject();
    }

    private static HashMap<String, String> toMap(JsonObject object) {
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // JSON null becomes a null map value; a nested object, or an array without exactly one
            // element, makes getAsString throw.
            map.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
        }
        return map;
    }

    public void setCart(CartProductRequest cart) {
        values.add("cart", new Gson().toJsonTree(cart));
    }

    public void setProductList(CartProductRequest cart) {
        setCart(cart);
    }

    /**
     * The items of the cart to buy.
     */
    public List<CartItemInfo> getProducts() {
        JsonElement cart = values.get("cart");
        if (cart == null || !cart.isJsonObject()) {
            return new ArrayList<>();
        }
        // Turns the stored cart tree back into a CartProductRequest, so the items are new objects,
        // not the ones passed to setCart.
        return new Gson().fromJson(cart, CartProductRequest.class).getItems();
    }

    public void setCartHash(String cartHash) {
        values.addProperty("cart_hash", cartHash);
    }

    public void setCartIdentifier(String cartIdentifier) {
        values.addProperty("cart_identifier", cartIdentifier);
    }

    public void setSummary(CartProductRequest.Form summary) {
        values.add("summary", new Gson().toJsonTree(summary));
    }

    public void setPrice(BigDecimal price) {
        // The BigDecimal is stored as a number without conversion, so getTotal reads back the same
        // digits; a null price stores JSON null.
        values.addProperty("price", price);
    }

    /**
     * The price of the cart to buy, or null when none was set.
     */
    public BigDecimal getTotal() {
        JsonElement price = values.get("price");
        return price != null && !price.isJsonNull() ? price.getAsBigDecimal() : null;
    }

    public void putParameter(String key, String value) {
        // E.g. putParameter("id", code) yields "parameters": {"id": code}; a repeated key
        // overwrites the earlier value.
        getObject("parameters").addProperty(key, value);
    }

    public void setPaymentData(HashMap<String, String> paymentData) {
        values.add("payment_data", new Gson().toJsonTree(paymentData));
    }

    public Map<String, String> getPaymentFields() {
        return toMap(getObject("payment_fields"));
    }

    public void addPaymentFields(Map<String, String> fields) {
        // Merges into the existing payment_fields: same keys are replaced, others are kept.
        JsonObject paymentFields = getObject("payment_fields");
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            paymentFields.addProperty(entry.getKey(), entry.getValue());
        }
    }

    public void putConsent(String key, String value) {
        getObject("consents").addProperty(key, value);
    }

    /**
     * The done URL the payment page returns to, from the payment fields or the payment data.
     */
    public Uri getDoneUri() {
        // payment_fields wins: with payment_fields {} and payment_data {"done_url": X}, X is used;
        // with neither, null is returned.
        String doneUrl = getPaymentFields().get("done_url");
        if (doneUrl == null) {
            doneUrl = toMap(getObject("payment_data")).get("done_url");
        }
        return doneUrl != null ? Uri.parse(doneUrl) : null;
    }

    public boolean hasProductValues() {
        JsonElement productValues = values.get("product_values");
        // An empty object counts as no product values, so getProductValues then returns null.
        return productValues != null && productValues.isJsonObject() && productValues.getAsJsonObject().size() > 0;
    }

    /**
     * The values of the summary form's product fields.
     */
    public JsonObject getProductValues() {
        return hasProductValues() ? values.getAsJsonObject("product_values") : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole body travels as its JSON text, and createFromParcel parses it back into a new
        // object.
        dest.writeString(values.toString());
    }

    public static final Creator<BuyRequestBody> CREATOR = new Creator<BuyRequestBody>() {
        @Override
        public BuyRequestBody createFromParcel(Parcel in) {
            return new BuyRequestBody(JsonParser.parseString(in.readString()).getAsJsonObject());
        }

        @Override
        public BuyRequestBody[] newArray(int size) {
            return new BuyRequestBody[size];
        }
    };

    /**
     * Reads and writes the body as its JSON object.
     */
    static final class Adapter implements JsonSerializer<BuyRequestBody>, JsonDeserializer<BuyRequestBody> {
        @Override
        public JsonElement serialize(BuyRequestBody src, Type typeOfSrc, JsonSerializationContext context) {
            // Emits the bare object as the JSON, a deep copy so later changes to the body do not
            // alter the emitted tree.
            return src.values.deepCopy();
        }

        @Override
        public BuyRequestBody deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Copies the incoming tree so the new body shares no nodes with it; a JSON value that
            // is not an object makes getAsJsonObject throw.
            return new BuyRequestBody(json.getAsJsonObject().deepCopy());
        }
    }
}
