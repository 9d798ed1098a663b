package de.rendavia.mticket.model.ticket;

/**
 * A text element that shows how far the ticket's current period has run.
 */
public class ProgressBarElement extends TextElement {
}
