/*
 * Checks the chosen profile image against one limit named by type, such as a minimum width or a
 * maximum byte size. The type string is parsed once into a bit code: the two low bits say what to
 * measure and the two high bits say min or max. validate decodes both halves. A view with no image
 * passes.
 */
package de.rendavia.mticket.view.validation;

import com.google.gson.JsonObject;
import de.rendavia.mticket.view.field.ProfileImageField;
import de.rendavia.mticket.view.field.BaseField;

/**
 * The Class SizeRule.
 *
 */
public class SizeRule extends ValidationRule {
    private static final String TAG = "e";

    private final int specType;
    private final int limit;
    private final ProfileImageField view;

    /**
     * Instantiates a new size rule.
     *
     * @param view
     *            the view
     * @param type
     *            the type
     * @param spec
     *            the spec
     */
    public SizeRule(final ProfileImageField view, final String type, final JsonObject spec) {
        // spec must hold a "message" string and an int under the key named by type; type also
        // becomes the rule's name.
        super(type, view, spec.get("message").getAsString());
        this.view = view;

        int t = parseSpec(type);
        if (t == -1) {
            throw new IllegalArgumentException("type == " + type);
        }
        specType = t;
        limit = spec.get(type).getAsInt();

    }

    public static boolean isValidSpec(String type) {
        return parseSpec(type) != -1;
    }

    private static final int TYPE_MIN = 0x04;
    private static final int TYPE_MAX = 0x08;
    private static final int UNIT_HEIGHT = 0x01;
    private static final int UNIT_WIDTH = 0x02;
    private static final int UNIT_SIZE = 0x03;

    /**
     * Builds the code from a prefix and a suffix: "max_width" gives 0x08 | 0x02 = 0x0A and
     * "min_size" gives 0x04 | 0x03 = 0x07. Any other string yields -1.
     */
    private static int parseSpec(String type) {
        int result;

        if (type.startsWith("min_")) {
            result = TYPE_MIN;
        } else if (type.startsWith("max_")) {
            result = TYPE_MAX;
        } else {
            return -1;
        }

        if (type.endsWith("_width")) {
            result |= UNIT_WIDTH;
        } else if (type.endsWith("_height")) {
            result |= UNIT_HEIGHT;
        } else if (type.endsWith("_size")) {
            result |= UNIT_SIZE;
        } else {
            return -1;
        }

        return result;
    }

    @Override
    public final boolean validate(BaseField field, boolean isRawInput) {
        if (!view.hasImage()) {
            return true;
        }

        int valueToCheck;
        // Masking with 0x03 keeps what to measure: for 0x0A that is 0x02, the bitmap width. Size
        // means the length of the image's byte array.
        switch (specType & 0x03) {
            case UNIT_HEIGHT:
                valueToCheck = view.getBitmap().getHeight();
                break;
            case UNIT_WIDTH:
                valueToCheck = view.getBitmap().getWidth();
                break;
            case UNIT_SIZE:
                valueToCheck = view.getImageBytes().length;
                break;
            default:
                throw new IllegalStateException("spec == 0x" + Integer.toHexString(specType));
        }

        // Masking with 0x0C keeps the direction. Both limits are inclusive, so a 500 px width
        // passes both max_width 500 and min_width 500.
        switch (specType & 0x0C) {
            case TYPE_MAX:
                return valueToCheck <= limit;
            case TYPE_MIN:
                return valueToCheck >= limit;
            default:
                throw new IllegalStateException("spec == 0x" + Integer.toHexString(specType));
        }
    }
}
