/*
 * Shows one stored ticket full screen. startTicket checks that the ticket's meta data exists and
 * has a template before launching. onCreate reloads the meta data and the ticket row, verifies the
 * signature when required, picks a layout by template type, and hands the data to the header view
 * and the pager. While the window has focus, scheduleExpiryCheck posts a runnable for the start of
 * the next validity period. That runnable redraws header and pager through refreshTicket and
 * reschedules itself, or finishes the activity once the template has expired.
 */
package de.rendavia.mticket.ticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.CryptoUtil;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.helpers.TicketVerifier;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.io.StreamUtils;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketOptions;
import de.rendavia.mticket.model.ticket.WeekTemplate;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.ticketstorage.TicketDao;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.android.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RenteroTicketActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Key shared by startTicket, which writes the ticket id extra, and onCreate, which reads it
     * back.
     */
    private static final String EXTRA_TICKET = "ticket";
    private static final String TAG = "RenteroTicketActivity";
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);
    private String ticketId;
    private Ticket ticket;
    private BaseTicketMeta ticketMeta;
    private TicketOptions ticketInfo;
    /**
     * Set by scheduleExpiryCheck; onWindowFocusChanged removes this runnable from handler and then
     * sets handler to null.
     */
    private Runnable refreshRunnable;
    private Handler handler;
    /**
     * Start of the next period plus 500 ms as last computed by scheduleExpiryCheck; null until the
     * window first gains focus, and read by onStart.
     */
    private Date expiryDate;
    private ImageView nfcLogoView;
    private TicketHeaderView headerView;
    private TicketPager ticketPager;

    /**
     * Starts the ticket described by its ticket id.
     *
     * @param context  Used to start a new {@link Intent}
     * @param ticketId The ID of the ticket to show
     * @throws TicketNotFoundException If the ticket cannot be loaded.
     */
    public static void startTicket(Context context, String ticketId) throws TicketNotFoundException
    {
        TicketRepository ticketRepository = new TicketRepository(context, DatabaseProvider.getInstance(context));
        BaseTicketMeta ticketMeta = ticketRepository.getTicketMeta(ticketId);
        // A missing meta row and meta without a template both count as not found, so the caller
        // gets the exception before any activity is started.
        if (ticketMeta == null || !ticketMeta.hasTemplate())
        {
            throw new TicketNotFoundException(ticketId);
        }
        Intent intent = new Intent(context, RenteroTicketActivity.class);
        // With CLEAR_TOP, if this activity is already in the task, the activities above it are
        // closed and the intent goes to that instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_TICKET, ticketId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Library setup and theme come before super.onCreate, because the theme must be set before
        // the activity's views are created.
        LibraryManager.init(this);
        setTheme(ViewUtils.getThemeResId(this));

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle extrasBundle = getIntent().getExtras();
        // An intent without the ticket id extra is treated as a programming error and crashes the
        // activity at once.
        if (!extrasBundle.containsKey(EXTRA_TICKET))
        {
            throw new RuntimeException("No ticket_id found. " + "You have to provide this argument here.");
        }
        ticketId = extrasBundle.getString(EXTRA_TICKET);

        Context applicationContext = getApplicationContext();
        TicketRepository ticketRepository = new TicketRepository(applicationContext, DatabaseProvider
                .getInstance(applicationContext));
        ticketMeta = ticketRepository.getTicketMeta(ticketId);
        // A missing meta row or ticket row closes the activity quietly. finish() inside onCreate
        // goes straight to onDestroy, skipping onStart and onResume, and the returns keep the rest
        // of onCreate away from null fields.
        if (ticketMeta == null)
        {
            LogCat.e(TAG, "onCreate() TicketId " + ticketId + " not found in Table ticket_meta");
            finish();
            return;
        }

        TicketDao ticketDao = new TicketDao(applicationContext, DatabaseProvider.getInstance(applicationContext));
        // The ticket row is looked up by its id together with the currently configured backend id.
        ticket = ticketDao.findTicket(ticketId, BackendConfig.getInstance().getBackendId());
        if (ticket == null)
        {
            LogCat.e(TAG, "TicketId " + ticketId + " not found in Table ticket");
            finish();
            return;
        }
        ticketInfo = ticket.getTicketOptions();

        PreferenceUtils.getLong(this, MobileShopPrefKey.RENTERO_VERSION_DATE, 0L).longValue();
        BackendConfig.getInstance();
        long offlineCheckStartTime = Backend.getOfflineCheckStartTime();

        // verify the signature once the check period has begun or signature data of an online check is present
        if ((offlineCheckStartTime > 0 && ServerTime.getCurrentTime(this) >= offlineCheckStartTime)
                || (ticket.getOnlineCheckSignature() != null && ticket.getOnlineCheckDate() != null
                && ticket.getOnlineCheckPayload() != null))
        {
            // A start time of zero or less never triggers the first case, and any one missing
            // online check value (signature, date or payload) disables the second.
            TicketVerifier verifier = new TicketVerifier(getApplicationContext());
            boolean valid = verifier.verifyTicket(ticket, ticketMeta, ticketInfo);

            // If the signature verification fails, show an error dialog
            // and download the ticket again
            if (!valid)
            {
                AlertDialog.Builder invalidDialog = ErrorDialog.buildMessageDialogById(this,
                        R.string.error_ticket_signature_invalid);
                // The dialog cannot be dismissed with back or by tapping outside it, and its only
                // button ends the whole process via System.exit. The download request below is
                // sent right after the dialog is shown, and the rest of onCreate still runs and
                // builds the ticket screen behind it.
                invalidDialog.setCancelable(false);
                invalidDialog.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        System.exit(0);
                    }
                });
                invalidDialog.create().show();
                // downloadTicketsByIds takes a list, so the single id is wrapped in a one-element
                // list.
                ArrayList<String> tickets = new ArrayList<String>(1);
                tickets.add(ticketId);
                LibraryManager.downloadTicketsByIds(this, tickets);
            }
        }

        // Which layout to inflate depends on template type vdv
        boolean vdv = "vdv".equals(ticketInfo.getTemplate().getType());

        // Either layout must provide rentero_ticket_header and rentero_ticket_pager, which are
        // used below without null checks; the toolbar is optional.
        if (vdv)
        {
            setContentView(R.layout.rentero_ticket_activity_vdv);
        }
        else
        {
            setContentView(R.layout.rentero_ticket_activity);
        }

        Toolbar menuToolbar = (Toolbar) findViewById(R.id.rentero_toolbar);
        if (!ticketMeta.isExternalEntitlement())
        {
            BackendConfig.getInstance().getRequestReceiptMode();
            BackendConfig.getInstance();
            Backend.isBuyAgainEnabled();
        }

        if (menuToolbar != null)
        {
            // The toolbar becomes the support action bar, so onCreateOptionsMenu fills it, but it
            // starts out hidden.
            setSupportActionBar(menuToolbar);
            getSupportActionBar().hide();
        }

        headerView = (TicketHeaderView) findViewById(R.id.rentero_ticket_header);
        ticketPager = (TicketPager) findViewById(R.id.rentero_ticket_pager);

        TicketOptions thisTicketInfo = ticketInfo;
        // For the ipsi template type, and again when the header is an overlay, the pager's BELOW
        // rule is set to anchor 0. This removes the rule, so the pager is no longer placed under
        // another view.
        if (thisTicketInfo != null && thisTicketInfo.getTemplate() != null
                && "ipsi".equals(ticketInfo.getTemplate().getType()))
        {
            ticketInfo.getTemplate().hasLogo();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ticketPager.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
        }

        if (ticketInfo.getTemplate().getHeader().isOverlay())
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ticketPager.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
        }

        // The header is bound first. The pager then gets the template id chosen for the current
        // week by getWeekTemplate, which may be null.
        headerView.setTicket(ticketMeta, ticketInfo);
        ticketPager.attach(this);
        ticketPager.setData(this, ticket, getWeekTemplate());
        nfcLogoView = (ImageView) findViewById(R.id.rentero_ticket_nfc_logo);

    }

    @Override
    protected void onDestroy()
    {
        // headerView is still null when onCreate finished early; otherwise the call is forwarded
        // to each refreshable child that the header registered.
        if (headerView != null)
        {
            headerView.refreshChildren();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Each focus gain schedules a fresh check. Focus loss removes the pending runnable and
        // drops the handler, so no refresh fires while another window is in front.
        if (hasFocus)
        {
            scheduleExpiryCheck();
        }
        else
        {
            // If we do not have the focus, remove the scheduled expiry check
            if (handler != null)
            {
                handler.removeCallbacks(refreshRunnable);
                handler = null;
            }
        }
    }

    /**
     * Reads the week-template file that TicketSyncService names, decrypts it with CryptoUtil's
     * key, decompresses it to JSON and parses a list of WeekTemplate entries. It returns the
     * template id of the first entry whose year and week equal the current server-time values. For
     * example, with entries (Y, 11) and (Y, 12) and current week 12 of year Y, the second entry's
     * id is returned. If nothing matches, the result is null.
     */
    private String getWeekTemplate()
    {
        final InputStream inputStream;
        FileInputStream fIn = null;
        try
        {
            fIn = new FileInputStream(TicketSyncService.getTicketTemplateColorFile(this));
        }
        catch (FileNotFoundException e)
        {
        }

        // A missing file is not treated as an error: the pager then simply gets no week template
        // id.
        if (fIn == null)
        {
            return null;
        }

        inputStream = fIn;
        String json = null;
        try
        {
            // An IOException while reading, decrypting or decompressing leaves json null. Gson
            // returns null for null input, so the method then returns null below.
            byte[] decrypted = CryptoUtil.decrypt(StreamUtils.readBytes(inputStream), CryptoUtil.getKey());
            json = CryptoUtil.decompress(decrypted);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed whether or not decoding succeeded, and a failure to close is
            // ignored.
            try
            {
                fIn.close();
            }
            catch (IOException e)
            {
            }
        }

        // The anonymous TypeToken subclass keeps the generic type ArrayList<WeekTemplate>, which a
        // plain class literal would lose through erasure.
        Type listType = new TypeToken<ArrayList<WeekTemplate>>()
        {
        }.getType();
        final List<WeekTemplate> extendedTicketTemplateIdList = GsonHolder.getGson().fromJson(json, listType);

        // Server time, not the device clock, decides the week. Monday is set as the first day
        // before WEEK_OF_YEAR is read, so a Sunday belongs to the week that began on the Monday
        // before it.
        final Calendar currentDate = Calendar.getInstance(Locale.GERMAN);
        currentDate.setTimeInMillis(ServerTime.getCurrentTime(this));
        currentDate.setFirstDayOfWeek(Calendar.MONDAY);
        int year = currentDate.get(Calendar.YEAR);
        // Note the first week of the year is week 1
        int week = currentDate.get(Calendar.WEEK_OF_YEAR);

        String ticketTemplateId = null;
        if (extendedTicketTemplateIdList == null)
        {
            return null;
        }

        for (WeekTemplate index : extendedTicketTemplateIdList)
        {
            if (index.getYear() == year && index.getWeek() == week)
            {
                ticketTemplateId = index.getTemplateId();
                break;
            }
        }
        return ticketTemplateId;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // If the scheduled period start already passed while the activity was stopped, header and
        // pager are redrawn at once instead of waiting for focus.
        if (expiryDate != null && expiryDate.getTime() < ServerTime.getCurrentTime(this))
        {
            refreshTicket();
        }
    }

    @Override
    protected void onStop()
    {
        BackendConfig.getInstance();
        Backend.isScreenBrightnessToggleEnabled();
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // An expired template shows a non-cancelable dialog whose only button closes the activity;
        // the ticket stays visible behind it until then.
        if (ticketMeta.isTemplateExpired(this))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.ticket_expired).setPositiveButton(R.string.dialog_set,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
            builder.create().show();
        }

        BackendConfig.getInstance();
        Backend.isScreenBrightnessResetEnabled();

        BackendConfig.getInstance();
        Backend.isScreenBrightnessToggleEnabled();
    }

    @Override
    protected void onPause()
    {
        BackendConfig.getInstance();
        Backend.isScreenBrightnessResetEnabled();

        // A screenBrightness of -1 hands brightness back to the system setting, undoing any full
        // brightness set in onClick before the activity leaves the foreground.
        android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = -1.0F;
        getWindow().setAttributes(layoutParams);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /* external entitlements get no options menu */
        if (!ticketMeta.isExternalEntitlement())
        {
            // Both items are inflated and then set invisible, whatever the backend configuration
            // reports.
            getMenuInflater().inflate(R.menu.ticket_actions, menu);
            MenuItem reqDt = menu.findItem(R.id.action_request_receipt);
            if (reqDt != null)
            {
                BackendConfig.getInstance().getRequestReceiptMode();
                reqDt.setVisible(false);
            }
            MenuItem buyAgain = menu.findItem(R.id.action_buy_again);
            if (buyAgain != null)
            {
                BackendConfig.getInstance();
                Backend.isBuyAgainEnabled();
                buyAgain.setVisible(false);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The home (up) button behaves exactly like the back key.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else if (id == R.id.action_request_receipt)
        {
            // Both actions leave through launchIntent, which finishes this ticket screen after
            // starting the target.
            String purchaseId = ticketMeta.getPurchaseId();
            final RenteroIntentBuilder builder = new RenteroIntentBuilder().requestReceipt(purchaseId);
            launchIntent(builder);
            return true;
        }
        else if (id == R.id.action_buy_again)
        {
            // The product to buy again comes from the parameters stored with the ticket meta,
            // tagged with the rebuy handler name.
            CartItemInfo rebuyProduct = ticketMeta.getParameters();

            String intentHandler = "rebuy_ticket";
            RenteroIntentBuilder builder = new RenteroIntentBuilder().privShowProduct(rebuyProduct, intentHandler);
            launchIntent(builder);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle all clicks in this activity.
     */
    @Override
    public void onClick(View v)
    {
        // Only WebView clicks count. A positive brightness means full brightness is active, so the
        // value goes back to -1 (system setting); -1 or 0 switches it to 1. For example, the first
        // tap changes -1 to 1 and the second changes 1 back to -1.
        if (v instanceof WebView)
        {
            BackendConfig.getInstance();
            Backend.isScreenBrightnessToggleEnabled();

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (lp.screenBrightness > 0)
            {
                lp.screenBrightness = -1;
            }
            else
            {
                lp.screenBrightness = 1;
            }
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Launch the given Intent and make sure to finish this Activity.
     *
     * @param builder The {@link RenteroIntentBuilder} to get the Intent to launch from.
     */
    private void launchIntent(RenteroIntentBuilder builder)
    {
        Intent intent = builder.create(this);
        // CLEAR_TOP drops the activities above the target if it is already in the task. finish()
        // removes this screen, so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Rebinds the header and recomputes the week template id, since a new period can fall into
     * another week. The pager gets the same ticket object, which is not reloaded from the
     * database.
     */
    private void refreshTicket()
    {
        headerView.bindHeader();
        ticketPager.setData(this, ticket, getWeekTemplate());
    }

    protected final void scheduleExpiryCheck()
    {
        // Nothing is posted once the template has expired, which ends the chain of refreshes.
        if (!ticketMeta.isTemplateExpired(this))
        {
            int periodType = ticketInfo.getTemplate().getHeader().getPeriodType();
            // The true flag is passed unchanged to getNextPeriodBegin; the same call with the same
            // flag drives the header's countdown view.
            long nextPeriodBegin = ticketMeta.getNextPeriodBegin(this, periodType, true) + 500; // adding 500ms so we
            // really land in the refreshed
            // period after the refreshRunnable
            // fired
            expiryDate = new Date(nextPeriodBegin);
            // The delay is measured against server time. For example, a period starting 60 000 ms
            // from now gives 60 500 ms; a period start already in the past gives a negative delay,
            // and the runnable then runs as soon as the main thread is free.
            long delay = expiryDate.getTime() - ServerTime.getCurrentTime(this);

            // A new Handler is created on the calling (main) thread for each scheduling. The field
            // then points at the one holding the newest runnable, which is what
            // onWindowFocusChanged removes.
            handler = new Handler();
            refreshRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // When it fires, the runnable finishes the activity if the template has
                    // expired by then. Otherwise it redraws and schedules the check for the
                    // following period.
                    if (ticketMeta.isTemplateExpired(RenteroTicketActivity.this))
                    {
                        handler.removeCallbacks(this);
                        finish();
                    }
                    else
                    {
                        refreshTicket();
                        scheduleExpiryCheck();
                    }
                }
            };
            handler.postDelayed(refreshRunnable, delay);
        }
    }
}
