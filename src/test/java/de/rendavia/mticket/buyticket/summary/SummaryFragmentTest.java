/*
 * Walks a logged-in user from category 3 through the product form to the order summary. One test
 * places the order and expects the server's unpaid SEPA order to come back as an error dialog. The
 * other clears the cart from the menu and checks that the product line is gone once repricing is
 * done. The summary is reached with the continue button, and idle delivers each request's result
 * before the assertions.
 */
package de.rendavia.mticket.buyticket.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonObject;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ScreenTest;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SummaryFragmentTest extends ScreenTest {

    @Override
    protected Intent shopIntent() {
        return new RenteroIntentBuilder().showProductCategory(3).create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void unpaidPurchaseOfTheCartIsShownAsError() throws Exception {
        settle();
        login("anna", "geheim123");
        click("4-Fahrten-Karte Zone AB");
        // Two tickets give the line "2 × 4-Fahrten-Karte Zone AB" and the total 26,40 €, that is
        // 13,20 € each.
        field(activity.getWindow().getDecorView(), "quantity").setValue("2");
        settle();
        activity.findViewById(R.id.btn_continue).performClick();
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container)
                instanceof SummaryFragment);
        List<String> shown = texts(activity.findViewById(R.id.rentero_fragment_container));
        assertTrue(shown.contains("2 × 4-Fahrten-Karte Zone AB"));
        assertTrue(shown.contains("26,40 €"));

        // The navigation button places the order, and the screen must then report that it was not
        // paid.
        activity.findViewById(R.id.btn_navigation).performClick();
        idle();

        assertEquals("Die Zahlung wurde nicht ausgeführt. Ihr Auftrag ist nicht bezahlt.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Reading the stored order shows that the dialog matches what the server recorded: SEPA as
        // payment and unpaid as status.
        JsonObject order = server.data().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals("sepa", order.get("payment").getAsString());
        assertEquals("unpaid", order.get("status").getAsString());
    }

    @Test
    public void clearedCartIsRepricedAndShownEmpty() throws Exception {
        settle();
        login("anna", "geheim123");
        click("4-Fahrten-Karte Zone AB");
        settle();
        activity.findViewById(R.id.btn_continue).performClick();
        idle();
        assertTrue(texts(activity.findViewById(R.id.rentero_fragment_container)).contains("4-Fahrten-Karte Zone AB"));

        shadowOf(activity).clickMenuItem(R.id.action_cart_clear);
        // Only confirming with the positive button clears the cart; idle then delivers the
        // repricing result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The test checks only that the product text is gone, not any message for an empty cart.
        assertFalse(texts(activity.findViewById(R.id.rentero_fragment_container)).contains("4-Fahrten-Karte Zone AB"));
    }
}
