package de.rendavia.mticket;

/**
 * A {@link PaymentListListener} of a screen that shows no payment list.
 */
public interface ResourceDownloadListener extends PaymentListListener {
}
