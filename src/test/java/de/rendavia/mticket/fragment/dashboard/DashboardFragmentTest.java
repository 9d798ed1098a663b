package de.rendavia.mticket.fragment.dashboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibrary.LibraryAction;
import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.buyticket.list.ProductListPagerFragment;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest extends ScreenTest {

    @Override
    protected Intent shopIntent() {
        return new RenteroIntentBuilder().rootAction(LibraryAction.SHOW_DASHBOARD).showDashboard()
                .create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void categoriesOfTheSyncedCatalogueLeadToTheirProducts() {
        settle();
        List<String> shown = texts(activity.findViewById(R.id.rentero_fragment_container));
        assertTrue(shown.containsAll(Arrays.asList("Einzeltickets", "Tagestickets", "Mehrfahrtenkarten", "Shuttle")));

        click("Mehrfahrtenkarten");

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container)
                instanceof ProductListPagerFragment);
        shown = texts(activity.findViewById(R.id.rentero_fragment_container));
        assertTrue(shown.contains("4-Fahrten-Karte Zone AB"));
        assertFalse(shown.contains("Einzelticket Erwachsene Zone A"));
    }
}
