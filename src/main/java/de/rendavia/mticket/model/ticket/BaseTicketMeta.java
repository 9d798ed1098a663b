package de.rendavia.mticket.model.ticket;

import android.content.Context;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.helpers.DeviceIdentifier;
import de.rendavia.mticket.model.cart.CartItemInfo;

/**
 * The meta data of a purchased ticket, as the backend sends it and the ticket_meta table stores
 * it. Times are milliseconds since the epoch. The ticket is valid from validity begin to validity
 * end; it shows as valid until the display valid end and keeps its template until the display
 * template end, where these are set, else both until the validity end.
 */
public class BaseTicketMeta {

    private String purchaseId;
    private String backendKey;
    private String title;
    private String description;
    private boolean anonymous;
    private String customerCode;
    private String vuName;
    private String vuRole;
    private long validityBegin;
    private long validityEnd;
    private Long displayValidEnd;
    private Long displayTicketTemplateEnd;
    private String validDatetimeString;
    private boolean hasTemplate;
    private long purchaseDatetime;
    /** "print" for tickets that are handed out on paper. */
    private String distributionMethod;
    private CartItemInfo parameters;
    /** "external_entitlement" for entitlements of other providers. */
    private String masterType;
    private String price;
    private String vat;
    private String currency;
    /** Hashed id of the device the ticket is bound to. */
    private String deviceIdentifier;
    private TicketIdentifier ticketIdentifier;

    private transient boolean loading;
    private transient boolean downloadError;

    public final String getPurchaseId() {
        return purchaseId;
    }

    public final void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public final String getBackendKey() {
        return backendKey;
    }

    public final void setBackendKey(String backendKey) {
        this.backendKey = backendKey;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final boolean hasDescription() {
        return description != null && description.length() > 0;
    }

    public final boolean isAnonymous() {
        return anonymous;
    }

    public final void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public final String getCustomerCode() {
        return customerCode;
    }

    public final void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public final String getVuName() {
        return vuName;
    }

    public final void setVuName(String vuName) {
        this.vuName = vuName;
    }

    public final String getVuRole() {
        return vuRole;
    }

    public final void setVuRole(String vuRole) {
        this.vuRole = vuRole;
    }

    public final long getValidityBegin() {
        return validityBegin;
    }

    public final void setValidityBegin(long validityBegin) {
        this.validityBegin = validityBegin;
    }

    public final long getValidityEnd() {
        return validityEnd;
    }

    public final void setValidityEnd(long validityEnd) {
        this.validityEnd = validityEnd;
    }

    public final Long getDisplayValidEnd() {
        return displayValidEnd;
    }

    public final void setDisplayValidEnd(Long displayValidEnd) {
        this.displayValidEnd = displayValidEnd;
    }

    public final Long getDisplayTicketTemplateEnd() {
        return displayTicketTemplateEnd;
    }

    public final void setDisplayTicketTemplateEnd(Long displayTicketTemplateEnd) {
        this.displayTicketTemplateEnd = displayTicketTemplateEnd;
    }

    public final String getValidDatetimeString() {
        return validDatetimeString;
    }

    public final void setValidDatetimeString(String validDatetimeString) {
        this.validDatetimeString = validDatetimeString;
    }

    public final boolean hasTemplate() {
        return hasTemplate;
    }

    public final void setTemplate(boolean hasTemplate) {
        this.hasTemplate = hasTemplate;
    }

    public final long getPurchaseDatetime() {
        return purchaseDatetime;
    }

    public final void setPurchaseDatetime(long purchaseDatetime) {
        this.purchaseDatetime = purchaseDatetime;
    }

    public final String getDistributionMethod() {
        return distributionMethod;
    }

    public final void setDistributionMethod(String distributionMethod) {
        this.distributionMethod = distributionMethod;
    }

    public final boolean isPrintTicket() {
        return "print".equals(distributionMethod);
    }

    public final CartItemInfo getParameters() {
        return parameters;
    }

    public final void setParameters(CartItemInfo parameters) {
        this.parameters = parameters;
    }

    public final String getMasterType() {
        return masterType;
    }

    public final void setMasterType(String masterType) {
        this.masterType = masterType;
    }

    public final boolean isExternalEntitlement() {
        return "external_entitlement".equals(masterType);
    }

    public final String getPrice() {
        return price;
    }

    public final void setPrice(String price) {
        this.price = price;
    }

    public final String getVat() {
        return vat;
    }

    public final void setVat(String vat) {
        this.vat = vat;
    }

    public final String getCurrency() {
        return currency;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    public final String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public final void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public final boolean hasAnyDeviceId() {
        return deviceIdentifier != null && deviceIdentifier.length() > 0;
    }

    /**
     * Whether the ticket is bound to this device. A ticket bound to no device is not.
     */
    public final boolean isTicketForThisDevice(Context context) {
        return hasAnyDeviceId() && deviceIdentifier.equalsIgnoreCase(DeviceIdentifier.getHashedDeviceId(context));
    }

    /**
     * The identifier to download the ticket by: the one the backend gave, else the purchase id.
     */
    public final TicketIdentifier getTicketIdentifier() {
        return ticketIdentifier != null ? ticketIdentifier : new TicketIdentifier(purchaseId);
    }

    public final boolean isLoading() {
        return loading;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final boolean hasDownloadError() {
        return downloadError;
    }

    public final void setDownloadError(boolean downloadError) {
        this.downloadError = downloadError;
    }

    /**
     * Whether the ticket no longer shows as valid at {@code now}.
     */
    public final boolean isExpired(long now) {
        return isPast(now, displayValidEnd);
    }

    /**
     * Whether the ticket's template may no longer be shown at {@code now}.
     */
    public final boolean isTemplateExpired(long now) {
        return isPast(now, displayTicketTemplateEnd);
    }

    public final boolean isTemplateExpired(Context context) {
        return isTemplateExpired(ServerTime.getCurrentTime(context));
    }

    /**
     * Returns the next moment after {@code now} at which the ticket changes: its validity begins
     * or ends, its template expires, or a new period of the given {@link TicketHeader} period
     * type begins. With nothing else ahead, that is the next local midnight.
     */
    public final long getNextPeriodBegin(long now, int periodType) {
        long next = Long.MAX_VALUE;
        long[] changes = {validityBegin, validityEnd, getEnd(displayValidEnd), getEnd(displayTicketTemplateEnd)};
        for (long change : changes) {
            if (change > now && change < next) {
                next = change;
            }
        }
        if (periodType != TicketHeader.PERIOD_NONE || next == Long.MAX_VALUE) {
            next = Math.min(next, TicketHeader.getNextPeriodBegin(now, periodType));
        }
        return next;
    }

    /**
     * @param serverTime whether "now" is the server time, else the device time
     */
    public final long getNextPeriodBegin(Context context, int periodType, boolean serverTime) {
        long now = serverTime ? ServerTime.getCurrentTime(context) : System.currentTimeMillis();
        return getNextPeriodBegin(now, periodType);
    }

    private long getEnd(Long displayEnd) {
        return displayEnd != null && displayEnd > 0 ? displayEnd : validityEnd;
    }

    private boolean isPast(long now, Long displayEnd) {
        long end = getEnd(displayEnd);
        return end > 0 && now >= end;
    }
}
