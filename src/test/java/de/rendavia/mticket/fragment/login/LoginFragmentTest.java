/*
 * Drives LoginFragment through its form and buttons against the test server's data file. It then
 * checks the session stored by MobileShopSession, the login listeners of LibraryManager, the error
 * dialog and the field errors. Both submit overloads fill username and password, click login and
 * wait, so each test asserts on a finished request. continueWith reaches the login the way a
 * logged-out purchase does, through the product list and the continue button. ResultTarget serves
 * as target fragment to catch what the anonymous purchase hands back.
 */
package de.rendavia.mticket.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import de.rendavia.mticket.RenteroLibrary.LibraryAction;
import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends ScreenTest {

    /**
     * Counts onUserLoggedIn calls in the first test; JUnit makes a fresh instance for each test,
     * so it starts at 0 and one login event gives 1.
     */
    private int loggedIn;

    /**
     * Shows a new LoginFragment for the activity's context fragment and hands it to the second
     * overload.
     */
    private LoginFragment submit(String username, String password) {
        LoginFragment login = show(new LoginFragment(activity.getContextFragment()), LoginFragment.TAG);
        return submit(login, username, password);
    }

    /**
     * Sets both fields, clicks login and idles so the request and its answer are done before the
     * caller asserts; the same fragment is returned so its views can be checked.
     */
    private LoginFragment submit(LoginFragment login, String username, String password) {
        login.mEditTextUsername.setText(username);
        login.mEditTextPassword.setText(password);
        login.mButtonLogin.performClick();
        idle();
        return login;
    }

    @Test
    public void userOfTheDataFileIsLoggedInAndTheListenersHearIt() {
        RenteroLibraryLoginEventListener listener = new RenteroLibraryLoginEventListener() {
            @Override
            public void onUserLoggedIn() {
                loggedIn++;
            }

            @Override
            public void onUserLoggedOut() {
            }
        };
        // The listener is removed in finally so it doesn't stay registered with the shared
        // LibraryManager after this test, even when submit throws.
        LibraryManager.addLoginListener(listener);
        try {
            submit("anna", "geheim123");
        } finally {
            LibraryManager.removeLoginListener(listener);
        }

        assertTrue(MobileShopSession.isLoggedIn(activity));
        assertEquals(MobileShopAuthType.AUTHORIZATION, MobileShopSession.getAuthType(activity));
        assertEquals("anna", MobileShopSession.peekUsername(activity));
        // Exactly 1: a single successful login must fire onUserLoggedIn once, not once per
        // listener call site.
        assertEquals(1, loggedIn);
    }

    @Test
    public void passwordWithSpacesAtItsEndsSignsIn() {
        // The first user in the data file gets a password with a space at each end; logging in
        // with that same padded text must succeed.
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", " geheim123 ");
        submit("anna", " geheim123 ");

        assertTrue(MobileShopSession.isLoggedIn(activity));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheForm() {
        // "falsch" doesn't match the data file's password for anna.
        LoginFragment login = submit("anna", "falsch");

        assertFalse(MobileShopSession.isLoggedIn(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_wrong_auth), shadowOf(dialog).getMessage().toString());
        // The button is enabled again after the refusal, so the user can correct the form and
        // resend.
        assertTrue(login.mButtonLogin.isEnabled());
    }

    @Test
    public void anonymousPurchaseHandsTheCartPricedForItBack() {
        ResultTarget target = new ResultTarget();
        // The target is attached with commitNow before it is set as target fragment, so it exists
        // and can receive onActivityResult.
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        // Gson's fromJson reads leniently, which accepts the unquoted names and single quotes; the
        // cart has one item (guid g1, product 101) and is flagged anonymous_purchasable.
        CartPriceRequestBody cart = GsonHolder.getGson().fromJson(
                "{cart:{items:[{guid:'g1',product_id:101}],anonymous_purchasable:true}}", CartPriceRequestBody.class);
        LoginFragment login = new LoginFragment(activity.getContextFragment(), cart);
        // ResultTarget ignores the request code 31 and keeps only the result code and data.
        login.setTargetFragment(target, 31);
        show(login, LoginFragment.TAG);

        // The cart's anonymous_purchasable flag is what makes the anonymous-buy button visible
        // here.
        assertEquals(View.VISIBLE, login.mButtonBuyAnon.getVisibility());
        login.mButtonBuyAnon.performClick();
        idle();

        assertEquals(MobileShopAuthType.ANONYMOUS, MobileShopSession.getAuthType(activity));
        assertEquals(Activity.RESULT_OK, target.resultCode);
        // The priced cart comes back under EXTRA_CART_PRICE_RESPONSE with a cart hash set, and the
        // request body under EXTRA_CART_PRICE_REQUEST_BODY.
        CartPriceResponse priced = target.data.getParcelableExtra(LoginFragment.EXTRA_CART_PRICE_RESPONSE);
        assertNotNull(priced.getCartHash());
        assertNotNull(target.data.getParcelableExtra(LoginFragment.EXTRA_CART_PRICE_REQUEST_BODY));
    }

    /**
     * Public and static with the default constructor, as fragment classes must be for the fragment
     * manager to recreate them; it keeps only the last result it received.
     */
    public static class ResultTarget extends Fragment {
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Logged out, opens the category's product list as the dashboard does, sets the product's
     * quantity to 2 and continues: a cart without a session goes to the login.
     */
    private LoginFragment continueWith(int category, String product) {
        // The bundle repeats the dashboard's request: the library's action key with
        // SHOW_PRODCUT_LIST_SCREEN, and the category id.
        Bundle args = new Bundle();
        args.putSerializable("de.rendavia.mticket.RenteroLibrary.ACTION", LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
        args.putInt("de.rendavia.mticket.RenteroLibrary.PRODUCT_CATEGORY_ID", category);
        LibraryManager.dispatchAction(activity, args, false);
        idle();
        click(product);
        // The product form's "quantity" field is set to 2, and settle() lets that change work
        // through before continue is clicked.
        field(activity.getWindow().getDecorView(), "quantity").setValue("2");
        settle();
        activity.findViewById(R.id.btn_continue).performClick();
        idle();
        // With no session, continuing puts the login into the fragment container, which is what is
        // returned.
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container);
    }

    @Test
    public void anonymousPurchaseIsOfferedWhereThePricedCartAllowsIt() {
        settle();
        // Category 3's multi-ride card gives a priced cart that doesn't allow anonymous purchase,
        // so the button is GONE; category 1's single ticket below does allow it.
        assertEquals(View.GONE, continueWith(3, "4-Fahrten-Karte Zone AB").mButtonBuyAnon.getVisibility());

        continueWith(1, "Einzelticket Erwachsene Zone A");
        // The anonymous-buy button is clicked by its label.
        click("Ohne Anmeldung kaufen");

        assertEquals(MobileShopAuthType.ANONYMOUS, MobileShopSession.getAuthType(activity));
        // Without an account there is no default payment to go on to the summary with.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container)
                instanceof PaymentListFragment);
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        // An empty password must be marked as required on its field, and no session may come into
        // being.
        LoginFragment login = submit("anna", "");

        assertFalse(MobileShopSession.isLoggedIn(activity));
        assertEquals(activity.getString(R.string.field_required), login.mEditTextPassword.getError().toString());
    }
}
