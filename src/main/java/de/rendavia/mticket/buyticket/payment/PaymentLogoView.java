/*
 * A RelativeLayout that inflates its own layout, which holds a logo image and a check-mark image.
 * Callers can set the logo, hide the check mark and force a new layout and draw.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.rentero.mobile.android.R;

public class PaymentLogoView extends RelativeLayout {
    private ImageView checkedView;
    private ImageView logoView;

    public PaymentLogoView(Context context) {
        super(context);
        initViews(context);
    }

    public PaymentLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // With attachToRoot true, the inflated children are added to this view, so findViewById on
        // this view finds them.
        LayoutInflater.from(context).inflate(R.layout.rentero_payment_logo_view, this, true);
        this.checkedView = (ImageView) findViewById(R.id.payment_logo_view_checked);
        this.logoView = (ImageView) findViewById(R.id.img_logo);
    }

    public final void hideChecked() {
        if (this.checkedView != null) {
            // 8 is View.GONE, so the check mark also stops taking space in the layout.
            this.checkedView.setVisibility(8);
        }
    }

    public final void setLogoResource(int resourceIndex) {
        // 0 is View.VISIBLE: setting a logo also shows the whole view if it was hidden.
        setVisibility(0);
        this.logoView.setImageResource(resourceIndex);
    }

    public final void setLogoDrawable(Drawable logoDrawable) {
        // Also makes the whole view visible, as setLogoResource does.
        setVisibility(0);
        this.logoView.setImageDrawable(logoDrawable);
    }

    /**
     * Lays the view out and draws it again after its logo changed.
     */
    public final void refresh() {
        requestLayout();
        invalidate();
    }
}
