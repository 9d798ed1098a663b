/*
 * Robolectric test of TicketSaveTask as a store of used locations. One location is inserted
 * directly with an early time, then saveTickets takes the start and via locations from a bought
 * cart, and queryAll ordered by time descending must return the bought ones first. It also checks
 * that a saved coordinate comes back unchanged and that delete removes exactly one row.
 */
package de.rendavia.mticket.persistence.location;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.cart.CartProductRequest;
import de.rendavia.mticket.model.location.LocationItem;

@RunWith(RobolectricTestRunner.class)
public class TicketSaveTaskTest {

    /**
     * Builds a location with the given identifier and name at fixed coordinates, so the test can
     * check a coordinate after saving whichever row comes first.
     */
    private static LocationItem location(String id, String name) {
        LocationItem location = new LocationItem();
        location.setIdentifier(id);
        location.setName(name);
        location.setLatitude(52.37f);
        location.setLongitude(9.73f);
        return location;
    }

    /**
     * Collects the names in list order, so results can be compared by name alone.
     */
    private static List<String> names(List<LocationItem> locations) {
        List<String> names = new ArrayList<>();
        for (LocationItem location : locations) {
            names.add(location.getName());
        }
        return names;
    }

    @Test
    public void locationsOfBoughtTicketsAreOfferedNewestFirst() throws Exception {
        DatabaseProvider provider = TestDatabase.open();
        Context context = RuntimeEnvironment.getApplication();
        TicketSaveTask locations = new TicketSaveTask(context, provider);
        LocationItem old = location("1", "Kröpcke");
        // The ordering asserted below needs saveTickets to give the bought locations a later time
        // than 1000, so this row sorts last.
        old.setTime(1000);
        locations.insert(old);

        CartItemInfo item = new CartItemInfo();
        item.setProductId(7);
        item.setStartLocation(location("2", "Hauptbahnhof"));
        item.setViaLocations(Arrays.asList(location("3", "Aegidientorplatz")));
        CartProductRequest cart = new CartProductRequest();
        cart.addProduct(item);
        BuyRequestBody body = new BuyRequestBody();
        body.setCart(cart);
        // The cart holds one item with a start location and one via location, so this adds two
        // rows next to the one inserted above.
        locations.saveTickets(body);

        List<LocationItem> saved = locations.queryAll(null, true, "time DESC");
        // the bought ones, in either order, before the one saved earlier
        assertEquals(Arrays.asList("Aegidientorplatz", "Hauptbahnhof"), new ArrayList<>(new TreeSet<>(names(saved.subList(0, 2)))));
        assertEquals("Kröpcke", saved.get(2).getName());
        // All three locations share longitude 9.73, so whichever row is first, this checks that
        // the coordinate survived storage within 0.001.
        assertEquals(9.73f, saved.get(0).getLongitude(), 0.001f);

        // Deleting the older row must leave only the two bought locations.
        locations.delete(saved.get(2));
        assertEquals(2, locations.queryAll(null, true, "time DESC").size());
    }
}
