/*
 * Gives the shared backend settings the key gvh-live and the name GVH Live.
 */
package com.github.pxlplnt.androrm.seo.ridb.views;

import com.github.pxlplnt.androrm.seo.ridb.BackendSettings;

/**
 * The GVH production backend.
 */
public final class BackendGvhLive extends BackendSettings {

    public BackendGvhLive() {
        super("gvh-live", "GVH Live");
    }
}
