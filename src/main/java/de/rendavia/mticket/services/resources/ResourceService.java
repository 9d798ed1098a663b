package de.rendavia.mticket.services.resources;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.request.resource.ResourceRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.storage.resource.ResourceRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads the files of the backend's resources (logos, icons, option files) whose content is
 * missing or differs from the resource's hash. Each file that is there is told with a local
 * broadcast {@link #ACTION_FILE_LOADED} ({@link #RESULT_RESOURCE}, {@link #RESULT_PATH}), the end
 * with {@link #ACTION_FINISHED} ({@link #RESULT_SUCCESS}, "exception"). Once every file is there,
 * the hash of the resource list is kept in "resource_hash", so the manifest sync asks for the
 * list again until then.
 */
public class ResourceService extends BaseHttpService {

    public static final String TAG = ResourceService.class.getSimpleName();
    public static final String ACTION_FINISHED = ResourceService.class.getName() + ".FINISHED";
    public static final String ACTION_FILE_LOADED = ResourceService.class.getName() + ".FILE_LOADED";
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_PATH = "path";
    public static final String RESULT_RESOURCE = "resource";

    private static final String EXTRA_RESOURCES = "resources";
    private static final String EXTRA_HASH = "hash";

    private static volatile boolean sWorking;

    public ResourceService() {
        super(TAG);
    }

    /**
     * @return true from the start of the service until its files are loaded
     */
    public static boolean isWorking() {
        return sWorking;
    }

    /**
     * @param resources the backend's resources
     * @param hash      the hash of the resource list
     */
    public static void start(Context context, ArrayList<ResourceFile> resources, String hash) {
        sWorking = true;
        Intent intent = new Intent(context, ResourceService.class);
        intent.putParcelableArrayListExtra(EXTRA_RESOURCES, resources);
        intent.putExtra(EXTRA_HASH, hash);
        context.startService(intent);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) {
        final String backendKey = BackendConfig.getInstance().getBackendKey();
        final ResourceRepository repository = new ResourceRepository(this, mDatabaseProvider, backendKey);
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        Exception error = null;
        try {
            ArrayList<ResourceFile> resources = intent.getParcelableArrayListExtra(EXTRA_RESOURCES);
            for (ResourceFile resource : resources) {
                File file = repository.getResourceFile(resource.getIdentifier());
                try {
                    if (!file.exists() || !resource.getHash().equalsIgnoreCase(FileUtils.getSha1(file))) {
                        FileUtils.write(file, new ResourceRequest(this, resource).execute());
                        if (!resource.getHash().equalsIgnoreCase(FileUtils.getSha1(file))) {
                            file.delete();
                            throw new IOException("Hash of " + resource.getIdentifier() + " differs");
                        }
                    }
                    broadcasts.sendBroadcast(new Intent(ACTION_FILE_LOADED)
                            .putExtra(RESULT_RESOURCE, resource)
                            .putExtra(RESULT_PATH, file.getPath()));
                } catch (Exception e) {
                    LogCat.w(TAG, "handleIntent: " + resource.getIdentifier() + ": " + e);
                    error = e;
                }
            }
            if (error == null) {
                ContentValues values = new ContentValues();
                values.put("backend", backendKey);
                values.put("hash", intent.getStringExtra(EXTRA_HASH));
                mDatabaseProvider.getWritableDatabase().insertWithOnConflict("resource_hash", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            sWorking = false;
            broadcasts.sendBroadcast(new Intent(ACTION_FINISHED)
                    .putExtra(RESULT_SUCCESS, error == null)
                    .putExtra("exception", error));
        }
    }
}
