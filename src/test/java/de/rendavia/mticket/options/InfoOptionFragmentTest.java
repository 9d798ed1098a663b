/*
 * Tests the options screens InfoOptionFragment and ServiceOptionFragment inside the ScreenTest
 * activity. Texts are compared in their displayed order. Actions are triggered by clicking items
 * by their label and answering the dialogs they open. The tests cover the info list for a
 * logged-out user, switching the backend and what that clears, a logout while the options are
 * open, linking an external entitlement through its form, and the service list's mail item.
 */
package de.rendavia.mticket.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.externalentitlement.ExternalEntitlementFragment;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.ticketstorage.TicketDao;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoOptionFragmentTest extends ScreenTest {

    @Test
    public void infoListsTheAccountGroupsAndThoseOfTheOptionFile() {
        InfoOptionFragment info = show(new InfoOptionFragment(), InfoOptionFragment.TAG);

        List<String> texts = texts(info.getView().findViewById(R.id.eos_info_options_container));
        // Logged out, the account group offers sign-in; the Verwaltung, Ortung and Service groups
        // follow it.
        assertEquals(Arrays.asList("Konto", "Anmelden", "Melden Sie sich an, um Ihre Tickets zu sehen",
                "Verwaltung", "Persönliche Daten", "Ortung", "Automatische Ortung", "Nächste Haltestelle automatisch eintragen",
                "Service", "Hilfe", "Fragen und Antworten", "Kontakt", "Schreiben Sie uns eine E-Mail"), texts);
    }

    @Test
    public void anotherBackendConfirmedClearsItsDataAndLogsOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        login("anna", "geheim123");
        // The login, a selected category and a ticket of the gvh-live backend are the state a
        // backend switch must clear.
        MobileShopPrefs.putInt(context, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, 1);
        TicketDao tickets = new TicketDao(context, DatabaseProvider.getInstance(context));
        Ticket ticket = new Ticket();
        ticket.setPurchaseId("P1");
        ticket.setBackendKey("gvh-live");
        tickets.insert(ticket);
        // The synced option file of the backend offers the backend item.
        settle();
        // settle() lets the option file sync before the screen is shown, so the backend item is
        // offered.
        show(new InfoOptionFragment(), InfoOptionFragment.TAG);

        // The current backend again: nothing to confirm, nothing changes.
        click("Anbieter");
        // Item 0 is the current backend: choosing it closes the list without a confirmation and
        // keeps the session.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(MobileShopSession.isLoggedIn(context));

        click("Anbieter");
        // Item 1 is another backend; the positive button confirms the switch.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        try {
            assertEquals("gvh-qs", BackendConfig.getInstance().getKey());
            assertFalse(MobileShopSession.isLoggedIn(context));
            // The default -98 comes back, so the stored category was removed.
            assertEquals(-98, (int) MobileShopPrefs.getInt(context, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, -98));
            assertNull(tickets.findTicket("P1", "gvh-live"));
            assertTrue(activity.isDestroyed());
        } finally {
            // The first backend is restored in finally, so later tests don't run against the
            // switched one even when an assertion fails.
            BackendConfig.persistBackend(context, BackendConfig.getBackends().get(0));
        }
    }

    @Test
    public void aLogoutMadeElsewhereLeavesNoWaitDialogOverTheOptions() throws Exception {
        login("anna", "geheim123");
        show(new InfoOptionFragment(), InfoOptionFragment.TAG);

        // The logout comes from the application context, not from the screen, and idle() lets the
        // screen react.
        MobileShopSession.logout(RuntimeEnvironment.getApplication());
        idle();

        // Every shown dialog is checked, since a progress dialog from before the logout could be
        // any of them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertEquals(activity.getString(R.string.logout_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void entitlementItemLinksAKnownNumberAndRefusesAnUnknownOne() throws Exception {
        login("anna", "geheim123");
        show(new InfoOptionFragment(), InfoOptionFragment.TAG);
        click("Berechtigung verknüpfen");
        ExternalEntitlementFragment form = (ExternalEntitlementFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.rentero_fragment_container);

        // A number the server doesn't know gives its error text inside the form.
        field(form.getView(), "entitlement.number").setValue("SEM-0000");
        // the navigation's send button
        form.onClick(new View(activity));
        idle();
        assertTrue(texts(form.getView()).contains("Diese Berechtigung ist nicht bekannt."));

        // A known number gives the success message, and the server's entitlement entry is linked
        // to anna.
        field(form.getView(), "entitlement.number").setValue("SEM-2024-0815");
        form.onClick(new View(activity));
        idle();
        assertEquals(activity.getString(R.string.external_entitlement_successful_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("anna", server.data().getAsJsonArray("entitlements").get(0).getAsJsonObject()
                .get("linkedTo").getAsString());
    }

    @Test
    public void servicesListTheOptionFileAloneAndWriteMail() {
        // The service screen lists only the option file's Service group, without the account
        // groups of the info screen.
        ServiceOptionFragment services = show(new ServiceOptionFragment(), ServiceOptionFragment.TAG);
        View container = services.getView().findViewById(R.id.eos_info_options_container);
        assertEquals(Arrays.asList("Service", "Hilfe", "Fragen und Antworten", "Kontakt", "Schreiben Sie uns eine E-Mail"),
                texts(container));

        ((ViewGroup) container.findViewById(R.id.rentero_layoutblock_inflation_area)).getChildAt(1).performClick();
        // getChildAt(1) is the contact block; the started intent wraps the mail intent under
        // EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the address.
        assertEquals("service@example.com", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback"));
    }
}
