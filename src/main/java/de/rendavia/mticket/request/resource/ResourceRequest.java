package de.rendavia.mticket.request.resource;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.net.MalformedURLException;

/**
 * Loads the content of a resource from its URL: {identifier} gives {identifier, mimetype,
 * content} with the content in Base64.
 */
public class ResourceRequest extends SignedJsonRequest<byte[]> {

    public ResourceRequest(Context context, ResourceFile resource) throws MalformedURLException {
        super(context, UrlUtils.toUrl(resource.getUrl()), body(resource));
    }

    private static String body(ResourceFile resource) {
        JsonObject body = new JsonObject();
        body.addProperty("identifier", resource.getIdentifier());
        return body.toString();
    }

    /**
     * Resources are given without a session.
     */
    @Override
    protected void applyAuthentication() throws BackendException {
        addDeviceIdentifier();
    }

    @Override
    protected byte[] parseResult(RawResponse response) {
        JsonObject file = parseJson(response, JsonObject.class);
        return Base64.decode(file.get("content").getAsString(), Base64.DEFAULT);
    }
}
