/*
 * Fans one uncaught exception out to every added handler in insertion order, then to the default
 * handler that was installed when this chain was built.
 */
package de.rendavia.ticketkauf.crash;

import java.util.ArrayList;
import java.util.List;

public final class ChainedExceptionHandler implements Thread.UncaughtExceptionHandler
{
    protected List<Thread.UncaughtExceptionHandler> handlers;

    protected Thread.UncaughtExceptionHandler defaultHandler;

    public ChainedExceptionHandler()
    {
        handlers = new ArrayList<>();
        // Read once here, so installing this chain as the default afterwards does not make it call
        // itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public final void addHandler(Thread.UncaughtExceptionHandler handler)
    {
        handlers.add(handler);
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex)
    {
        for (Thread.UncaughtExceptionHandler handler : handlers)
        {
            handler.uncaughtException(thread, ex);
        }

        defaultHandler.uncaughtException(thread, ex);
    }

} // ends class ChainedExceptionHandler...
