package de.rendavia.mticket.model.product;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Request body for the next level of a relation product: ref, path and the values of the
 * customer fields.
 */
public class RelationQuery {
    private String ref;
    private String path;
    @SerializedName("customer_fields")
    private Map<String, String> customerFields;

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCustomerFields(Map<String, String> customerFields) {
        this.customerFields = customerFields;
    }
}
