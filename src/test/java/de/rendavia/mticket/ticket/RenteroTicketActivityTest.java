/*
 * Robolectric tests for the ticket screen, RenteroTicketActivity. A ticket row and its meta are
 * written to a test database, and the activity is built with the ticket id in its "ticket" extra.
 * The tests then check its header, page pager, signature dialog and brightness toggle. One test
 * logs in to a server and opens the tickets it returns, another checks that the screen finishes
 * itself when the ticket is not found, and the last that the static starter throws for such a
 * ticket.
 */
package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.sync.TicketMetaRequest;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.request.ticket.RequestExecutor;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.ticketstorage.TicketDao;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.android.R;
import de.rentero.mobile.standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RenteroTicketActivityTest {

    private Context context;
    /**
     * Test database opened in setUp and passed to every TicketDao and TicketRepository the tests
     * build.
     */
    private DatabaseProvider provider;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        provider = TestDatabase.open();
    }

    @After
    public void resetServerTime() {
        // Runs after every test, so a server time moved to a chosen noon does not carry into later
        // tests.
        ServerTime.setServerTime(context, System.currentTimeMillis());
    }

    @Test
    public void showsAStoredTicketsHeaderAndPagesUnderTheSignatureDialog() {
        // Noon of a day whose period number is even, so the header uses the first of the
        // template's two layouts, the one with a clock in its left area.
        long day = TicketHeaderViewTest.noonOfAnEvenDay();
        ServerTime.setServerTime(context, day);
        // Meta and ticket row both carry the current backend's id; the last test shows that a row
        // stored under another backend is not found.
        String backend = BackendConfig.getInstance().getBackendId();
        BaseTicketMeta meta = TicketHeaderViewTest.meta(day);
        meta.setBackendKey(backend);
        meta.setTitle("Einzelfahrt");
        Ticket ticket = new Ticket();
        ticket.setTicketId("P1");
        ticket.setPurchaseId("P1");
        ticket.setBackendKey(backend);
        ticket.setMeta(GsonHolder.getGson().toJson(meta));
        ticket.setMetaSignature("c2lnbmF0dXJl");
        ticket.setTemplate(TicketHeaderViewTest.TEMPLATE);
        ticket.setTemplateSignature("c2lnbmF0dXJl");
        // A meta refers to its ticket row.
        new TicketDao(context, provider).insert(ticket);
        new TicketRepository(context, provider).storeMeta(meta);

        Intent intent = new Intent(context, RenteroTicketActivity.class).putExtra("ticket", "P1");
        // setup() takes the activity through create, start and resume, so header and pager are
        // bound before the lookups below.
        RenteroTicketActivity activity = Robolectric.buildActivity(RenteroTicketActivity.class, intent).setup().get();

        TicketHeaderView header = (TicketHeaderView) activity.findViewById(R.id.rentero_ticket_header);
        View left = ((ViewGroup) header.findViewById(R.id.rentero_ticket_header_left)).getChildAt(0);
        assertTrue(left instanceof de.rendavia.mticket.view.clock.ClockView);
        TicketPager pager = (TicketPager) activity.findViewById(R.id.rentero_ticket_pager);
        // TicketHeaderViewTest.TEMPLATE has a single page, so the adapter has one item, and its
        // WebView receives the page HTML through loadDataWithBaseURL, which the shadow records.
        assertEquals(1, pager.getAdapter().getCount());
        WebView page = (WebView) pager.getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<p>Seite</p>"));

        // The stand-in's ticket carries no valid signature: the check's dialog lies over the ticket.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_ticket_signature_invalid),
                shadowOf(dialog).getMessage().toString());

        // A tap on a page switches the screen to full brightness and back.
        activity.onClick(page);
        // 1 is full brightness; the second tap sets -1, the window value for no override, so the
        // system brightness applies again.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        activity.onClick(page);
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void theStandInsTicketsShowTheirHeaderTextsInTheDefaultAndTheVdvLayout() throws Exception {
        // The server is started for this API key, and BackendConfig gets its URL and the same key
        // so the requests below go to it.
        StandInServer server = StandInServer.start("test-api-key");
        BackendConfig.getInstance().setUrl(server.getUrl());
        BackendConfig.getInstance().setApiKey("test-api-key");
        try {
            // Logs in first and keeps the returned authorizations in the session before the ticket
            // request is made.
            MobileShopSession.loginWithAuthorization(context, "anna", LoginRequest.create(context,
                    new LoginCredentials("anna", "geheim123")).execute().getAuthorizations(), true);
            TicketMetaRequest request = new TicketMetaRequest();
            request.setTicketIds(Arrays.asList("P-1001", "P-1002"));
            // Templates are requested with the metas, so each ticket brings a template type and
            // the screen has pages to show.
            request.setIncludeTemplates(true);
            List<String> types = new ArrayList<>();
            // Each ticket's meta is then read back from the repository, so the test relies on this
            // request storing what it downloads.
            for (Ticket ticket : RequestExecutor.create(context, request).execute()) {
                types.add(ticket.getTicketOptions().getTemplate().getType());
                BaseTicketMeta meta = new TicketRepository(context, provider).getTicketMeta(ticket.getTicketId());
                Intent intent = new Intent(context, RenteroTicketActivity.class).putExtra("ticket", ticket.getTicketId());
                TicketHeaderView header = Robolectric.buildActivity(RenteroTicketActivity.class, intent).setup().get()
                        .findViewById(R.id.rentero_ticket_header);

                // The left area must show the meta's title and the bottom area its validity
                // string; text() yields null for a non-text element, which fails these checks.
                assertEquals(meta.getTitle(), text(header, R.id.rentero_ticket_header_left));
                assertEquals(meta.getValidDatetimeString(), text(header, R.id.rentero_ticket_header_bottom));
                assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            }
            // The two tickets come back in this order, one with an html and one with a vdv
            // template.
            assertEquals(Arrays.asList("html", "vdv"), types);
        } finally {
            // Cleanup runs even when an assertion fails: log out, stop the server, and clear URL
            // and API key so later tests send nothing to a stopped server.
            MobileShopSession.logout(context);
            server.stop();
            BackendConfig.getInstance().setUrl(null);
            BackendConfig.getInstance().setApiKey(null);
        }
    }

    /**
     * Text of the first child in a header area, or null when that child is not a TextView.
     */
    private static String text(TicketHeaderView header, int area) {
        View view = ((ViewGroup) header.findViewById(area)).getChildAt(0);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aTicketThatIsNotStoredClosesTheScreen() {
        // A ticket of another backend has its meta, but no ticket row of the current backend.
        BaseTicketMeta meta = TicketHeaderViewTest.meta(System.currentTimeMillis());
        meta.setBackendKey("other");
        Ticket ticket = new Ticket();
        ticket.setPurchaseId("P1");
        ticket.setBackendKey("other");
        new TicketDao(context, provider).insert(ticket);
        new TicketRepository(context, provider).storeMeta(meta);

        // "unknown" has no row at all; "P1" has a row only under backend "other". The screen must
        // close for both.
        for (String id : Arrays.asList("unknown", "P1")) {
            Intent intent = new Intent(context, RenteroTicketActivity.class).putExtra("ticket", id);
            ActivityController<RenteroTicketActivity> controller =
                    Robolectric.buildActivity(RenteroTicketActivity.class, intent).create();
            assertTrue(controller.get().isFinishing());
            controller.destroy();
        }
    }

    @Test(expected = TicketNotFoundException.class)
    public void anUnknownTicketIsNotShown() throws Exception {
        // Unlike onCreate, which just finishes, the static starter reports a missing ticket by
        // throwing TicketNotFoundException.
        RenteroTicketActivity.startTicket(context, "unknown");
    }
}
