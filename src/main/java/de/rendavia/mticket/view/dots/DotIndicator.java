/*
 * An animated row of dots in which one highlighted dot steps along the row. A Timer fires at the
 * configured interval and hops to the UI thread. There it draws every dot into a new bitmap,
 * giving the current frame the selected color and size, and shows that bitmap. It then moves the
 * frame forward or, when reversed, backward, wrapping at the ends. Detaching the view cancels the
 * timer.
 */
package de.rendavia.mticket.view.dots;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import de.rendavia.mticket.common.DimensionUtils;
import de.rendavia.mticket.model.ticket.DotConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The class representing Dot Indicator.
 *
 */
public final class DotIndicator extends ImageView {
    private Timer timer;
    /**
     * The 1-based index of the dot highlighted on the next draw; it ranges from 1 to
     * getDotCount().
     */
    int frame = 1;

    /**
     * Creates an new Instance of DotIndicator.
     *
     * @param context The Context.
     * @param config  The DotConfig Object.
     * @param height  The height of the DotIndicator in dp.
     */
    public DotIndicator(final Context context, final DotConfig config,
                        final int height) {
        super(context);

        // A reversed animation starts from the last dot.
        if (config.isReversed()) {
            frame = config.getDotCount();
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            // The context is cast to Activity so runOnUiThread can be called, so it must be an
            // Activity. Sizes are converted from dp again on every tick.
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final int size = DimensionUtils.dpToPx(height, context);
                        final int radius = DimensionUtils.dpToPx(config.getDotSpacing(), context);
                        final int radiusBase = DimensionUtils.dpToPx(config.getDotSize(), context);
                        final int radiusSelected = DimensionUtils.dpToPx(config.getSelectedDotSize(), context);

                        // getDotSpacing() is the distance between dot centres. The bitmap is
                        // spacing * (count + 1) wide and dot i sits at spacing * (i - 0.5), so 10
                        // px spacing with 3 dots gives a 40 px bitmap with centres at 5, 15 and
                        // 25.
                        Bitmap bitmap = Bitmap.createBitmap(radius
                                * (config.getDotCount() + 1), size, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint();

                        // Dot sizes are diameters and are halved to get each circle's radius.
                        for (int i = 1; i <= config.getDotCount(); i++) {
                            if (i == frame) {
                                paint.setColor(DimensionUtils
                                        .parseColor(config.getSelectedColor()));
                                paint.setAntiAlias(true);
                                canvas.drawCircle(
                                        Math.round(radius * (i - 0.5)),
                                        size / 2, radiusSelected / 2, paint);
                            } else {
                                paint.setColor(DimensionUtils.parseColor(config.getColor()));
                                paint.setAntiAlias(true);
                                canvas.drawCircle(
                                        Math.round(radius * (i - 0.5)),
                                        size / 2, radiusBase / 2, paint);
                            }
                        }
                        setImageBitmap(bitmap);

                        // Sets the frame for the next tick: forward with 3 dots it runs 1, 2, 3,
                        // 1, and reversed it runs 3, 2, 1, 3.
                        if (config.isReversed()) {
                            if (1 < frame) {
                                frame--;
                            } else {
                                frame = config.getDotCount();
                            }
                        } else {
                            if (config.getDotCount() > frame) {
                                frame++;
                            } else {
                                frame = 1;
                            }
                        }
                    }
                });
            }
        };

        // The first run happens at once. The period is the interval in seconds times 1000,
        // rounded, and Timer rejects a period of zero or less.
        timer.schedule(timerTask, 0, Math.round(config.getInterval() * 1000));

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A cancelled Timer cannot be scheduled again, and this view creates its timer only in the
        // constructor, so the animation stays stopped after the view is detached.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }
}
