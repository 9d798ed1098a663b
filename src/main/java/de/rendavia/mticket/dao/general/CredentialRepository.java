/*
 * Looks up stored user names and passwords in "htaccess_storage" by the protocol, host and port of
 * a URL. The realm column is kept but not used as a filter, so every realm of a server is
 * returned.
 */
package de.rendavia.mticket.dao.general;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.credentials.Credentials;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The credentials stored for protected servers ("htaccess_storage"), found by protocol, host and
 * port.
 */
public class CredentialRepository {
    public static final String ID_COLUMN = "htaccess_storage_id";

    public enum CredentialColumn {
        PROTOCOL("protocol"),
        PORT("port"),
        HOST("host"),
        REALM("realm"),
        USERNAME("username"),
        PASSWORD("password");

        public String columnName;

        CredentialColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    private final SQLiteDatabase database;

    public CredentialRepository(Context context, DatabaseProvider provider) {
        this.database = provider.getWritableDatabase();
    }

    /**
     * Returns the credentials for the server of this URL, any realm; a URL without a port
     * matches its protocol's default port. A null URL has none.
     */
    public List<Credentials> getCredentials(URL url) {
        List<Credentials> credentials = new ArrayList<>();
        if (url == null) {
            return credentials;
        }
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        // Only user name and password are selected, in ascending id order; the port is bound as
        // its decimal string.
        Cursor cursor = database.query("htaccess_storage",
                new String[]{CredentialColumn.USERNAME.columnName, CredentialColumn.PASSWORD.columnName},
                CredentialColumn.PROTOCOL.columnName + " = ? AND " + CredentialColumn.HOST.columnName + " = ? AND "
                        + CredentialColumn.PORT.columnName + " = ?",
                new String[]{url.getProtocol(), url.getHost(), String.valueOf(port)}, null, null, ID_COLUMN);
        try {
            while (cursor.moveToNext()) {
                // The indexes 0 and 1 follow the order of the projection above, user name first.
                credentials.add(new Credentials(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return credentials;
    }
}
