/*
 * Runs the plugin's actions through the host app's MainActivity under Robolectric, using Device to
 * start the backend, launch actions, follow started activities and settle the main looper and
 * services. A local broadcast receiver stands for the web page and logs the tabClicked and
 * shopClosed broadcasts with their userdata extra. setUp opens the test database and starts the
 * device before registering the receiver; tearDown unregisters it and stops the device. The tests
 * check the callback messages, which fragment the shop shows, and what leaving the shop
 * broadcasts.
 */
package de.zenririo.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import air.de.projektionisten.efa.app.gvh.MainActivity;
import de.rendavia.mticket.database.TestDatabase;
import de.rentero.mobile.android.R;
import de.rentero.mobile.start.Device;
import de.rentero.mobile.start.Start;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The plugin's actions as the host app's web page calls them, from the host's start.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileShopTest {

    private final Device device = new Device();
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * getStringExtra gives null when no userdata is sent, which shows up as "shopClosed null".
     */
    private final BroadcastReceiver webPage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction() + " " + intent.getStringExtra("userdata"));
        }
    };

    @Before
    public void setUp() throws Exception {
        TestDatabase.open();
        device.start();
        IntentFilter filter = new IntentFilter("tabClicked");
        filter.addAction("shopClosed");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(webPage, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(webPage);
        device.stop();
    }

    private static String args(String... args) {
        // Builds the plugin's argument array as a JSON string, e.g. args("hallo") gives ["hallo"].
        return new JSONArray(Arrays.asList(args)).toString();
    }

    private static String product(String ticketId) {
        // The departure is one hour, 3 600 000 ms, after now, so the product is still ahead when
        // the shop reads it.
        return "{\"ticketId\":\"" + ticketId + "\",\"ticketZones\":[\"H\"],\"originName\":\"Kröpcke, Hannover\","
                + "\"originId\":\"25000011\",\"originDepartureTime\":\"" + (System.currentTimeMillis() + 3600000) + "\"}";
    }

    private String shown() throws Exception {
        // Opens the next activity the app started and names its fragment; when none was started
        // Device.screen gets null and gives "".
        return Device.screen(device.follow());
    }

    /** The user leaves the shop with the back key. */
    private void leave() {
        device.current().onBackPressed();
        // Settling lets the finishing activity be destroyed and the broadcast be delivered before
        // the test looks.
        device.settle();
    }

    private View tab(String text) {
        // Tabs are found as touchable views whose tabText label matches, so hidden or
        // non-touchable views never match.
        for (View view : device.current().getWindow().getDecorView().getTouchables()) {
            TextView label = view.findViewById(R.id.tabText);
            if (label != null && text.equals(label.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    @Test
    public void echoAnswersAndAnUnknownActionIsRefused() throws Exception {
        // getEcho answers with its first argument under "message".
        assertEquals("{\"message\":\"hallo\"}", device.launch("getEcho", args("hallo")).getCallbackContext().getMessage());

        MainActivity main = device.launch("showTickets", args());
        assertFalse(main.getCallbackContext().isSuccess());
        assertEquals("MobileShop: unknown call", main.getCallbackContext().getMessage());
        MobileShop plugin = new MobileShop();
        plugin.initialize(main, null);
        // Called directly, execute returns false for the unknown action, matching the error the
        // activity reports.
        assertFalse(plugin.execute("showTickets", new JSONArray(), new CallbackContext()));
    }

    @Test
    public void showShopOpensTheDashboardWithTheTabsAndATabLeavesTheShop() throws Exception {
        assertEquals("{\"message\":\"showShop\"}", device.launch("showShop", args("showTicketListScreen", Start.TABS))
                .getCallbackContext().getMessage());
        assertEquals("DashboardFragment", shown());
        List<String> texts = Device.texts(device.current().getWindow().getDecorView());
        // The tab bar's labels are the last three texts on screen, in the order TABS lists them.
        assertEquals(Arrays.asList("Start", "Tickets", "Info"), texts.subList(texts.size() - 3, texts.size()));

        tab("Info").performClick();
        device.settle();
        // Tapping a tab leaves the shop: the activity is destroyed and the tab's name and navId go
        // to the web page.
        assertTrue(device.current().isDestroyed());
        assertEquals(Arrays.asList("tabClicked { tabName: 'Info', navId: '/info'}"), broadcasts);

        // leaving the shop otherwise tells the web page so
        broadcasts.clear();
        device.launch("showShop", args("showTicketListScreen", Start.TABS));
        shown();
        leave();
        assertEquals(Arrays.asList("shopClosed null"), broadcasts);
    }

    @Test
    public void showProductOpensAProductOfTheSyncedCatalogueElseTheTicketList() throws Exception {
        // Before any showShop the catalogue is not synced, so the product falls back to the ticket
        // list; that first showShop syncs it.
        device.launch("showShop", args("showProduct", Start.TABS, product("einzelticket")));
        assertEquals("TicketListFragment2", shown());
        leave();

        device.launch("showShop", args("showProduct", Start.TABS, product("einzelticket")));
        assertEquals("ProductFragment", shown());
        leave();
        // A ticketId the synced catalogue lacks still falls back to the ticket list.
        device.launch("showShop", args("showProduct", Start.TABS, product("monatskarte")));
        assertEquals("TicketListFragment2", shown());
        leave();
    }
}
