/*
 * Exercises PasswordChangeFragment as the logged-in user anna. Fields are filled by their keys,
 * the save runs through the fragment's onClick as the navigation's button would, and results are
 * read from the view texts, the server's data file or the latest dialog. One test checks that a
 * wrong current password is refused and the stored one kept. The other ends the session before
 * saving and checks that the progress dialog does not stay open.
 */
package de.rendavia.mticket.fragment.passwordchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeFragmentTest extends ScreenTest {

    @Test
    public void wrongCurrentPasswordIsRefused() throws Exception {
        login("anna", "geheim123");
        PasswordChangeFragment fragment = show(new PasswordChangeFragment(), PasswordChangeFragment.TAG);

        // The form's fields are addressed by the keys "password.current" and "password.new".
        field(fragment.getView(), "password.current").setValue("falsch");
        field(fragment.getView(), "password.new").setValue("neu12345");
        // the navigation's save button
        fragment.onClick(new View(activity));
        idle();

        // The server's refusal text is shown inside the form.
        assertTrue(texts(fragment.getView()).contains("Das aktuelle Passwort ist falsch."));
        // The data file still holds the old password, so the change was not stored.
        assertEquals("geheim123", server.data().getAsJsonArray("users").get(0).getAsJsonObject()
                .get("password").getAsString());
    }

    @Test
    public void failedSaveClosesTheProgressDialog() throws Exception {
        login("anna", "geheim123");
        PasswordChangeFragment fragment = show(new PasswordChangeFragment(), PasswordChangeFragment.TAG);

        field(fragment.getView(), "password.current").setValue("geheim123");
        field(fragment.getView(), "password.new").setValue("neu12345");
        // the session ended meanwhile, so the save request can't authenticate
        MobileShopSession.logout(activity);
        fragment.onClick(new View(activity));
        idle();

        // Even though the save fails, the latest dialog, the one opened for the save, must have
        // been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
