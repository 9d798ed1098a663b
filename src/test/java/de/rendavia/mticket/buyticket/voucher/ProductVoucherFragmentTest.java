/*
 * Drives the voucher screen through its text field and proceed button, and checks what redeeming a
 * code does. Each test settles the shop first. It then pushes a ProductVoucherFragment under the
 * ProductFragment tag on the activity's EOS fragment manager and idles. The redeem helper types a
 * code, clicks proceed and settles before returning. One test checks that an unknown code brings
 * an error dialog naming it and a known code brings up a product form. The other checks that a
 * refused code leaves the cart's product entries as they were.
 */
package de.rendavia.mticket.buyticket.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.model.cart.CartProductEntry;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductVoucherFragmentTest extends ScreenTest {

    /**
     * Callers assert on the latest alert dialog, the fragment container or the cart as soon as
     * this returns, so the settle after the click is part of the helper.
     */
    private void redeem(String code) {
        ((TextView) activity.findViewById(R.id.rentero_product_voucher_edittext)).setText(code);
        activity.findViewById(R.id.button_product_voucher_button_proceed).performClick();
        settle();
    }

    @Test
    public void typedCodeIsSentAndOpensItsProduct() {
        settle();
        // As the voucher button of the ticket list opens it.
        activity.getEosFragmentManager().pushFragment(new ProductVoucherFragment(activity.getContextFragment()),
                ProductFragment.TAG);
        idle();

        // The refused code comes first, while the voucher screen is still on top, and the message
        // of the latest AlertDialog must contain that code.
        redeem("FALSCH");
        assertEquals("Der Gutschein FALSCH ist nicht gültig.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The second code is typed into the same screen and is accepted, so the container must now
        // hold a ProductFragment.
        redeem("MESSE2024");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container)
                instanceof ProductFragment);
        // The shuttle's form; the dashboard under it is hidden.
        List<String> shown = texts(activity.findViewById(R.id.rentero_fragment_container));
        assertTrue(shown.containsAll(Arrays.asList("Start", "Ziel", "Gültig am")));
        assertFalse(shown.contains("Einzeltickets"));
    }

    @Test
    public void refusedCodeLeavesTheCartsVoucher() {
        settle();
        activity.getEosFragmentManager().pushFragment(new ProductVoucherFragment(activity.getContextFragment()),
                ProductFragment.TAG);
        idle();
        // The cart gets one entry for MESSE2024 before anything is redeemed. It is wrapped in an
        // ArrayList so the cart holds a modifiable list, not the fixed-size Arrays.asList view.
        activity.getContextFragment().getCartContext().getCartPriceRequestBody().getCart()
                .setProductEntries(new ArrayList<>(Arrays.asList(new CartProductEntry("MESSE2024"))));

        redeem("FALSCH");

        List<CartProductEntry> entries = activity.getContextFragment().getCartContext().getCartPriceRequestBody()
                .getCart().getProductEntries();
        // Still one entry with the same code, so the refused FALSCH neither replaced the voucher
        // nor added one.
        assertEquals(1, entries.size());
        assertEquals("MESSE2024", entries.get(0).getCode());
    }
}
