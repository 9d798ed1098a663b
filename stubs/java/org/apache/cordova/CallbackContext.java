/*
 * Stand-in for Apache Cordova's CallbackContext: the answer to one cordova.exec call. It keeps the
 * answer so that the host can hand it on to the web side (or print it).
 */
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {

    private boolean finished;
    private boolean success;
    private String message;

    public void success(JSONObject message) {
        finish(true, message.toString());
    }

    public void error(String message) {
        finish(false, message);
    }

    private void finish(boolean success, String message) {
        if (!finished) {
            this.finished = true;
            this.success = success;
            this.message = message;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The JSON of a success, or the text of an error. */
    public String getMessage() {
        return message;
    }
}
