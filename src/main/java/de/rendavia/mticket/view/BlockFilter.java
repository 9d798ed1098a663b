package de.rendavia.mticket.view;

import com.google.gson.JsonElement;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.model.payment.Payment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the sections of the cart's form that apply to the chosen payment. A section is for one
 * payment when a field of it names that payment's code in its "payment" parameter; it shows a
 * payment's own price when a field of it has the parameter "method_price" set.
 */
public final class BlockFilter {

    private BlockFilter() {
    }

    /**
     * @return the sections that name no payment or the given one; without a payment, those that
     *         name none
     */
    public static List<BlockModel> filterByPayment(List<BlockModel> blocks, Payment payment) {
        List<BlockModel> result = new ArrayList<>();
        for (BlockModel block : blocks) {
            String code = parameter(block, "payment");
            if (code == null || (payment != null && code.equals(payment.getCode()))) {
                result.add(block);
            }
        }
        return result;
    }

    /**
     * @return the sections without a payment price, and those with one if the payment has a price
     */
    public static List<BlockModel> filterByPriceInfo(List<BlockModel> blocks, Payment.MethodPrice priceInfo) {
        boolean hasPrice = priceInfo != null && priceInfo.hasPrice();
        List<BlockModel> result = new ArrayList<>();
        for (BlockModel block : blocks) {
            if (hasPrice || !Boolean.parseBoolean(parameter(block, "method_price"))) {
                result.add(block);
            }
        }
        return result;
    }

    private static String parameter(BlockModel block, String name) {
        for (FieldModel field : block.getFields()) {
            JsonElement value = field.getParameters().get(name);
            if (!GsonHolder.isNull(value)) {
                return value.getAsString();
            }
        }
        return null;
    }
}
