/*
 * Fills the five areas of the header layout from the header model. Each element becomes a view
 * through createView, is stretched to match its area, and replaces whatever that area held before.
 * For the left and right areas, a color or gradient element also clears the area's padding, so the
 * fill reaches the area's edges.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.rendavia.mticket.model.ticket.ColorElement;
import de.rendavia.mticket.model.ticket.GradientElement;
import de.rendavia.mticket.model.ticket.HeaderElement;
import de.rendavia.mticket.model.ticket.HeaderLayoutModel;
import de.rentero.mobile.android.R;

/**
 * A ticket header view with an EOS layout.
 */
public class TicketHeaderViewEos extends TicketHeaderView
{
    private static final String TAG = "TicketHeaderViewEos";

    public TicketHeaderViewEos(Context context)
    {
        super(context);
    }

    public TicketHeaderViewEos(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    final int getLayoutResId()
    {
        // Inflated by the base constructor. It must contain the area ids the base class looks up,
        // or addChildToArea only logs that the area is missing.
        return R.layout.rentero_ticket_header;
    }

    @Override
    final void bindHeader()
    {
        // Called from setTicket and again on each refresh of the activity, so every call rebuilds
        // all five views from scratch.
        final HeaderLayoutModel contentModel = getHeaderModel();

        View background = createView(contentModel.getBackground());
        setFullSize(background);
        addChildToArea(R.id.rentero_ticket_header_background, background);

        View headerLeft = createView(contentModel.getLeft());
        setFullSize(headerLeft);
        addChildToArea(R.id.rentero_ticket_header_left, headerLeft);
        // Padding can only be cleared after addChildToArea, because clearPadding reaches the area
        // through the view's parent, which is null until the view is added.
        clearPadding(contentModel.getLeft(), headerLeft);

        View headerTop = createView(contentModel.getTop());
        setFullSize(headerTop);
        addChildToArea(R.id.rentero_ticket_header_top, headerTop);

        View headerBottom = createView(contentModel.getBottom());
        setFullSize(headerBottom);
        addChildToArea(R.id.rentero_ticket_header_bottom, headerBottom);

        View headerRight = createView(contentModel.getRight());
        setFullSize(headerRight);
        addChildToArea(R.id.rentero_ticket_header_right, headerRight);
        clearPadding(contentModel.getRight(), headerRight);
    }

    /**
     * Set a view to fill up its parent view.
     *
     * @param view The view to stretch.
     */
    private static void setFullSize(View view)
    {
        // createView returns null for unknown or failed elements. Such a view is skipped here, and
        // addChildToArea then just empties the area.
        if (view != null)
        {
            // Set the view to fill up its parent view
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Remove the padding of the area holding a color or gradient view.
     */
    private static void clearPadding(HeaderElement headerModel, View view)
    {
        // Only color and gradient elements change padding. For any other element, or a view
        // without a parent, the area keeps its padding.
        if (headerModel instanceof ColorElement)
        {
            if (view != null && view.getParent() != null)
            {
                ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
            }
        }
        else if (headerModel instanceof GradientElement)
        {
            if (view != null && view.getParent() != null)
            {
                ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
            }
        }
    }
}
