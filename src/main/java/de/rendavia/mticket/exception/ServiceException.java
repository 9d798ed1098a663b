package de.rendavia.mticket.exception;

/**
 * A response of the backend could not be used, e.g. its signature is invalid. It is a
 * {@link ServiceException2} that tells its reason.
 */
public class ServiceException extends ServiceException2 {

    private final String message;

    public ServiceException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
