/*
 * Draws a blurred drop shadow behind a ticket card laid out as a RelativeLayout, with a
 * half-circle notch cut into the card's left edge. Shadow width, bottom margin and status-area
 * height come from styled attributes, and init derives the insets and the shadow paint from them.
 * onDraw builds an alpha-only bitmap of the shape, blurs it with RenderScript and caches it, then
 * reuses the cached bitmap until the view size changes. Children are drawn after onDraw, so the
 * shadow sits beneath them.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import de.rendavia.mticket.common.LogCat;
import de.rentero.mobile.android.R;

public class TicketBackground extends RelativeLayout {

    private static final String TAG = TicketBackground.class.getSimpleName();

    // shadow
    private RectF shadowRect;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap shadowBitmap;
    private Canvas shadowCanvas;
    private Path shadowPath;
    private long lastDrawTime;
    private boolean needsRedraw = true;
    private int blurRadius = 0;

    // layout params
    private int shadowWidth;
    private int leftInset;
    private int rightInset;
    private int shadowBottom = 0;
    private int statusAreaHeight = 0;
    private int cardHeight;
    private int lastWidth;
    private int lastHeight;

    // layout constants
    private int cornerRadius;

    public TicketBackground(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; clearing willNotDraw makes onDraw run so the shadow
        // gets painted.
        this.setWillNotDraw(false);
        // The attributes' 1px fallbacks: the blur takes no radius of 0.
        shadowWidth = shadowBottom = statusAreaHeight = 1;
        init();
    }

    public TicketBackground(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LogCat.v(TAG, "construktor() ");
        this.setWillNotDraw(false);

        TypedArray actionBarStyle = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TicketBackground, 0, 0);

        try {
            // Dimensions are truncated to whole pixels, and each falls back to 1px when the
            // attribute is absent. The one-argument constructor sets the same fallbacks.
            shadowWidth = (int) actionBarStyle.getDimension(R.styleable.TicketBackground_cardShadowWidth, 1);
            shadowBottom = (int) actionBarStyle.getDimension(R.styleable.TicketBackground_cardShadowBottom, 1);
            statusAreaHeight = (int) actionBarStyle.getDimension(R.styleable.TicketBackground_statusAreaHeight, 1);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            actionBarStyle.recycle();
        }
        // init must run after the attributes are read because it copies shadowWidth into the
        // insets.
        init();
    }

    private void init() {
        LogCat.v(TAG, "init() ");
        this.shadowPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
        // Alpha 51 of 255 draws the black shape at about 20% opacity.
        this.shadowPaint.setAlpha(51);

        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        leftInset = rightInset = shadowWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A zero width or height is ignored here, while any other change from the last built size
        // forces a rebuild.
        if (((getWidth() != 0) && (getWidth() != lastWidth)) ||
            ((getHeight() != 0) && (getHeight() != lastHeight))) {
            needsRedraw = true;
        }

        if (needsRedraw) {
            // create all the variables to draw the shape
            cornerRadius = (int) (getContext().getResources().getDisplayMetrics().density * 16.5f);
            blurRadius = shadowWidth;

            final float startWidth = 0;

            shadowBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ALPHA_8);
            lastWidth = getWidth();
            lastHeight = getHeight();
            shadowCanvas = new Canvas(shadowBitmap);
            LogCat.v(TAG, "createCanvas() OK " + getWidth());

            LogCat.v(TAG, "drawPath() ");
            // Worked example with shadowWidth 6, height 200, status area 30 and shadow bottom 6:
            // angleOffset is 2, angleRadius is 4, and cardHeight is 200-30-6-6 = 158.
            float angleOffset = shadowWidth / 3f;
            final float angleRadius = shadowWidth / 1.5f;
            cardHeight = getHeight() - statusAreaHeight - shadowWidth - shadowBottom;
            shadowPath = new Path();
            shadowPath.reset();
            // The outline is a rectangle from y = shadowWidth down to height - shadowBottom +
            // angleRadius, widened by angleOffset past each inset. With the numbers above and
            // leftInset 6, its left edge is at x = 4 and its bottom at 198.
            shadowPath.moveTo(leftInset - startWidth - angleOffset, shadowWidth - startWidth);
            shadowPath.lineTo(getWidth() - rightInset - startWidth + angleOffset, shadowWidth - startWidth);
            shadowPath.lineTo(getWidth() - rightInset - startWidth + angleOffset, getHeight() - shadowBottom + angleRadius);
            shadowPath.lineTo(leftInset - startWidth - angleOffset, getHeight() - shadowBottom + angleRadius);
            // The left edge climbs only to the bottom of the notch circle, whose centre is at y =
            // shadowWidth + cardHeight/2 + angleRadius (89 in the example) and whose radius is
            // cornerRadius.
            shadowPath.lineTo(leftInset - startWidth - angleOffset, shadowWidth + (cardHeight / 2f) + cornerRadius + angleRadius - startWidth);
            shadowRect = new RectF((int) (leftInset - startWidth - angleOffset - cornerRadius), (int) (shadowWidth + (cardHeight / 2f) - cornerRadius + angleRadius), (int) (leftInset - startWidth - angleOffset + cornerRadius), (int) (shadowWidth + (cardHeight / 2f) + cornerRadius + angleRadius - startWidth));
            // The arc starts at 90 degrees, the circle's bottom since y grows downward, and sweeps
            // -180 through 0 degrees. It therefore bulges right into the card and ends at the
            // circle's top, cutting a half-circle notch.
            shadowPath.arcTo(shadowRect, 90, -180, false);
            shadowPath.lineTo(leftInset - startWidth - angleOffset, shadowWidth - startWidth); // optional, because path is automatically closed
            shadowPath.close();

            // draw current shape
            if (!isInEditMode() && Build.VERSION.SDK_INT >= 18) {
                LogCat.v(TAG, "generateShadow() ");
                // draw shadowpath into bitmap
                shadowCanvas.drawPath(shadowPath, shadowPaint);

                // instantiate our Filter Script
                android.renderscript.RenderScript rs = android.renderscript.RenderScript.create(getContext());
                android.renderscript.ScriptIntrinsicBlur theIntrinsic = android.renderscript.ScriptIntrinsicBlur.create(rs, android.renderscript.Element.U8(rs));
                android.renderscript.Allocation tmpIn = android.renderscript.Allocation.createFromBitmap(rs, shadowBitmap);
                android.renderscript.Allocation tmpFiltered = android.renderscript.Allocation.createTyped(rs, tmpIn.getType());

                // ScriptIntrinsicBlur accepts radii above 0 and up to 25, so shadowWidth in pixels
                // must stay in that range.
                theIntrinsic.setRadius(blurRadius);
                theIntrinsic.setInput(tmpIn);
                theIntrinsic.forEach(tmpFiltered);
                // The blurred result overwrites the bitmap in place, and every RenderScript object
                // is destroyed right after, so each rebuild creates and frees its own context.
                tmpFiltered.copyTo(shadowBitmap);

                tmpIn.destroy();
                tmpFiltered.destroy();
                theIntrinsic.destroy();
                rs.destroy();
            }

            canvas.drawBitmap(shadowBitmap, 0, 0, null);
            needsRedraw = false;
        } else {
            // draw current shadow
            if (shadowBitmap != null) {
                canvas.drawBitmap(shadowBitmap, 0, 0, null);
                lastDrawTime = SystemClock.uptimeMillis();
            }
        }
    }
}
