/*
 * Stand-in for the backend's routes of the manifest sync (see StandInServer): the catalogue of
 * standin/catalogue.json with its product presets, the resource list of standin/resources.json
 * (files in standin/resources/) and the messages of standin/messages.json per language. Each part
 * goes with its hash and is left out when the app already holds it.
 */
package de.rentero.mobile.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rentero.mobile.standin.StandInServer.Access;
import de.rentero.mobile.standin.StandInServer.Call;
import de.rentero.mobile.standin.StandInServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

final class SyncRoutes {

    /**
     * Where the app loads each resource's content, relative to the server URL.
     */
    private static final String RESOURCE_URL = "resource/file";
    private static final String[] CATALOGUE_PARTS = {"products", "categories", "category_product_relations"};

    private SyncRoutes() {
    }

    static void register(StandInServer server) {
        server.encryptedRoute("manifest", Access.PUBLIC, SyncRoutes::manifest);
        server.route("messages", Access.PUBLIC, SyncRoutes::messages);
        server.route(RESOURCE_URL, Access.PUBLIC, SyncRoutes::resource);
    }

    /**
     * {locale, product_hash, product_presets_hash, resource_hash}: the catalogue when its hash for
     * the locale differs, the presets when they or the catalogue changed (the app stores them
     * with the catalogue), the resource list when it differs; each part's hash always.
     */
    private static Reply manifest(Call call) {
        JsonObject catalogue = json("catalogue.json").getAsJsonObject();
        JsonObject reply = new JsonObject();

        JsonObject products = new JsonObject();
        for (String part : CATALOGUE_PARTS) {
            products.add(part, catalogue.get(part));
        }
        String productHash = sha1((string(call.body, "locale") + products).getBytes(StandardCharsets.UTF_8));
        boolean productsChanged = !productHash.equals(string(call.body, "product_hash"));
        reply.addProperty("product_hash", productHash);
        if (productsChanged) {
            for (String part : CATALOGUE_PARTS) {
                reply.add(part, products.get(part));
            }
        }

        JsonElement presets = catalogue.get("product_presets");
        String presetsHash = sha1(presets.toString().getBytes(StandardCharsets.UTF_8));
        reply.addProperty("product_presets_hash", presetsHash);
        if (productsChanged || !presetsHash.equals(string(call.body, "product_presets_hash"))) {
            reply.add("product_presets", presets);
        }

        JsonArray resources = new JsonArray();
        for (JsonElement element : json("resources.json").getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            byte[] content = read("resources/" + entry.get("file").getAsString());
            JsonObject resource = new JsonObject();
            resource.add("identifier", entry.get("identifier"));
            resource.addProperty("hash", sha1(content));
            resource.add("mimetype", entry.get("mimetype"));
            resource.addProperty("size", content.length);
            resource.addProperty("url", RESOURCE_URL);
            resources.add(resource);
        }
        String resourceHash = sha1(resources.toString().getBytes(StandardCharsets.UTF_8));
        reply.addProperty("resource_hash", resourceHash);
        if (!resourceHash.equals(string(call.body, "resource_hash"))) {
            reply.add("resources", resources);
        }
        return Reply.ok(reply);
    }

    /**
     * {locale, hash}: the messages of the locale's language (German for one without messages)
     * with their hash, left out when the hash is the one given.
     */
    private static Reply messages(Call call) {
        JsonObject all = json("messages.json").getAsJsonObject();
        String locale = string(call.body, "locale");
        String language = locale == null ? "de" : locale.substring(0, Math.min(2, locale.length())).toLowerCase();
        JsonElement messages = all.has(language) ? all.get(language) : all.get("de");
        String hash = sha1(messages.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject reply = new JsonObject();
        reply.addProperty("hash", hash);
        if (!hash.equals(string(call.body, "hash"))) {
            reply.add("messages", messages);
        }
        return Reply.ok(reply);
    }

    /**
     * {identifier}: the resource's content in Base64.
     */
    private static Reply resource(Call call) {
        String identifier = string(call.body, "identifier");
        for (JsonElement element : json("resources.json").getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("identifier").getAsString().equals(identifier)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("identifier", identifier);
                reply.add("mimetype", entry.get("mimetype"));
                reply.addProperty("content", Base64.getEncoder().encodeToString(read("resources/" + entry.get("file").getAsString())));
                return Reply.ok(reply);
            }
        }
        return Reply.error(404, "Diese Datei gibt es nicht.");
    }

    private static String string(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static JsonElement json(String name) {
        return JsonParser.parseString(new String(read(name), StandardCharsets.UTF_8));
    }

    /**
     * @return the content of the data file standin/name
     */
    private static byte[] read(String name) {
        try (InputStream in = SyncRoutes.class.getResourceAsStream("/standin/" + name)) {
            if (in == null) {
                throw new IllegalStateException("No data file standin/" + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
