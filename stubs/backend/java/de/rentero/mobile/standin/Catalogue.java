/*
 * Part of the stand-in for the shop's backend server (see StandInServer): the catalogue of the
 * data file standin/catalogue.json, with the lookups the shop, payment and ticket routes share.
 */
package de.rentero.mobile.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One copy per server, as the requests change it (the contingents of reservations).
 */
final class Catalogue {

    private static final Map<StandInServer, Catalogue> CATALOGUES = new WeakHashMap<>();

    final JsonObject data;

    private Catalogue(JsonObject data) {
        this.data = data;
    }

    static synchronized Catalogue of(StandInServer server) {
        Catalogue catalogue = CATALOGUES.get(server);
        if (catalogue == null) {
            try (InputStream in = Catalogue.class.getResourceAsStream("/standin/catalogue.json")) {
                catalogue = new Catalogue(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CATALOGUES.put(server, catalogue);
        }
        return catalogue;
    }

    /**
     * @return the product with this id, null for none
     */
    JsonObject product(int id) {
        return find(data.getAsJsonArray("products"), "product_id", String.valueOf(id));
    }

    /**
     * @return the tariff of the product: its validity ("single", "timetable", "day", "trips",
     * "shuttle"), its price and zones, or the prices by number of zones; null for none
     */
    JsonObject tariff(int productId) {
        JsonElement tariff = data.getAsJsonObject("tariffs").get(String.valueOf(productId));
        return tariff == null ? null : tariff.getAsJsonObject();
    }

    /**
     * @return the tariff zone of the stop or location, null for none
     */
    String zoneOf(String locationId) {
        JsonElement zone = data.getAsJsonObject("stopZones").get(locationId);
        return zone == null ? null : zone.getAsString();
    }

    /**
     * @return the relation from origin to destination, null for none
     */
    JsonObject relation(String origin, String destination) {
        for (JsonElement element : data.getAsJsonArray("relations")) {
            JsonObject relation = element.getAsJsonObject();
            if (Json.string(relation, "origin").equals(origin) && Json.string(relation, "destination").equals(destination)) {
                return relation;
            }
        }
        return null;
    }

    JsonObject voucher(String code) {
        return find(data.getAsJsonArray("vouchers"), "code", code);
    }

    JsonArray paymentMethods() {
        return data.getAsJsonArray("paymentMethods");
    }

    JsonObject paymentMethod(String id) {
        return find(paymentMethods(), "id", id);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (Json.string(element.getAsJsonObject(), key).equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * @return the amount as the app shows it, e.g. "3,60 €"
     */
    static String format(BigDecimal amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        return format.format(amount).replace('\u00a0', ' ');
    }
}
