/*
 * Crash handler that, for any uncaught exception, first resets the backend configuration and then
 * shuts the backend down, in that order.
 */
package de.rendavia.ticketkauf.crash;

import android.content.Context;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;

public class CrashReporter implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "a";

    private Context context;

    public CrashReporter(Context context)
    {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        BackendConfig.reset();
        Backend.shutdown();
    }
}
