/*
 * Holds the payment methods of a server response and carries them between Android components. A
 * parcel holds the runtime class name and then the object as Gson JSON, so the creator can rebuild
 * the same subclass with its extra fields.
 */
package de.rendavia.mticket.model.payment;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * The customer's payment methods as the server lists them.
 */
public class PaymentList implements Parcelable {
    private List<Payment> payments;

    public List<Payment> getPayments() {
        return payments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written before the JSON because createFromParcel reads the two strings in this order.
        dest.writeString(getClass().getName());
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<PaymentList> CREATOR = new Creator<PaymentList>() {
        @Override
        public PaymentList createFromParcel(Parcel in) {
            // Subclasses share this creator, so the class written first is the one rebuilt.
            String type = in.readString();
            try {
                // asSubclass rejects a class that is not a PaymentList by throwing
                // ClassCastException.
                return new Gson().fromJson(in.readString(), Class.forName(type).asSubclass(PaymentList.class));
            } catch (ClassNotFoundException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public PaymentList[] newArray(int size) {
            return new PaymentList[size];
        }
    };
}
