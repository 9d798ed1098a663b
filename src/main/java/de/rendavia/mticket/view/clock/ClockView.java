package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Running clock of a ticket header: an {@link OvalClock} kept square and centred in the area it
 * fills, so its oval is a circle.
 */
public class ClockView extends FrameLayout
{
	private final OvalClock clock;

	/**
	 * @param context
	 *            The {@link Context} that this view is running in.
	 * @param color
	 *            The color of the clock's oval.
	 */
	public ClockView(final Context context, final int color)
	{
		super(context);
		this.clock = new OvalClock(context, color);
		addView(this.clock, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The smaller side of the area is the clock's side.
		final int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
		final int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
		this.clock.measure(spec, spec);
	}
}
