/*
 * Stand-in for Apache Cordova's CordovaWebView: the web view that hosts the plugin. MobileShop
 * only hands it on, so it has no members here.
 */
package org.apache.cordova;

public interface CordovaWebView {
}
