package de.rendavia.mticket.model.ticket;

import java.util.List;
import java.util.Map;

/**
 * The content of a ticket template: its type ("vdv", "ipsi" or another), the header, the styles
 * and base64 images by name, and the HTML pages.
 */
public class TicketTemplateContent {

    private String type;
    /** Name of the logo image in the image map, if the template has one. */
    private String logo;
    private TicketHeader header;
    private Map<String, String> styles;
    private Map<String, String> images;
    private List<String> pages;

    public final String getType() {
        return type;
    }

    public final boolean hasLogo() {
        return logo != null && logo.length() > 0;
    }

    public final TicketHeader getHeader() {
        return header;
    }

    public final void setHeader(TicketHeader header) {
        this.header = header;
    }

    public final Map<String, String> getStyles() {
        return styles;
    }

    public final void setStyles(Map<String, String> styles) {
        this.styles = styles;
    }

    public final Map<String, String> getImages() {
        return images;
    }

    public final void setImages(Map<String, String> images) {
        this.images = images;
    }

    public final List<String> getPages() {
        return pages;
    }

    public final void setPages(List<String> pages) {
        this.pages = pages;
    }
}
