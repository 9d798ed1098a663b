/*
 * Stand-in for the backend's routes that need no login (see StandInServer): the stops near a
 * position, the locations matching a typed text, both from the data file's "locations", and the
 * error log, kept in the data under "log".
 */
package de.rentero.mobile.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rentero.mobile.standin.StandInServer.Access;
import de.rentero.mobile.standin.StandInServer.Call;
import de.rentero.mobile.standin.StandInServer.Reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class PublicRoutes {

    /**
     * Stops farther away than this are not near.
     */
    private static final double NEAR_KM = 2.0;
    private static final int MAX_RESULTS = 10;

    private final StandInServer server;

    private PublicRoutes(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        PublicRoutes routes = new PublicRoutes(server);
        server.route("location/nearby", Access.ANONYMOUS, routes::nearby);
        server.route("location/search", Access.ANONYMOUS, routes::search);
        server.route("log/errors", Access.ANONYMOUS, routes::log);
    }

    /**
     * The stops within {@link #NEAR_KM} of {"lat", "lon"}, nearest first.
     */
    private Reply nearby(final Call call) {
        final double lat = call.body.get("lat").getAsDouble();
        final double lon = call.body.get("lon").getAsDouble();
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement element : server.data().getAsJsonArray("locations")) {
            JsonObject location = element.getAsJsonObject();
            if (location.get("type").getAsInt() == 1 && distance(location, lat, lon) <= NEAR_KM) {
                near.add(location);
            }
        }
        Collections.sort(near, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(distance(a, lat, lon), distance(b, lat, lon));
            }
        });
        return Reply.ok(list(near));
    }

    /**
     * The locations whose name or complete name contains {"query"}, ignoring case.
     */
    private Reply search(Call call) {
        String query = call.body.get("query").getAsString().trim().toLowerCase(Locale.GERMAN);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : server.data().getAsJsonArray("locations")) {
            JsonObject location = element.getAsJsonObject();
            if (!query.isEmpty() && (location.get("name").getAsString().toLowerCase(Locale.GERMAN).contains(query)
                    || location.get("complete_name").getAsString().toLowerCase(Locale.GERMAN).contains(query))) {
                found.add(location);
            }
        }
        return Reply.ok(list(found));
    }

    private Reply log(Call call) {
        if (!server.data().has("log")) {
            server.data().add("log", new JsonArray());
        }
        server.data().getAsJsonArray("log").addAll(call.body.getAsJsonArray("reports"));
        return Reply.ok();
    }

    private static JsonArray list(List<JsonObject> locations) {
        JsonArray list = new JsonArray();
        for (JsonObject location : locations.subList(0, Math.min(MAX_RESULTS, locations.size()))) {
            list.add(location);
        }
        return list;
    }

    /**
     * @return the distance in kilometres, on a sphere
     */
    private static double distance(JsonObject location, double lat, double lon) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(location.get("lat").getAsDouble());
        double dLon = Math.toRadians(location.get("lon").getAsDouble() - lon);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
