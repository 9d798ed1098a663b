package de.rendavia.mticket;

import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.cart.CartItemInfo;

/**
 * A journey from the host app's timetable with the timetable's product and tariff identifiers. The
 * product identifier names the shop product (its external id).
 */
public class RenteroLibraryProduct extends RenteroLibraryBaseProduct {

    private final String mProductIdentifier;
    private final String mProductOwnerIdentifier;
    private final String mTariffLevelIdentifier;
    private final String mComfortLevelIdentifier;
    private final String mCustomerTypeIdentifier;

    public RenteroLibraryProduct(final RenteRoMobileShopProductData productData) {
        super(productData);
        mProductIdentifier = productData.getTMSProductIdentifier();
        mProductOwnerIdentifier = productData.getTMSProductOwnerIdentifier();
        mTariffLevelIdentifier = productData.getTMSTariffLevelIdentifier();
        mComfortLevelIdentifier = productData.getTMSComfortLevelIdentifier();
        mCustomerTypeIdentifier = productData.getTMSCustomerTypeIdentifier();
    }

    protected RenteroLibraryProduct(final Parcel in) {
        super(in);
        mProductIdentifier = in.readString();
        mProductOwnerIdentifier = in.readString();
        mTariffLevelIdentifier = in.readString();
        mComfortLevelIdentifier = in.readString();
        mCustomerTypeIdentifier = in.readString();
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    /**
     * The cart item of this journey, over the shop's preset of the product: what the journey
     * sets wins, the preset fills in the rest.
     *
     * @param preset the preset cart item of the product, may be null
     */
    public CartItemInfo getCartProduct(final int productId, final CartItemInfo preset) {
        final CartItemInfo journey = getCartProduct(productId);
        if (preset == null) {
            return journey;
        }
        final JsonObject merged = GsonHolder.getGson().toJsonTree(preset).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : GsonHolder.getGson().toJsonTree(journey).getAsJsonObject().entrySet()) {
            merged.add(entry.getKey(), entry.getValue());
        }
        return GsonHolder.getGson().fromJson(merged, CartItemInfo.class);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mProductIdentifier);
        dest.writeString(mProductOwnerIdentifier);
        dest.writeString(mTariffLevelIdentifier);
        dest.writeString(mComfortLevelIdentifier);
        dest.writeString(mCustomerTypeIdentifier);
    }

    public static final Creator<RenteroLibraryProduct> CREATOR = new Creator<RenteroLibraryProduct>() {
        @Override
        public RenteroLibraryProduct createFromParcel(final Parcel in) {
            return new RenteroLibraryProduct(in);
        }

        @Override
        public RenteroLibraryProduct[] newArray(final int size) {
            return new RenteroLibraryProduct[size];
        }
    };
}
