/*
 * Stand-in for the backend's payment routes (see StandInServer): each user's stored payment
 * methods (users[].payments), listed, added from the catalogue's payment methods with their
 * values checked, removed and set as default. No payment provider stands behind them; an order
 * is not charged (see ShopRoutes).
 */
package de.rentero.mobile.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rentero.mobile.standin.Json.Refused;
import de.rentero.mobile.standin.StandInServer.Access;
import de.rentero.mobile.standin.StandInServer.Call;
import de.rentero.mobile.standin.StandInServer.Reply;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A stored payment: {id, code, name, details, logo, is_default}; its code is that of the catalogue's
 * method ("sepa", "creditcard"), whose form fields ({"group":"payment_method"}) it was added
 * with.
 */
final class PaymentRoutes {

    private final StandInServer server;

    private PaymentRoutes(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        PaymentRoutes routes = new PaymentRoutes(server);
        server.route("payment/list", Access.USER, call -> Reply.ok("payments", methods(server, call.user)));
        server.route("payment/add", Access.USER, Json.refusable(routes::add));
        server.route("payment/redirect", Access.USER, Json.refusable(routes::redirect));
        server.route("payment/remove", Access.USER, Json.refusable(routes::remove));
        server.route("payment/default", Access.USER, Json.refusable(routes::setDefault));
    }

    /**
     * @return the user's stored methods and the methods that can be added; without a user those
     * that can be paid with without a login
     */
    static JsonArray methods(StandInServer server, JsonObject user) {
        JsonArray methods = new JsonArray();
        if (user != null) {
            for (JsonElement stored : Json.array(user, "payments")) {
                JsonObject payment = stored.getAsJsonObject().deepCopy();
                payment.addProperty("stored", true);
                payment.addProperty("possible", true);
                payment.addProperty("removable", true);
                payment.addProperty("can_be_default", true);
                methods.add(payment);
            }
        }
        for (JsonElement method : Catalogue.of(server).paymentMethods()) {
            if (user != null || method.getAsJsonObject().get("anon_quickbuy_allowed").getAsBoolean()) {
                methods.add(method.deepCopy());
            }
        }
        return methods;
    }

    /**
     * Whether an order can be paid with the method of this code: a method the user has stored, or
     * one of the catalogue with its values.
     *
     * @return null if it can; else the part of the buy answer that says what is missing: the
     * method with the parameters to fill in, or the errors of the payment
     */
    static JsonObject check(StandInServer server, JsonObject user, String code, JsonObject values) {
        if (user != null) {
            for (JsonElement stored : Json.array(user, "payments")) {
                if (Json.string(stored.getAsJsonObject(), "code").equals(code)) {
                    return null;
                }
            }
        }
        JsonObject method = Catalogue.of(server).paymentMethod(code);
        JsonObject missing = new JsonObject();
        if (method == null || user == null && !method.get("anon_quickbuy_allowed").getAsBoolean()) {
            missing.add("payment_errors", new JsonArray());
            missing.getAsJsonArray("payment_errors").add(Json.error("payment", "Mit dieser Zahlungsart können Sie hier nicht bezahlen."));
            return missing;
        }
        JsonObject parameters = new JsonObject();
        boolean given = false;
        for (JsonObject field : fields(method)) {
            parameters.addProperty(Json.string(field, "name"), "");
            given |= !Json.string(values, Json.string(field, "name")).isEmpty();
        }
        if (!given) {
            JsonObject payment = method.deepCopy();
            payment.add("parameters", parameters);
            missing.add("payment", payment);
            return missing;
        }
        JsonArray errors = validate(method, values);
        if (errors.size() > 0) {
            missing.add("payment_errors", errors);
            return missing;
        }
        return null;
    }

    /**
     * Adds the method of payment_id with the values in data: the method is stored with its
     * details, as default if it is the user's first.
     */
    private Reply add(Call call) {
        JsonObject method = Catalogue.of(server).paymentMethod(Json.string(call.body, "payment_id"));
        if (method == null) {
            throw new Refused(404, "Diese Zahlungsart gibt es nicht.");
        }
        return store(call, method, Json.object(call.body, "data"));
    }

    /**
     * Adds the method of payment_id with the values the provider's redirect carries in its query
     * string; an "error" value there is the provider's refusal.
     */
    private Reply redirect(Call call) {
        JsonObject method = Catalogue.of(server).paymentMethod(Json.string(call.body, "payment_id"));
        if (method == null) {
            throw new Refused(404, "Diese Zahlungsart gibt es nicht.");
        }
        JsonObject values = StandInServer.parameters(Json.string(call.body, "parameters"));
        if (!Json.string(values, "error").isEmpty()) {
            JsonArray errors = new JsonArray();
            errors.add(Json.error("payment_method", Json.string(values, "error")));
            return Reply.ok("field_errors", errors, "payments", methods(server, call.user));
        }
        return store(call, method, values);
    }

    private Reply store(Call call, JsonObject method, JsonObject values) {
        JsonArray errors = validate(method, values);
        if (errors.size() > 0) {
            return Reply.ok("field_errors", errors, "payments", methods(server, call.user));
        }
        JsonArray stored = Json.array(call.user, "payments");
        int number = server.data().has("nextPaymentNumber") ? server.data().get("nextPaymentNumber").getAsInt() : 1;
        server.data().addProperty("nextPaymentNumber", number + 1);
        JsonObject payment = new JsonObject();
        payment.addProperty("id", "PM-" + number);
        payment.addProperty("code", Json.string(method, "code"));
        payment.addProperty("name", Json.string(method, "name"));
        payment.addProperty("details", details(method, values));
        payment.addProperty("logo", Json.string(method, "logo"));
        payment.addProperty("is_default", stored.size() == 0);
        stored.add(payment);
        return Reply.ok("payment", payment, "payment_id", Json.string(payment, "id"), "payments", methods(server, call.user));
    }

    /**
     * Removes the stored method of payment_id; if it was the default, the first one left becomes
     * the default.
     */
    private Reply remove(Call call) {
        JsonArray stored = Json.array(call.user, "payments");
        JsonObject payment = stored(call);
        stored.remove(payment);
        if (payment.get("is_default").getAsBoolean() && stored.size() > 0) {
            stored.get(0).getAsJsonObject().addProperty("is_default", true);
        }
        return Reply.ok("payment", payment, "payments", methods(server, call.user));
    }

    private Reply setDefault(Call call) {
        JsonObject payment = stored(call);
        for (JsonElement other : Json.array(call.user, "payments")) {
            other.getAsJsonObject().addProperty("is_default", other == payment);
        }
        return Reply.ok("payment", payment, "payments", methods(server, call.user));
    }

    private static JsonObject stored(Call call) {
        for (JsonElement stored : Json.array(call.user, "payments")) {
            if (Json.string(stored.getAsJsonObject(), "id").equals(Json.string(call.body, "payment_id"))) {
                return stored.getAsJsonObject();
            }
        }
        throw new Refused(404, "Diese Zahlungsart ist nicht gespeichert.");
    }

    private static Iterable<JsonObject> fields(JsonObject method) {
        List<JsonObject> fields = new ArrayList<>();
        for (JsonElement block : method.getAsJsonArray("blocks")) {
            for (JsonElement field : block.getAsJsonObject().getAsJsonArray("fields")) {
                fields.add(field.getAsJsonObject());
            }
        }
        return fields;
    }

    /**
     * @return the errors of the values by the method's fields: each filled in, an IBAN with its
     * check digits right, a card number with its Luhn digit right, an expiry MM/JJ not past
     */
    private static JsonArray validate(JsonObject method, JsonObject values) {
        JsonArray errors = new JsonArray();
        for (JsonObject field : fields(method)) {
            String name = Json.string(field, "name");
            String value = Json.string(values, name).replace(" ", "").toUpperCase(Locale.ROOT);
            String message = null;
            if (value.isEmpty()) {
                message = "Bitte füllen Sie dieses Feld aus.";
            } else if ("iban".equals(name) && !isIban(value)) {
                message = "Die IBAN ist ungültig.";
            } else if ("number".equals(name) && !isCardNumber(value)) {
                message = "Die Kartennummer ist ungültig.";
            } else if ("expiry".equals(name) && !isExpiry(value)) {
                message = "Die Karte ist abgelaufen oder das Datum ist nicht im Format MM/JJ.";
            }
            if (message != null) {
                errors.add(Json.error(Json.string(field, "id"), message));
            }
        }
        return errors;
    }

    private static boolean isIban(String iban) {
        if (!iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")) {
            return false;
        }
        StringBuilder digits = new StringBuilder();
        for (char c : (iban.substring(4) + iban.substring(0, 4)).toCharArray()) {
            digits.append(Character.getNumericValue(c));
        }
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    private static boolean isCardNumber(String number) {
        if (!number.matches("[0-9]{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    private static boolean isExpiry(String expiry) {
        if (!expiry.matches("(0[1-9]|1[0-2])/[0-9]{2}")) {
            return false;
        }
        Calendar now = Calendar.getInstance(TicketRoutes.ZONE);
        int year = 2000 + Integer.parseInt(expiry.substring(3));
        int month = Integer.parseInt(expiry.substring(0, 2));
        return year > now.get(Calendar.YEAR) || year == now.get(Calendar.YEAR) && month >= now.get(Calendar.MONTH) + 1;
    }

    /**
     * @return what identifies the stored method without giving it away, e.g. "DE89 … 3000"
     */
    private static String details(JsonObject method, JsonObject values) {
        String number = Json.string(values, "sepa".equals(Json.string(method, "code")) ? "iban" : "number").replace(" ", "");
        String holder = Json.string(values, "holder");
        return (holder.isEmpty() ? "" : holder + ", ") + number.substring(0, Math.min(4, number.length())).toUpperCase(Locale.ROOT)
                + " … " + number.substring(Math.max(0, number.length() - 4));
    }
}
