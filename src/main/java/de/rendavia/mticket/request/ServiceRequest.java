package de.rendavia.mticket.request;

import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.exception.ServiceException;

import java.io.IOException;

/**
 * A request to the backend that a {@link de.rendavia.ticketkauf.service.RequestTask} runs.
 *
 * @param <T> the type of the parsed result
 */
public interface ServiceRequest<T> {

    /**
     * Sends the request and waits for its response.
     *
     * @return the parsed result, null if the response carries none
     */
    T execute() throws IOException, HttpStatusException, ServiceException, BackendException;

    /**
     * @return the response of the last {@link #execute()}, null before
     */
    RawResponse getResponse();

    /**
     * Closes the connection; a running {@link #execute()} fails.
     */
    void abort();
}
