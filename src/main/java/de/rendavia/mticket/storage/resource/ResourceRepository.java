package de.rendavia.mticket.storage.resource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.EntityDao;
import de.rendavia.mticket.model.resource.ResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The resources of one backend ("resource"): a row per identifier describes the file, whose
 * content lies in {@link #getResourceFile(String)}. Storing a row replaces the backend's row of
 * the same identifier.
 */
public class ResourceRepository extends EntityDao<ResourceFile> {
    private final String backendKey;

    public ResourceRepository(Context context, DatabaseProvider provider, String backendKey) {
        super(context, provider);
        this.backendKey = backendKey;
    }

    @Override
    protected final String getTableName() {
        return "resource";
    }

    @Override
    protected final String getKeyColumn() {
        return "identifier";
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, ResourceFile resource) {
        values.put("backend", backendKey);
        values.put("identifier", resource.getIdentifier());
        values.put("hash", resource.getHash());
        values.put("mimetype", resource.getMimetype());
        values.put("size", resource.getSize());
        values.put("url", resource.getUrl());
        return values;
    }

    /**
     * Where the content of this backend's resource is kept.
     */
    public File getResourceFile(String identifier) {
        return new File(new File(new File(appContext.getFilesDir(), "resources"), backendKey), identifier);
    }

    /**
     * Opens the stored content of the resource, or returns null when the backend has no such
     * resource or its file is missing.
     */
    public InputStream getResourceStream(String identifier) {
        Cursor cursor = database.query(getTableName(), new String[]{"identifier"}, "backend = ? AND identifier = ?",
                new String[]{backendKey, identifier}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
        } finally {
            cursor.close();
        }
        try {
            return new FileInputStream(getResourceFile(identifier));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
