package de.rendavia.mticket.consent;

import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.model.product.CheckoutField;
import de.rendavia.mticket.model.product.ConsentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's consents of a purchase: fields of type "customer_consent", in the cart's checkout
 * or in the sections of its form. Their texts are shown beside the buy button, so buying gives
 * them.
 */
public final class ConsentHelper {

    public static final String TYPE_CUSTOMER_CONSENT = "customer_consent";

    private ConsentHelper() {
    }

    public static boolean hasCustomerConsent(List<CheckoutField> fields) {
        return !FieldFilter.filterByType(fields, TYPE_CUSTOMER_CONSENT).isEmpty();
    }

    public static List<ConsentItem> getConsentItems(List<CheckoutField> fields) {
        return new ArrayList<ConsentItem>(FieldFilter.filterByType(fields, TYPE_CUSTOMER_CONSENT));
    }

    /**
     * @return the consent fields of all sections, in order
     */
    public static List<FieldModel> getConsentFields(List<BlockModel> blocks) {
        List<FieldModel> result = new ArrayList<>();
        for (BlockModel block : blocks) {
            for (FieldModel field : block.getFields()) {
                if (TYPE_CUSTOMER_CONSENT.equals(field.getType())) {
                    result.add(field);
                }
            }
        }
        return result;
    }

    /**
     * Records each consent as given in the buy request: the checkout's consent fields by id, the
     * form sections' consent fields by name.
     *
     * @param items checkout fields or form sections
     */
    public static void applyConsents(BuyRequestBody buyRequest, List<?> items) {
        List<BlockModel> blocks = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof CheckoutField && TYPE_CUSTOMER_CONSENT.equals(((CheckoutField) item).getType())) {
                buyRequest.putConsent(((CheckoutField) item).getId(), "true");
            } else if (item instanceof BlockModel) {
                blocks.add((BlockModel) item);
            }
        }
        for (FieldModel field : getConsentFields(blocks)) {
            buyRequest.putConsent(field.getFieldName(), "true");
        }
    }
}
