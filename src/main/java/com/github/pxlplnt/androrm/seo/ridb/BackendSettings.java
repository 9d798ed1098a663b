package com.github.pxlplnt.androrm.seo.ridb;

import de.rendavia.mticket.backend.Backend;

/**
 * The settings shared by the GVH backends: the tenant, and the features of {@link Backend}.
 * Server URL and API key stay unset until the host app sets them.
 */
public class BackendSettings extends Backend {

    public BackendSettings() {
        this(null, null);
    }

    protected BackendSettings(String key, String name) {
        super(key, name, "GVH");
    }
}
