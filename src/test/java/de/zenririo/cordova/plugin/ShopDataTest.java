/*
 * Checks ShopData's and ShopHelper's conversions of timetable strings into shop data: zone letters
 * into zone names, station names reordered, and a product without zones read from its JSON.
 */
package de.zenririo.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The filters that turn a timetable connection into the shop's product data. */
public class ShopDataTest {

    @Test
    public void zoneLettersMapToTheShopsZoneNames() {
        // Only the expected results are pinned here: letters are picked out of longer text and
        // reordered, and input with none of them, or empty input, gives null.
        assertEquals("HR", ShopData.getCorrectZoneString("HUR"));
        assertEquals("HU", ShopData.getCorrectZoneString("U H"));
        assertEquals("UR", ShopData.getCorrectZoneString("RU"));
        assertEquals("R", ShopData.getCorrectZoneString("Zone R"));
        assertNull(ShopData.getCorrectZoneString("ABC"));
        assertNull(ShopData.getCorrectZoneString(""));
    }

    @Test
    public void stationStringPutsTheTownFirst() {
        // The last comma part moves to the front; a name without commas stays as it is, and null
        // gives "".
        assertEquals("Hannover, Kröpcke, Mitte", ShopData.getCorrectStationString("Kröpcke, Mitte, Hannover"));
        assertEquals("Kröpcke", ShopData.getCorrectStationString("Kröpcke"));
        assertEquals("", ShopData.getCorrectStationString(null));
    }

    @Test
    public void aProductWithoutZonesKeepsItsStartAndTime() {
        RenteroMobileShopProductData product = ShopHelper.getProductData("{\"ticketId\":\"Kurzstrecke\","
                + "\"originName\":\"Kröpcke, Hannover\",\"originId\":\"25000011\",\"originDepartureTime\":\"1000\"}");
        assertEquals("Kurzstrecke", product.getTMSProductIdentifier());
        assertEquals("25000011", product.getTMSStartLocation().getTMSIdentifier());
        assertEquals("Hannover, Kröpcke", product.getTMSStartLocation().getTMSName());
        // originDepartureTime is a string of epoch milliseconds, so "1000" becomes a Date at 1000
        // ms.
        assertEquals(1000L, product.getTMSValidityBegin().getTime());
    }
}
