/*
 * Lets a signed JSON request go out without a session: when authentication is applied, the stored
 * auth type decides between the anonymous header and the parent's session authentication.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

import java.net.URL;

/**
 * A signed request that a device without a session may send too: it then goes out anonymously.
 */
public abstract class SessionOrAnonymousRequest<T> extends SignedJsonRequest<T> {

    public SessionOrAnonymousRequest(Context context, URL url) {
        super(context, url);
    }

    public SessionOrAnonymousRequest(Context context, URL url, String jsonBody) {
        super(context, url, jsonBody);
    }

    @Override
    protected void applyAuthentication() throws BackendException {
        // Only the NONE type goes anonymous; every other auth type takes the parent's session
        // path.
        if (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.NONE) {
            addAnonymousHeader();
        } else {
            super.applyAuthentication();
        }
    }
}
