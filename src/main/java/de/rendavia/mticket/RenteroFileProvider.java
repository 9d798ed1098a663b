/*
 * Subclasses the support library's FileProvider unchanged, adding no behavior of its own.
 */
package de.rendavia.mticket;

import android.support.v4.content.FileProvider;

public class RenteroFileProvider extends FileProvider {

}
