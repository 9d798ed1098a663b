package de.rendavia.mticket.services.sync;

import android.content.Intent;
import android.os.SystemClock;

import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;

/**
 * A sync with the backend. A subclass ends a successful run by calling
 * {@link #handleIntent(Intent)} here, which keeps the uptime of the sync under the service's key
 * (as {@link de.rendavia.mticket.common.ServerTime} reads it) and sends the success result.
 *
 * @param <T> the request the sync runs
 */
public abstract class SyncService<T> extends BaseHttpService {

    protected T mSyncRequest;

    private final MobileShopPrefKey mSyncTimeKey;

    public SyncService(String name, MobileShopPrefKey syncTimeKey) {
        super(name);
        mSyncTimeKey = syncTimeKey;
    }

    @Override
    protected void handleIntent(Intent intent) throws Exception {
        MobileShopPrefs.putLong(this, mSyncTimeKey, SystemClock.uptimeMillis());
        sendSuccessResult(intent);
    }
}
