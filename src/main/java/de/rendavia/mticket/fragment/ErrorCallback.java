/*
 * Callbacks TimeoutRetryDialog calls to hide progress, retry, cancel or report unhandled statuses.
 */
package de.rendavia.mticket.fragment;

import de.rendavia.mticket.request.HttpResponseStatus;

public interface ErrorCallback
{
    void hideProgress();
    void onRetry();
    void onCancel();
    void onError(HttpResponseStatus status);
}
