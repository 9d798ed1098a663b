package de.rendavia.mticket.model.ticket;

/**
 * A text element that counts down to the begin of the ticket's next period.
 */
public class CountdownElement extends TextElement {
}
