package de.rendavia.mticket.view.dots;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.widget.TextView;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.ProgressBarElement;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketOptions;

import java.util.Calendar;
import java.util.Locale;

/**
 * Shows the element's text over a bar that fills, in the text color at a quarter of its opacity,
 * as the ticket's current period runs: from the later of the validity begin and the period's
 * begin to the ticket's next change. Without a period type the period is the whole validity.
 */
public final class ProgressBarView extends TextView {
    private final BaseTicketMeta meta;
    private final int periodType;
    private final Paint barPaint = new Paint();
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            removeCallbacks(this);
            postDelayed(this, DateUtils.SECOND_IN_MILLIS);
        }
    };

    public ProgressBarView(Context context, ProgressBarElement element, TicketOptions options, BaseTicketMeta meta) {
        super(context);
        this.meta = meta;
        this.periodType = options.getTemplate().getHeader().getPeriodType();
        setText(element.getText());
    }

    /**
     * Starts redrawing the bar once a second.
     */
    public void startProgress() {
        running = true;
        tick.run();
    }

    /**
     * @return the part of the current period that has run, from 0 to 1
     */
    private float getProgress() {
        long now = ServerTime.getCurrentTime(getContext());
        long begin = Math.max(meta.getValidityBegin(), getPeriodBegin(now));
        long end = meta.getNextPeriodBegin(now, periodType);
        if (end <= begin) {
            return now >= end ? 1f : 0f;
        }
        return Math.max(0f, Math.min(1f, (now - begin) / (float) (end - begin)));
    }

    private long getPeriodBegin(long now) {
        if (periodType == TicketHeader.PERIOD_NONE) {
            return Long.MIN_VALUE;
        }
        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (periodType == TicketHeader.PERIOD_WEEK) {
            cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7));
        } else if (periodType == TicketHeader.PERIOD_MONTH) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        barPaint.setColor(getCurrentTextColor());
        barPaint.setAlpha(0x40);
        canvas.drawRect(0, 0, getWidth() * getProgress(), getHeight(), barPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            tick.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
