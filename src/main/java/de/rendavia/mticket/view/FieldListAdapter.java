package de.rendavia.mticket.view;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.field.FieldDefinition;

import java.util.List;

/**
 * The form of a screen made of layout blocks: customer data, password change, payment parameters
 * and the like. A form may name a group for its fields that have none (see
 * {@link #addField(FieldItem)}).
 */
public class FieldListAdapter extends BaseBlock {

    private String defaultGroup;

    public FieldListAdapter(Context context, List<? extends LayoutBlock> blocks) {
        super(context, blocks, null);
    }

    /**
     * Registers the item's group: the values of fields without a group of their own are written
     * into, and read from, the object of that group.
     */
    public final void addField(FieldItem item) {
        defaultGroup = item.getGroup();
    }

    private boolean hasOwnGroup(LayoutFieldView fieldView) {
        FieldDefinition definition = fieldView.getModel().getDefinition();
        return defaultGroup == null || (definition != null && definition.getGroup() != null);
    }

    @Override
    public void writeJson(JsonObject tree, boolean all, boolean forFavorite) {
        JsonObject group = null;
        for (LayoutFieldView fieldView : getFieldViews()) {
            if (!all && fieldView.getVisibility() == View.GONE) {
                continue;
            }
            if (hasOwnGroup(fieldView)) {
                fieldView.getViewType().writeValue(tree, all, forFavorite);
            } else {
                if (group == null) {
                    JsonElement existing = tree.get(defaultGroup);
                    group = existing instanceof JsonObject ? (JsonObject) existing : new JsonObject();
                    tree.add(defaultGroup, group);
                }
                fieldView.getViewType().writeValue(group, all, forFavorite);
            }
        }
    }

    @Override
    public void applyJson(JsonObject tree) {
        JsonElement group = defaultGroup != null ? tree.get(defaultGroup) : null;
        for (LayoutFieldView fieldView : getFieldViews()) {
            if (hasOwnGroup(fieldView)) {
                fieldView.getViewType().applyJson(tree);
            } else if (group instanceof JsonObject) {
                fieldView.getViewType().applyJson((JsonObject) group);
            }
        }
    }
}
