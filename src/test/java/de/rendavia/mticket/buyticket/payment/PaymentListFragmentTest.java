package de.rendavia.mticket.buyticket.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.google.gson.JsonObject;
import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.model.payment.Payment;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentListFragmentTest extends ScreenTest {

    /**
     * Message of the most recently shown alert dialog, where the screen reports the outcome of a
     * save.
     */
    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Searches every view below the payments list, not only its direct children, for the one
     * tagged with the Payment of that id; an unknown id fails with the id as the message.
     */
    private View row(String paymentId) {
        for (View row : views(activity.findViewById(R.id.rentero_payments), View.class)) {
            if (row.getTag() instanceof Payment && paymentId.equals(((Payment) row.getTag()).getId())) {
                return row;
            }
        }
        throw new AssertionError(paymentId);
    }

    @Test
    public void cardIsAddedAndThenSetAsDefault() throws Exception {
        login("anna", "geheim123");
        // As the payment option of the info screen opens it.
        show(new PaymentListFragment(activity.getContextFragment(), true), PaymentListFragment.TAG);
        click("Kreditkarte");
        View form = activity.findViewById(R.id.rentero_fragment_container);
        field(form, "payment_method.number").setValue("4111111111111112");
        field(form, "payment_method.expiry").setValue("12/29");
        activity.findViewById(R.id.rentero_navigation_button).performClick();
        idle();
        // The first number is refused with an error on its own field, and the form stays open for
        // the corrected value.
        assertEquals("Die Kartennummer ist ungültig.", field(form, "payment_method.number").getErrorMessage());

        field(form, "payment_method.number").setValue("4111111111111111");
        activity.findViewById(R.id.rentero_navigation_button).performClick();
        idle();
        assertTrue(message().startsWith("Die Zahlungsart Kreditkarte wurde hinzugefügt."));

        // The new card is expected under id PM-1; its long-press menu must offer set-default as
        // the first item.
        row("PM-1").performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.menu_set_default), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        idle();

        // Each payment stored for the first user must be the default exactly when its id is PM-1,
        // so any earlier default must have been cleared as well.
        for (Object stored : server.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("payments")) {
            JsonObject payment = (JsonObject) stored;
            assertEquals("PM-1".equals(payment.get("id").getAsString()), payment.get("is_default").getAsBoolean());
        }
        assertEquals(View.VISIBLE, row("PM-1").findViewById(R.id.rentero_payment_isdefault).getVisibility());
    }

    @Test
    public void storedMethodRemovedFromItsFormLeavesTheList() throws Exception {
        login("anna", "geheim123");
        show(new PaymentListFragment(activity.getContextFragment(), true), PaymentListFragment.TAG);
        // PM-A1 is the stored method this user starts with; tapping its row opens its edit form.
        row("PM-A1").performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container)
                instanceof PaymentEditFragment);

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container)
                instanceof PaymentListFragment);
        // After the delete the server keeps no payment for the user, and no row left in the list
        // carries a stored Payment.
        assertEquals(0, server.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("payments").size());
        assertTrue(views(activity.findViewById(R.id.rentero_payments), View.class).stream()
                .noneMatch(row -> row.getTag() instanceof Payment && ((Payment) row.getTag()).isStored()));
    }
}
