/*
 * Stand-in for the backend's sign-in and account routes (see StandInServer): login, logout,
 * password reset, T-Connect, partner access tokens, customer data and registration, password
 * change, credit and external entitlements, all from and into the data file.
 */
package de.rentero.mobile.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rentero.mobile.standin.StandInServer.Access;
import de.rentero.mobile.standin.StandInServer.Call;
import de.rentero.mobile.standin.StandInServer.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * Forms come from the data file's "forms"; the app sends their values by the fields' group and
 * name ({"customer":{"city":"Hannover"}}) and gets errors back by the fields' id.
 */
final class AccountRoutes {

    private final StandInServer server;

    private AccountRoutes(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        AccountRoutes routes = new AccountRoutes(server);
        server.route("auth/login", Access.PUBLIC, routes::login);
        server.route("auth/logout", Access.USER, routes::logout);
        server.route("auth/password/forgot", Access.PUBLIC, routes::forgotPassword);
        server.route("auth/tconnect", Access.PUBLIC, routes::tconnect);
        server.route("account/access-token", Access.USER, routes::accessToken);
        server.route("account/customer", Access.ANONYMOUS, routes::customer);
        server.route("account/customer/save", Access.ANONYMOUS, routes::saveCustomer);
        server.route("account/password", Access.USER, call -> Reply.ok("blocks", routes.form("password")));
        server.route("account/password/save", Access.USER, routes::savePassword);
        server.route("account/credit", Access.USER, routes::credit);
        server.route("account/entitlement", Access.USER, call -> Reply.ok("blocks", routes.form("entitlement")));
        server.route("account/entitlement/save", Access.USER, routes::saveEntitlement);
    }

    private Reply login(Call call) {
        String username = string(call.body, "username");
        JsonObject user = server.user(username);
        if (user == null || !string(user, "password").equals(string(call.body, "password"))) {
            return Reply.error(401, "Benutzername oder Passwort ist falsch.");
        }
        if (user.has("locked") && user.get("locked").getAsBoolean()) {
            return Reply.error(403, "Ihr Konto ist gesperrt. Bitte wenden Sie sich an den Kundendienst.");
        }
        JsonObject header = new JsonObject();
        header.addProperty("name", "Authorization");
        header.addProperty("value", server.openSession("Token", username));
        JsonObject authorization = new JsonObject();
        authorization.add("header", header);
        JsonArray authorizations = new JsonArray();
        authorizations.add(authorization);
        return Reply.ok("authorizations", authorizations);
    }

    private Reply logout(Call call) {
        server.closeSession(call.authorization);
        return Reply.ok();
    }

    private Reply forgotPassword(Call call) {
        return Reply.ok("message", "Falls es ein Konto \"" + string(call.body, "username")
                + "\" gibt, erhält es eine E-Mail zum Zurücksetzen des Passworts.");
    }

    private Reply tconnect(Call call) {
        for (JsonElement element : server.data().getAsJsonArray("tconnect")) {
            JsonObject account = element.getAsJsonObject();
            if (string(account, "username").equals(string(call.body, "username"))
                    && string(account, "token").equals(string(call.body, "token"))) {
                String session = server.openSession("Bearer", string(account, "user"));
                return Reply.ok("access_token", session.substring("Bearer ".length()),
                        "tconnect_username", string(account, "username"),
                        "first_name", string(account, "first_name"), "last_name", string(account, "last_name"));
            }
        }
        return Reply.error(401, "Die Anmeldung bei T-Connect ist abgelaufen.");
    }

    private Reply accessToken(Call call) {
        String product = string(call.body, "product");
        for (JsonElement partner : server.data().getAsJsonArray("partnerProducts")) {
            if (partner.getAsString().equals(product)) {
                return Reply.ok("token", server.newToken());
            }
        }
        return Reply.error(404, "Für dieses Produkt gibt es keinen Zugang.");
    }

    /**
     * The customer's data in the form; without a session the registration form.
     */
    private Reply customer(Call call) {
        JsonArray blocks = form("customer");
        if (call.user != null) {
            JsonObject values = new JsonObject();
            values.add("customer", call.user.getAsJsonObject("customer"));
            fill(blocks, values);
        } else {
            blocks.addAll(form("registration"));
        }
        return Reply.ok("blocks", blocks, "requires_auth", call.user != null);
    }

    /**
     * Saves the customer's data; without a session registers a new user, whose credentials the
     * app logs in with.
     */
    private Reply saveCustomer(Call call) {
        JsonArray blocks = form("customer");
        if (call.user == null) {
            blocks.addAll(form("registration"));
        }
        JsonArray errors = missing(blocks, call.body);
        String username = string(call.object("account"), "username");
        if (call.user == null && server.user(username) != null) {
            errors.add(error("account.username", "Dieser Benutzername ist vergeben."));
        }
        if (errors.size() > 0) {
            return Reply.ok("errors", errors);
        }
        JsonObject customer = call.user != null ? call.user.getAsJsonObject("customer") : new JsonObject();
        for (JsonObject field : fields(form("customer"))) {
            String name = field.getAsJsonObject("definition").get("name").getAsString();
            if (call.object("customer").has(name)) {
                customer.add(name, call.object("customer").get(name));
            }
        }
        if (call.user != null) {
            return Reply.ok();
        }
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("password", string(call.object("account"), "password"));
        user.add("customer", customer);
        user.add("purchases", new JsonArray());
        server.data().getAsJsonArray("users").add(user);
        return Reply.ok("username", username, "password", string(user, "password"));
    }

    private Reply savePassword(Call call) {
        JsonObject values = call.object("password");
        JsonArray errors = missing(form("password"), call.body);
        if (errors.size() == 0 && !string(values, "current").equals(string(call.user, "password"))) {
            errors.add(error("password.current", "Das aktuelle Passwort ist falsch."));
        }
        if (errors.size() > 0) {
            return Reply.ok("errors", errors);
        }
        call.user.addProperty("password", string(values, "new"));
        return Reply.ok("message", "Ihr Passwort wurde geändert.");
    }

    /**
     * The credit each of the user's purchases still holds.
     */
    private Reply credit(Call call) {
        JsonArray fields = new JsonArray();
        for (JsonElement element : call.user.getAsJsonArray("purchases")) {
            JsonObject purchase = element.getAsJsonObject();
            if (purchase.has("credit")) {
                JsonObject field = new JsonObject();
                field.addProperty("id", "credit." + string(purchase, "purchaseId"));
                field.addProperty("type", "customer_credit");
                field.addProperty("label", string(purchase, "title"));
                field.addProperty("value", string(purchase, "credit"));
                fields.add(field);
            }
        }
        JsonObject block = new JsonObject();
        block.addProperty("headline", "Ihr Guthaben");
        if (fields.size() == 0) {
            block.addProperty("hint", "Sie haben zurzeit kein Guthaben.");
        }
        block.add("fields", fields);
        JsonArray blocks = new JsonArray();
        blocks.add(block);
        return Reply.ok("blocks", blocks);
    }

    /**
     * Links the entitlement with the given number to the user, who gets its purchase.
     */
    private Reply saveEntitlement(Call call) {
        JsonArray errors = missing(form("entitlement"), call.body);
        String number = string(call.object("entitlement"), "number");
        for (JsonElement element : server.data().getAsJsonArray("entitlements")) {
            JsonObject entitlement = element.getAsJsonObject();
            if (errors.size() == 0 && string(entitlement, "number").equals(number)) {
                String username = string(call.user, "username");
                if (!entitlement.has("linkedTo")) {
                    entitlement.addProperty("linkedTo", username);
                    call.user.getAsJsonArray("purchases").add(entitlement.getAsJsonObject("purchase").deepCopy());
                } else if (!string(entitlement, "linkedTo").equals(username)) {
                    errors.add(error("entitlement.number", "Diese Berechtigung gehört zu einem anderen Konto."));
                }
                return errors.size() > 0 ? Reply.ok("errors", errors) : Reply.ok();
            }
        }
        if (errors.size() == 0) {
            errors.add(error("entitlement.number", "Diese Berechtigung ist nicht bekannt."));
        }
        return Reply.ok("errors", errors);
    }

    /**
     * @return a copy of the data file's form of this name
     */
    private JsonArray form(String name) {
        return server.data().getAsJsonObject("forms").getAsJsonArray(name).deepCopy();
    }

    private static Iterable<JsonObject> fields(JsonArray blocks) {
        List<JsonObject> fields = new ArrayList<>();
        for (JsonElement block : blocks) {
            for (JsonElement field : block.getAsJsonObject().getAsJsonArray("fields")) {
                fields.add(field.getAsJsonObject());
            }
        }
        return fields;
    }

    /**
     * @return the value the body holds for the field, "" for none
     */
    private static String value(JsonObject body, JsonObject field) {
        JsonObject definition = field.getAsJsonObject("definition");
        JsonElement group = body.get(definition.get("group").getAsString());
        return group != null && group.isJsonObject() ? string(group.getAsJsonObject(), definition.get("name").getAsString()) : "";
    }

    private static void fill(JsonArray blocks, JsonObject values) {
        for (JsonObject field : fields(blocks)) {
            field.addProperty("value", value(values, field));
        }
    }

    /**
     * @return an error for each required field the body leaves empty
     */
    private static JsonArray missing(JsonArray blocks, JsonObject body) {
        JsonArray errors = new JsonArray();
        for (JsonObject field : fields(blocks)) {
            JsonObject content = field.getAsJsonObject("content");
            if (content != null && content.has("required") && content.get("required").getAsBoolean()
                    && value(body, field).trim().isEmpty()) {
                errors.add(error(field.get("id").getAsString(), "Bitte füllen Sie dieses Feld aus."));
            }
        }
        return errors;
    }

    private static JsonObject error(String field, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("field", field);
        error.addProperty("message", message);
        return error;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }
}
