/*
 * Shows the newest rows of the invocation table as text lines in a list. readEvents queries the
 * table directly and turns each row into one string. The result goes into an ArrayAdapter once,
 * when the activity is created, so events written later appear only when the page is built again.
 */
package de.rendavia.mticket.fragment.debug.log;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rentero.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Debug page with the event log: the library calls that EventLogger wrote to the invocation
 * table, newest first, each with its time, method and the first line of the error it threw.
 */
public class LogFragment extends ListFragment {

    /**
     * Passed as the query's limit string: at most 500 rows, and these are the newest because rows
     * are ordered by time descending.
     */
    private static final String LIMIT = "500";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.rentero_log_empty));
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, readEvents()));
    }

    private List<String> readEvents() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final List<String> events = new ArrayList<>();
        // The column order time, method, exception fixes the indices 0, 1 and 2 read below.
        final Cursor cursor = DatabaseProvider.getInstance(getActivity()).getReadableDatabase().query("invocation",
                new String[]{"time", "method", "exception"}, null, null, null, null, "time DESC", LIMIT);
        try {
            while (cursor.moveToNext()) {
                StringBuilder event = new StringBuilder(format.format(new Date(cursor.getLong(0))))
                        .append('\n').append(cursor.getString(1));
                final String exception = cursor.getString(2);
                if (exception != null) {
                    // A limit of 2 keeps only the text before the first line break. For example,
                    // "java.io.IOException: timeout\n\tat ..." shows as "java.io.IOException:
                    // timeout".
                    event.append('\n').append(exception.split("\n", 2)[0]);
                }
                events.add(event.toString());
            }
        } finally {
            cursor.close();
        }
        return events;
    }
}
