package de.rendavia.mticket.model.ticket;

/**
 * A picture shown as an icon that is refreshed with the header.
 */
public class DynamicIconElement extends PictureElement {
}
