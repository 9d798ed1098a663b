package de.rendavia.mticket.exception;

import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RawResponse;

public final class HttpStatusException extends RequestException
{
    private RawResponse result;

    /**
     * Exception that holds the result object.
     * @param response response result that produces the exception.
     */
    public HttpStatusException(final RawResponse response)
    {
        super(response.getStatus().getStatusCode() + " - " + response.getStatus().getStatusCodeMessage());
        this.result = response;
    }

    public RawResponse getResult()
    {
        return this.result;
    }

    public HttpResponseStatus getStatus()
    {
        return(result.getStatus());
    }
}
