/*
 * Stand-in for the backend's ticket routes (see StandInServer): the customer's purchases of the
 * data file become tickets, with meta, template and signatures of the stand-in's own signer (a
 * self-made certificate; the app's signature check refuses it, as it must). Ticket sync, ticket
 * download, transfer to another device and the week colours of the templates.
 */
package de.rentero.mobile.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rentero.mobile.standin.Json.Refused;
import de.rentero.mobile.standin.StandInServer.Access;
import de.rentero.mobile.standin.StandInServer.Call;
import de.rentero.mobile.standin.StandInServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * A purchase in the data holds purchaseId, productId, title, price, currency, masterType, and
 * credit for a credit ticket; purchaseDatetime (ms; else purchasedDaysAgo, turned into a
 * purchaseDatetime when first read), parameters (the cart item bought), templateType ("html"
 * where none is given) and device, the Device-Identifier of the device the ticket is bound to. A
 * user's purchases lie in users[].purchases, those bought without a login in anonymousPurchases
 * with the buying device as ownerDevice.
 */
final class TicketRoutes {

    static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Berlin");
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;
    private static final String[] WEEK_COLOURS = {"rot", "gruen", "blau"};

    private static PrivateKey signerKey;
    private static String signerCertificate;

    private final StandInServer server;
    private byte[] colorsFile;

    private TicketRoutes(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        TicketRoutes routes = new TicketRoutes(server);
        server.route("tickets/sync", Access.ANONYMOUS, routes::sync);
        server.route("tickets/meta", Access.ANONYMOUS, routes::tickets);
        server.route("tickets/transfer", Access.ANONYMOUS, Json.refusable(routes::transfer));
        server.fileRoute("tickets/template-colors", call -> Reply.file(routes.colorsFile(), "application/octet-stream"));
    }

    /**
     * The ids of the caller's tickets. A ticket the device holds with another binding than it
     * now has is left out once, so the device drops its copy and fetches the current one at the
     * next sync.
     */
    private Reply sync(Call call) {
        Set<String> changed = new LinkedHashSet<>();
        for (JsonElement held : call.body.has("tickets") ? call.body.getAsJsonArray("tickets") : new JsonArray()) {
            JsonObject meta = held.getAsJsonObject();
            JsonObject purchase = find(purchases(server, call), Json.string(meta, "purchaseId"));
            if (purchase != null && purchase.has("device")
                    && !Json.string(purchase, "device").equals(Json.string(meta, "deviceIdentifier"))) {
                changed.add(Json.string(purchase, "purchaseId"));
            }
        }
        JsonArray ids = new JsonArray();
        for (JsonObject purchase : purchases(server, call)) {
            if (isTicket(purchase) && !changed.contains(Json.string(purchase, "purchaseId"))) {
                ids.add(Json.string(purchase, "purchaseId"));
            }
        }
        byte[] colors = colorsFile();
        JsonObject file = new JsonObject();
        file.addProperty("identifier", "ticket_template_colors");
        file.addProperty("hash", hex(digest("SHA-1", colors)));
        file.addProperty("mimetype", "application/octet-stream");
        file.addProperty("size", colors.length);
        file.addProperty("url", "tickets/template-colors");
        return Reply.ok("ticketIds", ids, "creditTickets", creditTickets(purchases(server, call)), "templateColorsFile", file);
    }

    /**
     * The caller's tickets of the asked ids (ticketIds, ticketId or ticketIdentifier.id), with
     * their templates if includeTemplates. A ticket not yet bound to a device is bound to the
     * caller's; the template goes only to the device the ticket is bound to.
     */
    private Reply tickets(Call call) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement id : call.body.has("ticketIds") ? call.body.getAsJsonArray("ticketIds") : new JsonArray()) {
            ids.add(id.getAsString());
        }
        ids.add(Json.string(call.body, "ticketId"));
        ids.add(Json.string(Json.object(call.body, "ticketIdentifier"), "id"));
        ids.remove("");
        boolean templates = call.body.has("includeTemplates") && call.body.get("includeTemplates").getAsBoolean();
        String customerCode = customerCode(call);
        JsonArray tickets = new JsonArray();
        for (String id : ids) {
            JsonObject purchase = find(purchases(server, call), id);
            if (purchase != null && isTicket(purchase)) {
                if (!purchase.has("device")) {
                    purchase.addProperty("device", call.deviceIdentifier);
                }
                tickets.add(ticket(purchase, customerCode,
                        templates && Json.string(purchase, "device").equals(call.deviceIdentifier)));
            }
        }
        return Reply.ok(tickets);
    }

    private Reply transfer(Call call) {
        JsonObject purchase = find(purchases(server, call), Json.string(call.body, "purchaseId"));
        if (purchase == null || !isTicket(purchase)) {
            throw new Refused(404, "Dieses Ticket gibt es nicht.");
        }
        if (Json.string(purchase, "device").equals(call.deviceIdentifier)) {
            return Reply.ok("success", false, "message", "Das Ticket ist schon auf diesem Gerät.");
        }
        purchase.addProperty("device", call.deviceIdentifier);
        JsonArray metas = new JsonArray();
        metas.add(meta(purchase, customerCode(call)));
        JsonArray ids = new JsonArray();
        ids.add(Json.string(purchase, "purchaseId"));
        return Reply.ok("success", true, "message", "Das Ticket ist jetzt auf diesem Gerät.", "ticketMetas", metas, "ticketIds", ids);
    }

    /**
     * @return the caller's purchases: the user's, or without a login those of the device
     */
    static List<JsonObject> purchases(StandInServer server, Call call) {
        List<JsonObject> purchases = new ArrayList<>();
        if (call.user != null) {
            for (JsonElement purchase : Json.array(call.user, "purchases")) {
                purchases.add(purchase.getAsJsonObject());
            }
        } else {
            for (JsonElement purchase : Json.array(server.data(), "anonymousPurchases")) {
                if (Json.string(purchase.getAsJsonObject(), "ownerDevice").equals(call.deviceIdentifier)) {
                    purchases.add(purchase.getAsJsonObject());
                }
            }
        }
        return purchases;
    }

    static JsonObject find(List<JsonObject> purchases, String purchaseId) {
        for (JsonObject purchase : purchases) {
            if (Json.string(purchase, "purchaseId").equals(purchaseId)) {
                return purchase;
            }
        }
        return null;
    }

    static String customerCode(Call call) {
        return customerCode(call.user, call.deviceIdentifier);
    }

    /**
     * @return the customer code of the user, or without one of the device
     */
    static String customerCode(JsonObject user, String device) {
        if (user != null) {
            return user.has("customerCode") ? Json.string(user, "customerCode") : "K-" + Json.string(user, "username");
        }
        String id = device == null ? "" : device;
        return "A-" + id.substring(0, Math.min(8, id.length())).toUpperCase(Locale.ROOT);
    }

    /**
     * @return the credit tickets of the purchases that hold a credit
     */
    static JsonArray creditTickets(List<JsonObject> purchases) {
        JsonArray credits = new JsonArray();
        for (JsonObject purchase : purchases) {
            if (purchase.has("credit")) {
                JsonObject credit = new JsonObject();
                credit.addProperty("product_id", purchase.get("productId").getAsInt());
                credit.addProperty("name", Json.string(purchase, "title"));
                credit.addProperty("credit_text", Json.string(purchase, "credit"));
                credit.addProperty("desc", "Kauf " + Json.string(purchase, "purchaseId"));
                credits.add(credit);
            }
        }
        return credits;
    }

    private static boolean isTicket(JsonObject purchase) {
        return !"credit".equals(Json.string(purchase, "masterType"));
    }

    /**
     * @return the ticket of the purchase, meta and template signed
     */
    private JsonObject ticket(JsonObject purchase, String customerCode, boolean withTemplate) {
        JsonObject meta = meta(purchase, customerCode);
        String metaText = meta.toString();
        JsonObject ticket = new JsonObject();
        ticket.addProperty("ticketId", Json.string(purchase, "purchaseId"));
        ticket.addProperty("purchaseId", Json.string(purchase, "purchaseId"));
        ticket.addProperty("meta", metaText);
        ticket.addProperty("metaSignature", sign(metaText));
        ticket.addProperty("certificate", certificate());
        ticket.addProperty("aztecContent", aztecContent(meta));
        if (withTemplate) {
            String type = purchase.has("templateType") ? Json.string(purchase, "templateType") : "html";
            String template = template(meta, type).toString();
            ticket.addProperty("template", template);
            ticket.addProperty("templateSignature", sign(template));
        }
        return ticket;
    }

    /**
     * @return the meta of the purchase, valid as the tariff of its product says
     */
    private JsonObject meta(JsonObject purchase, String customerCode) {
        JsonObject product = Catalogue.of(server).product(purchase.get("productId").getAsInt());
        JsonObject tariff = Catalogue.of(server).tariff(purchase.get("productId").getAsInt());
        JsonObject parameters = Json.object(purchase, "parameters");
        long purchased = purchaseTime(purchase);
        long begin = purchased;
        long end;
        String validity = tariff == null ? "" : Json.string(tariff, "validity");
        if ("day".equals(validity) || "shuttle".equals(validity)) {
            Calendar day = ShopRoutes.dayOf(Json.string(parameters, "validity_begin"), purchased);
            begin = day.getTimeInMillis();
            end = begin + DAY;
        } else if ("single".equals(validity) || "timetable".equals(validity)) {
            end = begin + 90 * MINUTE;
        } else {
            end = begin + ("trips".equals(validity) ? 365 : 183) * DAY;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
        format.setTimeZone(ZONE);
        BigDecimal price = new BigDecimal(Json.string(purchase, "price"));
        JsonObject meta = new JsonObject();
        meta.addProperty("purchaseId", Json.string(purchase, "purchaseId"));
        meta.addProperty("title", Json.string(purchase, "title"));
        meta.addProperty("description", product != null ? Json.string(product, "ticket_description") : Json.string(purchase, "title"));
        meta.addProperty("anonymous", Json.string(purchase, "ownerDevice").length() > 0);
        meta.addProperty("customerCode", customerCode);
        meta.addProperty("vuName", product != null ? Json.string(product, "vu_name") : "GVH Stand-in");
        meta.addProperty("vuRole", product != null ? Json.string(product, "vu_role") : "Verkäufer");
        meta.addProperty("validityBegin", begin);
        meta.addProperty("validityEnd", end);
        meta.addProperty("validDatetimeString", "gültig vom " + format.format(new Date(begin)) + " bis " + format.format(new Date(end)));
        meta.addProperty("hasTemplate", true);
        meta.addProperty("purchaseDatetime", purchased);
        meta.addProperty("distributionMethod", "app");
        if (purchase.has("parameters")) {
            // the cart item bought; an entitlement was not bought and has none
            meta.add("parameters", parameters);
        }
        meta.addProperty("masterType", Json.string(purchase, "masterType"));
        meta.addProperty("price", Json.string(purchase, "price"));
        meta.addProperty("vat", price.multiply(new BigDecimal("7")).divide(new BigDecimal("107"), 2, RoundingMode.HALF_UP).toPlainString());
        meta.addProperty("currency", Json.string(purchase, "currency"));
        meta.addProperty("deviceIdentifier", Json.string(purchase, "device"));
        return meta;
    }

    private static long purchaseTime(JsonObject purchase) {
        if (!purchase.has("purchaseDatetime")) {
            long daysAgo = purchase.has("purchasedDaysAgo") ? purchase.get("purchasedDaysAgo").getAsLong() : 0;
            purchase.addProperty("purchaseDatetime", System.currentTimeMillis() - daysAgo * DAY);
        }
        return purchase.get("purchaseDatetime").getAsLong();
    }

    /**
     * @return the template of the type: a header with title, clock and validity, a page with the
     * ticket and one with its purchase; the page border takes the colour of the week's template id
     */
    private static JsonObject template(JsonObject meta, String type) {
        JsonObject header = new JsonObject();
        header.addProperty("periodType", 0);
        JsonObject layout = new JsonObject();
        layout.add("background", element("color", "color", "#0A5EA8"));
        JsonObject title = element("text", "text", Json.string(meta, "title"));
        title.addProperty("color", "#FFFFFF");
        title.addProperty("textSize", 16);
        title.addProperty("bold", true);
        title.addProperty("alignment", "left");
        layout.add("left", title);
        layout.add("right", element("clock", "color", "#FFFFFF"));
        JsonObject validity = element("text", "text", Json.string(meta, "validDatetimeString"));
        validity.addProperty("color", "#FFFFFF");
        validity.addProperty("textSize", 12);
        validity.addProperty("alignment", "left");
        layout.add("bottom", validity);
        JsonArray layouts = new JsonArray();
        layouts.add(layout);
        header.add("layouts", layouts);

        JsonObject styles = new JsonObject();
        styles.addProperty("ticket", "body{font-family:sans-serif;margin:8px}.ticket{border:4px solid #0A5EA8;padding:8px}"
                + ".code{font-family:monospace;word-break:break-all}");
        styles.addProperty("weeks", ".rot .ticket{border-color:#C0392B}.gruen .ticket{border-color:#27AE60}"
                + ".blau .ticket{border-color:#2E86C1}");
        JsonArray pages = new JsonArray();
        pages.add("<div class=\"ticket\"><h1>" + html(Json.string(meta, "title")) + "</h1><p>"
                + html(Json.string(meta, "description")) + "</p><p>" + html(Json.string(meta, "validDatetimeString"))
                + "</p><p>Kundennummer " + html(Json.string(meta, "customerCode")) + "</p><p class=\"code\">"
                + html(aztecContent(meta)) + "</p></div>");
        pages.add("<div class=\"ticket\"><h2>Kauf " + html(Json.string(meta, "purchaseId")) + "</h2><p>Preis "
                + html(Catalogue.format(new BigDecimal(Json.string(meta, "price")))) + ", darin 7 % MwSt. "
                + html(Catalogue.format(new BigDecimal(Json.string(meta, "vat")))) + "</p><p>"
                + html(Json.string(meta, "vuName")) + "</p></div>");
        JsonObject content = new JsonObject();
        content.addProperty("type", type);
        content.add("header", header);
        content.add("styles", styles);
        content.add("images", new JsonObject());
        content.add("pages", pages);
        JsonObject template = new JsonObject();
        template.addProperty("ticketId", Json.string(meta, "purchaseId"));
        template.addProperty("purchaseId", Json.string(meta, "purchaseId"));
        template.add("content", content);
        return template;
    }

    private static JsonObject element(String type, String name, String value) {
        JsonObject element = new JsonObject();
        element.addProperty("type", type);
        element.addProperty(name, value);
        return element;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * @return what the ticket's code holds: purchase, customer and validity
     */
    private static String aztecContent(JsonObject meta) {
        return Base64.getEncoder().encodeToString((Json.string(meta, "purchaseId") + "|" + Json.string(meta, "customerCode")
                + "|" + Json.string(meta, "validityBegin") + "|" + Json.string(meta, "validityEnd")).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the week colours file: [{year, week, templateId}] for the weeks of a year back and
     * ahead, gzipped and encrypted with the API key; made once, so its hash stays
     */
    private synchronized byte[] colorsFile() {
        if (colorsFile == null) {
            Calendar day = Calendar.getInstance(Locale.GERMAN);
            day.setFirstDayOfWeek(Calendar.MONDAY);
            day.add(Calendar.DAY_OF_YEAR, -366);
            Set<String> weeks = new LinkedHashSet<>();
            JsonArray list = new JsonArray();
            for (int i = 0; i < 2 * 366; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
                int year = day.get(Calendar.YEAR);
                int week = day.get(Calendar.WEEK_OF_YEAR);
                if (weeks.add(year + "/" + week)) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("year", year);
                    entry.addProperty("week", week);
                    entry.addProperty("templateId", WEEK_COLOURS[week % WEEK_COLOURS.length]);
                    list.add(entry);
                }
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(list.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            colorsFile = server.encrypt(zipped.toByteArray());
        }
        return colorsFile;
    }

    /**
     * @return the SHA1withRSA signature of the text as hex, by the stand-in's signer
     */
    private static String sign(String text) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signer());
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return hex(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String certificate() {
        signer();
        return signerCertificate;
    }

    private static synchronized PrivateKey signer() {
        if (signerKey == null) {
            try (InputStream in = TicketRoutes.class.getResourceAsStream("/standin/ticket-signer.p12")) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(in, "standin".toCharArray());
                signerKey = (PrivateKey) store.getKey("signer", "standin".toCharArray());
                Certificate certificate = store.getCertificate("signer");
                signerCertificate = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                        + "\n-----END CERTIFICATE-----\n";
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return signerKey;
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
