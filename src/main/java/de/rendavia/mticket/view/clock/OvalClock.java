/*
 * A clock view whose background is an oval filled with a color chosen by the caller; the base
 * clock's dial and hands are drawn on top of it.
 */
package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import de.rendavia.mticket.common.ServerTime;

import java.util.Calendar;

public final class OvalClock extends BaseClock
{
	private Calendar calendar = null;
	private Drawable background = null;

	/**
	 *
	 * @param context
	 *            The {@link Context} that this widget is running in.
	 * @param background
	 *            A background color.
	 */
	public OvalClock(final Context context, final int background)
	{
		super(context);

		if (calendar == null)
		{
			calendar = ServerTime.getCalendar(getContext());
			setCalendar(calendar);
		}

		final ShapeDrawable ovalShape = new ShapeDrawable(new OvalShape());
		// The color is an int ARGB value. The ShapeDrawable stretches the oval to the view's
		// bounds, so a view that is not square gets an ellipse.
		ovalShape.getPaint().setColor(background);

		this.background = ovalShape;

		setBackgroundDrawable(this.background);
	}
}
