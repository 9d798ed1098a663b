package de.rendavia.mticket.options;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.io.StreamUtils;
import de.rendavia.mticket.json.JsonUtils;
import de.rendavia.mticket.options.items.BaseOptionItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads an option file: {"groups": [{"name": ..., "items": [{"type": ..., ...}]}]}. The file is
 * the backend's resource of the given name; while the backend has none, the raw resource of the
 * fallback name is read. Items are built by {@link BaseOptionItemDeserializer}.
 */
public class OptionFileReader {

    private static final String TAG = OptionFileReader.class.getSimpleName();

    private final Context mContext;

    private final String mOptionFileName;

    private final String mFallbackFileName;

    private final BaseOptionFragment mFragment;

    public OptionFileReader(Context context, String optionFileName, String fallbackFileName,
            BaseOptionFragment fragment) {
        mContext = context;
        mOptionFileName = optionFileName;
        mFallbackFileName = fallbackFileName;
        mFragment = fragment;
    }

    /**
     * @return the groups of the file; none when neither file can be read
     */
    public OptionStructure getOptionStructure() {
        final OptionStructure structure = new OptionStructure();
        try {
            final InputStream in = openOptionFile();
            if (in == null) {
                LogCat.w(TAG, "no option file " + mOptionFileName);
                return structure;
            }
            final String json;
            try {
                json = new String(StreamUtils.readBytes(in), Charset.forName("UTF-8"));
            } finally {
                in.close();
            }
            readGroups(structure, new JsonParser().parse(json).getAsJsonObject());
        } catch (IOException | JsonParseException | IllegalStateException e) {
            LogCat.stackTrace(TAG, "getOptionStructure", e);
        }
        return structure;
    }

    private InputStream openOptionFile() {
        InputStream in = LibraryManager.loadResource(mContext, mOptionFileName);
        if (in == null && mFallbackFileName != null) {
            final Resources resources = mContext.getResources();
            final int id = ResourceUtils.getResourceId(resources, mFallbackFileName, "raw");
            if (id != 0) {
                in = resources.openRawResource(id);
            }
        }
        return in;
    }

    private void readGroups(OptionStructure structure, JsonObject root) {
        final Gson gson = new GsonBuilder().registerTypeAdapter(BaseOptionItem.class,
                new BaseOptionItemDeserializer(mContext, mFragment)).create();
        for (JsonElement groupElement : root.getAsJsonArray("groups")) {
            final JsonObject groupObject = groupElement.getAsJsonObject();
            final String name = JsonUtils.getString(groupObject, "name");
            final OptionGroup group = new OptionGroup(name == null ? null
                    : ResourceUtils.getStringByName(mContext.getResources(), name).toString());
            if (groupObject.has("items")) {
                for (JsonElement itemElement : groupObject.getAsJsonArray("items")) {
                    group.addItem(gson.fromJson(itemElement, BaseOptionItem.class));
                }
            }
            structure.addOptionGroup(group);
        }
    }
}
