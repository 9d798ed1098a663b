/*
 * Checks how the shop activity handles a store link that no app can open: the activity must show a
 * toast with the link error text instead of crashing.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop's activity itself, as the host opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class RenteroActivityTest extends ScreenTest {

    @Test
    public void aStoreLinkThatNoAppOpensShowsTheLinkError() {
        // With activity checking on, Robolectric fails a start whose intent resolves to no
        // activity, as a device without a store app would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        activity.notifyMessageOpenStoreLinkClicked("market://details?id=de.example");

        assertEquals("Link Uri ERROR", ShadowToast.getTextOfLatestToast());
    }
}
