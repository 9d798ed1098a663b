/*
 * Parses an InlineMessage from JSON with Gson and checks how its actions split. The action
 * "cancel" becomes the cancel button, and the other two stay inline in their order. A message
 * built without JSON has neither.
 */
package de.rendavia.mticket.model.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

/** The buttons of a message: the cancel button stands apart from the inline ones. */
public class InlineMessageTest {

    @Test
    public void cancelButtonIsSplitFromTheInlineButtons() {
        InlineMessage message = new Gson().fromJson("{\"id\":\"m1\",\"type\":\"inline_dashboard\","
                + "\"interval\":\"daily\",\"actions\":[{\"label\":\"Web\",\"action\":\"web\",\"url\":\"http://x\"},"
                + "{\"label\":\"Later\",\"action\":\"cancel\"},{\"label\":\"Never\",\"action\":\"never-show-again\"}]}",
                InlineMessage.class);

        // Of the three actions (web, cancel, never-show-again) the inline list keeps web and
        // never-show-again, so index 1 is never-show-again.
        assertEquals(3, message.getButtons().size());
        assertEquals(2, message.getInlineButtons().size());
        assertEquals("never-show-again", message.getInlineButtons().get(1).getAction());
        assertEquals("Later", message.getCancelButton().getLabel());
        // The frequency comes from the JSON's "interval" and the display location from its "type".
        assertEquals("daily", message.getFrequency());
        assertEquals("inline_dashboard", message.getDisplayLocation());

        // Without actions both getters return null rather than empty values.
        InlineMessage noButtons = new InlineMessage();
        assertNull(noButtons.getInlineButtons());
        assertNull(noButtons.getCancelButton());
    }
}
