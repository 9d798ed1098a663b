/*
 * Pairs a field error with the field view it came from, if there is one. It joins a list of such
 * pairs into one message, one error per line, each prefixed by its field's label when
 * TextGraphics.hasGraphicText accepts that label.
 */
package de.rendavia.mticket.view;

import de.rendavia.mticket.helpers.TextGraphics;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.view.field.BaseField;

import java.util.List;

public class ErrorEntry {

    private BaseField fieldView;
    private FieldError error;

    public ErrorEntry(FieldError error) {
        this(null, error);
    }

    public ErrorEntry(BaseField fieldView, FieldError error) {
        this.fieldView = fieldView;
        this.error = error;
    }

    public static String buildErrorMessage(List<ErrorEntry> entries) {

        // An empty list gives an empty string, so the trim below never runs on an empty builder.
        if (entries.size() <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (ErrorEntry e : entries) {

            BaseField v = e.fieldView;

            if (v != null) {

                String label = v.getFieldModel().getLabel();

                if (TextGraphics.hasGraphicText(label)) {
                    sb.append(label).append(": ");
                }
            }

            sb.append(e.error.getMessage()).append("\n");
        }

        // Drops the newline after the last entry. The list is non-empty here, so at least one
        // newline exists.
        sb.setLength(sb.length() - 1);

        return sb.toString();
    }

    @Override
    public String toString() {

        return ErrorEntry.class.getSimpleName() + "{" + "viewType=" + fieldView + " error=" + error + "}";
    }
}
