/*
 * Stand-in for Apache Cordova's CordovaPlugin (no Cordova runtime that builds here is served):
 * only the members that the MobileShop plugin uses. The host (or a test) calls initialize and
 * then execute, as the Cordova bridge does for cordova.exec on the web side.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /** Runs one action; returns false when the action is not known. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
