package de.rendavia.mticket.exception;

/**
 * A request could not be made to the backend, e.g. because it needs an authentication the
 * session lacks. Request tasks count only this as a failed request.
 */
public class BackendException extends Exception {

    public BackendException(String message) {
        super(message);
    }
}
