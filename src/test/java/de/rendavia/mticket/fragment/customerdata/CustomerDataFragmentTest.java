/*
 * Logs in as anna, shows the customer data screen and checks a round trip with the server. The
 * last name must be loaded from the server, and a changed city must end up in the server's stored
 * user. The save is triggered by calling onClick directly with a new View.
 */
package de.rendavia.mticket.fragment.customerdata;

import static org.junit.Assert.assertEquals;

import android.view.View;

import de.rendavia.mticket.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerDataFragmentTest extends ScreenTest {

    @Test
    public void customerDataIsLoadedChangedAndSaved() throws Exception {
        login("anna", "geheim123");
        CustomerDataFragment fragment = show(new CustomerDataFragment(), CustomerDataFragment.TAG);

        assertEquals("Schulz", field(fragment.getView(), "customer.last_name").getValue());
        field(fragment.getView(), "customer.city").setValue("Laatzen");
        // the navigation's save button
        fragment.onClick(new View(activity));
        idle();

        // The first user in the server's users array is read back, and its customer city must now
        // be Laatzen.
        assertEquals("Laatzen", server.data().getAsJsonArray("users").get(0).getAsJsonObject()
                .getAsJsonObject("customer").get("city").getAsString());
    }
}
