/*
 * Shows the customer's credit summary as a vertical list of LayoutBlock views. onCreateView looks
 * up the progress views and the area the blocks go into. Each onStart puts the screen into the
 * loading state and runs a CreditRequest through a RequestTask that reports back to
 * responseCallback. Both callback paths restore the content area and the navigation controls only
 * while the fragment is visible, and only a response with status 200 replaces the blocks. Any
 * other status opens an error dialog built from that status.
 */
package de.rendavia.mticket.fragment.credit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.credit.CreditSummary;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ServiceRequest;
import de.rendavia.mticket.request.credit.CreditRequest;
import de.rendavia.mticket.view.LayoutBlock;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.util.ArrayList;

public class CustomerCreditFragment extends BaseFragment
{
    public static final String TAG = "a";
    protected TextView progressText;
    protected ProgressBar progressBar;
    protected LinearLayout inflationArea;
    protected CreditSummary creditSummary;
    /**
     * Holds the blocks currently shown; it is cleared together with inflationArea, so each
     * successful reload replaces the previous blocks instead of adding to them.
     */
    private ArrayList<LayoutBlock> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_customer_credit, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.rentero_progressbar_big_bar);
        progressText = (TextView) view.findViewById(R.id.rentero_progressbar_big_text);
        inflationArea = (LinearLayout) view.findViewById(R.id.rentero_customer_credit_inflation_area);
        return view;
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return(true);
    }

    @Override
    protected void setupNavigation()
    {
        getNavigationController().setTitle(R.string.headline_customer_credit);
        getNavigationController().refresh();
    }

    @Override
    public void onStart() {
        // The credit data is reloaded on every start. Navigation actions stay disabled and the
        // loading state stays on until the request succeeds or fails.
        super.onStart();
        getNavigationController().setActionsEnabled(false);
        getNavigationController().setLoading(true);
        final int progressStringId = R.string.progress_passwordchange_fields;

        // show progress while the data is loaded
        inflationArea.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(progressStringId);
        progressText.setVisibility(View.VISIBLE);

        CreditRequest request = new CreditRequest(mActivity);
        // responseCallback is a field initializer, so it already exists when onStart runs; the
        // request runs asynchronously and the result arrives in one of its two methods.
        new RequestTask<>(getActivity(), responseCallback).execute(new ServiceRequest[] { request });
    }

    public final void showContent() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        inflationArea.setVisibility(View.VISIBLE);
    }

    private final RequestTask.RequestListener<CreditSummary> responseCallback = new RequestTask.RequestListener<CreditSummary>()
    {

        @Override
        public void onRequestFailed()
        {
            LogCat.e(TAG, "Credit request failed");
            // While the fragment is not visible, a failure is only logged and the views and
            // navigation state are left as onStart set them.
            if (isVisible()) {
                showContent();
                getNavigationController().setLoading(false);
                getNavigationController().setActionsEnabled(true);
                ErrorDialog.buildMessageDialogById(mActivity, R.string.error_unknown_try_again).show();
            }
        }

        @Override
        public void onSuccess(final ResponseWrapper<CreditSummary> response)
        {
            if (isVisible()) {
                showContent();
                getNavigationController().setLoading(false);
                getNavigationController().setActionsEnabled(true);
                // With no raw response, the content area is shown again with whatever blocks it
                // held before, and the failure is only logged.
                if (response.getResponse() != null) {
                    HttpResponseStatus status = response.getResponse().getStatus();
                    if (status.getStatusCode() == 200) {
                        creditSummary = response.getData();
                        // Views and the block list are cleared before the data is checked, so a
                        // 200 response with no data leaves the area empty.
                        inflationArea.removeAllViews();
                        items.clear();
                        if (creditSummary != null) {
                            // Blocks are added in the order getBlocks returns them, each becoming
                            // one view in inflationArea.
                            for (BlockModel item : creditSummary.getBlocks()) {
                                LayoutBlock block = new LayoutBlock(getActivity(), item, CustomerCreditFragment.this, false);
                                items.add(block);
                                inflationArea.addView(block);
                            }
                        } else {
                            LogCat.e(TAG, "Server returning invalid response");
                        }
                    } else
                    {
                        // A status other than 200 keeps the previously shown blocks and shows a
                        // dialog built from that status.
                        ErrorDialog.buildErrorDialog(mActivity, status).show();
                    }
                } else {
                    LogCat.e(TAG, "reponse object is NULL!");
                }
            }
        }
    };
}
