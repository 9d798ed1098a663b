package de.rendavia.ticketkauf.common;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Groups two callback interfaces and has no members of its own.
 */
public final class ResponseCallbacks
{
    public interface ErrorListener
    {
        void onErrorOccured(HttpResponseStatus status);
    } // ends interface ErrorListener...

    public interface AuthenticationListener
    {
        void onUserAuthentificationWrong();
    } // ends interface AuthenticationListener

} // ends class ResponseCallbacks...

// end of file (ResponseCallbacks.java)...
