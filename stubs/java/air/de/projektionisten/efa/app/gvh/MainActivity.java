/*
 * Stand-in for the launcher activity of the Cordova host app that embeds the shop plugin. It does
 * the host's part and no more: it points the app's backend at the server named by its launch
 * intent, initializes the MobileShop plugin as Cordova would (a CordovaInterface whose activity is
 * this one), and executes the plugin action with the JSON arguments of its launch intent, as the
 * web page's cordova.exec would. The callback's answer is logged and shown as the activity's text.
 */
package air.de.projektionisten.efa.app.gvh;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import de.rendavia.mticket.RenteroLibrary;
import de.zenririo.cordova.plugin.MobileShop;
import de.zenririo.cordova.plugin.ShopData;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity implements CordovaInterface {

    /** The backend's server URL (the setting that points the app at its server). */
    public static final String EXTRA_BACKEND_URL = "backend_url";
    /** The backend's API key. */
    public static final String EXTRA_API_KEY = "backend_api_key";
    /** The plugin action, e.g. "showShop" or "getEcho". */
    public static final String EXTRA_ACTION = "action";
    /** The action's arguments as a JSON array. */
    public static final String EXTRA_ARGS = "args";

    private static final String TAG = "MainActivity";

    private final MobileShop plugin = new MobileShop();
    private final CallbackContext callbackContext = new CallbackContext();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView answer = new TextView(this);
        setContentView(answer);

        String url = getIntent().getStringExtra(EXTRA_BACKEND_URL);
        if (url != null) {
            RenteroLibrary.updateBackend(this, ShopData.getBackendConfig()[0], url, getIntent().getStringExtra(EXTRA_API_KEY));
        }

        plugin.initialize(this, null);

        String action = getIntent().getStringExtra(EXTRA_ACTION);
        if (action != null) {
            try {
                String args = getIntent().getStringExtra(EXTRA_ARGS);
                plugin.execute(action, new JSONArray(args != null ? args : "[]"), callbackContext);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
            Log.i(TAG, action + ": " + (callbackContext.isSuccess() ? "success " : "error ") + callbackContext.getMessage());
            answer.setText(callbackContext.getMessage());
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /** The answer of the action of the launch intent. */
    public CallbackContext getCallbackContext() {
        return callbackContext;
    }
}
