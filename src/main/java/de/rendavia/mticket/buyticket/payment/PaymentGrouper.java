/*
 * Sorts payments into at most two groups, stored and possible, keyed by their localized title
 * strings. Groups appear in the order in which their first payment is seen.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.Payment;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentGrouper {
    private static final String TAG = "b";

    private PaymentGrouper() {
    }

    /**
     * Skips null entries and, unless showAll is set, keeps only payments that are possible or
     * stored. A null or empty list gives an empty result.
     */
    public static ArrayList<PaymentGroup> buildGroups(Context context, boolean showAll, List<Payment> payments) {
        ArrayList<PaymentGroup> groups = new ArrayList();
        if (payments != null) {
            for (Payment payment : payments) {
                if (payment != null && (showAll || payment.isPossible() || payment.isStored())) {
                    addToGroup(context, groups, payment);
                }
            }
        }
        return groups;
    }

    private static void addToGroup(Context context, List<PaymentGroup> paymentGroups, Payment payment) {
        String groupTitle;
        if (payment.isStored()) {
            groupTitle = context.getString(R.string.stored_payments);
        } else {
            groupTitle = context.getString(R.string.possible_payments);
        }
        // Matches by title with a linear search. For example, [possible A, stored B, possible C]
        // gives a possible group [A, C] first, then a stored group [B].
        for (PaymentGroup group : paymentGroups) {
            if (group.getTitle().equals(groupTitle)) {
                group.addPayment(payment);
                return;
            }
        }
        PaymentGroup group = new PaymentGroup(groupTitle);
        group.addPayment(payment);
        paymentGroups.add(group);
    }
}
