package de.rendavia.mticket.buyticket.credit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.common.PriceFormatter;
import de.rentero.mobile.android.R;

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
        settle();
        click("4-Fahrten-Karte Zone AB");
        field(activity.getWindow().getDecorView(), "quantity").setValue("3");
        settle();

        assertEquals(activity.getString(R.string.price, PriceFormatter.format(new BigDecimal("39.60"), "EUR")),
                ((TextView) activity.findViewById(R.id.rentero_navigation_price)).getText().toString());
    }
}
