/*
 * Robolectric tests that run the app's price, buy, ticket download and payment method requests
 * against a StandInServer started for each test. setUp points the BackendConfig singleton at that
 * server with a shared API key, fixes the device id and server time, and logs out. tearDown stops
 * the server and clears the URL and key. Tests that need an account call loginAnna first, whose
 * stored authorizations the later requests then carry. Carts are built from JSON strings through
 * the app's Gson, so item fields use the same names as real carts.
 */
package de.rendavia.mticket.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;


import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.model.buy.BuyInfoResponse;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentRequestData;
import de.rendavia.mticket.model.payment.PaymentResult;
import de.rendavia.mticket.model.sync.TicketMetaRequest;
import de.rendavia.mticket.request.buy.BuyRequest;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.request.payment.AddPaymentRequest;
import de.rendavia.mticket.request.payment.PaymentListRequest;
import de.rendavia.mticket.request.payment.RemovePaymentRequest;
import de.rendavia.mticket.request.payment.SetDefaultPaymentRequest;
import de.rendavia.mticket.request.price.PriceRequest;
import de.rendavia.mticket.request.ticket.RequestExecutor;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prices, orders and payment methods through the app's requests against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopRequestTest {

    /**
     * Given both to the server and to BackendConfig, so requests and answers agree on the key.
     */
    private static final String API_KEY = "test-api-key";

    /**
     * Stop references in the form cart item JSON expects, used as start and destination of priced
     * items.
     */
    private static final String HAUPTBAHNHOF = "{\"id\":\"de:03241:31\"}";
    private static final String MESSE = "{\"id\":\"de:03241:7\"}";

    private Context context;
    private DatabaseProvider database;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Gives the device a fixed ANDROID_ID so every run presents the same device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        database = TestDatabase.open();
        server = StandInServer.start(API_KEY);
        BackendConfig.getInstance().setUrl(server.getUrl());
        BackendConfig.getInstance().setApiKey(API_KEY);
        // Sets the stored server time to now; SignedJsonRequestTest shows that a time an hour
        // behind makes the server answer 400.
        ServerTime.setServerTime(context, System.currentTimeMillis());
        // Each test starts logged out and logs in explicitly when it needs an account.
        MobileShopSession.logout(context);
    }

    @After
    public void tearDown() {
        server.stop();
        // BackendConfig is a singleton, so a URL and key left set would point later tests at a
        // stopped server.
        BackendConfig.getInstance().setUrl(null);
        BackendConfig.getInstance().setApiKey(null);
    }

    private void loginAnna() throws Exception {
        LoginResponse response = LoginRequest.create(context, new LoginCredentials("anna", "geheim123")).execute();
        // Stores the returned authorizations in the session, so later requests in the same test
        // run as anna.
        MobileShopSession.loginWithAuthorization(context, "anna", response.getAuthorizations(), true);
    }

    private static CartPriceRequestBody cart(String... items) {
        CartPriceRequestBody body = new CartPriceRequestBody();
        for (String item : items) {
            // Parsing through the app's Gson instance reads the same field names as real carts,
            // such as product_id and start_location.
            body.getCart().addProduct(GsonHolder.getGson().fromJson(item, CartItemInfo.class));
        }
        return body;
    }

    @Test
    public void cartIsPricedFromTheCatalogueAndUnknownProductsAreRefused() throws Exception {
        // Item ab is two of product 102 between Hauptbahnhof and Messe, and item day is one of
        // product 121 without a validity begin.
        CartPriceResponse priced = new PriceRequest(context, cart(
                "{\"guid\":\"ab\",\"product_id\":\"102\",\"quantity\":\"2\",\"start_location\":" + HAUPTBAHNHOF
                        + ",\"destination_location\":" + MESSE + "}",
                "{\"guid\":\"day\",\"product_id\":\"121\",\"quantity\":\"1\"}"), 0).execute();

        assertEquals(new BigDecimal("8.60"), priced.getCart().findProduct("ab").getPrice());
        assertEquals("EUR", priced.getCart().findProduct("ab").getCurrency());
        // the day ticket still needs its day, so neither it nor the cart has a price
        assertNull(priced.getCart().findProduct("day").getPrice());
        // The first required field is validity_begin, the value the day ticket is missing.
        assertEquals("validity_begin", priced.getRequiredFields().get(0).getKey());
        // A single unpriced item leaves the whole cart without a total.
        assertNull(priced.getTotal());

        // Product 101 between the same stops comes back with an error on destination_location and
        // no price, while the request itself still succeeds.
        CartPriceResponse tooFar = new PriceRequest(context, cart("{\"guid\":\"a\",\"product_id\":101,\"start_location\":"
                + HAUPTBAHNHOF + ",\"destination_location\":" + MESSE + "}"), 0).execute();
        assertTrue(tooFar.hasErrors());
        assertEquals("destination_location", tooFar.getCart().getProductErrors().get(0).getField());
        assertNull(tooFar.getCart().findProduct("a").getPrice());

        // An unknown product id is not a cart error but an HTTP 404, which execute raises as
        // HttpStatusException.
        try {
            new PriceRequest(context, cart("{\"guid\":\"x\",\"product_id\":999}"), 0).execute();
            fail();
        } catch (HttpStatusException e) {
            assertEquals(404, e.getStatus().getStatusCode());
        }
    }

    @Test
    public void orderEndsUnpaidUnlessTheTestPaysItThenItsTicketIsIssued() throws Exception {
        loginAnna();
        CartPriceRequestBody cart = cart("{\"guid\":\"g\",\"product_id\":\"101\",\"quantity\":\"1\"}");
        // The answer carries the cart hash and the default payment method that the order is built
        // from.
        CartPriceResponse priced = new PriceRequest(context, cart, 1).execute();
        BuyRequestBody order = new BuyRequestBody();
        order.setCart(cart.getCart());
        // The cart hash from pricing ties the order to the cart that was priced.
        order.setCartHash(priced.getCartHash());
        // Pays with the default payment method, whose code goes into the order parameter id.
        order.putParameter("id", priced.getDefaultPayment().getCode());

        BuyInfoResponse unpaid = new BuyRequest(context, order).execute();
        assertTrue(unpaid.hasPaymentErrors());
        assertNull(unpaid.getPurchaseResult());
        assertEquals("unpaid", server.data().getAsJsonArray("orders").get(0).getAsJsonObject().get("status").getAsString());

        server.paid = true;
        BuyInfoResponse paid = new BuyRequest(context, order).execute();
        assertTrue(paid.getPurchaseResult().isSuccess());
        // The purchase result's tickets element is a JSON array of ids, and its first entry is
        // downloaded next.
        String purchaseId = paid.getPurchaseResult().getTickets().getAsJsonArray().get(0).getAsString();

        TicketMetaRequest download = new TicketMetaRequest();
        download.setTicketIds(Collections.singletonList(purchaseId));
        // Executing the meta request stores the ticket locally, which is where the repository
        // below reads its title from.
        RequestExecutor.create(context, download).execute();
        assertEquals("Einzelticket Erwachsene Zone A", new TicketRepository(context, database).getTicketMeta(purchaseId).getTitle());
    }

    @Test
    public void paymentMethodsAreAddedSetAsDefaultAndRemoved() throws Exception {
        loginAnna();
        assertEquals(3, new PaymentListRequest(context).execute().getPayments().size());

        // This number differs from the accepted one below only in its last digit; it is refused
        // with a field error on payment_method.number rather than an exception.
        PaymentResult refused = new AddPaymentRequest(context, new PaymentRequestData("creditcard",
                values("number", "4111111111111112", "expiry", "12/39"))).execute();
        assertEquals("payment_method.number", refused.getFieldErrors().get(0).getField());

        // The number is accepted with spaces, and a newly added card is not the default.
        Payment card = new AddPaymentRequest(context, new PaymentRequestData("creditcard",
                values("number", "4111 1111 1111 1111", "expiry", "12/39"))).execute().getPayment();
        assertFalse(card.isDefault());

        // Setting the default returns the full updated list, in which the card is now the default.
        assertTrue(find(new SetDefaultPaymentRequest(context, card).execute().getPayments(), card.getId()).isDefault());
        // Removing the default card leaves PM-A1 as the default.
        List<Payment> left = new RemovePaymentRequest(context, card).execute().getPayments();
        assertNull(find(left, card.getId()));
        assertTrue(find(left, "PM-A1").isDefault());
    }

    /**
     * Reads the arguments as name, value pairs, so values("expiry", "12/39") gives {expiry=12/39};
     * an odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static Map<String, String> values(String... namesAndValues) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Returns the first payment with the id, or null, so a test can assert that a method is gone.
     */
    private static Payment find(List<Payment> payments, String id) {
        for (Payment payment : payments) {
            if (id.equals(payment.getId())) {
                return payment;
            }
        }
        return null;
    }
}
