package de.rentero.mobile.start;

import android.app.Activity;

import air.de.projektionisten.efa.app.gvh.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the device under Robolectric. It starts the stand-in backend, launches the host
 * app's MainActivity with a plugin action (system properties "action" and "args"; by default
 * showShop with the ticket list screen and a tab bar of three tabs), runs the services the app
 * starts, follows into the shop and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static final String TABS = "{\"tabs\":["
            + "{\"navId\":\"/home\",\"tabText\":\"Start\",\"tabIcon\":\"home\"},"
            + "{\"navId\":\"/shop\",\"tabText\":\"Tickets\",\"tabIcon\":\"shop\"},"
            + "{\"navId\":\"/info\",\"tabText\":\"Info\",\"tabIcon\":\"info\"}]}";

    @Test
    public void run() throws Exception {
        String action = System.getProperty("action", "showShop");
        String args = System.getProperty("args", new org.json.JSONArray().put("showTicketListScreen").put(TABS).toString());
        Device device = new Device();
        device.start();
        try {
            MainActivity main = device.launch(action, args);
            System.out.println("== " + action + " " + args);
            System.out.println("-> " + main.getCallbackContext().getMessage());
            Activity screen;
            while ((screen = device.follow()) != null) {
                device.settle();
                System.out.println("== " + screen.getClass().getSimpleName());
                for (String text : Device.texts(screen.getWindow().getDecorView())) {
                    System.out.println("   " + text);
                }
            }
        } finally {
            device.stop();
        }
    }
}
