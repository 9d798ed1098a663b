/*
 * Immutable pair of a request's typed result and its raw response; the response is required, while
 * the data may be null, as it is after a failure. getData and getResult return the same field.
 */
package de.rendavia.ticketkauf.service;

import de.rendavia.mticket.request.RawResponse;

public final class ResponseWrapper<T>
{
    private final RawResponse response;
    private final T data;

    public ResponseWrapper(T data, RawResponse response)
    {
        if (response == null)
        {
            throw new NullPointerException("response == null");
        }

        this.response = response;
        this.data = data;
    }

    public final RawResponse getResponse()
    {
        return response;
    }

    public final T getData()
    {
        return data;
    }

    public final T getResult()
    {
        return data;
    }
}
