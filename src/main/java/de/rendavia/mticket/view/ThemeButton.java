package de.rendavia.mticket.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import de.rentero.mobile.android.R;

/**
 * A button in the primary colour of the backend's theme (attribute rentero_primary_color).
 */
public class ThemeButton extends AppCompatButton {

    public ThemeButton(Context context) {
        super(context);
        applyThemeColor();
    }

    public ThemeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeColor();
    }

    private void applyThemeColor() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.rentero_primary_color});
        // Without the attribute in the theme the button keeps its default look.
        if (a.hasValue(0)) {
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(a.getColor(0, 0)));
        }
        a.recycle();
    }
}
