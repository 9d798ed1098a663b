package de.rendavia.mticket.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.common.LogCat;

/**
 * Runs the action a server error dialog names for a button. The identifier is a link
 * ("https://...", "market://...") that is opened, or else the name of an intent action, such as
 * "android.settings.WIFI_SETTINGS", that is started.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {

    private static final String TAG = ActionClickListener.class.getSimpleName();

    private final Context context;
    private final String identifier;

    private ActionClickListener(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;
    }

    public static ActionClickListener create(Context context, String identifier) {
        return new ActionClickListener(context, identifier);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse(identifier);
        Intent intent = uri.getScheme() != null ? new Intent(Intent.ACTION_VIEW, uri) : new Intent(identifier);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogCat.w(TAG, "no activity for action " + identifier);
        }
    }
}
