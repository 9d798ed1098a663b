/*
 * Clears locally stored ticket data for the current backend in the background. It stops ticket
 * sync and download, empties the ticket and personal top-seller tables, deletes the current
 * backend's credit tickets, and then calls Backend.reset(). A progress indicator is shown before
 * the work starts.
 */
package de.rendavia.mticket.helpers;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.dao.credit.CreditTicketRepository;
import de.rendavia.mticket.dao.PersonalTopSellerDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.network.ProgressManager;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.ticketstorage.TicketDao;

import java.lang.ref.WeakReference;

public class DataResetTask extends AsyncTask {
    private static final String TAG = "f";

    private WeakReference<Context> contextRef;

    public DataResetTask(Context context) {
        // Only the application context is kept, through a weak reference, so the task never holds
        // an activity; each contextRef.get() can still return null once it is collected.
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ProgressManager.getInstance().show(contextRef.get());
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Stop sync
        TicketSyncService.stop(contextRef.get());
        TicketDownloadService.stop(contextRef.get());

        DatabaseProvider db = DatabaseProvider.getInstance(contextRef.get());
        TicketDao ticketDao = new TicketDao(contextRef.get(), db);
        ticketDao.clearTable();

        PersonalTopSellerDao personalTopSellerDao = new PersonalTopSellerDao(contextRef.get(), db);
        personalTopSellerDao.clearTable();

        CreditTicketRepository creditTicketRepository =
                new CreditTicketRepository(
                        contextRef.get(),
                        db,
                        BackendConfig.getCurrentBackend().getId());
        // The repository is bound to the current backend id, so only that backend's credit tickets
        // are deleted.
        creditTicketRepository.deleteAll(null, true);

        Backend backend = BackendConfig.getCurrentBackend();
        // The reset runs last, after the backend id has already been read for the repository
        // above.
        Backend.reset();

        return null;
    }
}
