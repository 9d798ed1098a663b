/*
 * Holds one entry of the customer's frequent purchases: backend, customer code, name, ticket
 * description, product id, the cart item and its hash, and a weight kept as a decimal string.
 * Several setters and getters are second names for the same fields, and getAmount and setAmount
 * convert the weight between text and BigDecimal.
 */
package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.cart.CartItemInfo;

import java.math.BigDecimal;

/**
 * A product the customer bought often, built from the stored ticket metas. The parameters are the
 * cart item of those purchases, and the weight sums their shares as a decimal string.
 */
public class PersonalTopSeller {
    /**
     * Stays -1 until setId assigns an id.
     */
    private int id = -1;
    private String backendKey;
    private String customerCode;
    private String name;
    private String ticketDescription;
    private int productId;
    private CartItemInfo parameters;
    private String parametersHash;
    private String weight;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBackendKey() {
        return backendKey;
    }

    public void setBackendKey(String backendKey) {
        this.backendKey = backendKey;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * setTitle, setDescription, setArticleId and setHash write the same fields as setName,
     * setTicketDescription, setProductId and setParametersHash.
     */
    public void setTitle(String title) {
        this.name = title;
    }

    public String getLabel() {
        return name;
    }

    public String getTicketDescription() {
        return ticketDescription;
    }

    public void setTicketDescription(String ticketDescription) {
        this.ticketDescription = ticketDescription;
    }

    public String getDescription() {
        return ticketDescription;
    }

    public void setDescription(String description) {
        this.ticketDescription = description;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setArticleId(int articleId) {
        this.productId = articleId;
    }

    public CartItemInfo getParameters() {
        return parameters;
    }

    public void setParameters(CartItemInfo parameters) {
        this.parameters = parameters;
    }

    public CartItemInfo getCartItem() {
        return parameters;
    }

    public String getParametersHash() {
        return parametersHash;
    }

    public void setParametersHash(String parametersHash) {
        this.parametersHash = parametersHash;
    }

    public void setHash(String hash) {
        this.parametersHash = hash;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * The weight as a number; an entry without weight counts as 0.
     */
    public BigDecimal getAmount() {
        // Null gives 0, and a text like "2.50" gives 2.50, while an empty or non-numeric text
        // makes the BigDecimal constructor throw NumberFormatException.
        return weight != null ? new BigDecimal(weight) : BigDecimal.ZERO;
    }

    public void setAmount(BigDecimal amount) {
        // toPlainString keeps the text free of an exponent, e.g. 1E+2 is stored as "100" and reads
        // back as 100. Null clears the weight, so getAmount then yields 0.
        this.weight = amount != null ? amount.toPlainString() : null;
    }
}
