/*
 * Lets the user request a receipt for one stored ticket purchase, either by email or as a file
 * delivered to the device. onCreate reads the purchase id from the arguments and loads its ticket
 * metadata from the local database. onCreateView builds the delivery choice and prefills the email
 * field for logged-in users. Pressing continue sends an OrderRequest through a ServiceTask behind
 * a progress dialog, and showReceipt handles the first returned message: it queues a PDF download
 * with DownloadManager when a URL is given, shows the message text and leaves the screen.
 */
package de.rendavia.mticket.fragment.receipt;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.UnavailableException;
import de.rendavia.mticket.model.order.OrderMessage;
import de.rendavia.mticket.model.order.OrderRequest;
import de.rendavia.mticket.model.order.ReceiptContainer;
import de.rendavia.mticket.model.order.TicketPurchase;
import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.dao.general.CredentialRepository;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rendavia.mticket.request.receipt.ReceiptRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.android.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ReceiptFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public static final String TAG = "a";

    /**
     * Callers must put the purchase id under this key, because onCreate reads the arguments
     * without a null check.
     */
    public static final String PURCHASE_ID_ARG = ReceiptFragment.class.getName() + ".PURCHASE_ID";
    private RadioGroup deliveryGroup;
    private View emailGroup;
    private TextView emailText;
    private BaseTicketMeta ticketMeta;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String purchaseId = getArguments().getString(PURCHASE_ID_ARG);
        // The metadata loaded here supplies the purchase id and customer code in onClick and the
        // file name in showReceipt.
        ticketMeta = new TicketRepository(getActivity(), DatabaseProvider.getInstance(getActivity()))
                .getTicketMeta(purchaseId);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rentero_fragment_receipt, container, false);
        deliveryGroup = (RadioGroup) v.findViewById(R.id.grp_radio);
        deliveryGroup.setOnCheckedChangeListener(this);

        emailGroup = v.findViewById(R.id.grp_email);
        emailText = (TextView) v.findViewById(R.id.tv_email);
        // Only the AUTHORIZATION auth type prefills, using the stored username as the email
        // address; if no username is available the field stays empty.
        if (MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.AUTHORIZATION) {
            // prefill email if user is logged in
            try {
                String email = MobileShopSession.getUsername(mActivity);
                emailText.setText(email);
            } catch (UnavailableException e) {
                // ignore -> keep empty
            }
        }

        v.findViewById(R.id.btn_continue).setOnClickListener(this);
        // Applying the current selection once sets the email group's visibility at start, since
        // the listener fires only on later changes.
        onCheckedChanged(deliveryGroup, deliveryGroup.getCheckedRadioButtonId());

        getNavigationController().reset();
        getNavigationController().setTitle(R.string.rentero_request_receipt_title);
        return v;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The email field is shown only while the email option is checked.
        emailGroup.setVisibility(checkedId == R.id.rad_email ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            OrderRequest orderRequest;
            // The email constructor is used only for email delivery; any other choice sends a
            // request without an address.
            if (deliveryGroup.getCheckedRadioButtonId() == R.id.rad_email) {
                String email = emailText.getText().toString();
                orderRequest = new OrderRequest(email);
            } else {
                orderRequest = new OrderRequest();
            }
            // The request always covers exactly one ticket, the one loaded in onCreate.
            orderRequest.setTickets(new TicketPurchase[] { new TicketPurchase(ticketMeta.getPurchaseId(), ticketMeta.getCustomerCode())});

            ReceiptRequest request = new ReceiptRequest(getActivity(), orderRequest);
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                                                                      getText(R.string.rentero_request_receipt_title),
                                                                      getText(R.string.rentero_receipt_requesting_msg));
            // showReceipt runs with the result on success, and onTaskFinished closes the progress
            // dialog.
            new ServiceTask<ReceiptContainer>(mActivity, mActivity, mActivity) {

                @Override
                protected void onSuccess(ReceiptContainer result) {
                    showReceipt(result);
                }

                @Override
                protected void onTaskFinished() {
                    progressDialog.dismiss();
                }
            }.execute(request);
        }
    }

    protected final void showReceipt(ReceiptContainer receiptContainer) {

        List<OrderMessage> receipt = receiptContainer.getReceipt();
        // An empty receipt list shows a generic error and keeps the user on this screen.
        if (receipt.size() <= 0) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.error)
                    .setMessage(R.string.error_unknown_error_occured)
                    .setNegativeButton(R.string.dialog_set, null)
                    .show();
            return;
        }

        // use only first
        final OrderMessage orderMessage = receipt.get(0);

        final String message = orderMessage.getMessage();
        final String uuid = orderMessage.getUrl();

        // The value named uuid is used as the download URL, and the same URL is used to look up
        // stored credentials.
        if (uuid != null) {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(uuid));
            URL url = null;
            try {
                url = new URL(uuid);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            List<Credentials> crededentials = new CredentialRepository(getContext(),
                    DatabaseProvider.getInstance(getContext())).getCredentials(url);
            // When credentials match the URL, the first match is sent as HTTP Basic auth:
            // "username:password" Base64-encoded with NO_WRAP so the header stays on one line.
            if (crededentials.size() > 0) {
                Credentials cred = crededentials.get(0);
                String text = cred.getUsername() + ":" + cred.getPassword();
                String basic = "Basic " + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
                req.addRequestHeader("Authorization", basic);
            }
            // The download asks for the customer's chosen language and falls back to "en" when
            // none is stored.
            req.addRequestHeader("Accept-Language", PreferenceUtils.getPreference(getContext(),
                    MobileShopPrefKey.CUSTOMER_LANGUAGE, "en"));
            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            // Spaces in the title become hyphens and "Shop" is removed from the purchase id; for
            // example, a title "Receipt copy" with id "Shop123" gives "Receipt-copy123.pdf".
            String notificationTitle = getText(R.string.rentero_receipt_notification_title).toString().replace(" ", "-")
                    + ticketMeta.getPurchaseId().replace("Shop", "") + ".pdf";

            req.setTitle(notificationTitle);
            req.setMimeType("application/pdf");
            // The notification stays visible while downloading and after it completes.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (dm != null) {
                dm.enqueue(req);
            }
        }

        if (message != null) {
            new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(R.string.dialog_set, null)
                .show();
        }

        // The screen is left after every non-empty receipt, whether or not a download was queued
        // or a message shown.
        getFragmentManager().popBackStack();

    }

}
