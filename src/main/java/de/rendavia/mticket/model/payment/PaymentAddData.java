package de.rendavia.mticket.model.payment;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Body of the request that adds a payment method: its id and the entered values, with the app's
 * done and cancel URLs where the payment asks for them.
 */
public class PaymentAddData implements Parcelable {
    @SerializedName("payment_id")
    private String paymentId;
    private Map<String, String> data;

    public PaymentAddData(String paymentId, Map<String, String> data) {
        this.paymentId = paymentId;
        this.data = data;
    }

    /**
     * The done URL the provider's page returns to, or null.
     */
    public Uri getUri() {
        String doneUrl = data != null ? data.get("done_url") : null;
        return doneUrl != null ? Uri.parse(doneUrl) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<PaymentAddData> CREATOR = new Creator<PaymentAddData>() {
        @Override
        public PaymentAddData createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), PaymentAddData.class);
        }

        @Override
        public PaymentAddData[] newArray(int size) {
            return new PaymentAddData[size];
        }
    };
}
