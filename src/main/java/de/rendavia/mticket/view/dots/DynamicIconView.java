package de.rendavia.mticket.view.dots;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import de.rendavia.mticket.view.Refreshable;

/**
 * An icon that pulses between full and faint while it is shown, so a live ticket can be told from
 * a still picture of it. A refresh starts the pulse over.
 */
public final class DynamicIconView extends ImageView implements Refreshable {
    private static final long PULSE_MS = 1000;

    public DynamicIconView(Context context, Drawable drawable) {
        super(context);
        setImageDrawable(drawable);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshChildren();
    }

    @Override
    public void refreshChildren() {
        AlphaAnimation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setDuration(PULSE_MS);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        clearAnimation();
        startAnimation(pulse);
    }
}
