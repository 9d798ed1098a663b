package de.rendavia.mticket.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.List;

/**
 * A dialog that lists options; a tap runs the option and closes the dialog.
 */
public final class OptionDialog {

    private OptionDialog() {
    }

    /**
     * @return a builder whose list shows the titles of the items in their order
     */
    public static AlertDialog.Builder createBuilder(Context context, final List<? extends OptionItem> items) {
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).getTitle();
        }
        return new AlertDialog.Builder(context).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                items.get(which).onClick(dialog, which);
            }
        });
    }

    /**
     * One option of the dialog: its title and what a tap on it does.
     */
    public abstract static class OptionItem implements DialogInterface.OnClickListener {

        private final CharSequence title;

        public OptionItem(CharSequence title) {
            this.title = title;
        }

        public final CharSequence getTitle() {
            return title;
        }
    }
}
