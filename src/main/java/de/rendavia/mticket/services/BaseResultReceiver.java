package de.rendavia.mticket.services;

import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the results of a {@link BaseHttpService} on the thread of the given handler.
 */
public abstract class BaseResultReceiver extends ResultReceiver {

    public BaseResultReceiver(Handler handler) {
        super(handler);
    }
}
