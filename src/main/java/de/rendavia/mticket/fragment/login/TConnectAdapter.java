package de.rendavia.mticket.fragment.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.tconnect.TConnectEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The T-Connect servers below the login form: each row shows the server's label with its logo,
 * a resource of the backend that is loaded once per row.
 */
public class TConnectAdapter extends ArrayAdapter<TConnectEntry> {

    public TConnectAdapter(Context context, List<TConnectEntry> entries) {
        super(context, android.R.layout.simple_list_item_1, entries);
    }

    public TConnectEntry getEntry(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView row = (TextView) super.getView(position, convertView, parent);
        final TConnectEntry entry = getItem(position);
        row.setText(entry.getLabel());
        row.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // A recycled row may get the logo of its former entry late; the tag tells them apart.
        row.setTag(entry);
        if (entry.getLogoIdent() != null) {
            // LoginFragment cancels requests still waiting for the resource service when it
            // leaves, with this adapter as the sender.
            LibraryManager.requestResource(getContext(), this, entry.getLogoIdent(), new LibraryManager.ResourceCallback() {
                @Override
                public void onStreamReady(InputStream stream) {
                    if (stream == null) {
                        return;
                    }
                    Drawable logo = Drawable.createFromStream(stream, entry.getLogoIdent());
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // the logo is read already
                    }
                    if (entry.equals(row.getTag())) {
                        row.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);
                    }
                }
            });
        }
        return row;
    }
}
