/*
 * Checks that CountdownView shows the element's text followed by the mm:ss left until an end time
 * counted on ServerTime, and that it updates as the main looper runs.
 */
package de.rendavia.mticket.view.dots;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.ticket.CountdownElement;

@RunWith(RobolectricTestRunner.class)
public class CountdownViewTest {

    @Test
    public void countsDownOnTheServerClockAndStopsAtZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        long now = System.currentTimeMillis();
        ServerTime.setServerTime(activity, now);
        CountdownElement element = new Gson().fromJson("{\"type\":\"countdown\",\"text\":\"Noch\"}", CountdownElement.class);

        // An end 90 000 ms after the server time reads 01:30; 30 s of idle looper leaves 01:00,
        // and five more minutes go past the end, which shows 00:00 rather than a negative time.
        CountdownView view = new CountdownView(activity, element, now + 90_000L);
        activity.setContentView(view);
        assertEquals("Noch 01:30", view.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Noch 01:00", view.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("Noch 00:00", view.getText().toString());
    }
}
