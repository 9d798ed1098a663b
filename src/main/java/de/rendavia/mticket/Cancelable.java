package de.rendavia.mticket;

/**
 * Work that can be called off, such as a running request.
 */
public interface Cancelable {

    boolean isCancelled();

    void cancel();
}
