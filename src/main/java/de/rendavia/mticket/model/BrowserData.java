package de.rendavia.mticket.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * A page the customer has to visit to go on, e.g. to pay. Method "browser" opens it outside the
 * app, any other in the app. Each parameter names the query parameter that receives the app's done
 * URL ("browser_done_url") or the session id ("session_id").
 */
public class BrowserData {
    private String method;
    private String type;
    private String url;
    private String info;
    @SerializedName("success_url")
    private String successUrl;
    @SerializedName("cancel_url")
    private String cancelUrl;
    private JsonObject parameters;
    @SerializedName("open_external_url")
    private String openExternalUrl;
    @SerializedName("post_data")
    private String postData;
    private String headers;

    public String getMethod() {
        return method;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getInfo() {
        return info;
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public JsonObject getParameters() {
        return parameters;
    }

    public String getOpenExternalUrl() {
        return openExternalUrl;
    }

    public String getPostData() {
        return postData;
    }

    /**
     * The extra request headers for the page, as the server sends them (a JSON object as text).
     */
    public String getHeaders() {
        return headers;
    }
}
