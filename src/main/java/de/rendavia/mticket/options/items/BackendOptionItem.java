/*
 * Shows the current backend's name as the row's description and, on tap, lets the user pick
 * another backend. The pick goes through two dialogs: a backend list, then a confirmation. Only
 * after the confirmation does the chosen backend go to BackendChangeTask.
 */
package de.rendavia.mticket.options.items;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.helpers.BackendChangeTask;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

/**
 * Option showing the current backend and letting the user change it. A change logs out and clears
 * the local data (BackendChangeTask), so it is confirmed first.
 */
public class BackendOptionItem extends BaseOptionItem {

    public BackendOptionItem(Context context) {
        super(context, context.getString(R.string.backend), null);
    }

    @Override
    public void update() {
        // The name is read again on each update, so after a backend change the row shows the new
        // one.
        setDescription(BackendConfig.getInstance().getBackendName());
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {
        // Guards the cast below. A fragment hosted by another activity, or one with no activity
        // (null fails instanceof), ends in IllegalStateException.
        if (!(baseOptionFragment.getActivity() instanceof RenteroActivity)) {
            throw new IllegalStateException("couldn't perform action without RenteroActivity!");
        }
        final RenteroActivity activity = (RenteroActivity) baseOptionFragment.getActivity();
        BackendConfig.createBackendChoiceDialog(activity, activity.getString(R.string.dialog_backend_choice),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The click position indexes getBackends() directly, so the choice dialog
                        // must list backends in that list's order.
                        final Backend backend = BackendConfig.getBackends().get(which);
                        // Picking the backend already in use just closes the list, with no
                        // confirmation and no task.
                        if (!backend.equals(BackendConfig.getInstance())) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.backend)
                                    .setMessage(R.string.dialog_backend_change_confirm)
                                    .setNegativeButton(R.string.dialog_cancel, null)
                                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The backend captured from the outer click is handed
                                            // to the task only after the user confirms.
                                            new BackendChangeTask(activity).execute(backend);
                                        }
                                    })
                                    .show();
                        }
                    }
                }).show();
    }
}
