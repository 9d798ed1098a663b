/*
 * Downloads ticket templates in a background service, one pool task per ticket, and reports
 * progress through the ResultReceiver passed to start. start stores the intent statically and adds
 * the requested ids only when there are some; on Android O and later, onCreate moves the service
 * to the foreground. handleIntent first deletes expired templates, then picks the tickets to
 * fetch, either from the requested ids or from this device's tickets that lack a template.
 * downloadTicketTemplates runs a TicketTemplateTask for each and waits on mLatch until every task
 * has counted down, then sends RESULT_ALL_TICKETS_FINISHED.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ThreadCounts;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketIdentifier;
import de.rendavia.mticket.model.sync.TicketMetaRequest;
import de.rendavia.mticket.ticketstorage.TicketDao;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rendavia.mticket.ticketstorage.TicketStorageHelper;
import de.rendavia.mticket.request.ticket.RequestExecutor;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.log.LogService;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TicketDownloadService extends BaseHttpService {

  public static final String TAG = TicketDownloadService.class.getSimpleName();
  public static final String TICKET_ID = "ticket_id";
  /**
   * Result code sent once after all per-ticket tasks end; the tasks themselves send 0 when
   * starting, 1 on success and -1 on failure.
   */
  public static final int RESULT_ALL_TICKETS_FINISHED = 2;

  /**
   * Intent of the last successful start call, kept so stop can address the running service;
   * cleared in onDestroy.
   */
  private static Intent sIntent;
  private static final String TICKET_IDS_TO_DOWNLOAD = "ticket_ids_to_download";
  /**
   * Sized to the number of tickets in downloadTicketTemplates and counted down once by each
   * TicketTemplateTask.
   */
  protected CountDownLatch mLatch;
  protected TicketRepository mMetaPeer;

  private static long sTimestampStart;

  public TicketDownloadService() {
    super(TAG);
  }

  /**
   * Starts the {@link TicketDownloadService} if it is not running.
   *
   * @param ticketIds            The {@link ArrayList} of ticket_ids to download. If {@code null} or empty, the
   *                             tickets of this device without a template are downloaded.
   */
  public static boolean start(final Context context, final ResultReceiver receiver,
      final ArrayList<String> ticketIds) {
    // Returns false without touching sIntent when an instance is already running, so a second call
    // cannot replace the intent or receiver of the current run.
    if (!isRunning(context)) {
      sTimestampStart = System.currentTimeMillis();
      sIntent = new Intent(context, TicketDownloadService.class);
      sIntent.putExtra("result_receiver", receiver);
      // A null or empty list leaves the extra out entirely, which makes handleIntent fall back to
      // downloading every template still missing on this device.
      if (ticketIds != null && ticketIds.size() > 0) {
        sIntent.putStringArrayListExtra(TICKET_IDS_TO_DOWNLOAD, ticketIds);
      }
      // A service started with startForegroundService must call startForeground, which onCreate
      // does on the same versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isServiceRunningInForeground(context, context.getClass())) {
        context.startForegroundService(sIntent);
      } else {
        context.startService(sIntent);
      }
      return true;
    }
    return false;
  }

  public static boolean start(final Context context, final ResultReceiver receiver) {
    return TicketDownloadService.start(context, receiver, null);
  }

  /**
   * @return {@code true} if {@link TicketDownloadService} is running, otherwise {@code false}
   */
  public static boolean isRunning(final Context context) {
    return isRunning(context, TicketDownloadService.TAG);
  }

  public static void stop(final Context context) {
    if (sIntent != null) {
      context.stopService(sIntent);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Needed after startForegroundService on O and later; id 1111 identifies this service's
      // ongoing notification.
      startForeground(1111, buildForegroundNotification());
    }
    mMetaPeer = new TicketRepository(getApplicationContext(), mDatabaseProvider);
  }

  private Notification buildForegroundNotification() {
    Notification notification;
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    builder.setOngoing(true)
        .setContentTitle(getString(R.string.notification_download_resources_title))
        .setContentText(getString(R.string.notification_download_resources_message))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker(getString(R.string.notification_download_resources_title));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String id = buildNotificationChannel(
          getString(R.string.notification_channel_description),
          getString(R.string.notification_channel_name),
          getString(R.string.notification_channel_id));
      notification = builder
          .setChannelId(id)
          .build();
    } else {
      notification = builder.build();
    }
    return notification;
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private String buildNotificationChannel(String channelDescription, CharSequence channelName, String channelId) {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Low importance, no lights and no vibration keep the ongoing download notification quiet.
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
    notificationChannel.setDescription(channelDescription);
    notificationChannel.enableLights(false);
    notificationChannel.enableVibration(false);
    notificationManager.createNotificationChannel(notificationChannel);
    return channelId;
  }

  @Override
  protected String getServiceName() {
    return TAG;
  }

  @Override
  protected void handleIntent(final Intent intent) throws Exception {
    final List<BaseTicketMeta> metaList = mMetaPeer.getTicketMetas();
    // Expired templates are removed before the download list is built; both list builders skip
    // expired metas, so expired tickets are not fetched again here.
    TicketStorageHelper.deleteTicketTemplates(
        this,
        getExpiredTicketTemplates(metaList)
    );

    BackendConfig.getInstance();
    Backend.resetBackend();

    if (intent.hasExtra(TICKET_IDS_TO_DOWNLOAD)) {
      downloadTicketTemplates(
          getTicketsToDownload(metaList, intent.getStringArrayListExtra(TICKET_IDS_TO_DOWNLOAD)),
          intent
      );
    } else {
      downloadTicketTemplates(getTicketsToDownload(metaList), intent);
    }
  }

  /**
   * Returns a {@link List} of {@link BaseTicketMeta} that contain templates that are expired.
   *
   * @param metaList A {@link List} of {@link BaseTicketMeta}, may be {@code null}
   * @return a valid {@link List} of {@link BaseTicketMeta}
   */
  protected List<BaseTicketMeta> getExpiredTicketTemplates(final List<BaseTicketMeta> metaList) {
    final List<BaseTicketMeta> expiredList = new ArrayList<>();

    if (metaList != null) {
      for (BaseTicketMeta metaEntry : metaList) {
        // A meta counts only if it has a template and that template is expired; metas without a
        // template are never returned.
        if (metaEntry.hasTemplate() && metaEntry.isTemplateExpired(this)) {
          expiredList.add(metaEntry);
        }
      }
    }
    return expiredList;
  }

  /**
   * Clears the Aztec content of each given ticket by purchase id and backend key; a null list does
   * nothing.
   */
  protected void deleteAztecContent(final List<BaseTicketMeta> metaList) {
    if (metaList != null) {
      final TicketDao dao = new TicketDao(getApplicationContext(), mDatabaseProvider);
      for (BaseTicketMeta meta : metaList) {
        dao.clearAztecContent(meta.getPurchaseId(), meta.getBackendKey());
      }
    }
  }

  private List<TicketIdentifier> getTicketsToDownload(
      final List<BaseTicketMeta> metaList,
      final List<String> ticketIds) {
    final List<TicketIdentifier> templateTicketList = new ArrayList<>();

    if (metaList != null) {
      for (BaseTicketMeta metaEntry : metaList) {
        // Unlike the one-argument overload, this ignores whether a template already exists, so
        // explicitly requested tickets are fetched again. The id match is on the purchase id, and
        // expired tickets are still skipped.
        if (metaEntry.isTicketForThisDevice(this)
            && ticketIds.contains(metaEntry.getPurchaseId())
            && !metaEntry.isTemplateExpired(this)) {
          templateTicketList.add(metaEntry.getTicketIdentifier());
        }
      }
    }
    return templateTicketList;
  }

  /**
   * Returns a {@link List} of {@link TicketIdentifier} of the tickets for this device that have no template yet and
   * whose template is not expired.
   *
   * @param metaList A {@link List} of {@link BaseTicketMeta}, may be {@code null}
   * @return a {@link List} of {@link TicketIdentifier}
   */
  protected List<TicketIdentifier> getTicketsToDownload(final List<BaseTicketMeta> metaList) {
    final List<TicketIdentifier> templateTicketList = new ArrayList<>();

    if (metaList != null) {
      for (BaseTicketMeta metaEntry : metaList) {
        // Example: of metas A (this device, no template), B (this device, has template) and C
        // (other device), only A's identifier is returned.
        if (metaEntry.isTicketForThisDevice(this)
            && !metaEntry.hasTemplate()
            && !metaEntry.isTemplateExpired(this)) {
          templateTicketList.add(metaEntry.getTicketIdentifier());
        }
      }
    }
    return templateTicketList;
  }

  protected void downloadTicketTemplates(final List<TicketIdentifier> ticketList, final Intent intent) {

    // One count per ticket. With an empty list the latch starts at zero and await returns at once;
    // LogService is not started, but RESULT_ALL_TICKETS_FINISHED is still sent.
    mLatch = new CountDownLatch(ticketList.size());
    // Pool size comes from ThreadCounts, so several templates can download at once, each task
    // reporting on its own.
    final ExecutorService pool = Executors.newFixedThreadPool(ThreadCounts.getThreadCount(this));

    for (final TicketIdentifier ticketIdentifier : ticketList) {
      pool.execute(new TicketTemplateTask(ticketIdentifier, intent));
    }

    try {
      // Each task counts down in its finally block, so this returns once every task has ended,
      // whatever its outcome.
      mLatch.await();
      if (ticketList.size() > 0) {
        LogService.start(getApplicationContext());
      }
    } catch (InterruptedException e) {
      // the final result is sent below in any case
    } finally {
      // shutdown only stops new submissions; after an interruption, tasks may still be running
      // when the final result is sent.
      pool.shutdown();
      // Ticket counts are refreshed only when the backend configuration asks for it.
      if (BackendConfig.getInstance().needsTicketCountUpdate()) {
        TicketStorageHelper.updateTicketCounts(getApplicationContext());
      }
      sendResult(intent, RESULT_ALL_TICKETS_FINISHED, getServiceResultBundle());

    }
  }

  @Override
  public void onDestroy() {
    // Dropping the static intent makes stop do nothing once the service is gone.
    sIntent = null;
    super.onDestroy();
  }

  @Override
  protected void sendSuccessResult(Intent intent) {
    final ResultReceiver receiver = getReceiver(intent);
    sendResult(receiver, 1, getServiceResultBundle());
  }

  /**
   * Downloads a TicketTemplate for the given ticketId.
   */
  private class TicketTemplateTask implements Runnable {

    private TicketIdentifier mTicketIdentifier;
    private Intent mIntent;

    /**
     * @throws NullPointerException if the given {@link TicketIdentifier} is null
     */
    public TicketTemplateTask(final TicketIdentifier ticketIdentifier, Intent intent) {
      if (ticketIdentifier == null) {
        throw new NullPointerException("ticketIdentifier == null");
      }
      mTicketIdentifier = ticketIdentifier;
      mIntent = intent;
    }

    @Override
    public void run() {

      // The bundle carries the ticket id, so the receiver can match the started, success and
      // failure messages to one ticket.
      final Bundle bundle = getServiceResultBundle();
      bundle.putString(TICKET_ID, mTicketIdentifier.getId());

      try {
        final TicketMetaRequest request = new TicketMetaRequest();
        // Structured identifiers are sent whole; otherwise only the plain id string goes into the
        // request.
        if (mTicketIdentifier.isStructured()) {
          request.setTicketIdentifier(mTicketIdentifier);
        } else {
          request.setTicketId(mTicketIdentifier.getId());
        }
        getApplicationContext();
        request.setIncludeTemplates(true);
        final RequestExecutor executor = RequestExecutor.create(getApplicationContext(), request);

        // Code 0 is sent before the request runs, announcing that this ticket's download has
        // begun.
        sendResult(mIntent, 0, bundle);
        final List<Ticket> ticketList = (List<Ticket>) (List) executor.execute();

        // Success means the response contains a ticket whose id equals the requested one; an empty
        // or unrelated response is reported as failure with -1.
        boolean hasTicket = false;
        for (Ticket ticket : ticketList) {
          if (mTicketIdentifier.getId().equals(ticket.getTicketId())) {
            hasTicket = true;
            break;
          }
        }

        if (!hasTicket) {
          sendResult(mIntent, -1, bundle);
        } else {
          sendResult(mIntent, 1, bundle);
        }
      } catch (Exception e) {
        LogCat.e(TAG, "Downloading TicketTemplate FAILED for " + "TicketIdentifier " + mTicketIdentifier
            + ". ExceptionMsg: " + e.getMessage());
        LogCat.stackTrace(TAG, "Exception in TicketTemplateTask.run()", e);
        bundle.putSerializable("exception", e);
        sendResult(mIntent, -1, bundle);
      } finally {
        // Runs even on failure so downloadTicketTemplates cannot wait forever on this ticket.
        mLatch.countDown();
      }
    }
  }

}
