package com.github.pxlplnt.androrm.seo.ridb.views;

import com.github.pxlplnt.androrm.seo.ridb.BackendSettings;

/**
 * The shop of the GVH quality-assurance backend.
 */
public final class BackendGvhQsShop extends BackendSettings {

    public BackendGvhQsShop() {
        super("gvh-qs-shop", "GVH QS Shop");
    }
}
