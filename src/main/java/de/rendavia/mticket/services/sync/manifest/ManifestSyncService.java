package de.rendavia.mticket.services.sync.manifest;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ResultReceiver;
import android.os.SystemClock;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.dao.CategoryDao;
import de.rendavia.mticket.dao.CategoryProductRelationDao;
import de.rendavia.mticket.dao.FavoriteDao;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.dao.general.MessageQuery;
import de.rendavia.mticket.dao.product.ProductPresetsDao.ProductPresetColumn;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.request.manifest.ManifestRequest;
import de.rendavia.mticket.request.manifest.ManifestRequest.Manifest;
import de.rendavia.mticket.request.message.MessageRequest;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.SyncService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.storage.resource.ResourceRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Syncs the manifest of the current backend for a locale, then its messages:
 * <ol>
 * <li>The catalogue (products, categories, their relations), the product presets and the
 * resource list, each only when its hash changed; new resource files are loaded by the
 * {@link ResourceService}. Result 1, or -1 with the failure.</li>
 * <li>The messages: result 20 when new ones are stored, 22 when those on the device are current,
 * 21 when they could not be loaded.</li>
 * </ol>
 */
public class ManifestSyncService extends SyncService<ManifestRequest> {

    public static final String TAG = ManifestSyncService.class.getSimpleName();

    /**
     * Time in milliseconds. Minimum time between two syncs unless the sync is forced.
     */
    public static final long CACHE_TIME_MS = 15 * 60 * 1000;

    private static final String EXTRA_LOCALE = "locale";

    public ManifestSyncService() {
        super(TAG, MobileShopPrefKey.LAST_MANIFEST_SYNC);
    }

    /**
     * Starts the sync unless it is running, or, when not forced, the last sync is less than
     * {@link #CACHE_TIME_MS} ago.
     *
     * @return true if the sync was started
     */
    public static boolean start(Context context, ResultReceiver receiver, boolean force, String locale) {
        if (isRunning(context)) {
            return false;
        }
        if (!force && !ServerTime.isFirstProductSync(context)) {
            long uptime = SystemClock.uptimeMillis();
            long lastSync = ServerTime.getLastProductSyncTime(context);
            // A last sync ahead of the uptime dates from before a reboot.
            if (lastSync <= uptime && uptime <= lastSync + CACHE_TIME_MS) {
                return false;
            }
        }
        Intent intent = new Intent(context, ManifestSyncService.class);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        intent.putExtra(EXTRA_LOCALE, locale);
        context.startService(intent);
        return true;
    }

    public static boolean isRunning(Context context) {
        return isRunning(context, ManifestSyncService.class.getName());
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ManifestSyncService.class));
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) throws Exception {
        final String locale = intent.getStringExtra(EXTRA_LOCALE);
        final String backendKey = BackendConfig.getInstance().getBackendKey();
        try {
            mSyncRequest = new ManifestRequest(getApplicationContext(), locale,
                    MobileShopPrefs.getString(this, MobileShopPrefKey.PRODUCT_HASH, null),
                    MobileShopPrefs.getString(this, MobileShopPrefKey.PRODUCT_PRESETS_HASH, null),
                    getResourceHash(backendKey));
            storeManifest(mSyncRequest.execute(), backendKey);
            super.handleIntent(intent);
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "manifest", e);
            sendResult(intent, -1, getErrorBundle(e));
        }
        downloadMessages(getReceiver(intent), locale);
    }

    private void storeManifest(Manifest manifest, String backendKey) {
        final Context context = getApplicationContext();
        if (manifest.getProducts() != null) {
            final ManifestCleaner products = new ManifestCleaner(context, mDatabaseProvider);
            products.clean();
            products.insertAll(manifest.getProducts());
            new CategoryDao(context, mDatabaseProvider).insertAll(objects(manifest.getCategories()));
            final CategoryProductRelationDao relations = new CategoryProductRelationDao(context, mDatabaseProvider);
            relations.clearTable();
            relations.insertAll(objects(manifest.getRelations()));
            relations.deleteInvalidRelations();
            new FavoriteDao(context, mDatabaseProvider).deleteUnavailableFavorites();
            MobileShopPrefs.putString(context, MobileShopPrefKey.PRODUCT_HASH, manifest.getProductHash());
        }
        if (manifest.getPresets() != null) {
            storePresets(manifest.getPresets());
            MobileShopPrefs.putString(context, MobileShopPrefKey.PRODUCT_PRESETS_HASH, manifest.getPresetsHash());
        }
        if (manifest.getResources() != null) {
            mDatabaseProvider.getWritableDatabase().delete("resource", "backend = ?", new String[]{backendKey});
            new ResourceRepository(context, mDatabaseProvider, backendKey).insertAll(manifest.getResources());
            ResourceService.start(context, new ArrayList<ResourceFile>(manifest.getResources()), manifest.getResourceHash());
        }
    }

    /**
     * Replaces the product presets, each cart product kept as JSON under its identifier.
     */
    private void storePresets(List<ManifestRequest.Preset> presets) {
        final SQLiteDatabase database = mDatabaseProvider.getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("product_presets", null, null);
            for (ManifestRequest.Preset preset : presets) {
                ContentValues values = new ContentValues();
                values.put(ProductPresetColumn.IDENTIFIER.columnName, preset.getIdentifier());
                values.put(ProductPresetColumn.CART_PRODUCT.columnName, preset.getCartProduct().toString());
                database.insert("product_presets", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * @return the hash of the backend's resource list whose files are all loaded, or null
     */
    private String getResourceHash(String backendKey) {
        Cursor cursor = mDatabaseProvider.getReadableDatabase().query("resource_hash", new String[]{"hash"},
                "backend = ?", new String[]{backendKey}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void downloadMessages(ResultReceiver receiver, String locale) {
        try {
            MessageRequest.Messages result = new MessageRequest(getApplicationContext(), locale,
                    MobileShopPrefs.getString(this, MobileShopPrefKey.MESSAGES_HASH, null)).execute();
            if (result.getMessages() == null) {
                sendResult(receiver, 22, getServiceResultBundle());
                return;
            }
            MessageQuery messages = new MessageQuery(getApplicationContext(), mDatabaseProvider);
            messages.clearAll();
            messages.insertAll(result.getMessages());
            MobileShopPrefs.putString(this, MobileShopPrefKey.MESSAGES_HASH, result.getHash());
            sendResult(receiver, 20, getServiceResultBundle());
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "messages", e);
            sendResult(receiver, 21, getErrorBundle(e));
        }
    }

    private static List<Object> objects(List<?> list) {
        return list == null ? Collections.<Object>emptyList() : new ArrayList<Object>(list);
    }
}
