/*
 * Stand-in for Apache Cordova's CordovaInterface: what the plugin sees of its host, here only the
 * activity that shows the web page.
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();
}
