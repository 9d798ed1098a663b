/*
 * Checks that AppWidgetItemPeer.insert of an item already written by replaceList updates that row
 * instead of adding one. The row also keeps its place when the list is read back ordered by
 * position.
 */
package de.rendavia.mticket.services.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.widget.AppWidgetItem;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetItemPeerTest {

    @Test
    public void pricedItemReplacesItsRowAtItsPosition() throws Exception {
        TestDatabase.open();
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetItemPeer peer = new AppWidgetItemPeer(context);
        AppWidgetItem favorite = new AppWidgetItem(-1, 0, 0, 2, 11, null, "Arbeit", "Einzel", null);
        AppWidgetItem product = new AppWidgetItem(-1, 1, 0, 1, 1, null, "Tag", "Tageskarte", null);
        // the update service writes the list first, then each item once priced
        peer.replaceList(Arrays.asList(favorite, product));
        favorite.setPrice("2,90 €");
        peer.insert(favorite);

        // Ordered by the position column. Two rows show that insert added no duplicate, and the
        // first row now carries the price set after replaceList.
        List<AppWidgetItem> items = peer.queryAll(null, true, "position");
        assertEquals(2, items.size());
        assertEquals("2,90 €", items.get(0).getPrice());
        assertEquals("Tag", items.get(1).getTitle());
    }
}
