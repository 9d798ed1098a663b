package de.rendavia.mticket.helpers;

import android.text.TextUtils;

public final class TextGraphics {

    /**
     * @param cs Charsequenz mit dem String
     * @return True, falls cs nicht {@code null} ist und
     * {@link TextUtils#isGraphic(CharSequence)} true liefert.
     */
    public static boolean hasGraphicText(CharSequence cs) {
        return cs != null && TextUtils.isGraphic(cs);
    }
}
