package de.rendavia.mticket.common;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public final class DimensionUtils {

    private DimensionUtils() {
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Parses a colour given as hex, with or without the leading '#', e.g. "ff0000" or "#80ff0000".
     */
    public static int parseColor(String color) {
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }
}
