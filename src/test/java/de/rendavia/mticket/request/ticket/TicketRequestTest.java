/*
 * Robolectric tests of ticket sync, the download of the template colours file and ticket download
 * against a StandInServer, all run as the logged-in user anna. setUp wires BackendConfig to the
 * server, fixes the device id and server time, and logs in, so every test starts with a session;
 * tearDown stops the server and clears the singleton's URL and key. The sync test decrypts and
 * decompresses the downloaded colours file with CryptoUtil to check its content. The download test
 * reads the stored ticket back through TicketRepository.
 */
package de.rendavia.mticket.request.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.CryptoUtil;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.model.sync.TicketMetaRequest;
import de.rendavia.mticket.model.sync.TicketSyncPayload;
import de.rendavia.mticket.model.sync.TicketSyncResponse;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.request.download.TemplateDownloadRequest;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Ticket sync and ticket download through the app's requests against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketRequestTest {

    private static final String API_KEY = "test-api-key";

    private Context context;
    private DatabaseProvider database;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        database = TestDatabase.open();
        server = StandInServer.start(API_KEY);
        BackendConfig.getInstance().setUrl(server.getUrl());
        BackendConfig.getInstance().setApiKey(API_KEY);
        ServerTime.setServerTime(context, System.currentTimeMillis());
        // Logging in here gives every test a session as anna.
        LoginResponse response = LoginRequest.create(context, new LoginCredentials("anna", "geheim123")).execute();
        MobileShopSession.loginWithAuthorization(context, "anna", response.getAuthorizations(), true);
    }

    @After
    public void tearDown() {
        server.stop();
        BackendConfig.getInstance().setUrl(null);
        BackendConfig.getInstance().setApiKey(null);
    }

    @Test
    public void syncNamesNewTicketsLeavesOutDeletedOnesAndGivesTheColoursFile() throws Exception {
        BaseTicketMeta deleted = new BaseTicketMeta();
        // The payload lists P-0999 as a ticket the app holds, and the answer must leave it out of
        // the ticket ids.
        deleted.setPurchaseId("P-0999");

        TicketSyncResponse sync = SyncRequest.create(context, new TicketSyncPayload(Collections.singletonList(deleted))).execute();

        assertTrue(sync.getTicketIds().contains("P-1001"));
        assertFalse(sync.getTicketIds().contains("P-0999"));
        // the credit purchase is no ticket, but a credit ticket
        assertFalse(sync.getTicketIds().contains("P-1003"));
        assertEquals(2, sync.getCreditTickets().size());

        // The colours file is written to tick/ticket_template_colors in the app's files directory.
        File file = new File(context.getFilesDir(), "tick/ticket_template_colors");
        TemplateDownloadRequest download = TemplateDownloadRequest.create(context, sync.getTemplateColorsFile(), file);
        download.execute();
        // The hash of the written file must equal the one the sync announced, so a corrupted or
        // partial file fails here.
        assertEquals(sync.getTemplateColorsFile().getHash(), download.getDownloadedHash());
        // The stored file is decrypted with CryptoUtil's key first, then decompressed, then parsed
        // as a JSON array.
        JsonArray weeks = JsonParser.parseString(CryptoUtil.decompress(
                CryptoUtil.decrypt(Files.readAllBytes(file.toPath()), CryptoUtil.getKey()))).getAsJsonArray();
        // Only a lower bound is checked, so the test does not depend on the exact number of
        // entries.
        assertTrue(weeks.size() > 100);
    }

    @Test
    public void templateIsDownloadedForATicketAndStoredBoundToThisDevice() throws Exception {
        TicketMetaRequest request = new TicketMetaRequest();
        request.setTicketId("P-1002");
        // Asking for templates makes the answer carry the ticket's page template, which has two
        // pages for P-1002.
        request.setIncludeTemplates(true);

        List<Ticket> tickets = RequestExecutor.create(context, request).execute();

        assertEquals("P-1002", tickets.get(0).getTicketId());
        assertEquals(2, tickets.get(0).getTicketOptions().getTemplate().getPages().size());
        // A new repository reads back what the request stored, showing that the ticket and its
        // template were saved.
        BaseTicketMeta stored = new TicketRepository(context, database).getTicketMeta("P-1002");
        assertTrue(stored.hasTemplate());
        // The stored ticket must count as belonging to the device of this context.
        assertTrue(stored.isTicketForThisDevice(context));
    }
}
