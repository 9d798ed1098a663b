/*
 * Gives the shared backend settings the key gvh-qs and the name GVH QS.
 */
package com.github.pxlplnt.androrm.seo.ridb.views;

import com.github.pxlplnt.androrm.seo.ridb.BackendSettings;

/**
 * The GVH quality-assurance backend.
 */
public final class BackendGvhQs extends BackendSettings {

    public BackendGvhQs() {
        super("gvh-qs", "GVH QS");
    }
}
