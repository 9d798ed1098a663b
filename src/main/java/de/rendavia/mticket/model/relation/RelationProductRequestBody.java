package de.rendavia.mticket.model.relation;

/**
 * Body of the request for the product of a relation.
 */
public class RelationProductRequestBody {
    private String origin;
    private String destination;

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
