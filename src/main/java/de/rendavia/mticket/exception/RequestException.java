package de.rendavia.mticket.exception;

/**
 * A request was answered, but not as expected.
 */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
