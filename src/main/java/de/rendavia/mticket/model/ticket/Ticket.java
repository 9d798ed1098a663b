package de.rendavia.mticket.model.ticket;

import com.google.gson.Gson;

/**
 * A ticket as the backend sends it and the ticket table stores it. Meta and template are JSON
 * strings, each signed as it stands: the meta is the signed meta data, the template the signed
 * ticket data.
 */
public class Ticket {

    private static final Gson GSON = new Gson();

    private String ticketId;
    private String purchaseId;
    private String backendKey;
    private String meta;
    private String metaSignature;
    private String template;
    private String templateSignature;
    /** PEM certificate of the signer. */
    private String certificate;
    private String aztecContent;
    private String onlineCheckSignature;
    private String onlineCheckDate;
    private String onlineCheckPayload;

    private transient BaseTicketMeta ticketMeta;
    private transient TicketOptions ticketOptions;

    public final String getTicketId() {
        return ticketId;
    }

    public final void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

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

    public final String getMeta() {
        return meta;
    }

    public final void setMeta(String meta) {
        this.meta = meta;
        ticketMeta = null;
    }

    public final String getMetaSignature() {
        return metaSignature;
    }

    public final void setMetaSignature(String metaSignature) {
        this.metaSignature = metaSignature;
    }

    public final String getTemplate() {
        return template;
    }

    public final void setTemplate(String template) {
        this.template = template;
        ticketOptions = null;
    }

    public final String getTemplateSignature() {
        return templateSignature;
    }

    public final void setTemplateSignature(String templateSignature) {
        this.templateSignature = templateSignature;
    }

    public final String getCertificate() {
        return certificate;
    }

    public final void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public final String getAztecContent() {
        return aztecContent;
    }

    public final void setAztecContent(String aztecContent) {
        this.aztecContent = aztecContent;
    }

    public final String getOnlineCheckSignature() {
        return onlineCheckSignature;
    }

    public final String getOnlineCheckDate() {
        return onlineCheckDate;
    }

    public final String getOnlineCheckPayload() {
        return onlineCheckPayload;
    }

    /** The signed ticket data, which is the template JSON. */
    public final String getData() {
        return template;
    }

    public final String getSignature() {
        return templateSignature;
    }

    /** The signed meta data, which is the meta JSON. */
    public final String getMetaData() {
        return meta;
    }

    /** The meta read from its JSON, or null without one. */
    public final BaseTicketMeta getTicketMeta() {
        if (ticketMeta == null && meta != null) {
            ticketMeta = GSON.fromJson(meta, BaseTicketMeta.class);
        }
        return ticketMeta;
    }

    /** The template read from its JSON, or null when the ticket came without one. */
    public final TicketOptions getTicketOptions() {
        if (ticketOptions == null && template != null) {
            ticketOptions = GSON.fromJson(template, TicketOptions.class);
        }
        return ticketOptions;
    }

    public final TicketOptions getOptions() {
        return getTicketOptions();
    }
}
