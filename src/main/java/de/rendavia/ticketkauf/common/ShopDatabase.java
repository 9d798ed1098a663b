package de.rendavia.ticketkauf.common;

import com.github.pxlplnt.androrm.seo.ridb.BackendSettings;

/**
 * Adds nothing to BackendSettings; it only gives the settings a type in this package.
 */
public final class ShopDatabase
        extends BackendSettings
{
    // No implementation
} // ends class ShopDatabase...
