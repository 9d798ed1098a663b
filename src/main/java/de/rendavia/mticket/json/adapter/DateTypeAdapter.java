/*
 * Gson adapter that turns java.util.Date into JSON text in UTC and reads back JSON null, a number
 * of epoch milliseconds or formatted text.
 */
package de.rendavia.mticket.json.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes dates as ISO 8601 text in UTC, e.g. "2024-05-01T08:15:30Z". Reads that text with any
 * zone offset, or a number of epoch milliseconds.
 */
public final class DateTypeAdapter extends TypeAdapter<Date> {

    /**
     * A new format is made on each call, so no SimpleDateFormat, which keeps mutable state, is
     * shared between threads.
     */
    private static DateFormat createFormat() {
        // XXX writes a zero offset as Z and reads either Z or an offset such as +02:00, so
        // 10:15:30+02:00 reads as the instant that is written back as 08:15:30Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(createFormat().format(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.NUMBER) {
            return new Date(in.nextLong());
        }
        // Any other token, such as an object or array, makes nextString throw
        // IllegalStateException.
        String text = in.nextString();
        try {
            return createFormat().parse(text);
        } catch (ParseException e) {
            throw new JsonParseException("Invalid date: " + text, e);
        }
    }
}
