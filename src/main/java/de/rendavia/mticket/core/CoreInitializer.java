package de.rendavia.mticket.core;

import android.content.Context;

import de.rendavia.mticket.database.DatabaseProvider;

public final class CoreInitializer {

    private CoreInitializer() {
    }

    /**
     * Opens the database, so that its creation or upgrade runs when the library starts rather
     * than in the first screen that reads it.
     */
    public static void init(Context context) {
        DatabaseProvider.getInstance(context).getWritableDatabase();
    }
}
