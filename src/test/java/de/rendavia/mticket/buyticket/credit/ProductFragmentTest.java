package de.rendavia.mticket.buyticket.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import de.rendavia.mticket.RenteRoMobileShopLocation;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.common.PriceFormatter;
import de.rentero.mobile.android.R;
import de.zenririo.cordova.plugin.RenteroMobileShopLocation;
import de.zenririo.cordova.plugin.RenteroMobileShopProductData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class ProductFragmentTest extends ScreenTest {

    @Override
    protected Intent shopIntent() {
        return new RenteroIntentBuilder().showProductCategory(3).create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void changedQuantityIsPricedByTheServer() {
        // Without settling first, the category list may not hold the product yet, so click would
        // find no such text and fail.
        settle();
        click("4-Fahrten-Karte Zone AB");
        field(activity.getWindow().getDecorView(), "quantity").setValue("3");
        // The quantity change starts a pricing request, and settling delivers its result to the
        // navigation price: 39.60 for three is 13.20 each, the same unit price the summary test
        // sees as 26,40 for two.
        settle();

        assertEquals(activity.getString(R.string.price, PriceFormatter.format(new BigDecimal("39.60"), "EUR")),
                ((TextView) activity.findViewById(R.id.rentero_navigation_price)).getText().toString());
    }

    @Test
    public void aTimetableProductWithoutQuantityShowsTheServersQuantityMessage() {
        settle();
        // a journey of the host's timetable, which names no quantity
        RenteroMobileShopProductData journey = new RenteroMobileShopProductData("einzelticket", "H",
                new RenteroMobileShopLocation("de:03241:31", "Hauptbahnhof"), System.currentTimeMillis()) {
            @Override
            public RenteRoMobileShopLocation getTMSDestinationLocation() {
                return new RenteroMobileShopLocation("de:03241:1", "Kröpcke");
            }
        };
        // The product data reaches the fragment through createData rather than through a start
        // intent.
        activity.getEosFragmentManager().showFragment(new ProductFragment(activity.getContextFragment()),
                new RenteroIntentBuilder().showProduct(journey).createData(), ProductFragment.TAG);
        settle();
        activity.findViewById(R.id.btn_continue).performClick();

        // The quantity error is the server's own message, while both stop fields, filled from the
        // journey, must report none.
        assertEquals("Bitte wählen Sie 1 bis 10 Tickets.",
                field(activity.getWindow().getDecorView(), "quantity").getErrorMessage());
        // the journey's stops fill their required fields
        assertNull(field(activity.getWindow().getDecorView(), "start_location").getErrorMessage());
        assertNull(field(activity.getWindow().getDecorView(), "destination_location").getErrorMessage());
    }
}
