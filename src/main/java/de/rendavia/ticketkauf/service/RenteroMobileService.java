/*
 * Bound service whose onBind gives every client the same LocalBinder, created along with the
 * service; the binder adds no methods of its own.
 */
package de.rendavia.ticketkauf.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class RenteroMobileService extends Service
{
    private final LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public final class LocalBinder extends Binder
    {
    } // ends final class LocalBinder
}
