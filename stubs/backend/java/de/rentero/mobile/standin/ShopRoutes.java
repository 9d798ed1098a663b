/*
 * Stand-in for the backend's shop routes (see StandInServer): prices of the cart computed from
 * the catalogue standin/catalogue.json, reservations and relation products from its relations,
 * orders (paid only where a test has set StandInServer.paid) with the tickets they issue, and
 * receipts with their PDF document.
 */
package de.rentero.mobile.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rentero.mobile.standin.Json.Refused;
import de.rentero.mobile.standin.StandInServer.Access;
import de.rentero.mobile.standin.StandInServer.Call;
import de.rentero.mobile.standin.StandInServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The cart the app sends holds items as its product forms wrote them: product_id, quantity,
 * validity_begin, start_location and destination_location ({id, ...}), tariff_zone_identifiers.
 * An item's price is the tariff's price (or the price for its number of zones) times its
 * quantity; its zones are those of its stops and zone identifiers.
 */
final class ShopRoutes {

    /**
     * The price modes of the app: the form has invalid fields (no price), the checkout.
     */
    private static final int MODE_FIELDS_INVALID = -1;
    private static final int MODE_CHECKOUT = 1;
    private static final int MAX_QUANTITY = 10;
    private static final int PRESALE_DAYS = 30;

    private final StandInServer server;
    private final Catalogue catalogue;

    private ShopRoutes(StandInServer server) {
        this.server = server;
        this.catalogue = Catalogue.of(server);
    }

    static void register(StandInServer server) {
        ShopRoutes routes = new ShopRoutes(server);
        server.route("cart/price", Access.ANONYMOUS, Json.refusable(call -> Reply.ok(routes.price(call, call.body))));
        server.route("cart/reservation", Access.ANONYMOUS, Json.refusable(routes::reserve));
        server.route("products/relation", Access.ANONYMOUS, Json.refusable(routes::relationProduct));
        server.route("products/relation/level", Access.ANONYMOUS, Json.refusable(routes::relationLevel));
        server.route("order/buy", Access.ANONYMOUS, Json.refusable(routes::buy));
        server.route("order/receipt", Access.ANONYMOUS, Json.refusable(routes::receipt));
        server.fileRoute("order/receipt/document", Json.refusable(routes::receiptDocument));
    }

    /**
     * @return the priced cart: each item with id and currency, and its price or the fields it
     * still needs; the errors of bad field values; the summary form; the caller's payment methods
     * @throws Refused 404 for a product the catalogue doesn't hold
     */
    private JsonObject price(Call call, JsonObject body) {
        int mode = body.has("mode") ? body.get("mode").getAsInt() : 0;
        JsonObject cart = Json.object(body, "cart");
        JsonArray items = new JsonArray();
        JsonArray errors = new JsonArray();
        JsonArray required = new JsonArray();
        JsonArray summary = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        boolean complete = true;
        boolean anonymous = true;
        int index = 0;
        for (JsonElement element : cart.has("items") ? cart.getAsJsonArray("items") : new JsonArray()) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            item.remove("price");
            item.remove("currency");
            item.remove("required_fields");
            index++;
            String id = item.has("id") ? Json.string(item, "id") : item.has("guid") ? Json.string(item, "guid") : "item-" + index;
            item.addProperty("id", id);
            int productId = productId(item);
            JsonObject product = catalogue.product(productId);
            JsonObject tariff = catalogue.tariff(productId);
            if (product == null || tariff == null) {
                throw new Refused(404, "Das Produkt " + Json.string(item, "product_id") + " gibt es nicht.");
            }
            anonymous &= product.get("anonymous").getAsInt() == 1;
            int errorCount = errors.size();
            JsonArray missing = missingFields(product, item);
            BigDecimal unit = unitPrice(item, tariff, errors);
            int quantity = quantity(item, errors);
            checkDay(item, tariff, errors);
            if (missing.size() > 0) {
                item.add("required_fields", missing);
                required.addAll(missing);
            }
            if (mode != MODE_FIELDS_INVALID && missing.size() == 0 && errors.size() == errorCount && unit != null) {
                BigDecimal price = unit.multiply(new BigDecimal(quantity));
                item.addProperty("price", price);
                total = total.add(price);
                summary.add(summaryField(id, productId, (quantity > 1 ? quantity + " × " : "") + Json.string(product, "ticket_name"),
                        Catalogue.format(price), "product"));
            } else {
                complete = false;
            }
            // a priced item names its currency, also while it has errors or fields to fill
            item.addProperty("currency", "EUR");
            items.add(item);
        }
        JsonArray entries = new JsonArray();
        JsonArray voucherErrors = new JsonArray();
        for (JsonElement element : cart.has("product_entries") ? cart.getAsJsonArray("product_entries") : new JsonArray()) {
            String code = Json.string(element.getAsJsonObject(), "code");
            JsonObject voucher = catalogue.voucher(code);
            JsonObject entry = new JsonObject();
            entry.addProperty("code", code);
            if (voucher != null) {
                JsonObject voucherProduct = new JsonObject();
                voucherProduct.add("product_id", voucher.get("product_id"));
                entry.add("products", new JsonArray());
                entry.getAsJsonArray("products").add(voucherProduct);
            } else {
                voucherErrors.add(Json.error("voucher", "Der Gutschein " + code + " ist nicht gültig."));
            }
            entries.add(entry);
        }
        String hash = sha256(Json.object(body, "cart").toString());
        JsonObject response = new JsonObject();
        response.addProperty("cart_hash", hash);
        response.addProperty("cart_identifier", "C-" + hash.substring(0, 12));
        JsonObject status = new JsonObject();
        status.addProperty("empty", items.size() == 0 && entries.size() == 0);
        status.addProperty("locked", false);
        response.add("cart_status", status);
        JsonObject pricedCart = new JsonObject();
        pricedCart.add("items", items);
        pricedCart.add("product_entries", entries);
        pricedCart.addProperty("item_count", items.size() + entries.size());
        if (cart.has("product_values")) {
            pricedCart.add("product_values", cart.get("product_values"));
        }
        pricedCart.addProperty("anonymous_purchasable", anonymous);
        pricedCart.addProperty("currency", "EUR");
        pricedCart.add("summary", form(new JsonArray(), voucherErrors));
        if (complete && items.size() > 0) {
            pricedCart.addProperty("price", total);
            summary.add(summaryField("total", 0, "Gesamt", Catalogue.format(total), "display"));
            // Hidden: the summary screen puts the chosen payment (its JSON) into it.
            summary.add(JsonParser.parseString("{id:'payment_method.payment_choice',name:'payment_choice',type:'fixed',"
                    + "definition:{group:'payment_method',name:'payment_choice'}}"));
            JsonArray blocks = new JsonArray();
            JsonObject block = new JsonObject();
            block.addProperty("headline", "Ihre Tickets");
            block.add("fields", summary);
            blocks.add(block);
            pricedCart.add("form", form(blocks, new JsonArray()));
        }
        pricedCart.add("product_errors", errors);
        response.add("cart", pricedCart);
        response.add("payment_methods", PaymentRoutes.methods(server, call.user));
        response.addProperty("needs_customer_data", false);
        response.add("required_fields", required);
        response.addProperty("account_fields", false);
        if (complete && items.size() > 0) {
            JsonObject amount = new JsonObject();
            amount.addProperty("amount", total);
            amount.addProperty("currency", "EUR");
            response.add("price", amount);
            response.add("total", amount);
        }
        response.add("errors", errors);
        return response;
    }

    private static int productId(JsonObject item) {
        try {
            return Integer.parseInt(Json.string(item, "product_id"));
        } catch (NumberFormatException e) {
            throw new Refused(404, "Das Produkt " + Json.string(item, "product_id") + " gibt es nicht.");
        }
    }

    /**
     * @return the required fields of the product's form that the item leaves empty
     */
    private static JsonArray missingFields(JsonObject product, JsonObject item) {
        JsonArray missing = new JsonArray();
        for (JsonElement block : product.getAsJsonArray("blocks")) {
            for (JsonElement element : block.getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject field = element.getAsJsonObject();
                JsonElement value = item.get(Json.string(field, "key"));
                if (Json.object(field, "content").has("required") && Json.object(field, "content").get("required").getAsBoolean()
                        && !"fixed".equals(Json.string(field, "type"))
                        && (value == null || value.isJsonNull() || value.isJsonPrimitive() && value.getAsString().trim().isEmpty())) {
                    missing.add(field.deepCopy());
                }
            }
        }
        return missing;
    }

    /**
     * @return the price of one ticket for the item's zones; null, with an error where the zones
     * don't fit, or where the zones are not known yet
     */
    private BigDecimal unitPrice(JsonObject item, JsonObject tariff, JsonArray errors) {
        Set<String> zones = new TreeSet<>();
        String field = "tariff_zone_identifiers";
        for (String location : new String[]{"start_location", "destination_location"}) {
            String zone = catalogue.zoneOf(Json.string(Json.object(item, location), "id"));
            if (zone != null) {
                zones.add(zone);
                field = location;
            }
        }
        if (item.has("tariff_zone_identifiers") && item.get("tariff_zone_identifiers").isJsonArray()) {
            for (JsonElement zone : item.getAsJsonArray("tariff_zone_identifiers")) {
                zones.add(zone.getAsString());
            }
        }
        if (tariff.has("zonePrices")) {
            if (zones.isEmpty()) {
                // without stops the form still asks for them; stops without a zone are an error
                if (item.has("start_location") || item.has("destination_location")) {
                    errors.add(Json.error("destination_location", "Für diese Haltestellen kennt der Tarif keine Zone."));
                }
                return null;
            }
            JsonElement price = tariff.getAsJsonObject("zonePrices").get(String.valueOf(zones.size()));
            if (price == null) {
                errors.add(Json.error(field, "Für " + zones.size() + " Zonen gibt es dieses Ticket nicht."));
                return null;
            }
            return price.getAsBigDecimal();
        }
        Set<String> valid = new TreeSet<>();
        for (JsonElement zone : tariff.getAsJsonArray("zones")) {
            valid.add(zone.getAsString());
        }
        if (!valid.containsAll(zones)) {
            errors.add(Json.error(field, "Die Fahrt führt durch Zone " + String.join("", zones)
                    + ", das Ticket gilt nur in Zone " + String.join("", valid) + "."));
            return null;
        }
        return tariff.get("price").getAsBigDecimal();
    }

    private static int quantity(JsonObject item, JsonArray errors) {
        String value = Json.string(item, "quantity");
        try {
            int quantity = value.isEmpty() ? 1 : Integer.parseInt(value.trim());
            if (quantity >= 1 && quantity <= MAX_QUANTITY) {
                return quantity;
            }
        } catch (NumberFormatException ignored) {
            // an error as for a number out of range
        }
        errors.add(Json.error("quantity", "Bitte wählen Sie 1 bis " + MAX_QUANTITY + " Tickets."));
        return 1;
    }

    /**
     * A ticket for a day is sold from today to {@link #PRESALE_DAYS} ahead.
     */
    private static void checkDay(JsonObject item, JsonObject tariff, JsonArray errors) {
        String validity = Json.string(tariff, "validity");
        String value = Json.string(item, "validity_begin");
        if (!("day".equals(validity) || "shuttle".equals(validity)) || value.isEmpty()) {
            return;
        }
        Calendar day = parseDay(value);
        Calendar today = dayOf("", System.currentTimeMillis());
        Calendar last = (Calendar) today.clone();
        last.add(Calendar.DAY_OF_YEAR, PRESALE_DAYS);
        if (day == null) {
            errors.add(Json.error("validity_begin", "Das Datum ist ungültig."));
        } else if (day.before(today) || day.after(last)) {
            errors.add(Json.error("validity_begin", "Bitte wählen Sie einen Tag von heute bis in " + PRESALE_DAYS + " Tagen."));
        }
    }

    /**
     * @return the start of the day of the value (as the forms write dates), in the zone of the
     * tariffs; the day of the fallback time where the value is none
     */
    static Calendar dayOf(String value, long fallback) {
        Calendar day = parseDay(value);
        if (day == null) {
            day = Calendar.getInstance(TicketRoutes.ZONE);
            day.setTimeInMillis(fallback);
        }
        return dayOf(day);
    }

    private static Calendar parseDay(String value) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TicketRoutes.ZONE);
            format.setLenient(false);
            try {
                Date date = format.parse(value);
                Calendar day = Calendar.getInstance(TicketRoutes.ZONE);
                day.setTime(date);
                return dayOf(day);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    private static Calendar dayOf(Calendar time) {
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    private static JsonObject summaryField(String id, int productId, String label, String value, String type) {
        JsonObject field = new JsonObject();
        field.addProperty("id", id);
        field.addProperty("name", id);
        field.addProperty("key", id);
        field.addProperty("type", type);
        field.addProperty("formType", "display");
        field.addProperty("label", label);
        field.addProperty("value", value);
        if (productId != 0) {
            JsonObject parameters = new JsonObject();
            parameters.addProperty("product_id", productId);
            field.add("parameters", parameters);
        }
        return field;
    }

    private static JsonObject form(JsonArray blocks, JsonArray errors) {
        JsonObject form = new JsonObject();
        form.add("blocks", blocks);
        form.add("errors", errors);
        return form;
    }

    /**
     * Reserves places of the contingent of the item's relation (by its relation parameters, or
     * its stops); the item comes back with the reservation in its relation parameters.
     */
    private Reply reserve(Call call) {
        JsonObject item = Json.object(call.body, "cart_item").deepCopy();
        JsonObject parameters = Json.object(item, "relation_parameters");
        String origin = parameters.has("ref") ? Json.string(parameters, "ref") : Json.string(Json.object(item, "start_location"), "id");
        String destination = parameters.has("path") ? Json.string(parameters, "path")
                : Json.string(Json.object(item, "destination_location"), "id");
        JsonObject relation = catalogue.relation(origin, destination);
        if (relation == null || relation.get("product_id").getAsInt() != productId(item) || !relation.has("contingent")) {
            throw new Refused(404, "Für diese Fahrt gibt es keine Plätze zu reservieren.");
        }
        int places = quantity(item, new JsonArray());
        int left = relation.get("contingent").getAsInt();
        if (left < places) {
            throw new Refused(400, "Für diese Fahrt sind keine Plätze mehr frei.");
        }
        relation.addProperty("contingent", left - places);
        JsonObject reserved = new JsonObject();
        reserved.addProperty("ref", origin);
        reserved.addProperty("path", destination);
        reserved.addProperty("reservation", "R-" + next("nextReservationNumber", 1));
        item.add("relation_parameters", reserved);
        return Reply.ok("cart_item", item);
    }

    /**
     * The product of the relation from origin to destination.
     */
    private Reply relationProduct(Call call) {
        return Reply.ok("product", productOf(Json.string(call.body, "origin"), Json.string(call.body, "destination")));
    }

    /**
     * One level of a relation: ref is its origin, path its destination; without a path the
     * destination comes from the customer field "destination" of the form this level gives.
     */
    private Reply relationLevel(Call call) {
        String origin = Json.string(call.body, "ref");
        String destination = Json.string(call.body, "path");
        if (destination.isEmpty()) {
            destination = locationId(Json.string(Json.object(call.body, "customer_fields"), "destination"));
        }
        if (destination.isEmpty()) {
            JsonObject field = summaryField("destination", 0, "Ziel", "", "product_property");
            field.addProperty("formType", "location");
            field.addProperty("orientation", "to");
            JsonObject content = new JsonObject();
            content.addProperty("required", true);
            field.add("content", content);
            JsonObject properties = new JsonObject();
            properties.addProperty("geo_url", "location/nearby");
            properties.addProperty("autocomplete_url", "location/search");
            field.add("properties", properties);
            JsonObject definition = new JsonObject();
            definition.addProperty("group", "customer");
            definition.addProperty("name", "destination");
            field.add("definition", definition);
            JsonObject block = new JsonObject();
            block.addProperty("headline", "Wohin möchten Sie fahren?");
            block.add("fields", new JsonArray());
            block.getAsJsonArray("fields").add(field);
            JsonArray blocks = new JsonArray();
            blocks.add(block);
            return Reply.ok("id", 0, "blocks", blocks);
        }
        JsonObject product = productOf(origin, destination);
        return Reply.ok("id", product.get("product_id"), "product", product);
    }

    /**
     * @return the id of a location field's value, the location JSON or the id itself
     */
    private static String locationId(String value) {
        try {
            JsonElement location = JsonParser.parseString(value);
            if (location.isJsonObject()) {
                return Json.string(location.getAsJsonObject(), "id");
            }
        } catch (RuntimeException ignored) {
            // not JSON: the id itself
        }
        return value;
    }

    private JsonObject productOf(String origin, String destination) {
        JsonObject relation = catalogue.relation(origin, destination);
        if (relation == null) {
            throw new Refused(404, "Für diese Verbindung gibt es kein Ticket.");
        }
        JsonObject product = catalogue.product(relation.get("product_id").getAsInt()).deepCopy();
        JsonObject parameters = new JsonObject();
        parameters.addProperty("ref", origin);
        parameters.addProperty("path", destination);
        product.add("process_change_relation", parameters);
        return product;
    }

    /**
     * Orders the cart: priced again, paid with the chosen payment ({"parameters":{"id": code}},
     * its values in payment_fields or payment_data). The payment stand-in refuses every charge
     * while {@link StandInServer#paid} is false, and the order stays unpaid; a paid order issues
     * one ticket per item.
     */
    private Reply buy(Call call) {
        JsonObject cart = new JsonObject();
        cart.add("cart", Json.object(call.body, "cart"));
        cart.addProperty("mode", MODE_CHECKOUT);
        JsonObject priced = price(call, cart);
        JsonArray items = priced.getAsJsonObject("cart").getAsJsonArray("items");
        if (items.size() == 0) {
            throw new Refused(400, "Der Warenkorb ist leer.");
        }
        if (priced.getAsJsonArray("required_fields").size() > 0) {
            return Reply.ok("product_fields", priced.getAsJsonArray("required_fields"));
        }
        if (priced.getAsJsonArray("errors").size() > 0) {
            return Reply.ok("product_errors", priced.getAsJsonArray("errors"));
        }
        JsonObject values = Json.object(call.body, "payment_data").deepCopy();
        for (String name : Json.object(call.body, "payment_fields").keySet()) {
            values.add(name, Json.object(call.body, "payment_fields").get(name));
        }
        // A quick buy names the payment's code, the summary form sends the chosen payment.
        String code = Json.string(Json.object(call.body, "parameters"), "id");
        if (code.isEmpty()) {
            code = Json.string(Json.object(Json.object(call.body, "payment_method"), "payment_choice"), "code");
        }
        JsonObject missing = PaymentRoutes.check(server, call.user, code, values);
        if (missing != null) {
            return Reply.ok(missing);
        }
        JsonObject order = new JsonObject();
        order.addProperty("orderId", "O-" + next("nextOrderNumber", 1));
        order.addProperty("owner", call.user != null ? Json.string(call.user, "username") : call.deviceIdentifier);
        order.add("items", items);
        order.add("total", priced.getAsJsonObject("price").get("amount"));
        order.addProperty("payment", code);
        Json.array(server.data(), "orders").add(order);
        if (!server.paid) {
            order.addProperty("status", "unpaid");
            JsonArray errors = new JsonArray();
            errors.add(Json.error("payment", "Die Zahlung wurde nicht ausgeführt. Ihr Auftrag ist nicht bezahlt."));
            return Reply.ok("payment_errors", errors);
        }
        order.addProperty("status", "paid");
        JsonArray purchases = call.user != null ? Json.array(call.user, "purchases") : Json.array(server.data(), "anonymousPurchases");
        JsonArray ids = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            JsonObject product = catalogue.product(productId(item));
            JsonObject purchase = new JsonObject();
            purchase.addProperty("purchaseId", "P-" + next("nextPurchaseNumber", 5001));
            purchase.addProperty("productId", productId(item));
            purchase.addProperty("title", Json.string(product, "ticket_name"));
            purchase.addProperty("price", item.get("price").getAsBigDecimal().toPlainString());
            purchase.addProperty("currency", "EUR");
            purchase.addProperty("masterType", Json.string(product, "master_type"));
            purchase.addProperty("purchaseDatetime", System.currentTimeMillis());
            purchase.add("parameters", item);
            if (call.user == null) {
                purchase.addProperty("ownerDevice", call.deviceIdentifier);
            }
            purchases.add(purchase);
            ids.add(Json.string(purchase, "purchaseId"));
        }
        order.add("purchases", ids);
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.add("tickets", ids);
        return Reply.ok("purchase_result", result, "credit_tickets", TicketRoutes.creditTickets(TicketRoutes.purchases(server, call)));
    }

    /**
     * @return the next number of the counter in the data, starting at first
     */
    private int next(String counter, int first) {
        int number = server.data().has(counter) ? server.data().get(counter).getAsInt() : first;
        server.data().addProperty(counter, number + 1);
        return number;
    }

    /**
     * The receipt of purchases, each named by purchase id and the customer code of its buyer:
     * sent to the e-mail address where one is given, else as the URL of its PDF document.
     */
    private Reply receipt(Call call) {
        List<JsonObject> purchases = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        for (JsonElement element : call.body.has("tickets") ? call.body.getAsJsonArray("tickets") : new JsonArray()) {
            String purchaseId = Json.string(element.getAsJsonObject(), "purchase_id");
            String customerCode = Json.string(element.getAsJsonObject(), "customer_code");
            purchases.add(purchase(purchaseId, customerCode));
            query.append(query.length() == 0 ? "?" : "&").append("purchase=").append(encode(purchaseId))
                    .append("&code=").append(encode(customerCode));
        }
        if (purchases.isEmpty()) {
            throw new Refused(400, "Bitte nennen Sie den Kauf, zu dem Sie einen Beleg möchten.");
        }
        String email = Json.string(call.body, "email").trim();
        JsonObject message = new JsonObject();
        if (call.body.has("email")) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Refused(400, "Bitte geben Sie eine gültige E-Mail-Adresse an.");
            }
            Json.array(server.data(), "sentReceipts").add(email + " " + query);
            message.addProperty("message", "Der Beleg wurde an " + email + " gesendet.");
        } else {
            message.addProperty("message", "Ihr Beleg wird heruntergeladen.");
            message.addProperty("url", server.getUrl() + "order/receipt/document" + query);
        }
        JsonArray receipt = new JsonArray();
        receipt.add(message);
        return Reply.ok("receipt", receipt);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The receipt as a one-page PDF: GET with purchase and code.
     */
    private Reply receiptDocument(Call call) {
        JsonObject purchase = purchase(Json.string(call.body, "purchase"), Json.string(call.body, "code"));
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
        format.setTimeZone(TicketRoutes.ZONE);
        BigDecimal price = new BigDecimal(Json.string(purchase, "price"));
        return Reply.file(pdf("Beleg", "Kauf " + Json.string(purchase, "purchaseId") + " vom "
                        + format.format(new Date(purchase.has("purchaseDatetime") ? purchase.get("purchaseDatetime").getAsLong()
                        : System.currentTimeMillis())),
                Json.string(purchase, "title"), "Preis " + Catalogue.format(price) + ", darin 7 % MwSt. "
                        + Catalogue.format(price.multiply(new BigDecimal("7")).divide(new BigDecimal("107"), 2, BigDecimal.ROUND_HALF_UP)),
                "Kundennummer " + Json.string(call.body, "code"), "GVH Stand-in"), "application/pdf");
    }

    /**
     * @return the purchase with this id whose buyer has this customer code
     * @throws Refused 404 for none
     */
    private JsonObject purchase(String purchaseId, String customerCode) {
        for (JsonElement user : server.data().getAsJsonArray("users")) {
            if (TicketRoutes.customerCode(user.getAsJsonObject(), null).equals(customerCode)) {
                for (JsonElement purchase : Json.array(user.getAsJsonObject(), "purchases")) {
                    if (Json.string(purchase.getAsJsonObject(), "purchaseId").equals(purchaseId)) {
                        return purchase.getAsJsonObject();
                    }
                }
            }
        }
        for (JsonElement purchase : Json.array(server.data(), "anonymousPurchases")) {
            String device = Json.string(purchase.getAsJsonObject(), "ownerDevice");
            if (TicketRoutes.customerCode(null, device).equals(customerCode)
                    && Json.string(purchase.getAsJsonObject(), "purchaseId").equals(purchaseId)) {
                return purchase.getAsJsonObject();
            }
        }
        throw new Refused(404, "Zu diesem Kauf gibt es keinen Beleg.");
    }

    /**
     * @return a PDF of one A4 page with the lines, in Helvetica (WinAnsi, as windows-1252)
     */
    private static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 56 780 Td 22 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        byte[] content = text.toString().getBytes(Charset.forName("windows-1252"));
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                null,
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        write(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.size()));
            if (objects[i] != null) {
                write(pdf, (i + 1) + " 0 obj " + objects[i] + " endobj\n");
            } else {
                write(pdf, (i + 1) + " 0 obj << /Length " + content.length + " >> stream\n");
                pdf.write(content, 0, content.length);
                write(pdf, "\nendstream endobj\n");
            }
        }
        int start = pdf.size();
        write(pdf, xref + "trailer << /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return pdf.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    private static String sha256(String text) {
        try {
            return TicketRoutes.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
