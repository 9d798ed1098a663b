package de.rendavia.mticket.overview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.DimenRes;

import de.rendavia.mticket.helpers.ViewUtils;
import de.rentero.mobile.android.R;

/**
 * Renderer for circular progress icons shown for ticket validity.
 */
public final class TicketProgressRenderer {

    private final Context context;
    private final Paint paint;
    private final RectF arcBounds = new RectF();
    private int colorStart;
    private int colorMedium;
    private int colorEnd;
    private int colorExpired;
    private int circleSize;
    /**
     * Chooses between the large and medium circle dimension; circleSize has to be recomputed
     * whenever this changes.
     */
    private boolean useLarge = true;


    /**
     * Create a new renderer
     *
     * @param context  context
     * @param useLarge true, to render large icons; false, to render medium icons
     */
    public TicketProgressRenderer(Context context, boolean useLarge) {
        this.context = context;

        this.colorStart = ViewUtils.getThemeColor(context, R.attr.rentero_color_ticketstatus_start);
        this.colorMedium = ViewUtils.getThemeColor(context, R.attr.rentero_color_ticketstatus_medium);
        this.colorEnd = ViewUtils.getThemeColor(context, R.attr.rentero_color_ticketstatus_end);
        this.colorExpired =
                ViewUtils.getThemeColor(context, R.attr.rentero_color_ticketstatus_expired);

        this.paint = new Paint();
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.useLarge = useLarge;
        this.updateSize();
    }

    /**
     * Set whether large icons are rendered or medium icons
     *
     * @param useLarge true, to use large icon sizes. false, for medium icon sizes
     */
    public final void setUseLarge(boolean useLarge) {
        // update size, if different
        if (useLarge != this.useLarge) {
            this.useLarge = useLarge;
            this.updateSize();
        }
    }

    private void updateSize() {
        @DimenRes
        int sizeResId = this.useLarge ? R.dimen.rentero_widget_circle_size_large : R.dimen
                .rentero_widget_circle_size_medium;
        this.circleSize = this.context.getResources().getDimensionPixelSize(sizeResId);
    }

    /**
     * Render an icon for a given progress value.
     *
     * @param position progress position as float value between 0.0 and 1.0
     * @return Bitmap
     */
    public final Bitmap renderIcon(float position) {
        // quicker access to objects
        int size = this.circleSize;
        RectF arcBounds = this.arcBounds;
        Paint paint = this.paint;

        // output bitmap
        Bitmap outputBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // create image renderer
        Canvas image = new Canvas(outputBitmap);
        // Drawing uses a 100 by 100 unit grid scaled to the bitmap; with a 48 px circle one unit
        // is 0.48 px.
        image.scale(size / 100.0f, size / 100.0f);

        // render background circle
        paint.setColor(0xff000000);
        arcBounds.set(5, 5, 95, 95);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        image.drawArc(arcBounds, 0.0f, 360.0f, false, paint);

        // set color to display based on threshold
        if (position >= 1.0f) {
            paint.setColor(this.colorExpired);
        } else if (position >= 0.9f) {
            paint.setColor(this.colorEnd);
        } else if (position >= 0.75f) {
            paint.setColor(this.colorMedium);
        } else {
            paint.setColor(this.colorStart);
        }

        // render arc
        arcBounds.set(10, 10, 90, 90);
        // The style is set for each shape because the same Paint draws the outlined ring and the
        // filled wedge.
        paint.setStyle(Paint.Style.FILL);
        float sweepAngle = position * 360.0f;
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise; a position of 0.25 gives a 90
        // degree wedge.
        image.drawArc(arcBounds, -90.0f, sweepAngle, true, paint);

        return outputBitmap;
    }

    /**
     * Formats a remaining time into a human readable string
     *
     * @param remaining remaining time in milliseconds
     * @param started   true, if the validity has already begun; false, if it is yet to start
     */
    public final CharSequence formatRemainingTime(long remaining, boolean started) {
        Context context = this.context;

        if (!started) {
            // 48 hours or more is shown in rounded days: 60 h is 2.5 days and shows 3.
            if (remaining >= 1000 * 60 * 60 * 48) {
                return context.getString(R.string.rentero_valid_in_d, Long.toString(
                        Math.round(remaining / (float) (1000 * 60 * 60 * 24))));
            } else if (remaining >= 1000 * 60 * 60 * 2) {
                // From 2 up to 48 hours the value is shown in rounded hours, so 47.6 h shows 48.
                return context.getString(R.string.rentero_valid_in_h, Long.toString(
                        Math.round(remaining / (float) (1000 * 60 * 60))));
            } else {
                int min = Math.round(remaining / 60000.0f);
                // Under 30 s the rounding gives 0, which is raised to 1 so the wait never reads as
                // zero minutes.
                if (min == 0) {
                    min = 1;
                }
                return context
                        .getString(R.string.rentero_valid_in_m, Long.toString(min));
            }
        } else {
            if (remaining >= 1000 * 60 * 60 * 48) {
                return context.getString(R.string.rentero_duration_d, Long.toString(
                        Math.round(remaining / (float) (1000 * 60 * 60 * 24))));
            } else if (remaining >= 1000 * 60 * 60 * 2) {
                return context.getString(R.string.rentero_duration_h, Long.toString(
                        Math.round(remaining / (float) (1000 * 60 * 60))));
            } else if (remaining >= 30000) {
                // From 30 s the minutes are rounded; below that but not negative, 1 minute is
                // shown, and a negative remainder reads as invalid.
                return context.getString(R.string.rentero_duration_m, Long.toString(
                        Math.round(remaining / 60000.0f)));
            } else if (remaining >= 0) {
                return context.getString(R.string.rentero_duration_m, Long.toString(1));
            } else {
                return context
                        .getString(R.string.rentero_invalid);
            }
        }
    }
}
