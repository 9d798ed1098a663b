package de.rendavia.mticket.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.ScreenTest;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoOptionFragmentTest extends ScreenTest {

    @Test
    public void infoListsTheAccountGroupsAndThoseOfTheOptionFile() {
        InfoOptionFragment info = show(new InfoOptionFragment(), InfoOptionFragment.TAG);

        List<String> texts = texts(info.getView().findViewById(R.id.eos_info_options_container));
        assertEquals(Arrays.asList("Konto", "Anmelden", "Melden Sie sich an, um Ihre Tickets zu sehen",
                "Verwaltung", "Persönliche Daten", "Ortung", "Automatische Ortung", "Nächste Haltestelle automatisch eintragen",
                "Service", "Hilfe", "Fragen und Antworten", "Kontakt", "Schreiben Sie uns eine E-Mail"), texts);
    }

    @Test
    public void servicesListTheOptionFileAloneAndWriteMail() {
        ServiceOptionFragment services = show(new ServiceOptionFragment(), ServiceOptionFragment.TAG);
        View container = services.getView().findViewById(R.id.eos_info_options_container);
        assertEquals(Arrays.asList("Service", "Hilfe", "Fragen und Antworten", "Kontakt", "Schreiben Sie uns eine E-Mail"),
                texts(container));

        ((ViewGroup) container.findViewById(R.id.rentero_layoutblock_inflation_area)).getChildAt(1).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("service@example.com", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback"));
    }
}
