package de.rendavia.mticket.view.dots;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.ticket.CountdownElement;

/**
 * Counts down, once a second on the server clock, to the begin of the ticket's next period. It
 * shows the element's text, if any, followed by the time left as H:MM:SS, and stops at 0:00:00.
 */
public final class CountdownView extends TextView {
    private final String prefix;
    private final long end;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = Math.max(0, end - ServerTime.getCurrentTime(getContext()));
            // A started second counts as a whole one, so 0:00:00 shows only once the time is up.
            long seconds = (left + DateUtils.SECOND_IN_MILLIS - 1) / DateUtils.SECOND_IN_MILLIS;
            setText(prefix + DateUtils.formatElapsedTime(seconds));
            removeCallbacks(this);
            if (left > 0) {
                // The next tick lands when the next second has run out.
                postDelayed(this, left - (seconds - 1) * DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * @param context The Context.
     * @param element The countdown element of the header.
     * @param end     The moment to count down to, in server time milliseconds.
     */
    public CountdownView(Context context, CountdownElement element, long end) {
        super(context);
        String text = element.getText();
        this.prefix = text != null && text.length() > 0 ? text + " " : "";
        this.end = end;
        tick.run();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tick.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
