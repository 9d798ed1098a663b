package de.rendavia.mticket.model.credit;

import com.google.gson.annotations.SerializedName;

/**
 * A credit the customer holds for a product: the product id, a title, the credit text shown on
 * the right and a description. The JSON names are the columns of the "credit" table.
 */
public class CreditTicket {
    @SerializedName("product_id")
    private int id;
    @SerializedName("name")
    private String title;
    @SerializedName("credit_text")
    private String rightText;
    @SerializedName("desc")
    private String description;

    public CreditTicket(int id, String title, String rightText, String description) {
        this.id = id;
        this.title = title;
        this.rightText = rightText;
        this.description = description;
    }

    /**
     * The id of the product the credit is for.
     */
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getRightText() {
        return rightText;
    }

    public String getDescription() {
        return description;
    }
}
