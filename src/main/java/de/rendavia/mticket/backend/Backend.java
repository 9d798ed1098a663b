package de.rendavia.mticket.backend;

import android.net.Uri;

import de.rendavia.mticket.model.tconnect.TConnectEntry;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A backend the library can talk to: its key, its name, the server URL and API key (both unset
 * until {@code RenteroLibrary.updateBackend} sets them) and the features it offers. The static
 * members act on the current backend that {@link BackendConfig} holds.
 */
public class Backend {

    /**
     * Name of the default layout block; the layout lookups append "_headline" or "_no_bg" to it.
     */
    private static final String LAYOUT_PREFIX = "rentero_layoutblock_default";

    private final String key;
    private final String name;
    private final String tenantName;
    private String url;
    private String apiKey;
    private boolean geolocationSupported = true;

    protected Backend(String key, String name, String tenantName) {
        this.key = key;
        this.name = name;
        this.tenantName = tenantName;
    }

    /* Identity. Stored rows carry this key, whichever of its names the caller uses. */

    public String getKey() {
        return key;
    }

    public String getBackendKey() {
        return key;
    }

    public String getBackendId() {
        return key;
    }

    public String getIdentifier() {
        return key;
    }

    public String getId() {
        return key;
    }

    public String getBackendName() {
        return name;
    }

    public String getTenantName() {
        return tenantName;
    }

    /* Server */

    public String getServerUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * @return the API key, which keys the request and response signatures
     */
    public String getSigningKey() {
        return apiKey;
    }

    /**
     * @return the host of the server URL, or null while no URL is set
     */
    public String getHost() {
        return url == null ? null : Uri.parse(url).getHost();
    }

    /**
     * Voucher links point at the server itself.
     */
    public String getVoucherUrl() {
        return url;
    }

    /* Layout */

    public String getLayoutPrefix() {
        return LAYOUT_PREFIX;
    }

    public String getLayoutScope() {
        return LAYOUT_PREFIX;
    }

    public String getPrimaryLayoutName() {
        return LAYOUT_PREFIX;
    }

    public String getDefaultLayoutName() {
        return LAYOUT_PREFIX;
    }

    /**
     * ViewUtils falls back to the same style when no style has this name.
     */
    public String getThemeName() {
        return "ThemeDefault";
    }

    public String getOptionFileName() {
        return "info_options";
    }

    /* Features */

    public boolean isAvailable() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isPurchaseDisabled() {
        return false;
    }

    public boolean isDashboardEnabled() {
        return true;
    }

    public boolean isProductPagerEnabled() {
        return true;
    }

    public boolean isProductListPagerEnabled() {
        return isProductPagerEnabled();
    }

    public boolean usesProductPager() {
        return isProductPagerEnabled();
    }

    /**
     * False: the category list stays the first step when a cart is cleared.
     */
    public boolean isFirstStepOnly() {
        return false;
    }

    public boolean isCartEnabled() {
        return true;
    }

    public boolean isSyncEnabled() {
        return true;
    }

    public boolean needsTicketCountUpdate() {
        return true;
    }

    /**
     * False: the backend does not tell whether the user has tickets, so the empty ticket list
     * shows its hint.
     */
    public boolean hasTickets() {
        return false;
    }

    public boolean isFavoritesEnabled() {
        return true;
    }

    public boolean isFavouritesEnabled() {
        return isFavoritesEnabled();
    }

    public boolean isPersonalTopSellerEnabled() {
        return true;
    }

    public boolean hasPersonalTopSellers() {
        return isPersonalTopSellerEnabled();
    }

    public boolean isQuickbuyEnabled() {
        return true;
    }

    public boolean isAnonQuickbuyEnabled() {
        return true;
    }

    public boolean isQuickbuyCustomerConsentEnabled() {
        return true;
    }

    public boolean isDefaultPaymentEnabled() {
        return true;
    }

    public boolean isSetDefaultPaymentEnabled() {
        return isDefaultPaymentEnabled();
    }

    public boolean supportsPayment() {
        return true;
    }

    public boolean isCustomerDataEnabled() {
        return true;
    }

    public boolean supportsCustomerData() {
        return isCustomerDataEnabled();
    }

    public boolean isChangeCredentialsEnabled() {
        return true;
    }

    public boolean supportsCredentialsChange() {
        return isChangeCredentialsEnabled();
    }

    public boolean isForgotPasswordEnabled() {
        return true;
    }

    public boolean supportsFingerprint() {
        return true;
    }

    public boolean isFingerprintEnabled() {
        return supportsFingerprint();
    }

    public boolean isCustomerConsentEnabled() {
        return true;
    }

    /**
     * False: geolocation is supported from the start, see {@link #enableGeolocationSupport()}.
     */
    public boolean requiresGeolocationSetup() {
        return false;
    }

    public boolean supportsGeolocation() {
        return geolocationSupported;
    }

    public boolean isGeolocationEnabled() {
        return geolocationSupported;
    }

    public boolean isGeoLocationEnabled() {
        return geolocationSupported;
    }

    public boolean isLocationFeatureEnabled() {
        return geolocationSupported;
    }

    /**
     * Receipts are not requested from the ticket screen.
     */
    public String getRequestReceiptMode() {
        return "none";
    }

    /* Features the library keeps disabled; LibraryManager refuses them in any case. */

    public boolean isFeatureAAvailable() {
        return false;
    }

    public boolean isFeatureBAvailable() {
        return false;
    }

    public boolean isFeatureBExtendedAvailable() {
        return false;
    }

    public boolean isProductListAvailable() {
        return false;
    }

    public boolean isBackendFeatureAvailable() {
        return false;
    }

    /* The configuration of a backend is built into the app: there is none to load or update. */

    public void loadConfig() {
    }

    public boolean needsUpdate() {
        return false;
    }

    public void clearCache() {
    }

    public boolean isPreloadRequired() {
        return false;
    }

    public void preload() {
    }

    /* Static members on the current backend */

    public static Backend getCurrent() {
        return BackendConfig.getInstance();
    }

    /**
     * @return the first backend of the registry, used while none has been chosen
     */
    public static Backend getDefault() {
        return BackendConfig.getBackends().get(0);
    }

    /* These make sure the current backend is loaded. */

    public static void ensureInitialized() {
        BackendConfig.getInstance();
    }

    public static void ensureLoaded() {
        BackendConfig.getInstance();
    }

    public static void ensureConfigured() {
        BackendConfig.getInstance();
    }

    public static void initialize() {
        BackendConfig.getInstance();
    }

    public static void prepare() {
        BackendConfig.getInstance();
    }

    public static void prepareEnvironment() {
        BackendConfig.getInstance();
    }

    public static void initTicketList() {
        BackendConfig.getInstance();
    }

    public static void prepareNavigation() {
        BackendConfig.getInstance();
    }

    public static void prepareBuyNavigation() {
        BackendConfig.getInstance();
    }

    public static void refreshBackend() {
        BackendConfig.getInstance();
    }

    /* These drop the loaded backend, so that it is read again from the stored choice. */

    public static void reset() {
        BackendConfig.reset();
    }

    public static void resetBackend() {
        BackendConfig.reset();
    }

    public static void resetState() {
        BackendConfig.reset();
    }

    public static void shutdown() {
        BackendConfig.reset();
    }

    public static void enableGeolocationSupport() {
        getCurrent().geolocationSupported = true;
    }

    /*
     * Events the screens report. A backend built into the app keeps no session, timer, voucher,
     * cart or product state of its own, so there is nothing to do for them.
     */

    public static void sync() {
    }

    public static void syncConfig() {
    }

    public static void refreshData() {
    }

    public static void loadProductConfiguration() {
    }

    public static void startSessionTracking() {
    }

    public static void startPeriodicTasks() {
    }

    public static void initializeSecurity() {
    }

    public static void notifyTicketsChanged() {
    }

    public static void notifyTicketDownloaded() {
    }

    public static void notifyPurchaseFinished() {
    }

    public static void onPurchaseComplete() {
    }

    public static void onLoginSucceeded() {
    }

    public static void resetVoucherState() {
    }

    public static void disableVoucherFeature() {
    }

    public static void resetCartCache() {
    }

    /* Settings shared by all backends */

    /**
     * The backends sell tickets of German transport companies.
     */
    public static TimeZone getTimeZone() {
        return TimeZone.getTimeZone("Europe/Berlin");
    }

    /**
     * @return milliseconds after the last change at which an unfinished cart is cleared
     */
    public static long getCartTimeout() {
        return 30 * 60 * 1000L;
    }

    /**
     * @return the time from which ticket signatures are checked offline: from the start
     */
    public static long getOfflineCheckStartTime() {
        return 1L;
    }

    public static boolean isRegistrationEnabled() {
        return true;
    }

    public static boolean isNativeRegistrationEnabled() {
        return true;
    }

    public static boolean isStayLoggedInDefault() {
        return true;
    }

    public static boolean isForgotPasswordWebview() {
        return false;
    }

    /**
     * @return null: there is no web page for a forgotten password, see {@link #isForgotPasswordWebview()}
     */
    public static String getForgotPasswordUrl() {
        return null;
    }

    public static Map<String, String> getForgotPasswordParams() {
        return Collections.emptyMap();
    }

    public static String getLoginLayout() {
        return "rentero_fragment_login";
    }

    public static List<String> getLoginOptions() {
        return Collections.emptyList();
    }

    public static List<TConnectEntry> getTConnectEntries() {
        return Collections.emptyList();
    }

    public static boolean isBuyAgainEnabled() {
        return false;
    }

    public static boolean isScreenBrightnessToggleEnabled() {
        return true;
    }

    public static boolean isScreenBrightnessResetEnabled() {
        return true;
    }

    public static boolean isWebviewProductsEnabled() {
        return false;
    }

    public static boolean isJourneyPlannerEnabled() {
        return false;
    }

    public static boolean isJourneyPlannerButtonEnabled() {
        return false;
    }

    /**
     * @return null: product prices are not shown in lists
     */
    public static String getProductPriceText() {
        return null;
    }

    public static String getChangeDetectionMode() {
        return null;
    }

    public static String getEventConfig() {
        return null;
    }

    /**
     * @return "": the product sync keeps its hashes in the preferences, not in ETags
     */
    public static String getETAGInfo() {
        return "";
    }

    public static String getAppVersion() {
        return "1.0";
    }

    public static String getApiVersion() {
        return "1";
    }

    public static String getBuildType() {
        return "release";
    }

    public static String getBuildFlavor() {
        return "gvh";
    }

    public static String getCommitInfo() {
        return "";
    }
}
