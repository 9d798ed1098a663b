package de.rendavia.mticket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import air.de.projektionisten.efa.app.gvh.MainActivity;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rentero.mobile.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the shop in RenteroActivity, talking to the stand-in backend. Requests run at once;
 * {@link #idle()} delivers their results.
 */
public abstract class ScreenTest {

    private static final String API_KEY = "test-api-key";

    private ActivityController<RenteroActivity> controller;
    protected RenteroActivity activity;
    protected StandInServer server;

    @Before
    public void startShop() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        BackendConfig.init(RuntimeEnvironment.getApplication());
        server = StandInServer.start(API_KEY);
        ServerTime.setServerTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
        MobileShopSession.logout(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host app starts first: it points the shop at the server and initializes the plugin.
        Intent host = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_BACKEND_URL, server.getUrl())
                .putExtra(MainActivity.EXTRA_API_KEY, API_KEY);
        Robolectric.buildActivity(MainActivity.class, host).setup();
        controller = Robolectric.buildActivity(RenteroActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Leaves no session and no live activity to the next test: the session and its listeners are
     * static.
     */
    @After
    public void stopShop() {
        controller.pause().stop().destroy();
        MobileShopSession.logout(RuntimeEnvironment.getApplication());
        idle();
        server.stop();
        BackendConfig.getInstance().setUrl(null);
        BackendConfig.getInstance().setApiKey(null);
    }

    protected void login(String username, String password) throws Exception {
        LoginResponse response = LoginRequest.create(activity, new LoginCredentials(username, password)).execute();
        MobileShopSession.loginWithAuthorization(activity, username, response.getAuthorizations(), true);
    }

    /**
     * Shows the screen on top of the current one and lets it load.
     */
    protected <T extends Fragment> T show(T fragment, String tag) {
        activity.getEosFragmentManager().showFragment(fragment, tag);
        idle();
        return fragment;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return the views of the type below the root, in layout order
     */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * @return the input of the form field with the id below the root
     */
    protected static BaseField field(View root, String id) {
        for (LayoutFieldView field : views(root, LayoutFieldView.class)) {
            if (id.equals(field.getModel().getId())) {
                return field.getViewType();
            }
        }
        throw new AssertionError(id);
    }

    /**
     * @return the texts shown below the root
     */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }
}
