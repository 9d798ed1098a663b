package de.rentero.mobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import air.de.projektionisten.efa.app.gvh.MainActivity;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rentero.mobile.android.R;
import de.rentero.mobile.standin.StandInServer;
import de.zenririo.cordova.plugin.ShopData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device under Robolectric: starts the stand-in backend, launches the host app's
 * MainActivity with a plugin action, runs the services the app starts (Robolectric only records
 * them) and follows into the activities the app opens.
 */
public final class Device {

    /** The API key the host app gives the library for the stand-in backend. */
    public static final String API_KEY = "stand-in-api-key";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Activity current;
    private ActivityController<? extends Activity> controller;

    public StandInServer start() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e7a0c3b9f2e64");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // the platform's handler, which the app's crash handler hands on to: the crash is logged
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        server = StandInServer.start(API_KEY);
        return server;
    }

    /** Stops the stand-in backend; the app's backend forgets it. */
    public void stop() {
        if (server != null) {
            server.stop();
            RenteroLibrary.updateBackend(app, ShopData.getBackendConfig()[0], null, null);
        }
    }

    /** Launches the host app with the plugin action and its JSON arguments. */
    public MainActivity launch(String action, String args) {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_BACKEND_URL, server.getUrl())
                .putExtra(MainActivity.EXTRA_API_KEY, API_KEY)
                .putExtra(MainActivity.EXTRA_ACTION, action)
                .putExtra(MainActivity.EXTRA_ARGS, args);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        current = controller.get();
        settle();
        return (MainActivity) current;
    }

    /**
     * Opens the next activity of the app that the app started, or returns null when it started
     * none; what it asked of the system (a permission dialog, another app) is passed over.
     */
    public Activity follow() throws Exception {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        if (next == null) {
            return null;
        }
        ComponentName component = next.getComponent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        controller = Robolectric.buildActivity(type, next).setup();
        current = controller.get();
        settle();
        return current;
    }

    public Activity current() {
        return current;
    }

    /**
     * Runs what the main thread has queued and the services the app started, until none is left;
     * the current activity, once finishing, is stopped and destroyed.
     */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (current != null && current.isFinishing() && !current.isDestroyed()) {
                controller.pause().stop().destroy();
            }
            if (!runStartedServices()) {
                return;
            }
        }
    }

    private boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
                ran = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return ran;
    }

    /** The simple class name of the screen (fragment) that a shop activity shows, or "". */
    public static String screen(Activity activity) {
        Fragment fragment = activity instanceof RenteroActivity ? ((RenteroActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container) : null;
        return fragment == null ? "" : fragment.getClass().getSimpleName();
    }

    /** The texts of the visible text views below the given view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
