package de.rendavia.mticket;

import java.io.File;

import de.rendavia.mticket.model.resource.ResourceFile;

/**
 * Follows the resource download (payment logos and icons). Each screen overrides what it needs.
 */
public interface PaymentListListener {

    /**
     * A resource has been downloaded to the given file.
     */
    default void onResourceLoaded(ResourceFile resource, File file) {
    }

    /**
     * The resource download has finished, so the logos shown may have changed.
     */
    default void onLogosChanged() {
    }
}
