package de.rendavia.mticket.ticket;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.DimensionUtils;
import de.rendavia.mticket.common.ErrorSender;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.report.ErrorReport;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.ClockElement;
import de.rendavia.mticket.model.ticket.ColorElement;
import de.rendavia.mticket.model.ticket.CountdownElement;
import de.rendavia.mticket.model.ticket.DotsElement;
import de.rendavia.mticket.model.ticket.DynamicIconElement;
import de.rendavia.mticket.model.ticket.GradientElement;
import de.rendavia.mticket.model.ticket.HeaderElement;
import de.rendavia.mticket.model.ticket.HeaderLayoutModel;
import de.rendavia.mticket.model.ticket.IconElement;
import de.rendavia.mticket.model.ticket.IconGridLayout;
import de.rendavia.mticket.model.ticket.IconLayout;
import de.rendavia.mticket.model.ticket.PictureElement;
import de.rendavia.mticket.model.ticket.ProgressBarElement;
import de.rendavia.mticket.model.ticket.TextElement;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketOptions;
import de.rendavia.mticket.view.Refreshable;
import de.rendavia.mticket.view.clock.ClockView;
import de.rendavia.mticket.view.dots.CountdownView;
import de.rendavia.mticket.view.dots.DotIndicator;
import de.rendavia.mticket.view.dots.DynamicIconView;
import de.rendavia.mticket.view.dots.IconGridView;
import de.rendavia.mticket.view.dots.IconView;
import de.rendavia.mticket.view.dots.ProgressBarView;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A view that generates android views from ticket header models.
 */
public abstract class TicketHeaderView extends RelativeLayout implements Refreshable
{
    private static final String TAG = "TicketHeaderView";
    /**
     * Ids of the five header areas looked up in the inflated layout. Areas the layout lacks are
     * skipped, and getArea returns null for them.
     */
    private static List<Integer> headerAreaIds = new ArrayList<Integer>(5);


    static
    {
        headerAreaIds.add(R.id.rentero_ticket_header_background);
        headerAreaIds.add(R.id.rentero_ticket_header_left);
        headerAreaIds.add(R.id.rentero_ticket_header_right);
        headerAreaIds.add(R.id.rentero_ticket_header_top);
        headerAreaIds.add(R.id.rentero_ticket_header_bottom);
    }

    private ViewGroup headerContainer;
    private BaseTicketMeta ticketMeta;
    private TicketOptions ticketInfo;
    private HeaderContentModel contentModel;
    private HashMap<Integer, ViewGroup> areaViews = new HashMap<Integer, ViewGroup>(5);
    /**
     * Collects the dynamic icon views so refreshChildren can reach them.
     */
    private Set<Refreshable> refreshables = new HashSet<Refreshable>();


    /**
     * Instantiates a new ticket header view.
     *
     * @param context The context to use.
     */
    public TicketHeaderView(Context context)
    {
        super(context);

        initViews();
    }

    /**
     * Instantiates a new ticket header view.
     *
     * @param context The context to use.
     * @param attrs   the attributes of the XML tag that is inflating the view
     */
    public TicketHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews();
    }

    /**
     * Initialize the view with its header container's inflated layout and
     * find all children so they can be accessed later on.
     */
    private void initViews()
    {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root, so headerContainer is this view
        // itself.
        headerContainer = (ViewGroup) vi.inflate(getLayoutResId(), this, true);

        // find all areas of the header and cache them in a HashMap for faster access
        for (Integer areaId : headerAreaIds)
        {
            ViewGroup areaView = (ViewGroup) headerContainer.findViewById(areaId);
            if (areaView != null)
            {
                areaViews.put(areaId, areaView);
            }
        }

    }

    /**
     * Must return the resource id of the respective layout.
     *
     * @return The resource id of the layout to be used.
     */
    abstract int getLayoutResId();

    /**
     * Set the ticket for which to show the header.
     *
     * @param ticketMeta The ticket's data.
     * @param ti         The ticket's options.
     */
    public final void setTicket(BaseTicketMeta ticketMeta, TicketOptions ti)
    {
        this.ticketMeta = ticketMeta;
        ticketInfo = ti;
        // bindHeader and createView read ticketMeta, ticketInfo and the content model, so this
        // must run before either is used. Each call builds a new model.
        contentModel = new HeaderContentModel(getContext(), this.ticketMeta, ticketInfo);

        refreshables.clear();
        bindHeader();
    }

    /**
     * Bind the data to the header.
     * This is the abstract method which has to be implemented
     * according to the header format, which is given by the
     * xml layout file.
     */
    abstract void bindHeader();

    /**
     * Get the header model.
     *
     * @return The header model.
     */
    protected final HeaderLayoutModel getHeaderModel()
    {
        return contentModel.getModel();
    }

    /**
     * Return the template header.
     *
     * @return The header defined in the ticket's template.
     */
    protected final TicketHeader getTemplateHeader()
    {
        return ticketInfo.getTemplate().getHeader();
    }

    /**
     * Add an area to the header.
     * Will clear any previous child view in the area.
     *
     * @param headerAreaId The id of the given area
     * @param child        The child to be added to the area.
     */
    protected final void addChildToArea(int headerAreaId, View child)
    {
        ViewGroup area = getArea(headerAreaId);
        if (area != null)
        {
            // Old children are removed even when the new child is null, so a failed view creation
            // leaves the area empty.
            for (int i = 0; i < area.getChildCount(); i++)
            {
                refreshables.remove(area.getChildAt(i));
            }
            area.removeAllViews();
            if (child != null)
            {
                area.addView(child);
            }
            else
            {
                String areaName = getResources().getResourceName(headerAreaId);
                LogCat.i(TAG, "addChildToHeaderArea: child of area " + areaName + " is null");
            }
        }
        else
        {
            LogCat.e(TAG, "addChildToHeaderArea: area with id " + headerAreaId + " not found!");
        }
    }

    /**
     * Find a header area by its id.
     *
     * @param headerAreaId The id of the area to find.
     * @return The wanted area.
     */
    protected final ViewGroup getArea(int headerAreaId)
    {
        return areaViews.get(headerAreaId);
    }

    /**
     * Create a view from a base header model.
     * If creating the view fails, the error is logged and reported.
     *
     * @param headerModel The header model.
     * @return The created view, or null if the model is of no known type or creation failed.
     */
    public final View createView(HeaderElement headerModel)
    {
        // Countdown and progress bar models are checked before TextElement, since both are styled
        // as text elements and would otherwise show as plain text. Icon and dynamic icon models
        // are handled inside the picture branch, ahead of the plain picture case. A null or
        // unknown model yields null.
        View view = null;
        try
        {
            if (headerModel instanceof CountdownElement)
            {
                CountdownElement countdown = (CountdownElement) headerModel;
                // The end of the current period is read once, at creation; the countdown counts
                // toward that instant.
                long nextPeriodBegin = ticketMeta.getNextPeriodBegin(getContext(),
                        ticketInfo.getTemplate().getHeader().getPeriodType(), true);
                CountdownView countdownView = new CountdownView(getContext(), countdown, nextPeriodBegin);
                applyTextStyle(countdownView, countdown);
                view = countdownView;
            }
            else if (headerModel instanceof ProgressBarElement)
            {
                ProgressBarElement progressbar = (ProgressBarElement) headerModel;
                ProgressBarView progressbarView = new ProgressBarView(getContext(), progressbar, ticketInfo, ticketMeta);
                view = progressbarView;
                applyTextStyle(progressbarView, progressbar);
                // The progress starts only after the text style has been applied.
                progressbarView.startProgress();
            }
            else if (headerModel instanceof TextElement)
            {
                TextElement text = (TextElement) headerModel;
                TextView textView = new TextView(getContext());
                view = textView;
                textView.setText(text.getText());
                applyTextStyle(textView, text);
            }
            else if (headerModel instanceof ColorElement)
            {
                ColorElement quad = (ColorElement) headerModel;
                view = new View(getContext());
                view.setBackgroundColor(DimensionUtils.parseColor(quad.getColor()));
            }
            else if (headerModel instanceof GradientElement)
            {
                GradientElement gradient = (GradientElement) headerModel;
                view = createGradientView(gradient);
            }
            else if (headerModel instanceof ClockElement)
            {
                ClockElement clockModel = (ClockElement) headerModel;
                view = new ClockView(getContext(), (DimensionUtils.parseColor(clockModel.getColor())));
            }
            else if (headerModel instanceof PictureElement)
            {
                if (headerModel instanceof IconElement)
                {
                    IconElement icon = (IconElement) headerModel;
                    Drawable drawable = loadDrawable(icon.getImageName());
                    if (icon.getLayout() instanceof IconGridLayout)
                    {
                        IconGridView iconView = new IconGridView(getContext());
                        view = iconView;
                        iconView.setLayout((IconGridLayout) icon.getLayout());
                        iconView.setDrawable(drawable);
                    }
                    else
                    {
                        IconView iconView = new IconView(getContext());
                        view = iconView;
                        iconView.setLayout((IconLayout) icon.getLayout());
                        iconView.setDrawable(drawable);
                    }
                }
                else if (headerModel instanceof DynamicIconElement)
                {
                    DynamicIconElement dynamicIcon = (DynamicIconElement) headerModel;
                    Drawable drawable = loadDrawable(dynamicIcon.getImageName());
                    DynamicIconView dynamicIconView = new DynamicIconView(getContext(), drawable);
                    view = dynamicIconView;
                    // Only dynamic icons are registered as refreshables.
                    refreshables.add(dynamicIconView);
                }
                else
                {
                    PictureElement picture = (PictureElement) headerModel;
                    ImageView imageView = new ImageView(getContext());
                    view = imageView;
                    imageView.setImageDrawable(loadDrawable(picture.getImageName()));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
            else if (headerModel instanceof DotsElement)
            {
                DotsElement dots = (DotsElement) headerModel;
                DotIndicator dotIndicator = new DotIndicator(getContext(), dots, ticketInfo.getTemplate()
                        .getHeader()
                        .getDots());
                view = dotIndicator;
            }
        }
        catch (Exception e)
        {

            // Any failure is logged and reported with the purchase id, and the method returns null
            // instead of throwing.
            String message = "Creation of view \"" + headerModel.getName() + "\" for Ticket " + ticketMeta
                    .getPurchaseId() + " failed. ";
            message += e.getClass().getSimpleName() + ": " + e.getMessage();
            LogCat.e(TAG, "createView: " + message);

            ErrorReport errorReport = ErrorSender.createReport(ticketMeta.getPurchaseId(), message);
            ErrorSender.sendReport(getContext(), errorReport);
            view = null;
        }
        return view;
    }

    /**
     * Apply the style defined by a text header model.
     *
     * @param view       The view to apply the style to.
     * @param textHeader The text header model.
     */
    private static void applyTextStyle(final TextView view, final TextElement textHeader)
    {
        // getColor and getAlignment must not return null; a null value throws, which createView
        // catches.
        view.setTextColor(DimensionUtils.parseColor(textHeader.getColor()));
        view.setTextSize(textHeader.getTextSize());

        if (textHeader.isBold())
        {
            view.setTypeface(null, Typeface.BOLD);
        }
        if (textHeader.isItalic())
        {
            view.setTypeface(null, Typeface.ITALIC);
        }
        if (textHeader.isBold() && textHeader.isItalic())
        {
            // When both flags are set, this last call wins and the text is bold and italic.
            view.setTypeface(null, Typeface.BOLD_ITALIC);
        }
        // if hAlign is not given, disabled or anything else, align to the left.
        if (textHeader.getAlignment().equalsIgnoreCase("center"))
        {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        else if (textHeader.getAlignment().equalsIgnoreCase("right"))
        {
            view.setGravity(Gravity.RIGHT);
        }
        else
        {
            view.setGravity(Gravity.LEFT);
        }

        // Text is always one line and cut off with an ellipsis at the end.
        view.setSingleLine(true);
        view.setLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Create a gradient view from a gradient header model.
     *
     * @param gradient The gradient header model.
     * @return The view with a gradient for its background.
     */
    private View createGradientView(final GradientElement gradient)
    {
        View gradientView = new View(getContext());

        GradientDrawable.Orientation orientation;
        // Any orientation other than "horizontal" gives a vertical gradient; a null orientation
        // throws.
        if (gradient.getOrientation().equalsIgnoreCase("horizontal"))
        {
            orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        }
        else
        {
            orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        }

        int numberOfColors = gradient.getColors().size();
        // Only one to three colors are accepted. With zero or four colors the view is still
        // returned, but has no background, and an error is logged.
        if (numberOfColors > 0 && numberOfColors <= 3)
        {
            int[] colors = new int[numberOfColors];
            for (int i = 0; i < gradient.getColors().size(); ++i)
            {
                colors[i] = DimensionUtils.parseColor((String) gradient.getColors().get(i));
            }
            gradientView.setBackgroundDrawable(new GradientDrawable(orientation, colors));
        }
        else
        {
            String message = "Error in createGradientView: " + numberOfColors + " colors found.";
            LogCat.e(TAG, message);
        }
        return gradientView;
    }

    /**
     * Load a drawable object from a given name. This is used by
     * icon and picture header models.
     *
     * @param imageName The name of the image to load.
     * @return The loaded drawable. If the image was not found, a fallback
     * drawable is returned.
     */
    private Drawable loadDrawable(final String imageName)
    {
        Drawable drawable;

        // An image name missing from the template's image map is reported every time it is
        // requested, and a fallback pixel is shown instead.
        if (ticketInfo.getTemplate().getImages().containsKey(imageName))
        {
            String base64ImageData = (String) ticketInfo.getTemplate().getImages().get(imageName);
            drawable = ViewUtils.decodeBase64Drawable(getContext(), base64ImageData);
        }
        else
        {
            String message = "The image \"" + imageName + "\" could not be found. Probably the "
                    + "TicketTemplate is configured wrong. Using \"fallback_pixel\" image.";
            LogCat.e(TAG, "getDrawable(String): " + message);
            ErrorReport errorReport = ErrorSender.createReport(ticketMeta.getPurchaseId(), message);
            ErrorSender.sendReport(getContext(), errorReport);
            drawable = getResources().getDrawable(R.drawable.fallback_pixel);
        }
        return drawable;
    }

    @Override
    public final void refreshChildren()
    {
        // Null entries are skipped; each collected child gets the call once.
        if (refreshables != null)
        {
            for (Refreshable refreshable : refreshables)
            {
                if (refreshable != null)
                {
                    refreshable.refreshChildren();
                }
            }
        }
    }
}
