/*
 * Unit tests of the cart models on items built with a plain Gson. CartProductRequest keeps items
 * keyed by guid and removable by their id. Its voucher entries are merged from a server answer. A
 * CartPriceRequestBody is copied through a Parcel, which Robolectric supplies.
 */
package de.rendavia.mticket.model.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How the cart changes as products are edited and vouchers come back, and how it is copied. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * Parses a CartItemInfo with a default Gson, so the JSON keys must match the class's own field
     * names or annotations.
     */
    private static CartItemInfo item(String json) {
        return new Gson().fromJson(json, CartItemInfo.class);
    }

    @Test
    public void anEditedProductReplacesItsItemAndOthersStay() {
        CartProductRequest cart = new CartProductRequest();
        cart.addProduct(item("{\"guid\":\"a\",\"product_id\":1,\"id\":\"s1\"}"));
        cart.addProduct(item("{\"guid\":\"b\",\"product_id\":3,\"id\":\"s2\"}"));
        // The third add repeats guid "a": it replaces the first item, so the size stays 2 and "a"
        // now has product 2.
        cart.addProduct(item("{\"guid\":\"a\",\"product_id\":2}"));

        assertEquals(2, cart.getItems().size());
        assertEquals(2, cart.findProduct("a").getProductId());
        assertNull(cart.findProduct("c"));

        // removeItem matches the id "s2", removeProduct the guid "a"; after both the list is
        // empty.
        cart.removeItem("s2");
        assertEquals(1, cart.getItems().size());
        cart.removeProduct("a");
        assertTrue(cart.getItems().isEmpty());
    }

    @Test
    public void vouchersFromTheServerReplaceTheirCodeAndTheRestAreAdded() {
        CartProductRequest cart = new CartProductRequest();
        // Wrapped in an ArrayList because Arrays.asList is fixed-size and the cart adds and
        // removes entries.
        cart.setProductEntries(new ArrayList<>(Arrays.asList(new CartProductEntry("X"))));
        List<CartProductEntry> answer = new Gson().fromJson(
                "[{\"code\":\"X\",\"products\":[{\"product_id\":5}]},{\"code\":\"Y\"}]",
                new com.google.gson.reflect.TypeToken<List<CartProductEntry>>() {
                }.getType());

        // The answer's X replaces the local X, now carrying product 5; Y has no local match and is
        // appended, giving 2 entries.
        cart.updateProductEntries(answer);

        assertEquals(2, cart.getProductEntries().size());
        assertEquals(5, cart.getProductEntries().get(0).getProducts().get(0).getProductId());
        // With X gone, Y moves to index 0; once Y is removed too, hasOtherItems is false.
        cart.removeVoucher("X");
        assertEquals("Y", cart.getProductEntries().get(0).getCode());
        assertTrue(cart.hasVoucher());
        cart.removeVoucher("Y");
        assertFalse(cart.hasOtherItems());
    }

    @Test
    public void aParcelledCopyKeepsTheFormValuesAndStaysApart() {
        // Form values arrive as strings: product_id "7" must come out as 7, while zones and the
        // fields map keep their text.
        String form = "{\"product_id\":\"7\",\"zones\":\"1,2\",\"fields\":{\"personalization_switch\":\"true\"}}";
        CartItemInfo formItem = new Gson().fromJson(JsonParser.parseString(form), CartItemInfo.class);
        formItem.setGuid("g");
        CartPriceRequestBody body = new CartPriceRequestBody();
        body.getCart().addProduct(formItem);

        Parcel parcel = Parcel.obtain();
        body.writeToParcel(parcel, 0);
        // The parcel is rewound to 0 after writing, so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        CartPriceRequestBody copy = CartPriceRequestBody.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        CartItemInfo copied = copy.getCart().findProduct("g");
        assertEquals(7, copied.getProductId());
        JsonObject values = new Gson().toJsonTree(copied).getAsJsonObject();
        assertEquals("1,2", values.get("zones").getAsString());
        assertEquals("true", values.getAsJsonObject("fields").get("personalization_switch").getAsString());

        // Adding to the copy leaves the original at 1 item, so the parcelled copy has a cart of
        // its own.
        copy.getCart().addProduct(item("{\"guid\":\"h\"}"));
        assertEquals(1, body.getCart().getItems().size());
    }
}
