package de.rendavia.mticket.request.relation;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.product.ProductResponse;
import de.rendavia.mticket.model.product.RelationQuery;
import de.rendavia.mticket.model.relation.RelationProductRequestBody;
import de.rendavia.mticket.model.relation.RelationProductResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

import java.lang.reflect.Type;

/**
 * Loads the product of a relation. With origin and destination the answer is a
 * {@link RelationProductResponse}; with ref, path and the customer fields of the form it is one
 * level of the relation, a {@link ProductResponse}: the product once the relation is resolved,
 * else the form that asks for the next level.
 *
 * @param <T> the answer's type, given by the body
 */
public class RelationProductRequest<T> extends SessionOrAnonymousRequest<T> {

    private final Type resultType;

    public RelationProductRequest(Context context, RelationProductRequestBody body) {
        super(context, getBackendUrl("products/relation"), GsonHolder.getGson().toJson(body));
        resultType = RelationProductResponse.class;
    }

    public RelationProductRequest(Context context, RelationQuery query) {
        super(context, getBackendUrl("products/relation/level"), GsonHolder.getGson().toJson(query));
        resultType = ProductResponse.class;
    }

    @Override
    protected T parseResult(RawResponse response) {
        return parseJson(response, resultType);
    }
}
