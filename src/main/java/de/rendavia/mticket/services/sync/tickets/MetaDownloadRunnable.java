/*
 * Fetches ticket metadata, without templates, for one batch of ticket ids and reports the outcome
 * to a ResultReceiver, then counts down a shared latch. TicketSyncService.downloadMetadata creates
 * one instance per batch and waits on the latch. The count-down in the finally block is what lets
 * that wait end, whether the request succeeds or fails.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.sync.TicketMetaRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ticket.RequestExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MetaDownloadRunnable implements Runnable {

	private final Context context;
	private final ResultReceiver receiver;
	private final CountDownLatch latch;
	private final List<String> ticketList;

	public MetaDownloadRunnable(final Context context, final ResultReceiver receiver, final CountDownLatch latch,
			final List<String> ticketList) {
		this.context = context;
		this.receiver = receiver;
		this.latch = latch;
		this.ticketList = ticketList;
	}

	@Override
	public void run() {
		final TicketMetaRequest request = new TicketMetaRequest();
		request.setIncludeTemplates(false);
		request.setTicketIds(ticketList);
		final RequestExecutor executor = RequestExecutor.create(context, request);

		Exception receiverException = null;
		final Bundle bundle = new Bundle();
		// Stays FAILED unless execute() returns normally.
		int resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
		try {
			executor.execute();
			resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FINISHED;
		} catch (HttpStatusException e) {
			resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
			final HttpResponseStatus status = e.getStatus();
			if (status != null) {
				bundle.putParcelable("http_response_status", status);
			}
		} catch (UnsupportedEncodingException e) {
			receiverException = e;
			resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
		} catch (ServiceException e) {
			receiverException = e;
			resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
		} catch (IOException e) {
			receiverException = e;
			resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
		} catch (BackendException e) {
			receiverException = e;
			resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
		} finally {
			// The batch's ids are always copied into the bundle so the receiver can tell which
			// batch this result belongs to. With a null receiver nothing is sent, but the latch
			// still counts down.
			if (receiver != null) {
				bundle.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST, new ArrayList<>(ticketList));
				if (receiverException != null) {
					bundle.putSerializable("exception", receiverException);
				}

				receiver.send(resultCode, bundle);
			}
			latch.countDown();
		}
	}
}
