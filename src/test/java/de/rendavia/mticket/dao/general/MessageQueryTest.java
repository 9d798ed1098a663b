/*
 * Tests that stored messages come back filtered by display location and date window, each joined
 * with the record of what was done with it. setUp opens a fresh database for each test. The
 * message helper builds a daily message whose title is derived from its id, so results can be told
 * apart by title.
 */
package de.rendavia.mticket.dao.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.message.InlineMessage;
import de.rendavia.mticket.model.message.MessageRecord;

@RunWith(RobolectricTestRunner.class)
public class MessageQueryTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    private Context context;
    private DatabaseProvider provider;

    @Before
    public void setUp() throws Exception {
        provider = TestDatabase.open();
        context = RuntimeEnvironment.getApplication();
    }

    private static InlineMessage message(String id, String type, long from, long to) {
        InlineMessage message = new InlineMessage();
        message.setId(id);
        message.setDisplayLocation(type);
        message.setFrequency("daily");
        message.setFrom(from);
        message.setTo(to);
        message.setTitle("Title " + id);
        return message;
    }

    @Test
    public void dueMessagesComeWithWhatWasDoneWithThem() {
        long now = System.currentTimeMillis();
        MessageQuery query = new MessageQuery(context, provider);
        // Messages a and c run from one day before now to one day after. b only starts a day from
        // now, so the dialog_launch query must return a alone.
        query.insertAll(Arrays.asList(
                message("a", "dialog_launch", now - DAY, now + DAY),
                message("b", "dialog_launch", now + DAY, now + 2 * DAY),
                message("c", "inline_dashboard", now - DAY, now + DAY)));

        // shown, then cancelled, each with a fresh record
        MessageRecordStore store = new MessageRecordStore(context, provider);
        MessageRecord shown = new MessageRecord();
        shown.setMessageId("a");
        shown.setShownDate(new Date(now));
        shown.setShownSessionId("s1");
        store.save(shown);
        MessageRecord cancelled = new MessageRecord();
        cancelled.setMessageId("a");
        cancelled.setSessionId("s1");
        cancelled.setCancelledDate(new Date(now));
        // The first save sets a's shown date. saveCancelled adds the session s1 and the cancel
        // date, and the query must return both in one record.
        store.saveCancelled(cancelled);

        List<InlineMessage> due = query.query("dialog_launch");
        assertEquals(1, due.size());
        assertEquals("Title a", due.get(0).getTitle());
        MessageRecord record = due.get(0).getRecord();
        assertEquals(new Date(now), record.getShownDate());
        assertEquals("s1", record.getSessionId());
        // c was never shown, so its record is null rather than an empty record.
        assertNull(query.query("inline_dashboard").get(0).getRecord());

        // a backend change removes them
        query.clearAll();
        // After clearAll, a query with a null location returns nothing.
        assertEquals(0, query.query(null).size());
    }
}
