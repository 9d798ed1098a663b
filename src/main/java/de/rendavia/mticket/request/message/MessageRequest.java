package de.rendavia.mticket.request.message;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.message.InlineMessage;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.util.List;

/**
 * Loads the backend's messages for a locale: {locale, hash} with the hash of the messages kept
 * on the device. The answer {hash, messages} holds the messages only when they differ from those.
 */
public class MessageRequest extends SignedJsonRequest<MessageRequest.Messages> {

    public MessageRequest(Context context, String locale, String hash) {
        super(context, getBackendUrl("messages"), body(locale, hash));
    }

    private static String body(String locale, String hash) {
        JsonObject body = new JsonObject();
        body.addProperty("locale", locale);
        body.addProperty("hash", hash);
        return body.toString();
    }

    /**
     * Messages are given without a session.
     */
    @Override
    protected void applyAuthentication() throws BackendException {
        addDeviceIdentifier();
    }

    @Override
    protected Messages parseResult(RawResponse response) {
        return parseJson(response, Messages.class);
    }

    public static class Messages {
        private String hash;
        private List<InlineMessage> messages;

        public String getHash() {
            return hash;
        }

        /**
         * @return the messages, or null while those on the device are current
         */
        public List<InlineMessage> getMessages() {
            return messages;
        }
    }
}
