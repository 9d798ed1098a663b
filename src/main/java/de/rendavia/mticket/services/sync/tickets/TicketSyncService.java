/*
 * Synchronises the stored tickets with the server in one background run, following the sequence in
 * the class comment. start decides whether a sync is due from the forced flag, clock and locale
 * checks, and the time since the last sync, then launches the service. handleIntent sends all
 * local metas, replaces credit tickets and deletes local tickets the server no longer lists. It
 * then checks the template colors file and fetches metadata for server-only tickets in batches
 * through MetaDownloadRunnable, waiting on a latch. mChanged records whether anything was deleted
 * or added and is reported by sendSuccessResult.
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
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.CollectionUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.sync.TicketSyncPayload;
import de.rendavia.mticket.model.sync.TicketSyncResponse;
import de.rendavia.mticket.dao.credit.CreditTicketRepository;
import de.rendavia.mticket.ticketstorage.TicketDao;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rendavia.mticket.request.download.TemplateDownloadRequest;
import de.rendavia.mticket.request.ticket.SyncRequest;
import de.rendavia.mticket.services.resources.FileUtils;
import de.rendavia.mticket.services.sync.SyncService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rentero.mobile.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ticket sync cycle/sequence:<br>
 * <br>
 * <ol>
 * <li>Send list of local ticket metas to server</li>
 * <li>Replace the stored credit tickets with the ones from the server response</li>
 * <li>Query local database for tickets not within server list and delete them</li>
 * <li>Verify the ticket template colors file and download it if it is missing or changed</li>
 * <li>For all tickets only known by the server, download the ticket meta information</li>
 * </ol>
 * <br>
 *
 */
public class TicketSyncService extends SyncService<SyncRequest> {

  public static final String TAG = TicketSyncService.class.getSimpleName();
  public static final String KEY_META_COUNT = TAG + "meta_count";
  /**
   * Bundle key under which each MetaDownloadRunnable returns the ids of its batch.
   */
  public static final String KEY_META_TICKET_LIST = TAG + "meta_ticket_list";
  /**
   * Meta phase codes: STARTED once with the new-id count, FINISHED or FAILED once per batch, and
   * STOPPED once after all batches.
   */
  public static final int RESULT_META_STARTED = 2;
  public static final int RESULT_META_DOWNLOAD_FINISHED = 3;
  public static final int RESULT_META_DOWNLOAD_FAILED = 4;
  public static final int RESULT_META_STOPPED = 5;
  public static final String CHANGED = "changed";
  /**
   * Time in milliseconds. Minimum time between two syncs unless the sync is forced.
   */
  public static final long CACHE_TIME_MS = 15 * 60 * 1000;
  private static final String COLOR_FILE_NAME = "ticket_template_colors";
  /**
   * A single thread makes the meta batches run one after another.
   */
  private static final int NUMBER_OF_THREADS = 1;
  /**
   * Number of download attempts for the colors file when the received hash does not match.
   */
  private static final int RETRY_COUNT = 3;
  /**
   * Maximum number of ticket ids per meta download request.
   */
  private static final int TICKETS_PER_REQUEST = 10;
  /**
   * Intent of the last successful start call; cleared in onDestroy.
   */
  private static Intent sIntent;
  /**
   * Reset at the start of every handleIntent and set when tickets were deleted or new ones found.
   */
  private boolean mChanged;

  /**
   * Starts the {@link TicketSyncService} if it is not running and a sync is forced or due.
   *
   */
  public static boolean start(
      final Context context, final ResultReceiver receiver, final boolean forceStart) {
    final boolean start;

    if (forceStart) {
      start = true;
    } else {
      final String systemLocale = ResourceUtils.getLocaleString(context.getResources()).toString();
      // Clock manipulation, a locale change or an unreliable device time force a sync regardless
      // of the cache time.
      if (ServerTime.isTimeManipulated(context)
          || ServerTime.isLocaleChanged(context, systemLocale)
          || ServerTime.isDeviceTimeUnreliable(context)) {
        start = true;
      } else {
        long uptime = SystemClock.uptimeMillis();
        long lastSync = ServerTime.getLastSyncTime(context);

        // SystemClock.uptimeMillis restarts at boot, so a stored value larger than the current
        // uptime cannot be measured against it, and a sync is started.
        if (lastSync > uptime) {
          start = true;    // last sync time lies ahead of the current uptime
        } else {
          // Example: lastSync 1,000,000 ms and uptime 1,500,000 gives 1,500,000 > 1,900,000, which
          // is false, so no sync; from uptime 1,900,001 on, a sync is due.
          start = (uptime > lastSync + CACHE_TIME_MS); // cache time elapsed
        }
      }
    }

    // A due sync is still skipped when an instance is running; false tells the caller nothing was
    // started.
    if (start && !isRunning(context)) {
      sIntent = new Intent(context, TicketSyncService.class);
      sIntent.putExtra("result_receiver", receiver);
      // On O and later a background start uses startForegroundService, which requires the
      // startForeground call made in onCreate.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isServiceRunningInForeground(context, context.getClass())) {
        context.startForegroundService(sIntent);
      } else {
        context.startService(sIntent);
      }
      return true;
    }
    return false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(4444, buildForegroundNotification());
    }
  }

  private Notification buildForegroundNotification() {
    Notification notification;
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    builder.setOngoing(true)
        .setContentTitle(getString(R.string.notification_sync_widget_title))
        .setContentText(getString(R.string.notification_download_resources_message))
        .setSmallIcon(R.drawable.sync_notification_anim)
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
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
    notificationChannel.setDescription(channelDescription);
    notificationChannel.enableLights(false);
    notificationChannel.enableVibration(false);
    notificationManager.createNotificationChannel(notificationChannel);
    return channelId;
  }

  /**
   * @return {@code true} if {@link TicketSyncService} is running, otherwise {@code false}
   */
  public static boolean isRunning(final Context context) {
    return SyncService.isRunning(context, TicketSyncService.class.getName());
  }

  public static void stop(final Context context) {
    // Stops by component rather than through sIntent, so it does not depend on start having been
    // called in this process.
    final Intent intent = new Intent(context, TicketSyncService.class);
    context.stopService(intent);
  }

  private static long start_timestamp;

  public TicketSyncService() {
    super(TAG, MobileShopPrefKey.LAST_TICKET_SYNC);
  }

  @Override
  protected String getServiceName() {
    return TAG;
  }

  @Override
  protected void handleIntent(final Intent intent) throws HttpStatusException, ServiceException, IOException, BackendException {
    mChanged = false;
    final TicketRepository mMetaPeer = new TicketRepository(getApplicationContext(), mDatabaseProvider);
    // All local metas are sent, and the server answers with the ids it knows, plus credit tickets
    // and the colors file description.
    final List<BaseTicketMeta> metaList = mMetaPeer.getAllTicketMetas();
    final TicketSyncPayload payload = new TicketSyncPayload(metaList);
    mSyncRequest = SyncRequest.create(this.getApplicationContext(), payload);
    final TicketSyncResponse ticketSyncResponse = (TicketSyncResponse) mSyncRequest.execute();

    // A null response sends -1 and skips the rest, including super.handleIntent.
    if (ticketSyncResponse != null) {

      final CreditTicketRepository creditTicketDao = new CreditTicketRepository(
          getApplicationContext(), mDatabaseProvider, BackendConfig.getInstance().getBackendKey());
      // Credit tickets are replaced as a whole for the current backend key rather than merged.
      creditTicketDao.replaceList(ticketSyncResponse.getCreditTickets());

      // Only purchase ids of the current backend are compared, so tickets of other backends are
      // neither deleted nor reported as new.
      final List<String> localTicketIostList = mMetaPeer.getPurchaseIds(BackendConfig.getInstance().getBackendKey());
      final List<String> remoteTicketIdList = ticketSyncResponse.getTicketIds();

      final int deletedTicketCount = deleteTickets(remoteTicketIdList, localTicketIostList);
      verifyTicketTemplateColorsResource(ticketSyncResponse.getTemplateColorsFile());

      final ResultReceiver receiver = getReceiver(intent);
      int metaInfoCount = downloadMetadata(receiver, remoteTicketIdList, localTicketIostList);

      // Example: 0 deleted and 3 new ids set mChanged to true; nothing deleted and nothing new
      // leaves it false.
      if (deletedTicketCount > 0 || metaInfoCount > 0) {
        mChanged = true;
      }

      super.handleIntent(intent);
    } else {
      sendResult(intent, -1, getServiceResultBundle());
      LogCat.e(TAG, "Returned " + TicketSyncResponse.class.getSimpleName() + " object is null");
    }
  }

  private void verifyTicketTemplateColorsResource(final ResourceFile templateColorResourceFile) {
    final File templateColorFile = getTicketTemplateColorFile(this);

    // Three cases: if the server lists no colors file, the local copy is deleted; a missing local
    // file is downloaded; an existing one is downloaded again only when its SHA-1 differs or
    // cannot be computed.
    if (templateColorResourceFile == null) {
      if (templateColorFile.exists()) {
        templateColorFile.delete();
      }
    } else if (!templateColorFile.exists()) {
      try {
        downloadFile(templateColorResourceFile, templateColorFile, RETRY_COUNT);
      } catch (Exception e) {
        LogCat.stackTrace(TAG, e);
      }
    } else {
      final String hash = FileUtils.getSha1(templateColorFile);
      // The comparison ignores case, so hex digests in upper or lower case match.
      if (hash == null || !hash.equalsIgnoreCase(templateColorResourceFile.getHash())) {
        try {
          downloadFile(templateColorResourceFile, templateColorFile, RETRY_COUNT);
        } catch (Exception e) {
          LogCat.stackTrace(TAG, e);
        }
      }
    }
  }

  public static File getTicketTemplateColorFile(final Context context) {
    // Resolves to tick/ticket_template_colors under the app's private files directory.
    return new File(
        context.getFilesDir() + File.separator + "tick" + File.separator + COLOR_FILE_NAME);
  }

  private boolean downloadFile(
      final ResourceFile resourceFile, final File file, int retryCount) throws Exception {
    // Each pass downloads afresh, and a hash mismatch deletes the file and tries again. With
    // RETRY_COUNT 3, at most three downloads happen before false is returned.
    while (retryCount > 0) {
      final TemplateDownloadRequest colorDownloadRequest = TemplateDownloadRequest.create(this, resourceFile, file);
      // An exception from the request ends the loop at once and propagates; only hash mismatches
      // are retried.
      colorDownloadRequest.execute();
      if (resourceFile.getHash().equalsIgnoreCase(colorDownloadRequest.getDownloadedHash())) {
        return true;
      } else {
        file.delete();
      }
      --retryCount;
    }

    return false;
  }

  private int deleteTickets(final List<String> remoteIdList, final List<String> localIdList) {

    int deleteCount = 0;
    // Local ids minus remote ids: local [A, B, C] and remote [B, C, D] give [A], which is deleted
    // for the current backend.
    final List<String> deleteIdList = new ArrayList<>(localIdList);
    deleteIdList.removeAll(remoteIdList);
    if (deleteIdList.size() > 0) {
      final TicketDao mTicketDao = new TicketDao(getApplicationContext(), DatabaseProvider.getInstance(getApplicationContext()));
      // Returns the count reported by the DAO, not the size of the id list.
      deleteCount = mTicketDao.deleteByPurchaseIds(deleteIdList, BackendConfig.getInstance().getBackendKey());
    }
    return deleteCount;
  }

  private int downloadMetadata(
      final ResultReceiver receiver, final List<String> remoteIdList, final List<String> localIdList) {

    // Remote ids minus local ids: remote [B, C, D] and local [A, B, C] give [D] as the only new
    // ticket.
    final List<String> newIdList = new ArrayList<>(remoteIdList);
    newIdList.removeAll(localIdList);

    if (newIdList.size() > 0) {
      final Bundle bundle = getServiceResultBundle();
      bundle.putInt(KEY_META_COUNT, newIdList.size());
      sendResult(receiver, RESULT_META_STARTED, bundle);
      // Batches hold at most TICKETS_PER_REQUEST ids: 23 new ids give three batches and a latch
      // count of three.
      final List<List<String>> remoteIdPartitions = CollectionUtils.partition(newIdList, TICKETS_PER_REQUEST);
      final CountDownLatch latch = new CountDownLatch(remoteIdPartitions.size());

      final ExecutorService pool = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
      for (final List<String> metaList : remoteIdPartitions) {
        pool.execute(new MetaDownloadRunnable(this, receiver, latch, metaList));
      }
      // shutdown lets the queued batches finish but accepts no more; the pool thread ends after
      // the last one.
      pool.shutdown();

      try {
        // Every runnable counts down in its finally block, so this waits until each batch has
        // ended, whether it succeeded or failed.
        latch.await();
      } catch (InterruptedException e) {
        LogCat.e(TAG, "downloadMetadata() " + e.getClass().getSimpleName() + ": "
            + e.getMessage());
      } finally {
        // STOPPED is sent even after an interruption, closing the sequence that began with
        // STARTED.
        sendResult(receiver, RESULT_META_STOPPED, getServiceResultBundle());
      }
    }
    // The number of new ids is returned whether or not their batches succeeded, and 0 when there
    // were none.
    return newIdList.size();
  }

  @Override
  public void onDestroy() {
    sIntent = null;
    super.onDestroy();
  }

  @Override
  protected void sendSuccessResult(Intent intent) {
    final ResultReceiver receiver = getReceiver(intent);
    final Bundle bundle = getServiceResultBundle();
    // Carries the mChanged flag of the latest handleIntent under CHANGED, next to result code 1.
    bundle.putBoolean(CHANGED, mChanged);
    sendResult(receiver, 1, bundle);
  }
}
