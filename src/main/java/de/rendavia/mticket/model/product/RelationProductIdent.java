package de.rendavia.mticket.model.product;

import de.rendavia.mticket.RenteRoMobileShopRelationData;
import de.rendavia.mticket.model.relation.Relation;

/**
 * The relation of the host's relation data: its reference is the origin, its path the
 * destination.
 */
public class RelationProductIdent extends ExternalProductIdentifier implements Relation {
    public RelationProductIdent(RenteRoMobileShopRelationData data) {
        super(data.getTMSReference(), data.getTMSPath());
    }

    @Override
    public String getOrigin() {
        return getRef();
    }

    @Override
    public String getDestination() {
        return getPath();
    }
}
