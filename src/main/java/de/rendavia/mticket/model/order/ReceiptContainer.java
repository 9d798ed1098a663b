/*
 * Wraps the receipt list; when it is absent, each call returns a fresh empty list.
 */
package de.rendavia.mticket.model.order;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the receipt request.
 */
public class ReceiptContainer {
    private List<OrderMessage> receipt;

    public List<OrderMessage> getReceipt() {
        return receipt != null ? receipt : new ArrayList<OrderMessage>();
    }
}
