/*
 * Callback told the new value whenever dynamic content becomes required or not.
 */
package de.rendavia.mticket.sharedprefs;

public interface DynamicContentListener {

    void onDynamicContentRequiredChanged(boolean isRequired);
}
