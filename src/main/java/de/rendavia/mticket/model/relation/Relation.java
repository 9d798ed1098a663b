package de.rendavia.mticket.model.relation;

/**
 * Origin and destination of a relation product.
 */
public interface Relation {
    String getOrigin();

    String getDestination();
}
