/*
 * Opens the shop on the dashboard after a login and a ticket sync, and checks where the
 * dashboard's entries lead. shopIntent is overridden so the login, the sync and a settle all
 * happen before the activity starts. One test follows a category to its product list pager. The
 * other follows a personal top seller, which starts a new RenteroActivity holding the product form
 * with the expected price.
 */
package de.rendavia.mticket.fragment.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibrary.LibraryAction;
import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.buyticket.list.ProductListPagerFragment;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.events.LibraryManager;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest extends ScreenTest {

    /**
     * Anna is logged in and her tickets are synced before the shop opens: the sync's results come
     * on the sender's thread.
     */
    @Override
    protected Intent shopIntent() throws Exception {
        login("anna", "geheim123");
        LibraryManager.syncTickets(RuntimeEnvironment.getApplication(), true, true, true);
        settle();
        // The intent opens the shop directly on the dashboard through the root action.
        return new RenteroIntentBuilder().rootAction(LibraryAction.SHOW_DASHBOARD).showDashboard()
                .create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void categoriesOfTheSyncedCatalogueLeadToTheirProducts() {
        settle();
        List<String> shown = texts(activity.findViewById(R.id.rentero_fragment_container));
        assertTrue(shown.containsAll(Arrays.asList("Einzeltickets", "Tagestickets", "Mehrfahrtenkarten", "Shuttle")));

        // Following Mehrfahrtenkarten must show only that category's products: a multi-ride card
        // is listed, the single ticket from Einzeltickets is not.
        click("Mehrfahrtenkarten");

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container)
                instanceof ProductListPagerFragment);
        shown = texts(activity.findViewById(R.id.rentero_fragment_container));
        assertTrue(shown.contains("4-Fahrten-Karte Zone AB"));
        assertFalse(shown.contains("Einzelticket Erwachsene Zone A"));
    }

    @Test
    public void aPersonalTopSellerOpensItsProductForm() {
        settle();
        // the single ticket Anna bought, under "Zuletzt gekauft"
        click("Einzelticket Erwachsene Zone A");

        // This click starts another activity instead of swapping fragments, so the started intent
        // is taken from the shadow and built into its own controller with setup.
        ActivityController<RenteroActivity> opened = Robolectric.buildActivity(RenteroActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        settle();
        RenteroActivity form = opened.get();
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container) instanceof ProductFragment);
        // The expected label is built from the price resource and PriceFormatter, the same way as
        // the screen's label, so only the amount 3.60 and the currency EUR are fixed here.
        assertEquals(form.getString(R.string.price, PriceFormatter.format(new BigDecimal("3.60"), "EUR")),
                ((TextView) form.findViewById(R.id.rentero_navigation_price)).getText().toString());
        // The second activity is paused, stopped and destroyed so it does not outlive the test.
        opened.pause().stop().destroy();
    }
}
