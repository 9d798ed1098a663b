/*
 * Draws an analog clock from a dial drawable and three hand drawables, and keeps it moving while
 * the view is attached and its window has focus. Attaching or gaining focus starts a task on a
 * background executor that runs once a second. The task reads the time from ServerTime, updates
 * the shared hours, minutes and seconds fields, and posts a content description and a redraw to
 * the main thread. onDraw then rotates each hand around the view centre by those fields. Detaching
 * or losing focus cancels the task.
 */
package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.common.ServerTime;
import de.rentero.mobile.android.R;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@RemoteViews.RemoteView
public class BaseClock extends View
{
	private static final String TAG = "BaseClock";
	private Calendar calendar;
	private Drawable dial;
	private Drawable hourHand;
	private Drawable minuteHand;
	private Drawable secondHand;
	private int dialWidth;
	private int dialHeight;
	/**
	 * Hand positions written by the background tick and read by onDraw on the main thread: hours
	 * on a 0 to 12 scale and minutes on a 0 to 60 scale, both with fractions, and seconds as whole
	 * values.
	 */
	private float hours;
	private float minutes;
	private float seconds;
	private Handler handler;
	private Runnable invalidateTask;
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> tickFuture;

	/**
	 * Constructor which receives the root {@link Context} for this
	 * application.
	 *
	 * @param context
	 *            the root {@link Context} for this application.
	 */
	public BaseClock(final Context context)
	{
		this(context, null);
	}

	/**
	 * Constructor which receives the root {@link Context} for this
	 * application and the {@link AttributeSet} from the layout XML-file.
	 *
	 * @param context
	 *            the root {@link Context} for this application.
	 * @param attrs
	 *            the {@link AttributeSet} from the layout XML-file.
	 */
	public BaseClock(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Constructor which receives the root {@link Context} for this
	 * application, the {@link AttributeSet} from the layout XML-file and a
	 * default style resource.
	 *
	 * @param context
	 *            the root {@link Context} for this application.
	 * @param attrs
	 *            the {@link AttributeSet} from the layout XML-file.
	 * @param defStyle
	 *            an default style resource.
	 */
	public BaseClock(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		final Resources res = getContext().getResources();
		this.dial = res.getDrawable(R.drawable.rentero_clock_dial);
		this.hourHand = res.getDrawable(R.drawable.rentero_clock_hand_hour);
		this.minuteHand = res.getDrawable(R.drawable.rentero_clock_hand_minute);
		this.secondHand = res.getDrawable(R.drawable.rentero_clock_hand_second);

		this.calendar = ServerTime.getCalendar(getContext());

		this.dialWidth = dial.getIntrinsicWidth();
		this.dialHeight = dial.getIntrinsicHeight();

		// Bound to the main looper so the tick thread can hand UI work over; invalidate and
		// setContentDescription have to run on the UI thread.
		this.handler = new Handler(Looper.getMainLooper());
		this.invalidateTask = new Runnable()
		{

			@Override
			public void run()
			{
				invalidate();
			}
		};
	}

	/**
	 * To start the clock ticking.
	 */
	private void startTicking()
	{
		// A non-null future means a ticker is already scheduled, so repeated attach and focus
		// events do not stack a second one; stopTicking clears the future so a later start can
		// build a new ticker.
		if (this.tickFuture == null)
		{
			executor = Executors.newScheduledThreadPool(2);
			tickFuture = executor.scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run()
				{
					final Calendar cal = ServerTime.getCalendar(getContext());
					// Calendar.HOUR is the 12-hour field (0 to 11), which matches the 12-step dial
					// used in onDraw.
					final int currentHour = cal.get(Calendar.HOUR);
					final int currentMinute = cal.get(Calendar.MINUTE);
					seconds = cal.get(Calendar.SECOND);
					// The minute value jumps to the fractional minute only when the whole minute
					// changes, then holds it for the rest of that minute. A first tick at 10:15:20
					// sets 15.333, and ticks from 10:15:21 to 10:15:59 keep it because (int)15.333
					// equals 15.
					final float newMinutes = currentMinute + (seconds / 60);
					// the minute hand only moves on a full minute
					if (((int)minutes != currentMinute) || minutes == 0)
					{
						minutes = newMinutes;
					}
					// Adding the minute fraction moves the hour hand smoothly: 3:30 gives hours
					// 3.5, which onDraw turns into 3.5 / 12 * 360 = 105 degrees.
					hours = currentHour + (minutes / 60);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							setContentDescription(DateUtils.formatDateTime(getContext(),
								cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
						}
					});
					handler.post(invalidateTask);
				}
			}, 0, 1000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * To stop the clock from ticking.
	 */
	private void stopTicking()
	{
		// Drops a redraw still queued on the main thread, then cancels the future without
		// interrupting a tick that is running. Shutting down the executor releases its threads,
		// and the next startTicking creates a new executor.
		handler.removeCallbacks(invalidateTask);
		if (tickFuture != null)
		{
			tickFuture.cancel(false);
			tickFuture = null;
			executor.shutdown();
		}

	}

	/**
	 * Sets the {@link Calendar} object.
	 *
	 * @param calendar
	 *            The Calendar object
	 */
	public final void setCalendar(final Calendar calendar)
	{
		this.calendar = calendar;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		stopTicking();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		startTicking();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);

		if (!hasWindowFocus)
		{
			stopTicking();
		}
		else
		{
			startTicking();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		float hScale = 1.0f;
		float vScale = 1.0f;

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// The view only ever shrinks. A scale is computed only when a bounded width or height is
		// smaller than the dial, so the clock is never measured larger than its intrinsic size.
		if ((widthMode != MeasureSpec.UNSPECIFIED) && (widthSize < dialWidth))
		{
			hScale = (float)widthSize / (float)dialWidth;
		}

		if ((heightMode != MeasureSpec.UNSPECIFIED) && (heightSize < dialHeight))
		{
			vScale = (float)heightSize / (float)dialHeight;
		}

		// The smaller factor is used on both axes, which keeps the dial's aspect ratio. For a
		// 200x100 dial with an at-most width of 150 and a height of 300, hScale is 0.75 and vScale
		// stays 1. The request becomes 150x75 before resolveSize applies the specs.
		float scale = Math.min(hScale, vScale);

		setMeasuredDimension(resolveSize((int)(dialWidth * scale), widthMeasureSpec),
			resolveSize((int)(dialHeight * scale), heightMeasureSpec));
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);

		final int availableWidth = getRight() - getLeft();
		final int availableHeight = getBottom() - getTop();
		final int x = (availableWidth / 2);
		final int y = (availableHeight / 2);

		boolean scaled = false;

		final Drawable dial = this.dial;
		final int dialWidth = dial.getIntrinsicWidth();
		final int dialHeight = dial.getIntrinsicHeight();

		// Scales the canvas around the centre when the laid-out size is smaller than the dial.
		// This save is matched by the final restore, which runs when scaled is true.
		if ((availableWidth < dialWidth) || (availableHeight < dialHeight))
		{
			scaled = true;
			final float scale =
				Math.min((float)availableWidth / (float)dialWidth, (float)availableHeight
					/ (float)dialHeight);
			canvas.save();
			canvas.scale(scale, scale, x, y);
		}

		int w = dialWidth / 2;
		int h = dialHeight / 2;
		dial.setBounds(x - w, y - h, x + w, y + h);
		dial.draw(canvas);

		canvas.save();
		// Each hand is drawn centred on the view centre at its own intrinsic size and rotated
		// about that point, so hours 0 leaves the hour drawable unrotated.
		canvas.rotate((hours / 12.0f) * 360.0f, x, y);
		final Drawable hourHand = this.hourHand;
		w = hourHand.getIntrinsicWidth() / 2;
		h = hourHand.getIntrinsicHeight() / 2;
		hourHand.setBounds(x - w, y - h, x + w, y + h);
		hourHand.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.rotate((minutes / 60.0f) * 360.0f, x, y);

		final Drawable minuteHand = this.minuteHand;
		w = (minuteHand.getIntrinsicWidth() / 2);
		h = (minuteHand.getIntrinsicHeight() / 2);
		minuteHand.setBounds(x - w, y - h, x + w, y + h);
		minuteHand.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.rotate((seconds / 60.0f) * 360.0f, x, y);

		final Drawable secondHand = this.secondHand;
		w = (secondHand.getIntrinsicWidth() / 2);
		h = (secondHand.getIntrinsicHeight() / 2);
		secondHand.setBounds(x - w, y - h, x + w, y + h);
		secondHand.draw(canvas);
		canvas.restore();

		if (scaled)
		{
			canvas.restore();
		}
	}
}
