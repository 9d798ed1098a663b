package de.rendavia.mticket.form;

import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.layout.BlockModel;

import java.util.List;

/**
 * Finds a field in the blocks of a form.
 */
public final class FieldLookup {

    private FieldLookup() {
    }

    /**
     * @return the first field named so (by name or by the name it is sent under), or null
     */
    public static FieldModel findField(List<BlockModel> blocks, String name) {
        if (blocks == null) {
            return null;
        }
        for (BlockModel block : blocks) {
            for (FieldModel field : block.getFields()) {
                if (field != null && (name.equals(field.getName()) || name.equals(field.getFieldName()))) {
                    return field;
                }
            }
        }
        return null;
    }
}
