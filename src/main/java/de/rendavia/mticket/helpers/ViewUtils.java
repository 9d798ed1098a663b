package de.rendavia.mticket.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.BaseBlock;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rentero.mobile.android.R;

import java.io.ByteArrayInputStream;

public class ViewUtils {
    private static final String TAG = "d";

    /**
     * Posts a tap (ACTION_DOWN then ACTION_UP at view-local 0,0) to the calling thread's Looper,
     * so it runs after the current message. The calling thread must have a Looper.
     */
    public static void simulateTouch(final View view) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis();
                MotionEvent motionEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_DOWN,
                        0,
                        0,
                        0
                );

                long upTime = SystemClock.uptimeMillis();
                MotionEvent motionEventUp = MotionEvent.obtain(
                        upTime,
                        upTime,
                        MotionEvent.ACTION_UP,
                        0,
                        0,
                        0
                );

                // dispatch event
                view.dispatchTouchEvent(motionEvent);
                view.dispatchTouchEvent(motionEventUp);

                // cleanup
                motionEvent.recycle();
                motionEventUp.recycle();
            }
        }, 0);
    }

    /**
     * Both runnables go to the same Looper with zero delay, so the cursor moves only after the
     * simulated tap.
     */
    public static void focusEditText(final EditText editText) {
        // show keyboard
        ViewUtils.simulateTouch(editText);

        // set focus
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // move the cursor to the end of the text
                int pos = editText.getText().length();
                editText.setSelection(pos);
            }
        }, 0);
    }

    /**
     * The scroll target is the field's bottom plus the heights of all fields before it in the
     * block. For example, a bottom of 120 with earlier fields of 50 and 60 scrolls to 230. Without
     * an error field nothing scrolls.
     */
    public static void scrollToErrorField(BaseBlock block, ScrollView scrollView) {
        LogCat.v(TAG, "scrollToErrorField");

        LayoutFieldView field = block.getFirstErrorField();
        if (field != null) {
            LogCat.v(TAG, "scrollToErrorField firstErrorField=" + field);

            // raw measurement relative to the first Element
            int height = field.getBottom();

            // get the model-index of the field
            int i = block.indexOfField(field);
            for (int j = 0; j < i; ++j) {
                LayoutFieldView fl = block.getFieldAt(j);
                height += fl.getHeight();
            }

            LogCat.v(TAG, "scrollToErrorField height: " + height);

            // scroll to the height
            scrollView.scrollTo(0, height);
        } else {
            LogCat.d(TAG, "but no Error Field Found!");
        }
    }

    /**
     * Gets the current color defined by the app's theme (according to the present BackendConfig). For this to function the theme of the app needs to have a color item which name matches
     * <pre>
     *        <item name="attr_name" type="color">...</item>
     * </pre>
     *
     * @param context
     *      is almost always your Activity or Fragment
     * @param attr_name
     *      the id of the theme attribute
     *
     * @return the color, or 0 if it could not be read
     */
    public static int getThemeColor(Context context, int attr_name) {


        // Attributes come from the backend theme given by getThemeResId, not from the context's
        // current theme. A RuntimeException from that lookup is not caught here.
        TypedArray typedArray = obtainThemeAttributes(context, attr_name);

        int color = 0;
        // Any read failure is logged and leaves 0. The array is recycled on every path.
        try {

            color = typedArray.getColor(0, 0);

        } catch (Exception e) {

            String attrName = context.getResources().getResourceName(attr_name);
            String message = "getThemeColor() error at attr_name: " + attrName + " (id: " + attr_name + ")";
            LogCat.stackTrace(TAG, message, e);

        } finally {
            typedArray.recycle();
        }

        return color;
    }

    /**
     * Gets the current drawable defined by the app's theme (according to the present BackendConfig).
     * For this to function the theme of the app needs to have a drawable item which name matches
     * <pre>
     *        <item name="attr_name" type="drawable">...</item>
     * </pre>
     *
     * @param context
     *      is almost always your Activity or Fragment
     * @param attr_name
     *      the id of the theme attribute
     *
     * @return the resource id of the drawable, or 0 if it could not be read
     */
    public static int getThemeDrawable(Context context, int attr_name) {

        TypedArray typedArray = obtainThemeAttributes(context, attr_name);

        int result = 0;
        // As in getThemeColor, a failure leaves 0 and the array is recycled on every path.
        try {

            result = typedArray.getResourceId(0, 0);

        } catch(Exception e) {

            final String attrName = context.getResources().getResourceName(attr_name);
            String message = "getThemeDrawable() error at attr_name: " + attrName + " (id: " + attr_name + ")";
            LogCat.stackTrace(TAG, message, e);

        } finally {
            typedArray.recycle();
        }

        return result;
    }

    /**
     * Helper method for getting the TypedArray.
     *
     * @param context
     *      is almost always your Activity or Fragment
     * @param attr_name
     *      the id of the theme attribute
     *
     * @return TypedArray
     */
    private static TypedArray obtainThemeAttributes(Context context, int attr_name) {
        return context.getTheme().obtainStyledAttributes(getThemeResId(context), new int[]{attr_name});
    }

    public static Drawable getDrawableByName(Context _context, String name) {
        // The package is taken from R.raw.info_options, so the lookup targets the package that
        // holds that resource.
        String packageName = _context.getResources().getResourcePackageName(R.raw.info_options);
        int resId = _context.getResources().getIdentifier(name, "drawable", packageName);
        // An unknown name logs and returns null, so callers must handle null.
        if (resId == 0) {
            LogCat.e(TAG, "getDrawableByName(): No drawable found with the name \"" + name + "\"");
            return null;
        } else {
            return _context.getResources().getDrawable(resId);
        }
    }

    @SuppressWarnings("deprecation")
    public static Drawable decodeBase64Drawable(Context _context, String base64) {
        BitmapDrawable drawable;
        try {
            // Invalid Base64 throws here and leads to the fallback pixel drawable.
            byte[] imgArray = Base64.decode(base64, Base64.DEFAULT);
            ByteArrayInputStream is = new ByteArrayInputStream(imgArray);
            drawable = new BitmapDrawable(_context.getResources(), is);
        } catch (Exception e) {
            LogCat.stackTrace(TAG, e.getMessage(), e);

            // load image drawable as a fallback, when image could not be decoded
            drawable = (BitmapDrawable) _context.getResources().getDrawable(R.drawable.fallback_pixel);
        }

        return drawable;
    }

    public static int getThemeResId(Context context) {
        // Falls back to the style "ThemeDefault" when the backend's theme name has no style. If
        // neither style exists, this throws.
        int id = getStyleId(context, BackendConfig.getCurrentBackend().getThemeName());

        if (id == 0) {
            id = getStyleId(context, "ThemeDefault");
            if (id == 0) {
                throw new RuntimeException("No machting Theme found. Even a default Theme is not available.");
            }
        }

        return id;
    }

    private static int getStyleId(Context context, String name) {
        // getIdentifier returns 0 for an unknown style name.
        String packageName = ResourceUtils.getResourcePackage(context.getResources());
        return context.getResources().getIdentifier(name, "style", packageName);
    }

}
