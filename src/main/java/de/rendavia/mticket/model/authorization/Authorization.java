package de.rendavia.mticket.model.authorization;

import de.rendavia.mticket.model.auth.AuthorizationEntry;

/**
 * An authorization of the logged-in session, as it is stored.
 */
public class Authorization extends AuthorizationEntry {
}
