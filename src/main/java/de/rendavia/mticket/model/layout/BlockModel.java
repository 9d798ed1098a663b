package de.rendavia.mticket.model.layout;

import de.rendavia.mticket.model.field.FieldModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of a server-defined form: an optional headline, the fields, and an optional hint shown
 * below them.
 */
public class BlockModel {

    private String headline;
    private String hint;
    private List<FieldModel> fields = new ArrayList<FieldModel>();

    public BlockModel() {
    }

    public final boolean hasHeadline() {
        return headline != null && headline.length() > 0;
    }

    public final String getHeadline() {
        return headline;
    }

    public final boolean isHintEnabled() {
        return hint != null && hint.length() > 0;
    }

    public final String getHint() {
        return hint;
    }

    public final List<FieldModel> getFields() {
        return fields;
    }
}
