package de.rendavia.mticket.sharedprefs;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.UnavailableException;
import de.rendavia.mticket.model.authorization.Authorization;
import de.rendavia.mticket.request.logout.LogoutRequest;
import de.rendavia.ticketkauf.service.ResponseWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The session of the customer, backed by the shared preferences containing the customer
 * username and (encrypted) password.
 */

public class MobileShopSession {

    /**
     * Logger TAG of this class
     */
    public static final String TAG = "c";
    /**
     * Process-wide memory cache. A null field means not loaded yet, so the matching getter reads
     * the preferences again on every call until a value is found.
     */
    private static String username;
    private static String password;
    private static String accessToken;
    private static String tconnectUsername;
    private static String firstName;
    private static String lastName;
    private static MobileShopAuthType authType;
    private static Boolean confirmedPurchase;
    /**
     * Listeners may register or unregister while a notification loop runs over this set, and a
     * listener already present is not added twice.
     */
    private static CopyOnWriteArraySet<OnSessionChangedListener> sessionListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<DynamicContentListener>
            dynamicContentListeners = new CopyOnWriteArraySet<>();
    private static List<Authorization> authorizations;

    /**
     * @return if the session holds the credentials required by its authentication type
     */
    public static boolean isLoggedIn(Context context) {
        switch (getAuthType(context)) {
            // Anonymous sessions need no credentials and always count as logged in.
            case ANONYMOUS:
                return true;
            case USER_PASSWORD:
                return getPassword(context) != null;
            case TCONNECT:
                return getTConnectAccessToken(context) != null;
            // An empty authorization list still counts as logged in; only a missing one does not.
            case AUTHORIZATION:
                return getAuthorizations(context) != null;
            default:
                return false;
        }
    }

    public static MobileShopAuthType getAuthType(Context context) {
        // Resolved once and then cached; setAuthType keeps the cache and the stored value in step.
        if (authType == null) {
            // defaults to USER_PASSWORD only if both username and password are known
            String defaultValue = (username != null || MobileShopPrefs.hasKey(context, MobileShopPrefKey.CUSTOMER_USERNAME))
                    && (password != null || MobileShopPrefs.hasKey(context, MobileShopPrefKey.CUSTOMER_PASSWORD))
                    ? MobileShopAuthType.USER_PASSWORD.toString()
                    : MobileShopAuthType.NONE.toString();
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // MobileShopAuthType constant.
            authType =
                    MobileShopAuthType.valueOf(
                            MobileShopPrefs.getString(context, MobileShopPrefKey.AUTH_TYPE, defaultValue));
        }
        return authType;
    }

    /**
     * @return if the session has any type of credentials provided
     */
    public static boolean hasCredentials(Context context) {
        MobileShopAuthType authType = getAuthType(context);
        // ANONYMOUS and NONE sessions have no credentials even though ANONYMOUS counts as logged
        // in.
        return authType == MobileShopAuthType.AUTHORIZATION
                || authType == MobileShopAuthType.TCONNECT
                || authType == MobileShopAuthType.USER_PASSWORD;
    }

    /**
     * Change authentication type and store it in the shared preferences
     */
    private static void setAuthType(Context context, MobileShopAuthType authType) {
        MobileShopSession.authType = authType;
        MobileShopPrefs.putString(context, MobileShopPrefKey.AUTH_TYPE, authType.toString());
    }

    /**
     * Logs in with the given authorizations, optionally stores username and authorizations,
     * and notifies session listeners of the new state
     * <br> also see - {@link #isLoggedIn(Context)}
     */
    public static void loginWithAuthorization(Context context, String username, List<Authorization> authorizations, boolean confirmedPurchase) {
        // The auth type is set and the memory cache filled on every call. Username and
        // authorizations are persisted only when confirmedPurchase is true, so otherwise they last
        // only as long as the process.
        MobileShopSession.setAuthType(context, MobileShopAuthType.AUTHORIZATION);
        MobileShopSession.username = username;
        MobileShopSession.authorizations = authorizations;
        if (confirmedPurchase) {
            if (username != null) {
                saveUsername(context, username);
            }
            if (authorizations != null) {
                String authorizationsJson = GsonHolder.getGson().toJson(authorizations);
                MobileShopPrefs.putString(context, MobileShopPrefKey.AUTHORIZATION, authorizationsJson);
            }
        }
        updateLoginTimestamp(context);
        // Listeners run last, after the session state and login timestamp are in place.
        for (OnSessionChangedListener sessionListener : MobileShopSession.sessionListeners) {
            sessionListener.onUserLoggedIn();
        }
    }

    /**
     * The username is kept in memory and in the preferences, so it stays available after logout;
     * only credentials and per-login data are cleared.
     */
    public static void logout(Context context) {
        MobileShopSession.setAuthType(context, MobileShopAuthType.NONE);
        password = null;
        authorizations = null;
        accessToken = null;
        tconnectUsername = null;
        firstName = null;
        lastName = null;

        MobileShopPrefs.remove(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN);
        MobileShopPrefs.remove(context, MobileShopPrefKey.TCONNECT_USERNAME);
        MobileShopPrefs.remove(context, MobileShopPrefKey.TCONNECT_FIRST_NAME);
        MobileShopPrefs.remove(context, MobileShopPrefKey.TCONNECT_LAST_NAME);
        MobileShopPrefs.remove(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
        MobileShopPrefs.remove(context, MobileShopPrefKey.AUTHORIZATION);
        MobileShopPrefs.remove(context, MobileShopPrefKey.LAST_TICKET_SYNC);
        MobileShopPrefs.remove(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP);
        MobileShopPrefs.remove(context, MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA);
        MobileShopPrefs.remove(context, MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL);
        // Clears both the cached flag and the stored flag, so the next isConfirmedPurchase call
        // reads false.
        resetConfirmedPurchase(context, true);

        // Session listeners are notified before the dynamic-content flag is reset. Dynamic-content
        // listeners fire afterwards, and only if the flag was true.
        for (OnSessionChangedListener sessionListener : MobileShopSession.sessionListeners) {
            sessionListener.onUserLoggedOut();
        }

        MobileShopSession.setDynamicContentRequired(context, false);
    }

    /**
     * Marks the session as logged out; there are no credentials here to log in with, so true
     * leaves the session as it is.
     */
    public static void setLoggedIn(Context context, boolean loggedIn) {
        if (!loggedIn) {
            logout(context);
        }
    }

    /**
     * Stores whether a purchase waits for its completion outside the app.
     */
    public static void setPurchasePending(Context context, boolean pending) {
        MobileShopPrefs.putBoolean(context, MobileShopPrefKey.PURCHASE_IN_PROGRESS, pending);
    }

    /**
     * Stores the current time as login timestamp
     */
    private static void updateLoginTimestamp(Context context) {
        MobileShopPrefs.putLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, System.currentTimeMillis());
    }

    public static long getLoginTimestamp(Context context) {
        // Returns -1 when no login has been recorded since the last logout.
        return MobileShopPrefs.getLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, -1L);
    }

    /**
     * Set user login name
     * <br> also see - {@link #loginWithAuthorization(Context, String, List, boolean)}
     * <br> also see - {@link #clearPassword(Context)}
     */
    public static void setUsername(Context context, String username) {
        // A null username is ignored and leaves the current one in place.
        if (username == null) {
            return;
        }

        if (MobileShopSession.username == null || !MobileShopSession.username.equals(username)) {
            MobileShopSession.username = username;
            // Only an already stored username is updated; this method never creates the stored
            // entry, which saveUsername does on login.
            if (MobileShopPrefs.hasKey(context, MobileShopPrefKey.CUSTOMER_USERNAME)) {
                saveUsername(context, username);
            }
        }
    }

    /**
     * Clears the password from the memory cache and the shared preferences
     */
    public static void clearPassword(Context context) {
        MobileShopSession.password = null; // clear memory cache
        MobileShopPrefs.remove(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
    }

    /**
     * Store the username in shared preference
     * <br> also see - {@link #setUsername(Context, String)}
     */
    private static void saveUsername(Context context, String userName) {
        MobileShopPrefs.putString(context, MobileShopPrefKey.CUSTOMER_USERNAME, userName);
    }

    /**
     * Get the stored username from shared preference if it is not in cache
     *
     */
    public static String getUsername(Context context) throws UnavailableException {
        // Unlike peekUsername, this throws UnavailableException when no username is cached or
        // stored.
        if (username == null) {
            if (MobileShopPrefs.hasKey(context, MobileShopPrefKey.CUSTOMER_USERNAME)) {
                MobileShopSession.username = loadUsername(context);
            } else {
                throw new UnavailableException();
            }
        }

        return MobileShopSession.username;
    }

    /**
     * @return The cached or stored username. Will return null if username was neither set nor stored.
     */
    public static String peekUsername(Context context) {
        if (MobileShopSession.username == null) {
            MobileShopSession.username = loadUsername(context);
        }
        return MobileShopSession.username;
    }

    /**
     * Get the stored (encrypted) password from shared preference if it is not in cache
     * <br> also see - {@link #hasStoredPassword(Context)}
     */
    public static String getPassword(Context context) {
        if (MobileShopSession.password == null) {
            MobileShopSession.password =
                    MobileShopPrefs.getString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, null);
        }

        return MobileShopSession.password;
    }

    public static List<Authorization> getAuthorizations(Context context) {
        if (authorizations == null) {
            // Gson returns null for a null JSON string, so a missing entry leaves the cache null
            // and the next call reads the preferences again.
            String authorizationJson = MobileShopPrefs.getString(context, MobileShopPrefKey.AUTHORIZATION, null);
            Type type = new TypeToken<ArrayList<Authorization>>() {
            }.getType();
            authorizations = new Gson().fromJson(authorizationJson, type);
        }
        return authorizations;
    }

    /**
     * Check for the availability of a stored (encrypted) password from previous login
     */
    @Deprecated
    public static boolean hasStoredPassword(Context context) {
        return MobileShopPrefs.hasKey(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
    }

    /**
     * Load the stored username from shared preference
     * <br> also see - {@link #getUsername(Context)}
     */
    private static String loadUsername(Context context) {
        return MobileShopPrefs.getString(context, MobileShopPrefKey.CUSTOMER_USERNAME, null);
    }

    /**
     * @return state (true) or (false) if the purchase has been confirmed
     */
    public static boolean isConfirmedPurchase(Context context) {
        // An absent stored flag is cached as false, so later reads skip the preferences until
        // resetConfirmedPurchase clears the cache.
        if (confirmedPurchase == null) {
            if (MobileShopPrefs.hasKey(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE)) {
                confirmedPurchase = MobileShopPrefs
                        .getBoolean(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, false);
            } else {
                confirmedPurchase = false;
            }
        }

        return confirmedPurchase;
    }

    /**
     * Confirmed purchase state is true
     */
    public static void setConfirmedPurchase(Context context, boolean storeInProvider) {
        confirmedPurchase = true;
        // When storeInProvider is false, the confirmation lives only in memory and is lost when
        // the process ends.
        if (storeInProvider) {
            MobileShopPrefs.putBoolean(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, true);
        }
    }

    public static void resetConfirmedPurchase(Context context,
                                              boolean storeInProvider) {
        confirmedPurchase = null;
        if (storeInProvider) {
            MobileShopPrefs.remove(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE);
        }
    }

    /**
     * Sets the anonymous authentication type
     * <br> also see - {@link #isLoggedIn(Context)}
     */
    public static void loginAnonymous(Context context) {
        MobileShopSession.setAuthType(context, MobileShopAuthType.ANONYMOUS);
    }

    public static void loginTConnect(Context context, String accessToken, String tconnectUsername,
                                     String firstName, String lastName) {
        // A null access token is handled as a failed login and triggers a remote logout instead.
        if (accessToken == null) {
            MobileShopSession.logoutRemote(context);
            return;
        }

        // Unlike loginWithAuthorization, this notifies no session listeners.
        MobileShopSession.setAuthType(context, MobileShopAuthType.TCONNECT);
        MobileShopSession.updateLoginTimestamp(context);
        MobileShopSession.accessToken = accessToken;
        MobileShopSession.tconnectUsername = tconnectUsername;
        MobileShopSession.firstName = firstName;
        MobileShopSession.lastName = lastName;

        // All four values are persisted unconditionally; logout removes each of them again.
        MobileShopPrefs.putString(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, accessToken);
        MobileShopPrefs.putString(context, MobileShopPrefKey.TCONNECT_USERNAME, tconnectUsername);
        MobileShopPrefs.putString(context, MobileShopPrefKey.TCONNECT_FIRST_NAME, firstName);
        MobileShopPrefs.putString(context, MobileShopPrefKey.TCONNECT_LAST_NAME, lastName);
    }

    public static String getTConnectAccessToken(Context context) {
        if (MobileShopSession.accessToken == null) {
            MobileShopSession.accessToken =
                    MobileShopPrefs.getString(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, null);
        }
        return MobileShopSession.accessToken;
    }

    public static String getTConnectUsername(Context context) {
        if (MobileShopSession.tconnectUsername == null) {
            MobileShopSession.tconnectUsername =
                    MobileShopPrefs.getString(context, MobileShopPrefKey.TCONNECT_USERNAME, null);
        }
        return MobileShopSession.tconnectUsername;
    }

    /* OnSessionChangedListener */

    public static boolean addSessionListener(OnSessionChangedListener listener) {
        // Returns false when the listener is already registered.
        return MobileShopSession.sessionListeners.add(listener);
    }

    public static boolean removeSessionListener(OnSessionChangedListener listener) {
        return MobileShopSession.sessionListeners.remove(listener);
    }

    /**
     * Registers a listener that is notified when the dynamic content state changes
     */
    public static boolean addDynamicContentListener(DynamicContentListener listener) {
        return MobileShopSession.dynamicContentListeners.add(listener);
    }

    public static boolean removeDynamicContentListener(DynamicContentListener listener) {
        return MobileShopSession.dynamicContentListeners.remove(listener);
    }

    public static boolean isDynamicContentRequired(Context context) {
        return MobileShopPrefs.getBoolean(context, MobileShopPrefKey.DYNAMIC_CONTENT_REQUIRED, false);
    }

    public static void setDynamicContentRequired(Context context,
                                                 boolean isDynamicContentRequired) {
        // Writes and notifications happen only when the value actually changes, so repeated calls
        // with the same value are silent.
        if (MobileShopSession.isDynamicContentRequired(context) != isDynamicContentRequired) {
            MobileShopPrefs.putBoolean(context, MobileShopPrefKey.DYNAMIC_CONTENT_REQUIRED,
                    isDynamicContentRequired);

            for (DynamicContentListener dynamicContentListener : MobileShopSession.dynamicContentListeners) {
                dynamicContentListener.onDynamicContentRequiredChanged(isDynamicContentRequired);
            }
        }
    }

    /**
     * Logs out user on server and locally.
     * Attempts to log out the user on the server using {@link LogoutRequest}; whatever the
     * result, the user is logged out locally afterwards.
     */
    public static void logoutRemote(Context context) {
        LogoutRequest request = new LogoutRequest(context);
        // Every outcome, whether success, error response or cancellation, ends in a local logout,
        // so the local session is cleared even when the server cannot be reached.
        ServiceTask<Void> remoteLogoutTask =
                new ServiceTask<Void>(context, null, null) {
                    @Override
                    protected void onSuccess(Void result) {
                        LogCat.v(TAG, "LogoutRequest successful response=" + result);
                        MobileShopSession.logout(context);
                    }

                    @Override
                    protected void onResponseReceived(ResponseWrapper<Void> result) {
                        LogCat.v(TAG, "LogoutRequest failed result=" + result);
                        MobileShopSession.logout(context);
                    }

                    @Override
                    protected void onCancelled() {
                        LogCat.v(TAG, "LogoutRequest doAuth");
                        MobileShopSession.logout(context);
                    }
                };

        remoteLogoutTask.execute(request);
    }
}
