package de.rendavia.mticket.sharedprefs;

/**
 * A list of keys that identify values in the shared preferences component.
 */
public enum MobileShopPrefKey {

    /**
     * stores the selected language for multi language support
     */
    CUSTOMER_LANGUAGE("rentero_lang"),

    /**
     * Each string is the stored preference name and also the input to the per-key cipher in
     * EncryptedPrefs, so changing one leaves the values already saved under it unreadable.
     */
    RENTERO_INSTANCE("rentero_be"),

    RENTERO_VERSION("tickoes_ver"),

    RENTERO_VERSION_DATE("tickoes_verdate"),

    CUSTOMER_USERNAME("rentero_us"),

    CUSTOMER_PASSWORD("rentero_ps"),

    CUSTOMER_CONFIRMED_PURCHASE("tickos_conpur"),

    /**
     * Holds System.currentTimeMillis() of the last login, written as text by putLong; logout
     * removes it.
     */
    CUSTOMER_LOGIN_TIMESTAMP("rentero_lots"),

    UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL("rentero_unregistered_prefill"),

    UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA("rentero_unregistered_prefill_checkbox"),

    /**
     * The last state of login checkbox
     */
    CHECKBOX_LOGIN("rentero_cblin"),

    /**
     * The last state of confirm purchase checkbox
     */
    CHECKBOX_CONFIRM_PURCHASE("rentero_cbcopu"),

    /**
     * The last state of station geolocation checkbox
     */
    CHECKBOX_STATION_GEOLOCATION("rentero_stgeo"),

    /**
     * The last state of fingerprint confirmation checkbox
     */
    CHECKBOX_FINGERPRINT_CONFIRMATION("rentero_fingerprint_confirmation"),

    /**
     * The last synchronized tickets timestamp
     */
    LAST_TICKET_SYNC("rentero_lts"),

    /**
     * Kept as written, like every other key string, because stored data is looked up by this exact
     * text.
     */
    LAST_MANIFEST_SYNC("rentero_lms"),

    /**
     * The time offset between the local time and the server time after a sync.
     */
    SERVER_TIME_OFFSET("rentero_stoff"),

    /**
     * Preference saving the last active tab in order to return back
     */
    LAST_ACTIVE_TAB("rentero_lactab"),

    /**
     * Preference saving the time in seconds how long invalid tickets will be kept
     */
    KEEP_INVALID_TICKETS_SEC("rentero_kinvtickis"),

    /**
     * Preference saving the time in seconds how long expired, valid tickets will be (still) shown
     */
    KEEP_CURRENT_TICKETS_SEC("rentero_kcurtickis"),

    /**
     * Preference saving enabling display of validity hint message
     */
    SHOW_VALIDITY_HINT("rentero_shvalihint"),

    PURCHASE_IN_PROGRESS("rentero_purinprog"),

    /**
     * @see MobileShopAuthType
     * @see MobileShopSession
     */
    ANONYMOUS_TYPE("rentero_antyp"),

    DEFAULT_PAYMENT_METHOD_SETTABLE("rentero_defpayset"),

    ACTIVE_BACKEND("rentero_actback"),

    ACTIVE_DEBUG_HOST("rentero_act_debug_host"),

    ACTIVE_DEBUG_HOST_SHOULD_VERIFY_CERT("rentero_act_debug_host_verify_cert"),

    /**
     * Holds the name of a MobileShopAuthType constant, read back with valueOf, so renaming a
     * constant breaks stored sessions.
     */
    AUTH_TYPE("rentero_autty"),

    /**
     * The last product presets hash
     */
    PRODUCT_PRESETS_HASH("rentero_prosethas"),

    PRODUCT_HASH("rentero_prohas"),

    /**
     * Stored as the text "true" or "false"; an absent key reads as false.
     */
    DYNAMIC_CONTENT_REQUIRED("rentero_dyncontrequ"),

    TCONNECT_ACCESS_TOKEN("rentero_tconacestok"),

    TCONNECT_USERNAME("rentero_tcouname"),

    TCONNECT_FIRST_NAME("rentero_tcofname"),

    TCONNECT_LAST_NAME("rentero_tcolname"),

    WIDGET_UPDATE_UPTIME("widget_uptime"),

    SELECTED_PRODUCT_CATEGORY_ID("rentero_prodcatid"),

    CART_CONTEXT("rentero_carcon"),

    LAST_ACTIVE_PRODUCT_TAB("rentero_laacprodtab"),

    VOUCHER_LINK_URI("rentero_voucliuri"),

    SMTLIB_LAST_UPDATE_CHECK("rentero_smtlasupchk"),
    MESSAGES_HASH("rentero_msgshash"),

    /**
     * The session id
     */
    SESSION_ID("rentero_sesid"),

    /**
     * The list of authorizations as String/Json containing all {@link de.rendavia.mticket.model.authorization.Authorization} of the user.
     */
    AUTHORIZATION("rentero_atoia"),

    /**
     * The last time cart data were changed.
     */
    CART_LAST_CHANGE_DATE("cart_last_change_date");

    /**
     * Passed as-is to EncryptedPrefs for lookup, removal and key derivation.
     */
    public String key;

    MobileShopPrefKey(String key) {
        this.key = key;
    }
}
