/*
 * Posts a position as {"lat", "lon"} to a URL the caller gives and parses the answer as a list of
 * LocationItem. The two create factories differ only in how the URL arrives: a URL object is used
 * as is, while a string goes through UrlUtils.toUrl, which may throw MalformedURLException.
 * Authentication is anonymous when the device has no session.
 */
package de.rendavia.mticket.request.location;

import android.content.Context;
import android.location.Location;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Asks for the stops near a position, at the URL a location field names ("geo_url").
 */
public class LocationRequest extends SessionOrAnonymousRequest<List<LocationItem>> {

    private LocationRequest(Context context, URL url, Location location) {
        super(context, url, body(location));
    }

    /**
     * Latitude and longitude go in as JSON numbers in degrees, e.g. {"lat":52.37,"lon":9.73}.
     */
    private static String body(Location location) {
        JsonObject body = new JsonObject();
        body.addProperty("lat", location.getLatitude());
        body.addProperty("lon", location.getLongitude());
        return body.toString();
    }

    /**
     * Takes the URL exactly as given, with no resolution against the server URL.
     */
    public static LocationRequest create(Context context, URL url, Location location) {
        return new LocationRequest(context, url, location);
    }

    /**
     * @param url the URL, absolute or relative to the server URL
     */
    public static LocationRequest create(Context context, String url, Location location) throws MalformedURLException {
        return new LocationRequest(context, UrlUtils.toUrl(url), location);
    }

    @Override
    protected List<LocationItem> parseResult(RawResponse response) {
        return parseJson(response, LocationItem.LIST_TYPE);
    }
}
