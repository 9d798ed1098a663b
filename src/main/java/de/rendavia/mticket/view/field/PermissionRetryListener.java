package de.rendavia.mticket.view.field;

import android.Manifest;
import android.content.DialogInterface;
import android.net.Uri;

/**
 * Listener for passing permission retry action.
 */
final class PermissionRetryListener implements DialogInterface.OnClickListener {

    /**
     * The field whose selectedUri is set when the user agrees to retry.
     */
    final ProfileImageField field;

    final Uri uri;

    PermissionRetryListener(ProfileImageField field, Uri uri) {
        this.field = field;
        this.uri = uri;
    }

    /**
     * Remembers the uri and requests the storage permission again.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Kept so that ProfileImageField.onResume loads the uri again, without further retries,
        // after the permission flow.
        field.selectedUri = uri;
        field.getModel().notifyFieldPermissionRequired(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
