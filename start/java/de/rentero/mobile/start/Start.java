package de.rentero.mobile.start;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import air.de.projektionisten.efa.app.gvh.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the device under Robolectric. It starts the stand-in backend, launches the host
 * app's MainActivity with a plugin action, runs the services the app starts, follows into the shop
 * and prints what each screen shows. System properties choose the call: by default showShop with
 * the ticket list screen and a tab bar of three tabs; "product" (a timetable product as JSON, as
 * ShopHelper reads it) opens that product, after a first showShop has synced the catalogue;
 * "action" and "args" (a JSON array) run any other plugin action, e.g. getEcho; "tap" taps the view
 * with that text on the last screen and prints it again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static final String TABS = "{\"tabs\":["
            + "{\"navId\":\"/home\",\"tabText\":\"Start\",\"tabIcon\":\"home\"},"
            + "{\"navId\":\"/shop\",\"tabText\":\"Tickets\",\"tabIcon\":\"shop\"},"
            + "{\"navId\":\"/info\",\"tabText\":\"Info\",\"tabIcon\":\"info\"}]}";

    @Test
    public void run() throws Exception {
        String product = System.getProperty("product");
        String action = System.getProperty("action", "showShop");
        JSONArray args = new JSONArray(System.getProperty("args", product == null
                ? new JSONArray().put("showTicketListScreen").put(TABS).toString()
                : new JSONArray().put("showProduct").put(TABS).put(product).toString()));
        Device device = new Device();
        device.start();
        try {
            if (product != null) {
                // the shop sells only products of its catalogue, which it syncs when it opens
                run(device, "showShop", new JSONArray().put("showTicketListScreen").put(TABS));
                device.current().finish();
                device.settle();
            }
            run(device, action, args);
            if (System.getProperty("tap") != null) {
                tap(device, System.getProperty("tap"));
            }
        } finally {
            device.stop();
        }
    }

    /**
     * Taps the shown view with the text on the last screen, as the user would, and prints the
     * screen again.
     */
    private static void tap(Device device, String text) {
        Activity screen = device.current();
        System.out.println("== tap \"" + text + "\"");
        find(screen.getWindow().getDecorView(), text).performClick();
        device.settle();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + Device.screen(screen));
        for (String shown : Device.texts(screen.getWindow().getDecorView())) {
            System.out.println("   " + shown);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void run(Device device, String action, JSONArray args) throws Exception {
        StringBuilder call = new StringBuilder("== MainActivity: ").append(action);
        for (int i = 0; i < args.length(); i++) {
            call.append(' ').append(args.getString(i));
        }
        System.out.println(call);
        MainActivity main = device.launch(action, args.toString());
        System.out.println("   -> " + main.getCallbackContext().getMessage());
        Activity screen;
        while ((screen = device.follow()) != null) {
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + Device.screen(screen));
            for (String text : Device.texts(screen.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
        }
    }
}
