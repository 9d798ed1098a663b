/*
 * A titled list of payments that can be passed in a Parcel; PaymentGrouper builds these groups.
 * After either public constructor the title is non-empty-safe ("" for null) and addPayment skips
 * null entries, but unparcelling a group written with a null list gives null payments.
 */
package de.rendavia.mticket.buyticket.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.payment.Payment;

import java.util.ArrayList;
import java.util.List;

public final class PaymentGroup implements Parcelable {
    /**
     * Rebuilds groups through the protected Parcel constructor.
     */
    public static final Creator<PaymentGroup> CREATOR = new Creator<PaymentGroup>() {
        @Override
        public final PaymentGroup createFromParcel(Parcel source) {
            return new PaymentGroup(source);
        }

        @Override
        public final PaymentGroup[] newArray(int size) {
            return new PaymentGroup[size];
        }
    };
    private List<Payment> payments;
    private String title;

    public PaymentGroup() {
        this.title = "";
        this.payments = new ArrayList();
    }

    public PaymentGroup(String title) {
        this.title = "";
        this.payments = new ArrayList();
        if (title != null) {
            this.title = title;
        }
    }

    public final String getTitle() {
        return this.title;
    }

    public final List<Payment> getPayments() {
        return this.payments;
    }

    public final void addPayment(Payment payment) {
        if (payment != null) {
            this.payments.add(payment);
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Write order is the title, then a marker byte: 0 means no list, 1 means the list follows.
        // The Parcel constructor reads them back in this same order.
        dest.writeString(this.title);
        if (this.payments == null) {
            dest.writeByte((byte) 0);
            return;
        }
        dest.writeByte((byte) 1);
        dest.writeList(this.payments);
    }

    protected PaymentGroup(Parcel in) {
        this.title = "";
        this.payments = new ArrayList();
        this.title = in.readString();
        if (in.readByte() == (byte) 1) {
            this.payments = new ArrayList();
            // The class loader of Payment is needed to unmarshal the list entries.
            in.readList(this.payments, Payment.class.getClassLoader());
            return;
        }
        // A 0 marker restores payments as null, so getPayments can return null after unparcelling.
        this.payments = null;
    }
}
